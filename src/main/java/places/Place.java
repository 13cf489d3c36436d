/*
 * Holds one search result and converts it to and from a backquote-separated text record.
 */
package places;

import game.engine.GeoPoint;

/**
 * A named point found by a search. As a record it is one line of fields split by "`":
 * id`name`longitude`latitude`description`remark, with longitude and latitude in degrees times
 * 100000 (the zoom-1 units of GeoPoint); description and remark may be missing.
 */
public class Place {
	public int id = 0;
	public String name = "";
	public GeoPoint location = null;
	public String description = null;
	public String remark = null;

	public Place() {
	}

	/**
	 * Reads a record starting at offset start of the text.
	 */
	public static Place parse(int start, String record) {
		// A limit of -1 keeps trailing empty fields, so a record ending in "``" still yields six
		// fields; a null description written by format comes back as an empty string.
		String[] f = record.substring(start).split("`", -1);
		Place p = new Place();
		// Id and coordinates are trimmed before parsing; a non-number there throws
		// NumberFormatException, and fewer than four fields throws ArrayIndexOutOfBoundsException.
		p.id = Integer.parseInt(f[0].trim());
		p.name = f[1];
		p.location = new GeoPoint(Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
				GeoPoint.GEOGRAPHIC);
		if (f.length > 4)
			p.description = f[4];
		if (f.length > 5)
			p.remark = f[5];
		return p;
	}

	/**
	 * The record parse reads back; the location is written in zoom-1 units.
	 */
	public String format() {
		// Converted on a copy so the stored location keeps its own zoom.
		GeoPoint g = location.clone();
		g.setZoom(GeoPoint.GEOGRAPHIC);
		return id + "`" + name + "`" + g.x + "`" + g.y + "`"
				+ (description == null ? "" : description) + "`" + (remark == null ? "" : remark);
	}
}
