/*
 * Draws a search result as a filled disc at the place's location and, when tapped, either starts a
 * server query or shows a toast. Id and position come from the Place given at construction. The
 * caption exists only after init, so a pin highlighted before init shows no text.
 */
package marker;

import app.map.MapConfig;
import app.ui.Graphics;

import game.engine.GameEngine;

import map.MapOverlay;

import net.ResponseListener;

import places.Place;

import util.Point;
import util.ServerApi;

/**
 * The map pin of a search result, found by the place's id as a search overlay. A highlighted pin
 * is red and shows its caption. A tap asks the server for the place's details when a listener is
 * set (the reply goes to it), else it shows the caption as a toast.
 */
public class PlaceMarker extends MapOverlay {
	/**
	 * Receives the server reply for the tapped place; while it is null, a tap only shows a toast.
	 */
	public ResponseListener listener = null;

	Place place;
	boolean highlighted = false;
	String caption;

	public PlaceMarker(Place place) {
		super(place.id, MapConfig.OVERLAY_SEARCH, place.location);
		this.place = place;
	}

	/** Builds the caption: the name, and the description after it when there is one. */
	public void init() {
		caption = place.name;
		if (place.description != null && place.description.length() > 0)
			caption += " - " + place.description;
	}

	public void setHighlighted(boolean value) {
		highlighted = value;
		GameEngine.requestRepaint();
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		if (position == null)
			return;
		Point p = map.toScreen(position);
		// At least 3 px even with a tiny line spacing; the white disc one pixel larger gives the
		// pin a border.
		int r = Math.max(3, GameEngine.lineSpacing * 2);
		g.setColor(0xffffff);
		g.fillArc(p.x - r - 1, p.y - r - 1, 2 * r + 2, 2 * r + 2, 0, 360);
		g.setColor(highlighted ? 0xe03030 : 0x3070d0);
		g.fillArc(p.x - r, p.y - r, 2 * r, 2 * r, 0, 360);
		if (highlighted && caption != null) {
			g.setShadowColor(0xffffffff);
			g.setColor(0x202020);
			g.drawStringEx(caption, p.x, p.y - r, Graphics.HCENTER | Graphics.BOTTOM, 0f, true, 2);
		}
	}

	@Override
	public void onTap() {
		if (listener != null) {
			// Text 1540 is shown while the query runs; the reply goes to listener, not to this
			// marker.
			GameEngine.showMessage(GameEngine.getString(1540));
			ServerApi.queryPlace(0, place.id, listener);
		} else {
			// Before init the caption is null, so the bare place name is shown.
			GameEngine.toast(caption != null ? caption : place.name);
		}
	}
}
