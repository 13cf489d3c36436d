/*
 * A form of three count fields: tracks on the device, cloud track names and notes. Each field is
 * set to a decimal count string every time onRefresh runs.
 */
package achievements;

import app.flight.FormPanel;
import app.flight.InfoField;
import game.engine.GameEngine;
import notes.NoteStore;
import ui.widget.PanelView;

/**
 * What the user has gathered so far: tracks on the device and in the cloud, and notes. The counts
 * are read again each time the panel is shown.
 */
public class AchievementPanel extends FormPanel {
	final InfoField tracks = new InfoField(GameEngine.getText(1541), "", 0, 0);
	final InfoField cloud = new InfoField(GameEngine.getText(1543), "", 0, 0);
	final InfoField notes = new InfoField(GameEngine.getText(1542), "", 0, 0);

	public static PanelView create() {
		return new AchievementPanel();
	}

	AchievementPanel() {
		super(GameEngine.getText(114));
		append(tracks);
		append(cloud);
		append(notes);
	}

	@Override
	public void onRefresh() {
		// listTracks alerts when the folder is missing: none yet means no tracks
		String[] names = GameEngine.getStorageFile().exists("tracks/") ? GameEngine.getTrackManager().listTracks() : null;
		// When the folder is missing or listTracks returns null, the track count shows 0.
		tracks.setValue(String.valueOf(names != null ? names.length : 0));
		// The cloud count is the size of the collection returned by getCloudNames.
		cloud.setValue(String.valueOf(GameEngine.getTrackManager().getCloudNames().size()));
		notes.setValue(String.valueOf(NoteStore.getInstance().getNotes().size()));
	}
}
