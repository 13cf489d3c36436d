/*
 * Sends show, hide, delete and export operations to a TrackManager, either for one track
 * (optionally on a new thread) or for a list of tracks in turn. Every path ends in apply(), which
 * catches and reports each track's failure so the remaining tracks still run.
 */
package app.gps;

import java.util.Vector;

import game.engine.GameEngine;

/**
 * Runs one operation on one or several tracks. While an export runs the track is locked
 * (TrackManager.lockedName) so it is not deleted or processed again meanwhile.
 */
public class TrackBatch {
	public static final int SHOW = 0;
	public static final int HIDE = 1;
	public static final int DELETE = 2;
	public static final int EXPORT_KML = 3;
	public static final int EXPORT_GPX = 4;

	public TrackBatch() {
	}

	/**
	 * Runs the operation on one track, on a thread of its own when parallel.
	 */
	public void processTrack(final String name, final int operation, boolean parallel, final TrackManager tm) {
		// A single track never gets force, so DELETE from here leaves a shown track's layer in
		// place.
		if (parallel) {
			new Thread() {
				public void run() {
					apply(name, operation, false, tm);
				}
			}.start();
		} else {
			apply(name, operation, false, tm);
		}
	}

	/**
	 * Runs the operation on each track in turn. force lets DELETE take tracks off the map first
	 * (the live track included).
	 */
	public void processTracks(Vector<String> names, int operation, boolean force, TrackManager tm) {
		// The loop runs over a copy, so changes to names during the loop do not disturb it.
		for (String name : new Vector<String>(names))
			apply(name, operation, force, tm);
	}

	void apply(String name, int operation, boolean force, TrackManager tm) {
		try {
			switch (operation) {
			case SHOW:
				tm.showTrack(name);
				break;
			case HIDE:
				tm.hideTrack(name);
				break;
			case DELETE:
				if (force && tm.isShown(name))
					tm.dropLayer(name, true);
				tm.deleteTrack(name);
				break;
			case EXPORT_KML:
			case EXPORT_GPX:
				// The lock is cleared in finally, so a failed export does not leave the track
				// locked. KML is passed to export as format 0 and GPX as 1.
				tm.lockedName = name;
				try {
					tm.export(name, operation == EXPORT_KML ? 0 : 1);
				} finally {
					tm.lockedName = null;
				}
				break;
			}
		} catch (Exception e) {
			GameEngine.reportError(-2059, e);
		}
	}
}
