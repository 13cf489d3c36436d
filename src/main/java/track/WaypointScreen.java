/*
 * A note editor for a waypoint of a track, opened over the engine's map view with fixed option
 * flags.
 */
package track;

import game.engine.GameEngine;
import notes.NoteEditor;
import records.Waypoint;

/**
 * Names a waypoint just added to a track; saving marks the track changed.
 */
public class WaypointScreen extends NoteEditor {

	public WaypointScreen(Track track, Waypoint waypoint) {
		super(track, waypoint, null, GameEngine.mapView, true, false, false);
	}
}
