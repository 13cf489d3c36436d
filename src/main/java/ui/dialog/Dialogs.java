/*
 * Message dialogs built on DialogBox, each answer button kept in first, second or third. The
 * static builders attach a DialogListener, add the buttons and call open, which shows the dialog,
 * reports onOpen and may schedule a timeout. Every path ends in finish: button taps, the timeout
 * and destruction without an answer. finish reports exactly one answer, and which callback runs
 * depends on whether a third button exists. The answered flag enforces that single report.
 */
package ui.dialog;

import app.flight.DialogBox;
import game.engine.GameEngine;
import net.Response;
import net.ResponseListener;
import ui.prompt.DialogListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.PanelView;

/**
 * A message dialog with up to three answer buttons. confirm and show ask OK (okLabel) or cancel;
 * ask offers three answers; showDialog only informs. A dialog with a timeout closes by itself and
 * reports onDismiss. Back counts as cancel. As a ResponseListener it shows the server's reply.
 */
public class Dialogs extends DialogBox implements ResponseListener {

	DialogListener listener;
	Button3 first, second, third;
	boolean answered;

	/**
	 * parent is not used here. Only type 1 adds a button, and that button has no listener to
	 * report to.
	 */
	public Dialogs(PanelView parent, String title, String msg, int type){
		super(title);
		setMessage(msg);
		if(type==1)
			first=addAnswer(GameEngine.getString(115));
	}

	public void setMessage(String msg){
		clearItems();
		if(msg!=null)
			addLine(msg, null);
	}

	Button3 addAnswer(String label){
		Button3 b=new Button3(label);
		addButton(b);
		return b;
	}

	/**
	 * type is not used. The dialog is always built with type 0 and gets its two buttons here, so
	 * first means confirm and second means cancel.
	 */
	public static void confirm(String title, String msg, int type, int timeoutMs, DialogListener l, String okLabel){
		Dialogs d=new Dialogs(null, title, msg, 0);
		d.listener=l;
		d.first=d.addAnswer(okLabel!=null?okLabel:GameEngine.getString(115));
		d.second=d.addAnswer(GameEngine.getString(10));
		d.open(timeoutMs);
	}

	public static void show(String title, String msg, int type, int timeoutMs, DialogListener l, String okLabel){
		confirm(title, msg, type, timeoutMs, l, okLabel);
	}

	/** A question with three answers: onAccept, onDecline, onCancel. */
	public static void ask(Object owner, String title, String msg, int timeoutMs, String accept, String decline, String cancel, DialogListener l){
		Dialogs d=new Dialogs(null, title, msg, 0);
		d.listener=l;
		d.first=d.addAnswer(accept);
		d.second=d.addAnswer(decline);
		d.third=d.addAnswer(cancel);
		d.open(timeoutMs);
	}

	/** Shows an information (type 1 has an OK button); a timeout of -1 keeps it until closed. */
	public static Dialogs showDialog(Object owner, String title, String msg, int type, int timeoutMs){
		Dialogs d=new Dialogs(null, title, msg, type);
		d.open(timeoutMs);
		return d;
	}

	void open(int timeoutMs){
		// The dialog is bound to the display before onOpen runs, so onOpen sees it already shown.
		GameEngine.bindDisplay(this);
		if(listener!=null)
			listener.onOpen();
		// A timeout of zero or less schedules nothing, and the dialog waits for an answer.
		if(timeoutMs>0){
			GameEngine.runOnMainThread(new Runnable(){
				public void run(){
					finish(-1);
				}
			}, timeoutMs);
		}
	}

	/** Records the answer (0, 1, 2, or -1 for timeout), closes and tells the listener. */
	void finish(int which){
		// The flag is tested and set under the lock. If a tap and the timeout both call finish,
		// only the first is reported.
		synchronized(this){
			if(answered)
				return;
			answered=true;
		}
		// onDestroy may be the caller, and then the dialog is already destroyed, so it is not
		// closed a second time.
		if(!destroyed)
			closeAndDestroy();
		DialogListener l=listener;
		if(l==null)
			return;
		// With three buttons, a timeout (-1) reports onCancel. With two buttons, it reports
		// onDismiss. A two-button dialog tapped on its second button reports onCancel.
		if(third!=null){
			if(which==0)
				l.onAccept();
			else if(which==1)
				l.onDecline();
			else
				l.onCancel();
		}else if(which==0)
			l.onConfirm();
		else if(which==1)
			l.onCancel();
		else
			l.onDismiss();
	}

	public void onButton(Component c){
		if(c==first)
			finish(0);
		else if(c==second)
			finish(1);
		else if(c==third)
			finish(2);
		else
			super.onButton(c);
	}

	/** Closing without an answer counts as cancel. */
	public void onDestroy(){
		// Because answered is already true after a button or the timeout, this only fires when the
		// dialog is closed by other means. Both layouts then report onCancel.
		if(!answered)
			finish(third!=null?2:1);
		super.onDestroy();
	}

	public void onResponse(Response response){
		// A failed response replaces the message with a fixed engine string. A successful one
		// shows the data as text.
		setMessage(response.success?String.valueOf(response.getData()):GameEngine.getString(1525));
	}
}
