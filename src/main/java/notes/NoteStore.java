/*
 * Keeps all notes in memory in save order and mirrors them to one file as a count followed by each
 * note's record. getInstance loads the file once. save adds a note and rewrites the whole file,
 * and upload sends a note to the app server and rewrites the file when the server accepts it.
 * Changes to the list and file writes go through the store's lock.
 */
package notes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import game.engine.GameEngine;
import game.engine.GeoPoint;
import media.ResultCallback;
import net.JsonObject;
import net.Response;
import net.ResponseListener;
import util.Ids;
import util.ServerApi;
import util.StorageFile;

/**
 * The notes kept on the device (file notes.dat in the app's store) and their upload to the app
 * server.
 */
public class NoteStore {
	static final String FILE = "notes.dat";
	static NoteStore instance = null;

	final Vector<Note> notes = new Vector<Note>();

	public static synchronized NoteStore getInstance() {
		if (instance == null) {
			instance = new NoteStore();
			instance.load();
		}
		return instance;
	}

	public synchronized Vector<Note> getNotes() {
		// A copy, so callers can walk it while saves change the list.
		return new Vector<Note>(notes);
	}

	synchronized void load() {
		notes.removeAllElements();
		StorageFile f = new StorageFile();
		try {
			// A missing or unopenable file leaves the list empty; notes read before a failure stay
			// in it.
			if (!f.exists(FILE) || !f.open(FILE))
				return;
			// Reads the whole file in one go; its length must fit in an int.
			byte[] data = new byte[(int) f.length()];
			f.read(data, 0, data.length);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The record count store wrote, followed by that many Note records.
			int n = in.readInt();
			for (int i = 0; i < n; i++)
				notes.addElement(Note.read(in));
		} catch (Exception e) {
			GameEngine.logError(e);
		} finally {
			f.close();
		}
	}

	synchronized boolean store() {
		StorageFile f = new StorageFile();
		try {
			// Encoded into memory first, so an encoding error leaves the file as it was.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(notes.size());
			for (int i = 0; i < notes.size(); i++)
				notes.elementAt(i).write(out);
			byte[] data = bytes.toByteArray();
			f.open(FILE);
			// Truncating drops any longer old content before the new bytes go in.
			f.truncate(0);
			f.write(data, 0, data.length);
			return true;
		} catch (Exception e) {
			GameEngine.logError(e);
			return false;
		} finally {
			f.close();
		}
	}

	/**
	 * Keeps the note (a new one gets an id) and writes the store; the callback, when given, is
	 * told whether writing worked.
	 */
	public void save(Note n, ResultCallback callback) {
		boolean ok;
		synchronized (this) {
			// An id of 0 marks an unsaved note; a saved note keeps its id, so saving it again
			// updates it in place.
			if (n.id == 0L)
				n.id = Ids.newId();
			// Note has no equals, so this matches only the same object; saving an edited note
			// again doesn't add a second copy.
			if (!notes.contains(n))
				notes.addElement(n);
			ok = store();
		}
		// The callback runs after the lock is released.
		if (callback != null)
			callback.onResult(ok);
	}

	/**
	 * Sends the note to the app server; on success it is marked uploaded and the store is
	 * written again.
	 */
	public void upload(final Note n) {
		// A note without a place is sent at 0,0.
		GeoPoint g = n.location != null ? n.location.clone() : new GeoPoint(0, 0, GeoPoint.GEOGRAPHIC);
		g.setZoom(GeoPoint.GEOGRAPHIC);
		ServerApi.uploadNote(n.id, n.title, n.text, n.fileName, g.x, g.y, n.altitude, n.createdAt, new ResponseListener() {
					@Override
					public void onResponse(Response response) {
						if (response.success) {
							JsonObject json = response.getJson();
							// The note is marked uploaded only on success with getInt(0) equal to
							// 0; any other reply leaves the flag false.
							if (json == null || json.getInt(0) == 0) {
								n.uploaded = true;
								// The reply comes through ServerApi's callback, so the rewrite
								// takes the store's lock like every other write.
								synchronized (NoteStore.this) {
									store();
								}
							}
						}
					}
				});
	}
}
