/*
 * An InputField whose commit first runs the inherited item-listener report and then sends the text
 * to an optional ValueListener, with code 0 and the field as source.
 */
package app.flight;

import event.ValueListener;

/**
 * A text field of a device settings form; the committed text goes to a ValueListener.
 */
public class TextItem extends InputField {

	ValueListener valueListener;

	public TextItem(String label, String text, int type, int maxLength){
		super(label, text, type, maxLength);
	}

	public void setListener(ValueListener l){
		valueListener=l;
	}

	protected void onCommit(){
		super.onCommit();
		if(valueListener!=null)
			valueListener.onValueEntered(0, text, this);
	}
}
