/*
 * Wraps a menu entry made by MenuItemFactory so callers can reach it through item.
 */
package ui;

import ui.widget.Button3;

/**
 * Holds a menu entry a factory made.
 */
public class ButtonHolder {

	public final Button3 item;

	public ButtonHolder(Button3 item){
		this.item=item;
	}
}
