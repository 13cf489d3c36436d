/*
 * Fills a search result list from the offline index by name and shows a status text when nothing
 * matched.
 */
package places;

import app.search.SearchResultList;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import offline.GECE;
import offline.SearchHits;

/**
 * Name search: reload lists the places of the offline index, anywhere, whose name contains query
 * ("*" or empty lists them all).
 */
public class PlaceListPage extends SearchResultList {
	static final int MAX_HITS = 50;

	public String query = null;

	public PlaceListPage(PlaceFilter filter, String query) {
		super(filter);
		this.query = query;
	}

	public void reload() {
		clearItems();
		// A "*" query becomes null, which GECE treats as matching every name; a blank query trims
		// to "" and also matches, since every name contains the empty string.
		String q = query == null || query.equals("*") ? null : query.trim();
		SearchHits hits = GECE.search(q, null, MAX_HITS);
		byte zoom = GameEngine.getMap().getZoom();
		for (int i = 0; i < hits.size(); i++) {
			SearchHits.Hit h = hits.get(i);
			Place p = new Place();
			p.id = h.getId();
			p.name = h.getName();
			// The hit coordinates are already at the map's current zoom, so that zoom is tagged on
			// the point.
			p.location = new GeoPoint(h.getX(), h.getY(), zoom);
			addResult(p);
		}
		// Null clears any earlier status text when there are results.
		setStatusText(hits.size() == 0 ? GameEngine.getString(747) : null);
	}
}
