/*
 * Pairs a series of points with an active flag and has no behaviour of its own.
 */
package measure;

import app.map.Series;

/**
 * A measured line along a series of points; the active one receives new points.
 */
public class MeasureLine extends MeasureItem {
	public Series points;
	public boolean active = false;

	public MeasureLine(Series points) {
		this.points = points;
	}
}
