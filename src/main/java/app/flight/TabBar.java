package app.flight;

/**
 * A holder for ChangeListener, which receives the newly chosen and previous tab indexes.
 */
public class TabBar {

	/** Told when another tab is chosen. */
	public interface ChangeListener {
		void onTabChanged(int newIndex, int oldIndex);
	}
}
