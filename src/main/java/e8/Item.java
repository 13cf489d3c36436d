/*
 * Serves as the base result entry, whose visibility is whether its own PlaceMarker is on the
 * shared map. That state is checked anew on each call rather than stored. setVisible builds the
 * marker from a Place copy of id, name and location. rename collects a new name through an input
 * dialog, and setName carries it onto a shown marker.
 */
package e8;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import marker.PlaceMarker;

import places.Place;

import ui.dialog.InputDialog;
import ui.dialog.InputListener;

/**
 * An entry of a search result: id, name and list order as the server sent them, and the point it
 * is shown at. Visible means a marker for it is on the map.
 */
public class Item implements Entry {
	protected int id;
	protected String name;
	protected int order;
	protected GeoPoint location;

	/**
	 * This is null until the entry is first shown and again after it is hidden; it may still hold
	 * a marker that the map has since dropped.
	 */
	PlaceMarker marker = null;

	public Item(int id, String name, int order, GeoPoint location) {
		this.id = id;
		this.name = name;
		this.order = order;
		this.location = location;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public GeoPoint getLocation() {
		return location;
	}

	/** True while its marker is on the map (clearing the search results there takes it off). */
	@Override
	public boolean isVisible() {
		// The identity check means another overlay with the same id and type counts as hidden.
		return marker != null && GameEngine.getMap().findOverlay(marker.id, marker.type) == marker;
	}

	@Override
	public void setVisible(boolean visible) {
		// When the entry is already in the wanted state, no marker is built and no repaint is
		// requested.
		if (visible == isVisible())
			return;
		if (visible) {
			Place p = new Place();
			p.id = id;
			p.name = name;
			p.location = location;
			marker = new PlaceMarker(p);
			// init runs before the marker is handed to the map.
			marker.init();
			GameEngine.getMap().addOverlay(marker);
		} else if (marker != null) {
			GameEngine.getMap().removeOverlay(marker);
			marker = null;
		}
		// One repaint follows either change.
		GameEngine.requestRepaint();
	}

	/**
	 * Asks for a new name; the row id travels as the dialog's param.
	 */
	public void rename(int rowId) {
		InputDialog dlg = new InputDialog(name, name, null, new InputListener() {
			@Override
			public boolean onInput(int index, String val, Object rowValue) {
				// Null or blank input leaves the name unchanged; the listener returns true in
				// every case.
				if (val != null && val.trim().length() > 0)
					setName(val.trim());
				return true;
			}
		}, 0, GameEngine.getString(115));
		dlg.param = Integer.valueOf(rowId);
		GameEngine.show(dlg);
	}

	public void setName(String name) {
		this.name = name;
		if (isVisible()) {
			// The marker shows the name, so it is put up again under the new one.
			setVisible(false);
			setVisible(true);
		}
	}
}
