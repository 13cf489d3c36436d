/*
 * Answers the cleanup prompt. Declining sets option TAU to 0, and accepting shows the candidate
 * names in a multi-select form with every box pre-checked. Its listener then deletes the names
 * that stay checked.
 */
package app.gps;

import java.util.Vector;

import ui.prompt.DialogListener;
import game.engine.GameEngine;
import ui.SelectionForm;
import ui.SelectionListener;

class CleanupTask implements DialogListener{
	
	final TrackManager manager;
	final Vector names;

	CleanupTask(TrackManager manager, Vector names){
		this.manager = manager;
		this.names= names;
	}
	public void onDecline() {
		GameEngine.setOption("TAU",0);
	}
	public void onAccept() {
		SelectionForm form = new SelectionForm(GameEngine.getString(408));
		for (int i=0; i< names.size(); i++){
			// Items are added in the same order as names, so each index in the listener's boolean
			// array lines up with the vector entry it removes.
			form.addItem((String)names.get(i), null, true);
		}
		SelectionListener selectListener=new CleanupSelectionListener(this);
		form.setMultiSelect();
		form.listener=selectListener;
		GameEngine.showDialog(form);
	}
	public void onCancel() {
	}
}
