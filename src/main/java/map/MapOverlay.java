/*
 * Base of map items placed at a geographic point: subclasses draw themselves and react to taps,
 * and contains gives them a shared hit test.
 */
package map;

import app.map.MapConfig;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import util.Point;

/**
 * An item drawn over the map at a geographic position (a place marker, a search result). The
 * map finds overlays by id and type and paints them in ascending priority.
 */
public abstract class MapOverlay {
	public long id;
	public int type;
	/**
	 * Default 0; a higher value paints later, over lower ones.
	 */
	public int priority = 0;
	protected GeoPoint position;

	public MapOverlay(long id, int type, GeoPoint position) {
		this.id = id;
		this.type = type;
		this.position = position;
	}

	public GeoPoint getPosition() {
		return position;
	}

	public abstract void paint(Graphics g, MapConfig map);

	/** True when the screen point is on the item (within two lines of its position). */
	public boolean contains(MapConfig map, int x, int y) {
		if (position == null)
			return false;
		Point p = map.toScreen(position);
		int r = GameEngine.lineSpacing * 2;
		// The hit area is a square, not a circle: with lineSpacing 8, r is 16, so a tap 10 px
		// right and 15 px below hits, while one 17 px away along either axis misses.
		return Math.abs(p.x - x) <= r && Math.abs(p.y - y) <= r;
	}

	/** Called when a tap hits the item. */
	public abstract void onTap();
}
