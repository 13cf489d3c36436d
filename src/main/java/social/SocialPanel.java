/*
 * Form that shares the own position, or the map centre, and optionally a track link. The track is
 * the one given at construction, else the map's selected layer when that is a Track. onRefresh
 * shows the track button only for a track with a remotePath, and the click handler checks the same
 * condition again before dispatching.
 */
package social;

import app.flight.CheckField;
import app.flight.FormPanel;
import app.map.MapConfig;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import track.Track;
import ui.widget.Component;

/**
 * Sharing with others: the own position (or the map centre) and, when one is given or selected,
 * a saved track by its link on the app server. Shares go to the system through
 * Application.dispatch("share:...").
 */
public class SocialPanel extends FormPanel {
	final Track track;
	final CheckField positionButton = new CheckField(GameEngine.getText(1544), true);
	final CheckField trackButton = new CheckField(GameEngine.getText(614), false);

	/** track: the track to offer, or null for the map's selected one. */
	public SocialPanel(Track track) {
		super(GameEngine.getText(713));
		this.track = track;
		append(positionButton);
		append(trackButton);
	}

	/**
	 * A given track always wins over the map selection.
	 */
	Track sharedTrack() {
		if (track != null)
			return track;
		MapConfig map = GameEngine.getMap();
		Layer l = map != null ? map.getSelectedLayer() : null;
		return l instanceof Track ? (Track) l : null;
	}

	@Override
	public void onRefresh() {
		Track t = sharedTrack();
		// A track without a remotePath has no link to share, so its button is hidden.
		if (t != null && t.remotePath != null)
			showItem(trackButton);
		else
			hideItem(trackButton);
	}

	@Override
	public void onItemClick(Component c) {
		if (c == positionButton) {
			MapConfig map = GameEngine.getMap();
			GeoPoint p = map != null ? map.ownPosition() : null;
			if (p == null && map != null)
				p = map.getCenter();
			if (p != null)
				GameEngine.application.dispatch("share:" + MapConfig.formatLatLon(p));
		} else if (c == trackButton) {
			Track t = sharedTrack();
			// The check is repeated because the selection may have changed since the last refresh.
			if (t != null && t.remotePath != null)
				GameEngine.application.dispatch("share:" + GameEngine.getServerUrl() + t.remotePath);
		}
	}
}
