/*
 * A callback that a ListItem finds by walking up its parents, told of choose and dismiss taps.
 */
package app.flight;

/**
 * Told by a tab (ListItem) that it was chosen or dismissed.
 */
public interface ItemListener {
	void onItemChosen(ListItem item);
	void onItemDismissed(ListItem item);
}
