package app.flight;

/**
 * Told by a tab (ListItem) that it was chosen or dismissed.
 */
public interface ItemListener {
	void onItemDestroyed(ListItem item);
	void onItemDismissed(ListItem item);
}
