/*
 * Represents a track in a result, adding a start time and a byte size to Item's fields. Both are
 * set only by the constructor and are read through the getters.
 */
package e8;

import game.engine.GeoPoint;

/**
 * A stored track in a result: when it starts (seconds since 1970) and its size in bytes;
 * location is its first point.
 */
public class Track extends Item {
	long startSeconds;
	long size;

	public Track(int id, String name, int order, long startSeconds, long size, GeoPoint location) {
		super(id, name, order, location);
		this.startSeconds = startSeconds;
		this.size = size;
	}

	public long getStartSeconds() {
		return startSeconds;
	}

	public long getSize() {
		return size;
	}
}
