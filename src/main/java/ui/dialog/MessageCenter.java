/*
 * A dialog that shows the engine's current message as a single line, with a close button. Each
 * open rebuilds the content from GameEngine.getMessage, so it shows whatever is current at that
 * moment.
 */
package ui.dialog;

import app.flight.DialogBox;
import game.engine.GameEngine;
import ui.widget.Button3;
import ui.widget.Component;

/**
 * Shows the engine's current message. With clear, the message is taken away once shown.
 */
public class MessageCenter extends DialogBox {

	final boolean clear;
	final Button3 closeButton2=new Button3(GameEngine.getString(12));

	public MessageCenter(boolean clear){
		super(GameEngine.getString(43));
		this.clear=clear;
		addButton(closeButton2);
	}

	public void open(){
		// The old content is removed first, so reopening never stacks messages.
		clearItems();
		String msg=GameEngine.getMessage();
		if(msg!=null&&msg.length()>0)
			addLine(msg, null);
		// The message is read before it is cleared, so this open still shows it and a later open
		// shows nothing.
		if(clear)
			GameEngine.showMessage(null);
		GameEngine.bindDisplay(this);
	}

	public void onButton(Component c){
		if(c==closeButton2)
			closeScreen();
		else
			super.onButton(c);
	}
}
