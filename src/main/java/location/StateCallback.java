/*
 * A single callback carrying the new tracking state code.
 */
package location;

/**
 * Told when GPS tracking changes state: 1 started, 0 stopped, 10 switched between the external
 * receiver and the phone's own location.
 */
public interface StateCallback {
	void onStateChanged(int state);
}
