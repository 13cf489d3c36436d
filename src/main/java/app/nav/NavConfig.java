/*
 * Lazily created shared instance. isEnabled is true only when a map exists and it has a
 * destination.
 */
package app.nav;

import app.map.MapConfig;
import game.engine.GameEngine;

/**
 * Navigation settings the receivers are told about.
 */
public class NavConfig {
	static NavConfig instance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized NavConfig getInstance() {
		if (instance == null)
			instance = new NavConfig();
		return instance;
	}

	/** Navigation to a destination is running. */
	public boolean isEnabled() {
		MapConfig map = GameEngine.getMap();
		return map != null && map.hasDestination();
	}
}
