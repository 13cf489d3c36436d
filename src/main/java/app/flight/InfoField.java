/*
 * A read-only, non-focusable InputField whose getValue falls back to a stored default whenever the
 * shown text is empty.
 */
package app.flight;

/**
 * A labelled read-only value. An empty value shows the default value.
 */
public class InfoField extends InputField {

	String defaultValue="";

	public InfoField(String label, String value, int type, int maxLength){
		super(label, value, type, maxLength);
		readOnly=true;
		focusable=false;
	}

	public void setValue(String v){
		setText(v);
	}

	public String getValue(){
		// For example, after setDefaultValue("n/a") and then setValue(""), nothing is shown but
		// getValue returns "n/a".
		return text.length()>0?text:defaultValue;
	}

	/** Sets the default value and shows it. */
	public void setDefaultValue(String v){
		// A null default becomes empty, so getValue never returns null.
		defaultValue=v==null?"":v;
		setText(defaultValue);
	}

	public void setColor(int rgb){
		textColor=rgb;
		invalidate();
	}
}
