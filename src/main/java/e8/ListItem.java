/*
 * Represents a result list whose title is kept both in meta and in the inherited name. The
 * constructor sets both, and setName updates meta.title before the inherited rename re-shows the
 * marker, so the two stay equal.
 */
package e8;

import game.engine.GeoPoint;

/**
 * A result list (a collection of points); meta holds its title and the title used when that is
 * blank.
 */
public class ListItem extends Item {
	public static class Meta {
		public String title;
		public String fallbackTitle;
	}

	public Meta meta = new Meta();

	public ListItem(int id, String title, String fallbackTitle, int order, GeoPoint location) {
		super(id, title, order, location);
		meta.title = title;
		meta.fallbackTitle = fallbackTitle;
	}

	@Override
	public void setName(String name) {
		meta.title = name;
		super.setName(name);
	}
}
