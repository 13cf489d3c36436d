/*
 * Callback for zoom input from keys or axes with a position, from their release, and from pinch
 * scaling by an amount.
 */
package ui.input;

/**
 * Receives zoom input: zoom keys and axes (key code and position), their release, and pinch
 * scaling.
 */
public interface ZoomListener {
	void onAxisEvent(int keyCode, int x, int y);
	void onAxisRelease(int keyCode, int x, int y);
	void onScale(float amount);
}
