/*
 * A track point with a position, time in seconds, flags and an optional note. A note fills in only
 * the position and time that are still unset.
 */
package records;

import game.engine.GeoPoint;
import notes.Note;

/**
 * A point of a track: position, time (seconds), flags, and the note describing it.
 */
public class Waypoint {
	public GeoPoint position;
	public int flags = 0;
	public int time = 0;
	/**
	 * A time of 0 means no time yet, so setNote will fill it from the note.
	 */
	public Note note = null;

	public Waypoint() {
	}

	/** A waypoint at the note's location, described by the note. */
	public Waypoint(Note note) {
		// Position is null and time is 0 on a new object, so this takes both from the note.
		setNote(note);
	}

	public Waypoint(int x, int y, byte type) {
		position = new GeoPoint(x, y, type);
	}

	/** Takes the note, and its location and time when the waypoint has none. */
	public void setNote(Note note) {
		this.note = note;
		if (note != null) {
			// An existing position or nonzero time always wins over the note's. For example, with
			// time 120 and note.createdAt 500, time stays 120.
			if (position == null)
				position = note.location;
			if (time == 0)
				time = note.createdAt;
		}
	}

	public String getTitle() {
		// Without a note there is no title, and null is returned.
		return note != null ? note.title : null;
	}
}
