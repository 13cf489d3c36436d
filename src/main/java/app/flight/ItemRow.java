/*
 * Gives rows of widgets an add method that forwards any component to the inherited addButton.
 */
package app.flight;

import ui.widget.Component;

/**
 * A row of widgets of a device settings form.
 */
public class ItemRow extends ButtonRow {

	public void add(Component c){
		addButton(c);
	}
}
