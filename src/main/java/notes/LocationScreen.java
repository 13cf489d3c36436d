/*
 * Opens the note editor on a new note at the given place, refreshing the map view, editable and
 * kept in the note store.
 */
package notes;

import game.engine.GameEngine;
import game.engine.GeoPoint;
import records.Waypoint;

/**
 * A new note at a place: the note editor for a fresh note located there, kept in the note store.
 */
public class LocationScreen extends NoteEditor {

	public LocationScreen(GeoPoint location) {
		// No track and no return screen: saving stores and uploads the note, and also sends the
		// waypoint while the track manager runs.
		super(null, new Waypoint(newNote(location)), null, GameEngine.mapView, true, false, true);
	}

	static Note newNote(GeoPoint location) {
		Note n = new Note();
		n.location = location;
		n.category = 0;
		if (GameEngine.account != null)
			n.owner = GameEngine.account.userId;
		// An altitude of exactly 0 counts as none, so hasAltitude stays false for it.
		if (location != null && location.altitude != 0) {
			n.hasAltitude = true;
			n.altitude = location.altitude;
		}
		return n;
	}
}
