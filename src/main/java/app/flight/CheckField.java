/*
 * Passes the label and primary flag to ActionButton and adds nothing.
 */
package app.flight;

/**
 * A push button of a settings form.
 */
public class CheckField extends ActionButton {

	public CheckField(String label, boolean primary){
		super(label, primary);
	}
}
