/*
 * Declares one double-tap callback that takes the tap coordinates and returns a boolean.
 */
package ui.widget;

/**
 * A view that holds other views; double taps its children ignore are handed to it.
 */
public interface ViewContainer {
	boolean onDoubleTap(int x, int y);
}
