/*
 * Formats one figure of the track being recorded and shows it either as a status line or as a
 * toast. cycle steps through three figures: distance, time from the first to the last point, and
 * current speed.
 */
package services;

import app.map.Series;
import game.engine.GameEngine;
import util.Format;
import util.TimeFormat;

/**
 * Announces one figure of the track being recorded (distance, time or speed) as a message; the
 * figure shown is cycled by the user.
 */
public class AutoTrackService {
	public static final int DISTANCE = 0;
	public static final int TIME = 1;

	int figure = DISTANCE;

	String figureText() {
		// Without a recorder the series is null, and the distance and time show 0.
		Series s = GameEngine.getTrackManager().getRecorder() != null
				? GameEngine.getTrackManager().getRecorder().series
				: null;
		switch (figure) {
		case DISTANCE:
			return GameEngine.getText(776) + " " + (s != null ? Format.formatDecimal(s.getCurrent(), 2) : "0") + "km";
		case TIME:
			// The span runs from the first to the last point, so it needs at least one point.
			return GameEngine.getText(998) + " "
					+ (s != null && s.size() > 0 ? TimeFormat.format(s.getTime(0, s.size() - 1)) : "0");
		// Figure 2 has no constant of its own and lands here as speed.
		default:
			return GameEngine.getGpsManager().getSpeed() + "km/h";
		}
	}

	/**
	 * Shows the current figure; quiet announcements only go to the status line.
	 */
	public void announce(boolean quiet) {
		String text = figureText();
		if (quiet)
			GameEngine.showStatus(text, 0, false);
		else
			GameEngine.toast(text);
	}

	/** Switches to the next figure and announces it. */
	public void cycle() {
		// The figure wraps 0, 1, 2, 0, so every third press returns to distance.
		figure = (figure + 1) % 3;
		announce(false);
	}
}
