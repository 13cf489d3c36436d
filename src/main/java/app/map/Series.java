/*
 * Keeps the points in insertion order and computes statistics on demand over inclusive index
 * ranges, mostly through TrackAlgorithm. startIndex separates the current leg from the whole
 * series for getCurrent and getTotal. getSlice turns a range into text. Both add methods end in
 * the synchronized single-point add.
 */
package app.map;

import java.util.Vector;

import game.engine.GeoPoint;
import location.LocationFix;
import trackio.TrackAlgorithm;
import util.TrackPoint;

/**
 * An ordered series of track points (one track segment, a route or a measuring line) with the
 * statistics the panels show. Distances are in km, times in seconds, altitudes in metres.
 */
public class Series {
	/**
	 * Index order is track order; startIndex and every from/to argument index into this vector.
	 */
	public Vector<TrackPoint> points = new Vector<TrackPoint>();
	/** First point of the current leg; the statistics of getCurrent() start here. */
	public int startIndex = 0;
	/** The points form a closed shape (the last joins the first). */
	public boolean closed = false;
	/** The length (and area when closed) is shown along the line. */
	public boolean measured = false;

	public Series() {
	}

	/**
	 * Appends a point. key may be the LocationFix the point comes from, which gives its altitude
	 * and time; without one the point takes the current time.
	 */
	public void add(Object key, GeoPoint g) {
		if (key instanceof LocationFix) {
			LocationFix f = (LocationFix) key;
			// GeoPoint y goes in as latitude and x as longitude. The fix time is in milliseconds
			// and is cut down to whole seconds.
			add(new TrackPoint(g.y, g.x, f.altitude, (int) (f.time / 1000)));
		} else {
			// Without a fix the altitude is 0.
			add(new TrackPoint(g.y, g.x, 0, (int) (System.currentTimeMillis() / 1000)));
		}
	}

	public synchronized void add(TrackPoint p) {
		points.addElement(p);
	}

	public int size() {
		return points.size();
	}

	public TrackPoint get(int i) {
		return points.elementAt(i);
	}

	/** Length in km of points from..to. */
	public double getDistance(int from, int to) {
		// The TrackAlgorithm length is divided by 1000 to give km.
		return TrackAlgorithm.length(points, from, to) / 1000;
	}

	/** Seconds between points from and to; 0 when either is missing or untimed. */
	public int getTime(int from, int to) {
		// Bad or reversed indices give 0 instead of throwing; for example from 3 and to 1 gives 0.
		if (from < 0 || to >= points.size() || from > to)
			return 0;
		int a = points.elementAt(from).time, b = points.elementAt(to).time;
		// A time of 0 marks an untimed point. Times 1000 and 1600 give 600 seconds.
		return a == 0 || b == 0 ? 0 : b - a;
	}

	/** Lowest and highest altitude of points from..to. */
	public int[] getRange(int from, int to) {
		return TrackAlgorithm.altitudeRange(points, from, to);
	}

	/** Length in km of the current leg, from startIndex to the last point. */
	public double getCurrent() {
		return getDistance(startIndex, points.size() - 1);
	}

	/** Length in km of the whole series. */
	public double getTotal() {
		return getDistance(0, points.size() - 1);
	}

	/**
	 * Points from..to as text for a receiver: "lat:lon" in 1e-5 degrees, joined by ';'.
	 */
	public String getSlice(int from, int to) {
		StringBuilder sb = new StringBuilder();
		// The range is clamped: a negative from starts at 0 and a to past the end stops at the
		// last point. A from greater than to yields "".
		for (int i = Math.max(from, 0); i <= to && i < points.size(); i++) {
			TrackPoint p = points.elementAt(i);
			// The separator goes before every point but the first, so there is no trailing ';'.
			if (sb.length() > 0)
				sb.append(';');
			sb.append(p.latitude).append(':').append(p.longitude);
		}
		return sb.toString();
	}
}
