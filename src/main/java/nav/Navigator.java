/*
 * Lazily created singleton whose stop ends navigation by stopping the recording, turning off the
 * map's session tracking and refreshing the views.
 */
package nav;

import app.map.MapConfig;
import game.engine.GameEngine;

/**
 * Ends navigation: recording along the way stops and the map stops tracking the session.
 */
public class Navigator {
	static Navigator instance = null;

	/**
	 * Synchronized, so concurrent first calls still create one instance.
	 */
	public static synchronized Navigator getInstance() {
		if (instance == null)
			instance = new Navigator();
		return instance;
	}

	public void stop() {
		// When nothing is recording, only the map and the views are touched, so repeated calls
		// just refresh.
		if (GameEngine.getTrackManager().isRecording())
			GameEngine.getTrackManager().stopRecording();
		MapConfig map = GameEngine.getMap();
		if (map != null)
			map.setTracking(false);
		if (GameEngine.mapView != null)
			GameEngine.mapView.requestRefresh();
		GameEngine.requestRepaint();
	}
}
