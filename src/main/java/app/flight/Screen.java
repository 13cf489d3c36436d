/*
 * Overlay contract for dismissal, cancel, close, destroy and idle time.
 */
package app.flight;

import ui.widget.Overlay;

public interface Screen extends Overlay{
	
	boolean isDismissable();
	void cancel();
	void close();
	void destroy();
	int getIdleTime();

}
