/*
 * Keeps the offline place index in memory and filters it for searches. load parses the resource on
 * first use and caches the rows in places. search walks the rows in file order and matches name
 * and tag without regard to case. It converts each position to the map's current zoom, tests it
 * against the box, and stops once maxHits places were collected.
 */
package offline;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import geom.Area;

/**
 * The offline place index, read once from /res/offline/places.txt. Each line is
 * longitude,latitude,tag,name in degrees; "#" lines are comments. A place's id is minus its
 * place number (1 for the first), so it never equals a server id.
 */
public class GECE {
	static final String INDEX = "/res/offline/places.txt";

	/**
	 * Null until the first load, then always the same Vector; rows read before a failure are kept,
	 * and the resource is not read again.
	 */
	static Vector<String[]> places = null;

	/**
	 * Places whose name contains text (any place when text is null) inside box, which is in map
	 * units at the map's current zoom (anywhere when box is null); at most maxHits.
	 */
	public static SearchHits search(String text, Area box, int maxHits) {
		return search(text, null, box, maxHits);
	}

	/**
	 * As above, and when tag is not empty only places whose tag contains it.
	 */
	public static SearchHits search(String text, String tag, Area box, int maxHits) {
		SearchHits hits = new SearchHits();
		byte zoom = GameEngine.getMap().getZoom();
		String t = text == null ? null : text.toLowerCase();
		// An empty tag counts as no tag, so it matches every place.
		String g = tag == null || tag.length() == 0 ? null : tag.toLowerCase();
		Vector<String[]> all = load();
		for (int i = 0; i < all.size() && hits.size() < maxHits; i++) {
			String[] p = all.elementAt(i);
			if (t != null && p[3].toLowerCase().indexOf(t) < 0)
				continue;
			if (g != null && p[2].toLowerCase().indexOf(g) < 0)
				continue;
			// Degrees are scaled by 100000 and rounded, e.g. longitude 13.404954 becomes 1340495
			// in GEOGRAPHIC units; setZoom then moves the point to the map's zoom so it can be
			// tested against box.
			GeoPoint pt = new GeoPoint((int) Math.round(Double.parseDouble(p[0]) * 100000),
					(int) Math.round(Double.parseDouble(p[1]) * 100000), GeoPoint.GEOGRAPHIC);
			pt.setZoom(zoom);
			if (box != null && !box.contains(pt.x, pt.y))
				continue;
			// -(i + 1) uses the row's position in places, so the third kept line gets id -3;
			// skipped comment and malformed lines do not count.
			hits.hits.addElement(new SearchHits.Hit(-(i + 1), p[3], pt.x, pt.y));
		}
		return hits;
	}

	/**
	 * synchronized so two first searches on different threads do not both parse the file.
	 */
	static synchronized Vector<String[]> load() {
		if (places != null)
			return places;
		places = new Vector<String[]>();
		try {
			InputStream in = GECE.class.getResourceAsStream(INDEX);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// A limit of 4 keeps any further commas inside the name, e.g.
				// "2.35,48.85,city,Paris, France" gives the name "Paris, France"; lines with fewer
				// than four fields are dropped.
				String[] f = line.split(",", 4);
				if (f.length == 4)
					places.addElement(f);
			}
			r.close();
		} catch (Exception e) {
			GameEngine.logError(e);
		}
		return places;
	}
}
