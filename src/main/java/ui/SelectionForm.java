/*
 * A checklist dialog that collects the check state of every entry and hands it to a
 * SelectionListener when OK is tapped. Entries are added with addItem, which sets each TreeNode's
 * checked flag. Unless setMultiSelect was called, every selection change unchecks all entries
 * except the one now selected. The listener's return value decides whether the form closes.
 */
package ui;

import app.flight.DialogBox;
import game.engine.GameEngine;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;

/**
 * A list of entries to check. A tap checks or unchecks an entry (only one at a time unless
 * multi-select); OK gives the listener the check state of every entry.
 */
public class SelectionForm extends DialogBox {

	public SelectionListener listener;
	public Object param;
	boolean multi=false;
	final Button3 okButton2=new Button3(GameEngine.getString(115));
	final Button3 cancelButton2=new Button3(GameEngine.getString(10));

	public SelectionForm(String title){
		super(title);
		listView.setMode(2);
		addButton(okButton2);
		addButton(cancelButton2);
		setEditMode(true);
	}

	public void addItem(String text, Object icon, boolean checked){
		TreeNode n=addItem(text, icon);
		n.checked=checked;
	}

	public void setMultiSelect(){
		multi=true;
	}

	/**
	 * In single-select mode, only the selected entry keeps whatever check state it has; all others
	 * are cleared. Checking entry 2 of 3 leaves entries 0 and 1 unchecked.
	 */
	public void onSelectionChanged(){
		if(multi)
			return;
		TreeNode sel=getSelectedItem();
		for(int i=0; i<getItemCount(); i++)
			if(getItem(i)!=sel)
				getItem(i).checked=false;
	}

	/** Back leaves the form instead of the check mode. */
	public void onCancelButton(Button3 b){
		closeScreen();
	}

	public void onButton(Component c){
		if(c==okButton2){
			// The array is indexed like the entries, so checked[i] belongs to getItem(i).
			boolean[] checked=new boolean[getItemCount()];
			for(int i=0; i<checked.length; i++)
				checked[i]=getItem(i).checked;
			// A false answer keeps the form open, so the listener can reject the choice. With no
			// listener, OK simply closes the form.
			if(listener==null||listener.onSelect(0, checked, param))
				closeAndDestroy();
		}else if(c==cancelButton2)
			closeScreen();
		else
			super.onButton(c);
	}
}
