/*
 * Registers the "ATS" service and preloads the map button icons at most once per process: start is
 * synchronized and sets done before doing any work, so a second or concurrent call returns at
 * once.
 */
package startup;

import game.engine.GameEngine;
import services.AutoTrackService;
import services.Services;

/**
 * Background start-up work run once the map is set up: registers the services and loads the map
 * button icons so the first paints do not wait for them.
 */
public class Warmup {
	static boolean done = false;

	static final String[] ICONS = { "zoom_in", "zoom_out", "gps_red", "gps_ok", "gps_bluetooth", "back", "stop",
			"start", "pause", "plus", "navigate", "simulate_nav", "microphone_runing" };

	public static synchronized void start() {
		if (done)
			return;
		done = true;
		// The service is registered only when the key is still free, so an instance that is
		// already there is never replaced.
		if (Services.getInstance().get("ATS") == null)
			Services.getInstance().register("ATS", new AutoTrackService());
		for (int i = 0; i < ICONS.length; i++) {
			// A failed icon load is logged and the loop goes on to the next icon.
			try {
				GameEngine.getImage("/res/images/buttons/" + ICONS[i] + ".png");
			} catch (Exception e) {
				GameEngine.logError(e);
			}
		}
	}
}
