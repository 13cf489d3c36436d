/*
 * An InputField whose setValue and getValue simply alias setText and getText, so forms can treat
 * it like other value fields.
 */
package app.flight;

/**
 * A labelled text field of a form page, editable unless set read-only.
 */
public class LabelledField extends InputField {

	public LabelledField(String label, String value, int type, int maxLength){
		super(label, value, type, maxLength);
	}

	public void setValue(String v){
		setText(v);
	}

	public String getValue(){
		return getText();
	}
}
