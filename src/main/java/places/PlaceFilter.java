/*
 * Lets the opener of a place list turn down a chosen place by its id, name and position.
 */
package places;

import game.engine.GeoPoint;

/**
 * Decides whether a chosen place is accepted by whoever opened the place list.
 */
public interface PlaceFilter {
	boolean accept(int id, String name, GeoPoint location);
}
