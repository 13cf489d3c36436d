/*
 * A single callback that removes one overlay from the map.
 */
package tracker;

import map.MapOverlay;

/**
 * What a search result list needs of the map controller to take its markers off again.
 */
public interface Tracker {
	void removeOverlay(MapOverlay overlay);
}
