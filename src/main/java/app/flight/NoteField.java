/*
 * An InputField with an empty label and text, type 0, and a 256-character limit.
 */
package app.flight;

/**
 * A free text note field without a label.
 */
public class NoteField extends InputField {

	public NoteField(){
		super("", "", 0, 256);
	}
}
