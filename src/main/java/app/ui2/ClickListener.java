package app.ui2;

/**
 * Receives a click on a layout node; true means the click was used.
 */
public interface ClickListener {
	boolean onClick(int x, int y);
}
