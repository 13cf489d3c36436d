/*
 * Receives positions and, when a map exists and is following the position, recentres it there; a
 * repaint is requested in either case.
 */
package app.gps;

import app.map.MapConfig;
import app.session.Session;
import game.engine.GameEngine;
import game.engine.GeoPoint;

/**
 * Follows the own position for the map while GPS tracking runs: GpsManager hands it every new
 * position, and a map that follows the position is moved along.
 */
public class Tracker {
	public final Session session;

	public Tracker(Session session) {
		this.session = session;
	}

	public void onLocation(GeoPoint p) {
		MapConfig map = GameEngine.getMap();
		if (map != null && map.isFollowing())
			map.moveTo(p);
		GameEngine.requestRepaint();
	}
}
