/*
 * A dialog that lists Place results as tree nodes, with buttons to select one or to show them all
 * on the map. Selecting moves the map to the place, adds it to history and makes sure it has a
 * marker; markers this list creates are kept in markers, so refresh, the close button and
 * setMarkersVisible(false) can remove them again. Without a filter, route actions on the selected
 * place are added to the menu; with a filter, a close button is added instead.
 */
package app.search;

import util.Format;

import java.util.Vector;

import places.Place;
import places.PlaceFilter;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import guidance.GuidanceController;

import history.HistoryList;

import marker.PlaceMarker;

import net.JsonObject;
import net.Response;
import net.ResponseListener;

import routing.RouteActions;

import ui.widget.Button3;
import ui.widget.TreeNode;
import ui.widget.ActionListener;
import ui.widget.Component;

import app.flight.DialogBox;

import tracker.Tracker;

public class SearchResultList extends DialogBox implements ActionListener, ResponseListener {
	final Button3 refreshButton = new Button3(GameEngine.getString(51));
	final Button3 selectButton = new Button3(GameEngine.getString(104));
	final Button3 showOnMapButton = new Button3(GameEngine.getString(8));
	final Button3 closeButton = new Button3(GameEngine.getString(12));

	/**
	 * Holds only the markers this list created; overlays already on the map are reused but not
	 * tracked here, so this list never removes them.
	 */
	Vector markers = new Vector();

	PlaceFilter filter = null;

	public SearchResultList(PlaceFilter filter) {
		super(GameEngine.getString(748));
		autoClose = false;
		addChild(selectButton);
		addChild(showOnMapButton);
		this.filter = filter;
		if (filter == null) {
			if (GameEngine.engineMode != 2) {
				RouteActions.PointProvider h = new RouteActions.PointProvider() {
					@Override
					public GeoPoint getPoint() {
						Place result = (Place) getSelectedItem().data;
						return result.location.clone();
					}
				};
				RouteActions.install(menuBar.getMenu(), h);
			}
		} else {
			addChild(closeButton);
			setCancelButton(closeButton);
		}
	}

	@Override
	public void refresh() {
		// Markers are removed before the base refresh, so a reloaded list starts with no overlays
		// left over from the old rows.
		clearMarkers();
		super.refresh();
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public void onAction(Component source) {
		if (source == selectButton) {
			Place result = (Place) getSelectedItem().data;

			if (GameEngine.getMap().isFollowing())
				GameEngine.getMap().setFollowing(false);
			GuidanceController guidance = (GuidanceController) GameEngine.getDisplayHelper().get(GuidanceController.class);
			if (guidance.isActive()) {
				guidance.setDestination(null);
			}

			GameEngine.getMap().moveTo(result.location);
			HistoryList.add(result);
			// An overlay already present for this id is reused, so selecting the same place twice
			// adds no second marker.
			PlaceMarker marker = (PlaceMarker) GameEngine.getMap().findOverlay(result.id, 3);
			if (marker == null) {
				marker = new PlaceMarker(result); 
				marker.setHighlighted(true);
				marker.init();
				marker.priority = 100;
				GameEngine.getMap().addOverlay(marker);
				markers.addElement(marker);
			}
			if (owner == null) {
				marker.setHighlighted(true);
			} else {
				marker.setHighlighted(false);
				marker.listener = this; // attach a listener
			}
		} else if (source == showOnMapButton) {
			if (getItemCount() <= 0)
				return;

			setMarkersVisible(true);
		} else if (source == closeButton) {
			// Reached only when a filter was given, since the close button exists only then; the
			// markers are cleared only if the filter accepts the selected place.
			if (getItemCount() > 0) {
				Place result = (Place) getSelectedItem().data;
				if (filter.accept(result.id, result.name, result.location))
					clearMarkers();
			}
			close();
			return;
		} else {
			super.onAction(source);
			return;
		}
		// Reached by the select and show-on-map branches; the close and default branches return
		// before this.
		GameEngine.bindMenu();
	}

	public void addResult(Place result) {
		TreeNode desc = new TreeNode();
		desc.addEntry(null, 0, result.name, 0, -1, -1, true);
		// Description and remark each get a level-1 entry under the name, and only when they are
		// non-null and non-empty.
		if (result.description != null && !"".equals(result.description)) {
			desc.addEntry(null, 1, GameEngine.getString(205)+"："+result.description, 0, 0x808090, -1, true);
		}
		if (result.remark != null && !"".equals(result.remark)) {
			desc.addEntry(null, 1, GameEngine.getString(28)+"："+result.remark, 0, 0x808090, -1, true);
		}
		desc.clearSelection();
		// The Place is kept in the node's data, which select, close, the route actions and
		// setMarkersVisible read back.
		desc.data = result;
		addItem(desc);
	}

	void clearMarkers() {
		Tracker conn = GameEngine.getMap();
		for (int i = 0; i < markers.size(); i++) {
			PlaceMarker marker = (PlaceMarker) markers.elementAt(i);
			conn.removeOverlay(marker);
		}
		markers.removeAllElements();
	}

	public void setMarkersVisible(boolean value) {
		if (value) {
			// One point per row, and the loop fills every slot, so showPoints receives every
			// result location; with no rows the array is empty.
			GeoPoint[] pts = new GeoPoint[getItemCount()];
			for (int i = 0; i < getItemCount(); i++) {
				Place result = (Place) getItem(i).data;
				PlaceMarker marker = (PlaceMarker) GameEngine.getMap().findOverlay(result.id, 3);
				if (marker == null) {
					marker = new PlaceMarker(result); 
					marker.init();
					marker.setHighlighted(true);
					marker.priority = 100;
					markers.addElement(marker);
					GameEngine.getMap().addOverlay(marker);
				}
				marker.setHighlighted(true);
				pts[i] = result.location;
			}
			GameEngine.getMap().showPoints(pts);
		} else {
			clearMarkers();
		}
		GameEngine.requestRepaint();
	}

	@Override
	public void onResponse(Response response) {
		boolean ok = response.success;

		// The progress message is cleared on success and on failure alike; on success, element 1
		// of the reply is shown as an alert.
		GameEngine.showMessage(null);
		if (ok) {
			JsonObject json = response.getData();
			String text = json.getString(1);
			Format.showAlert(text, -1);
		} else {
			Format.showToast(GameEngine.getString(749));
		}
	}

}
