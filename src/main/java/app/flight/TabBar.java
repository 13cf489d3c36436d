package app.flight;

/**
 * A row of tabs.
 */
public class TabBar {

	/** Told when another tab is chosen. */
	public interface ChangeListener {
		void onTabChanged(int newIndex, int oldIndex);
	}
}
