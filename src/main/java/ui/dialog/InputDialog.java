/*
 * A text-entry dialog that puts an InputField in place of the hidden list. OK and Enter both go
 * through submit, which gives the listener the text and param. Cancel closes the dialog without
 * calling the listener. relayout places the field inside the dialog's bounds at the list's top.
 */
package ui.dialog;

import app.flight.DialogBox;
import app.flight.InputField;
import app.flight.Screen;
import game.engine.GameEngine;
import ui.widget.Button3;
import ui.widget.Component;

/**
 * Asks for a text. OK hands the text and param to the listener, which closes the dialog by
 * returning true; cancel closes it without telling the listener.
 */
public class InputDialog extends DialogBox {

	/** Handed back to the listener with the text. */
	public Object param;
	final InputListener listener;
	final InputField field;
	final Button3 okButton2, cancelButton2;

	public InputDialog(String title, String text, Object owner, InputListener listener, int type){
		this(title, text, owner, listener, type, GameEngine.getString(115));
	}

	public InputDialog(String title, String text, Object owner, InputListener listener, int type, String okLabel){
		// owner is used as the parent screen only when it is a Screen; anything else gives null.
		super(title, owner instanceof Screen?(Screen)owner:null);
		this.listener=listener;
		field=new InputField("", text, type, 256);
		addChild(field);
		setFocus(field);
		// The list is hidden, and its area is taken by the field in relayout.
		listView.visible=false;
		okButton2=new Button3(okLabel!=null?okLabel:GameEngine.getString(115));
		cancelButton2=new Button3(GameEngine.getString(10));
		addButton(okButton2);
		addButton(cancelButton2);
	}

	public String getText(){
		return field.getText();
	}

	public void relayout(){
		super.relayout();
		// field is final but still unassigned while the superclass constructor runs, so the check
		// covers any relayout made from there.
		if(field!=null){
			// The field is inset by twice the line spacing on each side. With lineSpacing 4, pad
			// is 8 and the field is bounds.width-16 wide.
			int pad=GameEngine.lineSpacing*2;
			field.setBounds(bounds.x+pad, listView.bounds.y+pad, bounds.width-pad*2, field.getPreferredHeight());
		}
	}

	public void onButton(Component c){
		if(c==okButton2)
			submit();
		else if(c==cancelButton2)
			closeScreen();
		else
			super.onButton(c);
	}

	/** Enter in the field confirms too. */
	public boolean onKeyPress(int key){
		if(key==android.view.KeyEvent.KEYCODE_ENTER){
			submit();
			return true;
		}
		return super.onKeyPress(key);
	}

	void submit(){
		// A false answer keeps the dialog open with its text, for instance to ask again. With no
		// listener, the dialog always closes.
		if(listener==null||listener.onInput(0, field.getText(), param))
			closeAndDestroy();
	}
}
