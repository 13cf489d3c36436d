/*
 * A Track that can be built empty, from ltt bytes, or from a store path whose file is read through
 * the shared storage file. load reads the file into the track with the inherited read and then
 * tells an owning TrackManager that the track was opened. release reuses load unless an edit is
 * under way.
 */
package trackio;

import app.gps.TrackManager;
import game.engine.GameEngine;
import track.Track;
import util.StorageFile;

/**
 * A track of the track store on the map: built in memory, from downloaded data or from its ltt
 * file ("tracks/name.ltt", which becomes remotePath).
 */
public class TrackLayer extends Track {
	/** The current user uploaded this cloud track. */
	public boolean ownedByUser = false;
	/** Cloud id of a track opened from the cloud. */
	public int cloudId = 0;
	/** Opened from the cloud and not stored. */
	public boolean fromCloud = false;

	/**
	 * An empty track kept in memory until it is saved.
	 */
	public TrackLayer(String name, boolean editable) {
		super(name);
		this.editable = editable;
	}

	/**
	 * A track built from ltt data.
	 */
	public TrackLayer(String name, byte[] data) {
		super(name, data);
	}

	/**
	 * The track stored in the ltt file at path, read at once.
	 */
	public TrackLayer(String path) {
		super(nameOf(path));
		remotePath = path;
		load();
	}

	static String nameOf(String path) {
		// e.g. "tracks/walk.ltt" gives "walk", and "tracks/a/walk.ltt" gives "a/walk".
		String s = path.startsWith("tracks/") ? path.substring(7) : path;
		return s.endsWith(".ltt") ? s.substring(0, s.length() - 4) : s;
	}

	/**
	 * Reads the track again from its file.
	 */
	public void load() {
		// Layers built in memory or from bytes have no path, so load does nothing for them.
		if (remotePath == null)
			return;
		StorageFile t = GameEngine.getStorageFile();
		byte[] data = null;
		if (t.open(remotePath)) {
			data = new byte[(int) t.length()];
			t.read(data, 0, data.length);
		}
		t.close();
		// read gets null when the file could not be opened.
		read(data);
		// Only a TrackManager owner is told; any other owner, or none, gets no notice.
		if (owner instanceof TrackManager)
			((TrackManager) owner).notifyOpened(name);
	}

	/**
	 * Called when the track store no longer keeps the layer open (recording ended): unless it is
	 * being edited, the track is read again so it shows what its file holds.
	 */
	public void release() {
		if (!isEditing())
			load();
	}

	/**
	 * True when the track was edited since it was read.
	 */
	@Override
	public boolean isModified() {
		// A cloud-opened track never reports changes, whatever the base class records.
		return super.isModified() && !fromCloud;
	}
}
