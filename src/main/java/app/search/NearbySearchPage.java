/*
 * Searches for places around the map center, or in the map's region, and lists them in a
 * SearchResultList. In area mode, search first queries the offline GECE index over a box around
 * the center and lists those hits at once, then, if the engine is started, asks the server for the
 * same box; in region mode it only asks the server. Server replies arrive in onResponse, which
 * keeps only the reply matching lastRequest and hands it to showResults, appending to any offline
 * hits, since the list is cleared only at the start of search.
 */
package app.search;

import util.Format;
import util.ServerApi;

import java.util.Vector;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import geom.Area;

import net.JsonObject;
import net.Response;
import net.ResponseListener;

import offline.GECE;
import offline.SearchHits;

import places.Place;

import ui.widget.PanelView;

public class NearbySearchPage implements SearchContent, ResponseListener {
	boolean nearbyMode = false;
	SearchResultList resultList = null;

	String query = null;
	String category = null;
	/** Numbers the server queries; a late reply to an earlier one is dropped. */
	int lastRequest = 0;

	public NearbySearchPage() {
		resultList = new SearchResultList(null);
		resultList.setCaption("");
		resultList.setStatusText(GameEngine.getString(764));
	}

	@Override
	public void search(String query, String category) {
		this.query = query;
		this.category = category;
		resultList.clearItems();

		// Region mode searches by the map's region name and lists nothing until the server
		// replies.
		if (nearbyMode) {
			ServerApi.queryRegion(++lastRequest, GameEngine.getMap().getRegionName(), query, this);
			resultList.setStatusText(GameEngine.getString(1540));
			return;
		} 

		byte zoom = GameEngine.getMap().getZoom();
		GeoPoint geo = GameEngine.getMap().getCenter();
		GeoPoint upper = geo.clone();
		upper.setZoom((byte) 1);
		// Half-height and half-width of the box at zoom 1, each the inverse of the map scale times
		// a fixed factor; the width also depends on the center's y.
		int vradius = (int) (1.0 / GeoPoint.scaleY(0, 1.0) * 2000000);
		int hradius = (int)(1.0 / GeoPoint.scaleX(upper.y/100000.0, 0, 1.0) * 2000000);
		GeoPoint min = new GeoPoint(upper.x-hradius, upper.y-vradius, (byte) 1);
		GeoPoint max = new GeoPoint(upper.x+hradius, upper.y+vradius, (byte) 1);
		// The corners are converted to the current zoom, so the offline search, the server query
		// and the listed hits all use coordinates at that zoom.
		GeoPoint smin = min.clone();
		smin.setZoom(zoom);
		GeoPoint smax = max.clone();
		smax.setZoom(zoom);

		resultList.setStatusText(GameEngine.getString(1540));

		// A lone "*" means no text filter and is passed on as null.
		String qs = query;
		if (qs.equals("*"))
			qs = null;
		SearchHits results = GECE.search(qs, category, new Area(smin.x, smin.y, smax.x-smin.x, smax.y-smin.y), 18);
		int cnt = results.size();
		if (cnt > 0) {
			GameEngine.getMap().clearSearchResults();
			for (int i = 0; i < cnt; i++) {
				Place result = new Place();
				SearchHits.Hit hit = results.get(i);
				result.id = hit.getId();
				result.name = hit.getName();
				result.location = new GeoPoint(hit.getX(), hit.getY(), zoom);
				resultList.addResult(result);
			}
		}

		if (GameEngine.isStarted()) {
			// This assigns the parameter, not the field, so this.query keeps the raw text that
			// setNearbyMode searches again.
			// No text filter ("*") and no category are sent as empty strings, not as "null".
			query = (qs == null ? "" : qs) + "`" + (category == null ? "" : category);
			ServerApi.queryArea(++lastRequest, query, smin.x, smin.y, smax.x-smin.x, smax.y-smin.y, this);
		} else {
			if (cnt <= 0) {
				resultList.setStatusText(GameEngine.getString(747));
				GameEngine.showMessage(null);
			}
		}
	}

	@Override
	public PanelView getView() {
		return resultList;
	}

	void showResults(Vector results) {
		// Element 1 is the count and elements 2 to count+1 are place strings; with a count of 2,
		// elements 2 and 3 are parsed.
		int cnt = ((Number) results.elementAt(1)).intValue();
		if (cnt <= 0) {
			resultList.setStatusText(GameEngine.getString(747));
			return;
		}

		GameEngine.getMap().clearSearchResults();
		for (int i = 0; i < cnt; i++) {
			Place result = Place.parse(0, (String) results.elementAt(i+2));
			resultList.addResult(result);
		}
		GameEngine.showMessage(null);
	}

	public void dispose() {
		resultList.closeAndDestroy();
	}

	/**
	 * Rerunning the saved query makes the switch take effect at once; before the first search
	 * query is null, so only the status text changes.
	 */
	public void setNearbyMode(boolean value) {
		nearbyMode = value;
		resultList.setStatusText(GameEngine.getString(nearbyMode ? 765 : 764));
		if (query != null)
			search(query, category);
	}

	@Override
	public void onResponse(Response response) {
		boolean ok = response.success;
		if (ok) {
			if (response.requestId == 0) {
				JsonObject json = response.getData();
				json.getInt(0);
			} else if (response.requestId == lastRequest) {
				try {
					JsonObject json = response.getData();
					// A non-negative first value means results follow; otherwise element 1 holds a
					// message shown as a toast.
					if (json.getInt(0) >= 0) {
						Vector results = json.getVector(0, json.size());
						showResults(results);
					} else {
						Format.showToast(json.getString(1));
					}
				} catch (Exception e) {
					GameEngine.reportError(-1202, e);
				}
			}
		} else {
			Format.showToast(GameEngine.audioHost.getErrorText());
		}
	}

}
