/*
 * Creates Button3 menu entries keyed by action id and keeps them in a table so they can be found
 * later by that id.
 */
package ui.dialog;

import java.util.Hashtable;

import ui.ButtonHolder;
import ui.widget.Button3;

/**
 * Makes the menu entries of the map's menus, each with an action id, and finds them by that id.
 */
public class MenuItemFactory {

	final Hashtable<Integer,Button3> items=new Hashtable<Integer,Button3>();

	/** A new entry with a title and an icon file name; the holder gives it. */
	public ButtonHolder create(int actionId, String title, String iconFile){
		Button3 b=new Button3(actionId, title, iconFile);
		// Creating a second entry with the same id replaces the first in the table. find then
		// returns the newer one, while the older holder still refers to the old button.
		items.put(Integer.valueOf(actionId), b);
		return new ButtonHolder(b);
	}

	/** The entry made for actionId, or null. */
	public Button3 find(int actionId){
		return items.get(Integer.valueOf(actionId));
	}
}
