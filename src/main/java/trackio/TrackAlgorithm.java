/*
 * Holds three recording thresholds, serialised as three big-endian ints, and static geometry on
 * positions kept as integer 1e-5 degrees. accept filters each incoming point against the last
 * stored one. simplify runs a recursive mark pass that sets flags in one shared boolean array and
 * then copies the flagged points out. One shared instance comes from getInstance, and instances
 * built from bytes keep the defaults for any int the blob lacks.
 */
package trackio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import util.TrackPoint;

/**
 * Track recording settings (stored as section 15 of a new track) and the geometry the track code
 * shares: distances, statistics and simplification.
 */
public class TrackAlgorithm {
	/** Earth radius in metres. */
	static final double EARTH_RADIUS = 6371000.0;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	static TrackAlgorithm instance = null;

	/** A point closer than this to the last stored one (metres) is not recorded. */
	public int minDistance = 5;
	/** A point sooner than this after the last stored one (seconds) is not recorded. */
	public int minInterval = 1;
	/** Simplification tolerance in metres. */
	public int tolerance = 10;

	public TrackAlgorithm() {
	}

	/**
	 * Settings read back from a section 15 blob.
	 */
	public TrackAlgorithm(byte[] data) {
		// Fields are read in order, so a blob cut short after the first int keeps that value and
		// the defaults for the rest; null or empty data leaves all three defaults.
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			minDistance = in.readInt();
			minInterval = in.readInt();
			tolerance = in.readInt();
		} catch (Exception e) {
		}
	}

	public static TrackAlgorithm getInstance() {
		if (instance == null)
			instance = new TrackAlgorithm();
		return instance;
	}

	/**
	 * Always 12 bytes, in the same order the byte constructor reads them back.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(minDistance);
			dos.writeInt(minInterval);
			dos.writeInt(tolerance);
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Great-circle distance in metres between two positions given in 1e-5 degrees.
	 */
	public static double distance(int lat1, int lon1, int lat2, int lon2) {
		// Dividing by 1e5 gives degrees, e.g. lat 4850000 becomes 48.5 before conversion to
		// radians.
		double la1 = Math.toRadians(lat1 / 1e5), la2 = Math.toRadians(lat2 / 1e5);
		double dla = la2 - la1, dlo = Math.toRadians((lon2 - lon1) / 1e5);
		double a = Math.sin(dla / 2) * Math.sin(dla / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		// Haversine: a is the squared half chord and atan2 gives the central angle; e.g. two
		// points 100 units (0.001 degrees) apart in latitude come out at about 111 metres.
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static double distance(TrackPoint a, TrackPoint b) {
		return distance(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	/**
	 * Length in metres of points from..to (inclusive).
	 */
	public static double length(Vector<TrackPoint> points, int from, int to) {
		double d = 0;
		// Starting one past from makes each step add the leg i-1 to i, e.g. from 0 to 2 adds legs
		// 0-1 and 1-2; a negative from is clamped to 0, an over-long to is bounded by size, and
		// from >= to gives 0.
		for (int i = Math.max(from, 0) + 1; i <= to && i < points.size(); i++)
			d += distance(points.elementAt(i - 1), points.elementAt(i));
		return d;
	}

	/**
	 * Lowest and highest altitude of points from..to (inclusive); {0,0} when there is none.
	 */
	public static int[] altitudeRange(Vector<TrackPoint> points, int from, int to) {
		int[] r = null;
		// The first point seeds both ends; r[0] <= r[1] always holds, so a value can only lower
		// the minimum or raise the maximum.
		for (int i = Math.max(from, 0); i <= to && i < points.size(); i++) {
			int a = points.elementAt(i).altitude;
			if (r == null)
				r = new int[] { a, a };
			else if (a < r[0])
				r[0] = a;
			else if (a > r[1])
				r[1] = a;
		}
		// An empty range gives a new {0,0} array, never null.
		return r == null ? new int[2] : r;
	}

	/**
	 * True when the next point is far and late enough after the last stored one to be recorded.
	 */
	public boolean accept(TrackPoint last, TrackPoint next) {
		if (last == null)
			return true;
		// A time of 0 on either point means no timestamp, so only distance decides; with
		// minInterval 1, two points stamped in the same second are rejected.
		if (next.time != 0 && last.time != 0 && next.time - last.time < minInterval)
			return false;
		// A point exactly minDistance away is accepted.
		return distance(last, next) >= minDistance;
	}

	/**
	 * Douglas-Peucker simplification: the points that stay within tolerance metres of the shape.
	 */
	public Vector<TrackPoint> simplify(Vector<TrackPoint> points) {
		int n = points.size();
		// Fewer than three points cannot be reduced; a new vector is still returned, so the caller
		// never shares the input.
		if (n < 3)
			return new Vector<TrackPoint>(points);
		boolean[] keep = new boolean[n];
		// Both endpoints are always kept; mark only flags inner points.
		keep[0] = keep[n - 1] = true;
		mark(points, 0, n - 1, keep);
		Vector<TrackPoint> r = new Vector<TrackPoint>();
		for (int i = 0; i < n; i++)
			if (keep[i])
				r.addElement(points.elementAt(i));
		return r;
	}

	void mark(Vector<TrackPoint> p, int first, int last, boolean[] keep) {
		// A span with no inner point ends the recursion.
		if (last - first < 2)
			return;
		double max = -1;
		int index = -1;
		for (int i = first + 1; i < last; i++) {
			double d = offset(p.elementAt(i), p.elementAt(first), p.elementAt(last));
			if (d > max) {
				max = d;
				index = i;
			}
		}
		// Only a point strictly beyond tolerance is kept, e.g. 12 m off with tolerance 10; both
		// halves share that split point, and a span whose farthest point is within tolerance drops
		// every inner point.
		if (max > tolerance) {
			keep[index] = true;
			mark(p, first, index, keep);
			mark(p, index, last, keep);
		}
	}

	/**
	 * Distance in metres of p from the segment a-b, on a local flat projection.
	 */
	static double offset(TrackPoint p, TrackPoint a, TrackPoint b) {
		// k and m are metres per 1e-5 degree of longitude and latitude (m is about 1.112);
		// longitude is scaled by the cosine of a's latitude, so at 60 degrees k is half of m.
		double k = Math.cos(Math.toRadians(a.latitude / 1e5)) * Math.PI * EARTH_RADIUS / 180e5;
		double m = Math.PI * EARTH_RADIUS / 180e5;
		double bx = (b.longitude - a.longitude) * k, by = (b.latitude - a.latitude) * m;
		double px = (p.longitude - a.longitude) * k, py = (p.latitude - a.latitude) * m;
		double len = bx * bx + by * by;
		// t is p's projection onto a-b clamped to [0,1], so beyond either end the distance is to
		// that endpoint; a zero-length segment gives the distance to a.
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
		double dx = px - t * bx, dy = py - t * by;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
