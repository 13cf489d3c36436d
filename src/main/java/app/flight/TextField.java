/*
 * An InputField whose commit first runs the inherited item-listener report and then sends the text
 * to an optional TextListener, with code 0 and the field as source.
 */
package app.flight;

import ui.listener.TextListener;

/**
 * A text field of a settings form; the committed text goes to a TextListener.
 */
public class TextField extends InputField {

	TextListener textListener;

	public TextField(String label, String text, int type, int maxLength){
		super(label, text, type, maxLength);
	}

	public void setTextListener(TextListener l){
		textListener=l;
	}

	protected void onCommit(){
		super.onCommit();
		if(textListener!=null)
			textListener.onTextChanged(0, text, this);
	}
}
