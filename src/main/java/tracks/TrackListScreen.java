/*
 * A dialog whose rows are all built in reload from TrackManager queries. Each row carries an Entry
 * that later tells taps, buttons and menu items which track, folder or cloud name they act on.
 * Store callbacks and user actions only set the dirty flag, and onTick rebuilds the list when it
 * is set, so a burst of events costs one rebuild. One shared instance is kept and replaced when
 * the engine's track manager changes; onDestroy unregisters the listener and clears that instance.
 */
package tracks;

import java.util.Set;
import java.util.Vector;

import app.flight.DialogBox;
import app.flight.Screen;
import app.gps.TrackInfo;
import app.gps.TrackManager;
import game.engine.GameEngine;
import storage.ExternalStorage;
import trackapi.TrackListener;
import trackio.TrackConverter;
import ui.SelectionForm;
import ui.SelectionListener;
import ui.dialog.Dialogs;
import ui.dialog.InputDialog;
import ui.dialog.InputListener;
import ui.prompt.DialogListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;
import util.Format;
import util.StorageFile;

/**
 * The track list opened from the map: the recently shown tracks, the stored tracks (folders
 * with their tracks) and the tracks only in the cloud. A tap on a track shows it on the map or
 * hides it, a tap on a cloud track selects it and a second tap downloads it (show opens it without
 * storing, delete removes it from the cloud); the buttons and the menu act on the selected row. The
 * list follows the track store through TrackListener.
 */
public class TrackListScreen extends DialogBox implements TrackListener {
	/**
	 * Row kinds kept in Entry.kind; HEADER rows have a null name and are ignored by delete.
	 */
	static final int TRACK = 0, FOLDER = 1, CLOUD = 2, HEADER = 3;

	static TrackListScreen instance = null;

	final TrackManager tm = GameEngine.getTrackManager();
	final Button3 showButton = new Button3(GameEngine.getString(19));
	final Button3 hideButton = new Button3(GameEngine.getString(20));
	final Button3 closeButton = new Button3(GameEngine.getString(12));
	final Button3 renameItem = new Button3(GameEngine.getString(2002));
	final Button3 deleteItem = new Button3(GameEngine.getString(7));
	// track list menu: copy a track
	final Button3 copyItem = new Button3(GameEngine.getString(2402));
	// track list menu: merge the selected track into another track
	final Button3 mergeItem = new Button3(GameEngine.getString(2403));
	// track list menu: export the selected track as KML
	final Button3 kmlItem = new Button3(GameEngine.getString(2404));
	// track list menu: export the selected track as GPX
	final Button3 gpxItem = new Button3(GameEngine.getString(2405));
	// track list menu: import a GPX or KML file as a track
	final Button3 importItem = new Button3(GameEngine.getString(2406));
	// track list menu: create a new folder for tracks
	final Button3 folderItem = new Button3(GameEngine.getString(2407));
	// track list menu: create a new empty track
	final Button3 newItem = new Button3(GameEngine.getString(2408));
	// track list menu: synchronise the list with the cloud
	final Button3 syncItem = new Button3(GameEngine.getString(2409));
	/**
	 * Written by listener callbacks and dialog handlers, cleared by reload.
	 */
	volatile boolean dirty = false;
	// the row tapped last: a first tap on a cloud track selects it, a second one downloads it
	Entry tapped;

	/** One row: a track ("folder/name" inside a folder), a folder, a cloud-only track or a heading. */
	static class Entry {
		final int kind;
		final String name;

		Entry(int kind, String name) {
			this.kind = kind;
			this.name = name;
		}
	}

	public static Screen getInstance() {
		// a restarted engine has a new track store
		if (instance == null || instance.tm != GameEngine.getTrackManager())
			instance = new TrackListScreen();
		return instance;
	}

	TrackListScreen() {
		// track list screen title: Tracks
		super(GameEngine.getString(2400));
		autoClose = false;
		addButton(showButton);
		addButton(hideButton);
		setCancelButton(closeButton);
		Button3[] menu = { renameItem, deleteItem, copyItem, mergeItem, kmlItem, gpxItem, importItem, folderItem,
				newItem, syncItem };
		for (Button3 b : menu)
			addMenuButton(b);
		// Paired with removeListener in onDestroy.
		tm.addListener(this);
	}

	@Override
	public void onStop() {
		// Rebuilds straight away, whatever dirty holds.
		reload();
	}

	/** The list is rebuilt once a second at most when the store reported changes. */
	@Override
	public void onTick() {
		if (dirty)
			reload();
		super.onTick();
	}

	void reload() {
		// Cleared before rebuilding, so a change reported during the rebuild sets it again and
		// causes another pass.
		dirty = false;
		clearItems();
		// The store lists complain about a missing tracks folder; a first run has none yet.
		StorageFile t = GameEngine.getStorageFile();
		if (!t.exists("tracks/"))
			t.makeDir("tracks/");
		// Recent tracks are listed in reverse of the vector's order, and they appear again among
		// the stored rows below, so one name can have two TRACK rows.
		Vector<String> recent = tm.getRecentTracks();
		if (recent.size() > 0) {
			// track list heading: recently shown tracks
			addItem(GameEngine.getString(2401), new Entry(HEADER, null));
			for (int i = recent.size() - 1; i >= 0; i--)
				addTrack(recent.get(i));
		}
		// Collects every stored name, with folder tracks as folder/name, so cloud names can be
		// matched against it and the rows counted.
		Vector<String> local = new Vector<String>();
		for (String name : tm.listTracks()) {
			local.add(name);
			addTrack(name);
		}
		for (String folder : tm.listFolders()) {
			addItem("[" + folder + "]", new Entry(FOLDER, folder));
			for (String name : tm.listFolderTracks(folder)) {
				local.add(folder + "/" + name);
				addTrack(folder + "/" + name);
			}
		}
		Set<String> cloud = tm.getCloudNames();
		for (String name : cloud) {
			// A cloud name that matches a stored track gets no CLOUD row; only cloud-only tracks
			// do.
			if (local.contains(name))
				continue;
			TreeNode n = addItem(name, new Entry(CLOUD, name));
			// track list: marks a track that is only in the cloud
			n.insertItem(1, "state", 0, 2, GameEngine.getString(2413), 0, -1, -1, false, 0, 0, 0);
		}
		// Stored count over stored plus cloud names, e.g. 3 stored and 2 cloud names show "3/5".
		setStatus(local.size() + "/" + (local.size() + cloud.size()));
	}

	void addTrack(String name) {
		TreeNode n = addItem(name, new Entry(TRACK, name));
		int size = tm.getSize(name);
		// A negative size gives an empty label.
		n.insertItem(1, "size", 0, 2, size >= 0 ? Format.formatSize(size) : "", 0, -1, -1, false, 0, 0, 0);
		if (tm.isShown(name)) {
			// track list: marks a track shown on the map
			n.insertItem(1, "state", 0, 2, GameEngine.getString(2414), 0, -1, -1, false, 0, 0, 0);
		}
	}

	Entry selected() {
		TreeNode n = getSelectedItem();
		// Null when nothing is selected or the row carries no Entry.
		return n != null && n.data instanceof Entry ? (Entry) n.data : null;
	}

	String selectedTrack() {
		Entry e = selected();
		// Only TRACK rows count; folders, headings and cloud rows give null, which turns off the
		// track-only actions.
		return e != null && e.kind == TRACK ? e.name : null;
	}

	@Override
	public void onItemSelected(int index, int code) {
		Entry e = selected();
		if (e == null)
			return;
		// again holds only when the same Entry object is tapped twice in a row; reload makes new
		// Entry objects, so a rebuild between two taps turns the second into a first tap.
		boolean again = e == tapped;
		tapped = e;
		if (e.kind == TRACK) {
			if (tm.isShown(e.name))
				tm.hideTrack(e.name);
			else
				tm.showTrack(e.name);
			dirty = true;
		} else if (e.kind == CLOUD && again) {
			TrackInfo info = tm.getInfo(e.name);
			// The download needs cloud info for the id and is not started while one is already
			// running.
			if (info != null && !tm.isDownloading(e.name))
				tm.downloadTrack((int) info.id, e.name);
		}
	}

	@Override
	public void onButton(Component c) {
		Entry e = selected();
		String name = selectedTrack();
		// Branches are tried in order: the track actions need a name, so with a cloud row selected
		// show reaches the cloud branch and rename, copy or export fall through to super.onButton.
		if (c == showButton && name != null) {
			if (!tm.isShown(name))
				tm.showTrack(name);
			dirty = true;
		} else if (c == showButton && e != null && e.kind == CLOUD && tm.getInfo(e.name) != null) {
			// a cloud track is shown without being stored
			tm.openCloudTrack((int) tm.getInfo(e.name).id, e.name);
		} else if (c == hideButton && name != null) {
			tm.hideTrack(name);
			dirty = true;
		} else if (c == renameItem && name != null) {
			rename(name);
		} else if (c == deleteItem && e != null) {
			delete(e);
		} else if (c == copyItem && name != null) {
			// The copy gets a new name the store derives from the original.
			tm.copyTrack(name, tm.uniqueName(name));
		} else if (c == mergeItem && name != null) {
			merge(name);
		} else if ((c == kmlItem || c == gpxItem) && name != null) {
			// 0 asks the store for KML, 1 for GPX.
			tm.export(name, c == kmlItem ? 0 : 1);
		} else if (c == importItem) {
			importFile();
		} else if (c == folderItem) {
			newFolder();
		} else if (c == newItem) {
			tm.newTrack(null, false);
		} else if (c == syncItem) {
			tm.refreshCache(true);
			dirty = true;
		} else {
			super.onButton(c);
		}
	}

	void rename(final String name) {
		InputDialog d = new InputDialog(GameEngine.getString(404), name, null, new InputListener() {
			public boolean onInput(int index, String text, Object param) {
				// Empty text or the unchanged name leaves the track as it is.
				if (text == null || text.trim().length() == 0 || text.trim().equals(name))
					return true;
				String to = text.trim();
				// An existing target name shows a message and returns false, unlike every other
				// path here.
				if (tm.exists(to)) {
					GameEngine.showMessage(GameEngine.getString(1244));
					return false;
				}
				// A shown track is hidden before the rename and shown under the new name only if
				// the rename succeeded, so after a failed rename it stays hidden.
				boolean shown = tm.isShown(name);
				if (shown)
					tm.hideTrack(name);
				if (tm.renameTrack(name, to) && shown)
					tm.showTrack(to);
				dirty = true;
				return true;
			}
		}, 0);
		GameEngine.showDialog(d);
	}

	void delete(final Entry e) {
		// Heading rows have nothing to delete.
		if (e.kind == HEADER)
			return;
		Dialogs.confirm(GameEngine.getString(43), GameEngine.getString(7) + " " + e.name + "?", 0, 0,
				new DialogListener() {
					public void onConfirm() {
						// The cloud id is looked up again at confirm time, so a track whose info
						// vanished meanwhile is skipped.
						if (e.kind == CLOUD) {
							if (tm.getInfo(e.name) != null)
								tm.deleteCloudTrack((int) tm.getInfo(e.name).id);
						} else if (e.kind == FOLDER) {
							// A folder that holds tracks is refused before deleteFolder is called,
							// and a failing deleteFolder gives the same message.
							if (tm.listFolderTracks(e.name).length > 0 || !tm.deleteFolder(e.name))
								// track list: a folder that still holds tracks is not deleted
								GameEngine.showMessage(GameEngine.getString(2415));
						} else {
							// A shown track has its layer dropped before the file is deleted.
							if (tm.isShown(e.name))
								tm.dropLayer(e.name, false);
							if (!tm.deleteTrack(e.name))
								// track list: a track in use (recording, downloading, locked) is not deleted
								GameEngine.showMessage(GameEngine.getString(2412));
						}
						// Set even when deletion failed, so the list is rebuilt from the store
						// either way.
						dirty = true;
					}
				}, GameEngine.getString(7));
	}

	/**
	 * Asks for the track the selected one is merged into; both tracks' points end up in it.
	 */
	void merge(final String first) {
		// Targets come from the list rows, so only listed tracks can be chosen; the contains check
		// drops the second row that a recent track also has.
		final Vector<String> others = new Vector<String>();
		for (int i = 0; i < getItemCount(); i++) {
			Object d = getItem(i).data;
			if (d instanceof Entry && ((Entry) d).kind == TRACK && !((Entry) d).name.equals(first)
					&& !others.contains(((Entry) d).name))
				others.add(((Entry) d).name);
		}
		if (others.size() == 0)
			return;
		SelectionForm form = new SelectionForm(GameEngine.getString(2403));
		for (String s : others)
			form.addItem(s, null, false);
		form.listener = new SelectionListener() {
			public boolean onSelect(int type, boolean[] checked, Object param) {
				// checked follows the order of others, since the form rows were added in that
				// order; only the first checked row is used, and the break ignores the rest.
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						// The selected track goes first and the chosen target second.
						tm.mergeTracks(first, others.get(i));
						if (tm.isShown(others.get(i))) {
							tm.hideTrack(others.get(i));
							tm.showTrack(others.get(i));
						}
						break;
					}
				}
				dirty = true;
				return true;
			}
		};
		GameEngine.showDialog(form);
	}

	/** Folder on external storage holding exports; GPX and KML files there can be imported. */
	static String exchangeFolder() {
		return "tracks/" + GameEngine.getString(1685) + "/";
	}

	void importFile() {
		final StorageFile t = ExternalStorage.getFile();
		final Vector<String> files = new Vector<String>();
		// Only .gpx and .kml names, in any letter case, are offered.
		if (t.open(exchangeFolder())) {
			for (String f : t.listFiles()) {
				String l = f.toLowerCase();
				if (l.endsWith(".gpx") || l.endsWith(".kml"))
					files.add(f);
			}
		}
		// The same StorageFile is opened again by the selection handler below.
		t.close();
		if (files.size() == 0) {
			// track list: no GPX or KML file to import, followed by the folder searched
			GameEngine.showMessage(GameEngine.getString(2410) + " " + exchangeFolder());
			return;
		}
		SelectionForm form = new SelectionForm(GameEngine.getString(2406));
		for (String f : files)
			form.addItem(f, null, false);
		form.listener = new SelectionListener() {
			public boolean onSelect(int type, boolean[] checked, Object param) {
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						String f = files.get(i);
						byte[] ltt = null;
						if (t.open(exchangeFolder() + f)) {
							byte[] b = new byte[(int) t.length()];
							t.read(b, 0, b.length);
							try {
								// Content is decoded as UTF-8; a malformed number makes importText
								// throw, which is logged, and the null ltt then shows the failure
								// message.
								ltt = TrackConverter.importText(new String(b, "UTF-8"));
							} catch (Exception e) {
								GameEngine.logError(e);
							}
						}
						t.close();
						if (ltt == null)
							GameEngine.showMessage(GameEngine.getString(2410) + " " + f);
						else
							tm.importData(ltt, f.substring(0, f.lastIndexOf('.')));
						break;
					}
				}
				return true;
			}
		};
		GameEngine.showDialog(form);
	}

	void newFolder() {
		GameEngine.showDialog(new InputDialog(GameEngine.getString(2407), "", null, new InputListener() {
			public boolean onInput(int index, String text, Object param) {
				// Names failing Format.isValidName are ignored with no message.
				if (text != null && text.trim().length() > 0 && Format.isValidName(text.trim())) {
					tm.createFolder(text.trim());
					dirty = true;
				}
				return true;
			}
		}, 0));
	}

	@Override
	public void onDestroy() {
		tm.removeListener(this);
		// Cleared only if it still points here, so destroying a replaced screen does not drop the
		// newer one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	// ---- TrackListener: any change rebuilds the list on the next tick

	public void onTrackAdded(String name, int size) {
		dirty = true;
	}

	public void onTrackRemoved(String name) {
		dirty = true;
	}

	public void onTrackInfo(String name, TrackInfo info) {
		dirty = true;
	}

	public void onTrackOpened(String name) {
		dirty = true;
	}

	public void onTrackModified(String name) {
		dirty = true;
	}

	public void onTrackRefreshed(String name) {
		dirty = true;
	}

	public void onTrackSizeChanged(String name, int size) {
		dirty = true;
	}

	public void onRecordingStarted(String name, int size) {
		dirty = true;
	}

	public void onRecordingStopped(String name, int size) {
		dirty = true;
	}

	public void onDownloadStarted(String name, int size) {
		dirty = true;
	}

	public void onDownloaded(String name, int size) {
		dirty = true;
	}
}
