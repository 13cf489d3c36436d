/*
 * Form that edits the note attached to a waypoint, creating a category 1 note at the waypoint's
 * position when it has none. With readOnly the fields can't be edited and the save button is left
 * out. Saving copies the trimmed field text into the note, then, by the constructor flags, sends
 * the waypoint, stores and uploads the note, refreshes the track and owner, closes the form and
 * shows returnTo.
 */
package notes;

import app.flight.CheckField;
import app.flight.FormPanel;
import app.flight.InfoField;
import app.flight.Screen;
import app.flight.TextField;
import app.map.MapConfig;
import game.engine.GameEngine;
import records.Waypoint;
import track.Track;
import ui.widget.Component;
import ui.widget.PanelView;
import util.TimeFormat;

/**
 * Edits the note of a waypoint: title and text, with its position and altitude shown. Saving
 * either keeps the note in the note store (and uploads it) or, for a track's waypoint, marks the
 * track changed; while the live session runs a new waypoint is also sent with it.
 */
public class NoteEditor extends FormPanel {
	final Track track;
	final Waypoint waypoint;
	final Note note;
	final Screen returnTo;
	final PanelView owner;
	final boolean isNew;
	final boolean readOnly;
	final boolean store;
	final TextField titleField;
	final TextField textField;
	final CheckField saveButton = new CheckField(GameEngine.getText(688), true);

	/**
	 * track: the track the waypoint belongs to, or null; returnTo: shown after saving, or null;
	 * owner: the view asked to refresh; store: keep the note in the note store and upload it.
	 */
	public NoteEditor(Track track, Waypoint waypoint, Screen returnTo, PanelView owner, boolean isNew,
			boolean readOnly, boolean store) {
		super(GameEngine.getText(1521) + TimeFormat.format(System.currentTimeMillis(), "m.d H:i:s") + ")");
		this.track = track;
		this.waypoint = waypoint;
		this.returnTo = returnTo;
		this.owner = owner;
		this.isNew = isNew;
		this.readOnly = readOnly;
		this.store = store;
		// The new note is attached to the waypoint first, so the note the fields edit is the
		// waypoint's own.
		if (waypoint.note == null) {
			Note n = new Note();
			n.category = 1;
			n.location = waypoint.position;
			waypoint.setNote(n);
		}
		note = waypoint.note;
		titleField = new TextField(GameEngine.getText(1537), note.title, 0, 64);
		textField = new TextField(GameEngine.getText(1538), note.text, 0, 512);
		titleField.setReadOnly(readOnly);
		textField.setReadOnly(readOnly);
		append(titleField);
		append(textField);
		if (note.location != null) {
			String pos = MapConfig.formatLatLon(note.location);
			// An altitude of 0 is left out of the position line.
			if (note.altitude != 0)
				pos += " " + note.altitude + "m";
			append(new InfoField(GameEngine.getText(183), pos, 0, 0));
		}
		if (!readOnly)
			append(saveButton);
	}

	@Override
	public void onItemClick(Component c) {
		// The readOnly check is a second guard, since the save button is never appended in that
		// case.
		if (c != saveButton || readOnly)
			return;
		note.title = titleField.getText().trim();
		note.text = textField.getText().trim();
		// Only a new waypoint outside any track goes to the running track manager, so editing an
		// existing one doesn't send it again.
		if (isNew && track == null && GameEngine.getTrackManager().isRunning())
			GameEngine.getTrackManager().sendWaypoint(waypoint);
		if (store) {
			// Saved before the upload so a new note has its id when it is sent; save assigns one
			// when id is 0.
			NoteStore.getInstance().save(note, null);
			NoteStore.getInstance().upload(note);
		}
		if (track != null)
			track.refresh();
		if (owner != null)
			owner.invalidate();
		dismiss();
		// returnTo is shown only after this form is dismissed.
		if (returnTo != null)
			GameEngine.show(returnTo);
	}
}
