/*
 * Represents a grid cell in a result; it adds nothing to Item, so it shows, hides and renames like
 * any entry.
 */
package e8;

import game.engine.GeoPoint;

/**
 * A result map grid cell; location is its centre.
 */
public class Grid extends Item {
	public Grid(int id, String name, int order, GeoPoint location) {
		super(id, name, order, location);
	}
}
