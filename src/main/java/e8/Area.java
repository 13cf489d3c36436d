/*
 * Represents an area in a result; it adds nothing to Item, so it shows, hides and renames like any
 * entry.
 */
package e8;

import game.engine.GeoPoint;

/**
 * A result area; location is its centre.
 */
public class Area extends Item {
	public Area(int id, String name, int order, GeoPoint location) {
		super(id, name, order, location);
	}
}
