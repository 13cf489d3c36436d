/*
 * A titled PanelView used as the body of a tab, with an empty onAdded hook for subclasses.
 */
package app.flight;

import ui.widget.PanelView;

/**
 * The view a tab of an ItemList shows under the tab row.
 */
public class ItemContent extends PanelView {

	public ItemContent(String title){
		super(title);
	}

	/** Called once the content has been put into a tab. */
	public void onAdded(){
	}
}
