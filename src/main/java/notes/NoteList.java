/*
 * Dialog listing every stored note with its title and creation time, rebuilt from a copy of the
 * store's notes each time onStop runs. Choosing a note stops map following, moves the map to it
 * and marks it, then the dialog handles the choice as usual.
 */
package notes;

import java.util.Vector;

import app.flight.DialogBox;
import app.flight.Screen;
import app.map.MapConfig;
import game.engine.GameEngine;
import ui.widget.TreeNode;
import util.TimeFormat;

/**
 * The stored notes, newest first. Choosing one centres the map on it and marks it.
 */
public class NoteList extends DialogBox {
	static NoteList instance = null;

	public static Screen getInstance() {
		// Reuses the dialog until it is destroyed, then builds a new one.
		if (instance == null || instance.isDestroyed())
			instance = new NoteList();
		return instance;
	}

	NoteList() {
		super(GameEngine.getText(1538));
	}

	/** Refills the list each time it is shown. */
	@Override
	public void onStop() {
		clearItems();
		Vector<Note> notes = NoteStore.getInstance().getNotes();
		// The store keeps notes in save order, so walking backwards lists the newest first.
		for (int i = notes.size() - 1; i >= 0; i--) {
			Note n = notes.elementAt(i);
			// createdAt is in seconds; times 1000 gives the milliseconds TimeFormat takes.
			String time = TimeFormat.format(n.createdAt * 1000L, "m.d H:i:s");
			// An untitled note falls back to the label the editor's heading uses: text 1521, the
			// time, and a closing parenthesis.
			String title = n.title != null && n.title.length() > 0 ? n.title + "  " + time
					: GameEngine.getText(1521) + time + ")";
			addItem(title, n);
		}
	}

	@Override
	public void onItemSelected(int index, int code) {
		TreeNode item = getItem(index);
		Note n = item != null ? (Note) item.data : null;
		MapConfig map = GameEngine.getMap();
		if (n != null && n.location != null && map != null) {
			// Following is stopped first so the map stays on the note instead of moving on.
			map.stopFollowing();
			map.moveTo(n.location);
			map.setMarker(n.location);
		}
		super.onItemSelected(index, code);
	}
}
