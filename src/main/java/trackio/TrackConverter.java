/*
 * Parses ltt bytes into a list of point segments plus optional recording settings, and turns those
 * segments into KML or GPX text. importText goes the other way: it scans GPX or KML with regular
 * expressions and writes fresh ltt bytes. The instance fields hold the result of the last load, so
 * getPoints, toKml and toGpx reflect whatever load or the path constructor read last. Static
 * helpers write point sections and convert between 1e-5 degree integers, decimal degree strings
 * and UTC seconds.
 */
package trackio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import game.engine.GameEngine;
import net.JsonObject;
import util.StorageFile;
import util.TrackPoint;

/**
 * Reads the points of an ltt track and converts tracks to and from KML and GPX.
 * <p>
 * ltt layout: int version (1), then sections [unsigned short type][int length][data]. Point
 * sections: 2 holds 16-byte records (int lat, int lon in 1e-5 degrees, int altitude m, int time
 * s); 8 holds one fix as a JSON array (LocationFix.toJson); 4 ends a segment.
 */
public class TrackConverter {
	public static final int SECTION_POINTS = 2;
	public static final int SECTION_SEGMENT_END = 4;
	public static final int SECTION_FIX = 8;
	public static final int SECTION_ALGORITHM = 15;

	/** The segments read, each a list of points. */
	public Vector<Vector<TrackPoint>> segments = new Vector<Vector<TrackPoint>>();
	/** Recording settings of the track, when it has them. */
	public TrackAlgorithm algorithm = null;

	public TrackConverter() {
	}

	/**
	 * Reads the ltt file at path (relative to the app store).
	 */
	public TrackConverter(String path) {
		// close is called whether or not open succeeded; a failed open leaves segments empty.
		StorageFile t = GameEngine.getStorageFile();
		if (t.open(path)) {
			byte[] data = new byte[(int) t.length()];
			t.read(data, 0, data.length);
			load(data);
		}
		t.close();
	}

	/**
	 * Reads the sections of ltt data (with its version header); null reads nothing.
	 */
	public void load(byte[] ltt) {
		// Clearing first keeps a reload from appending to earlier segments; algorithm is not
		// reset, so it keeps an earlier value when the new data has no section 15.
		segments.removeAllElements();
		// Fewer than 4 bytes cannot hold the version int, so nothing is read.
		if (ltt == null || ltt.length < 4)
			return;
		Vector<TrackPoint> current = new Vector<TrackPoint>();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ltt));
			// The version is skipped without being checked.
			in.readInt();
			// 6 bytes is a section header (2-byte type, 4-byte length); a shorter tail is ignored.
			while (in.available() >= 6) {
				int type = in.readUnsignedShort();
				int size = in.readInt();
				// A negative or overrunning length ends parsing, and the points gathered so far
				// are still kept below.
				if (size < 0 || size > in.available())
					break;
				byte[] data = new byte[size];
				// The section's bytes are consumed before its type is checked, so unknown types
				// are skipped cleanly.
				in.readFully(data);
				if (type == SECTION_POINTS) {
					DataInputStream p = new DataInputStream(new ByteArrayInputStream(data));
					// Only whole 16-byte records are read, e.g. a 40-byte section gives two points
					// and leaves 8 bytes unread; Java evaluates arguments left to right, so the
					// ints land as lat, lon, altitude, time.
					for (int i = 0; i + 16 <= size; i += 16)
						current.addElement(new TrackPoint(p.readInt(), p.readInt(), p.readInt(), p.readInt()));
				} else if (type == SECTION_FIX) {
					TrackPoint fix = readFix(data);
					if (fix != null)
						current.addElement(fix);
				} else if (type == SECTION_SEGMENT_END) {
					// Empty segments are not stored, so repeated segment ends collapse into one.
					if (current.size() > 0) {
						segments.addElement(current);
						current = new Vector<TrackPoint>();
					}
				} else if (type == SECTION_ALGORITHM) {
					algorithm = new TrackAlgorithm(data);
				}
			}
		} catch (Exception e) {
			// An error mid-stream is logged, and what was read before it is kept.
			GameEngine.logError(e);
		}
		// Points after the last segment end still form a final segment.
		if (current.size() > 0)
			segments.addElement(current);
	}

	static TrackPoint readFix(byte[] data) {
		try {
			JsonObject a = JsonObject.newInstance();
			a.parse(new String(data, "UTF-8"));
			// When the parsed value has elements, the first one is taken, otherwise the value
			// itself; any exception makes the fix null, and load then skips it.
			JsonObject f = a.size() > 0 ? a.get(0) : a;
			return new TrackPoint(f.getInt("lat"), f.getInt("lon"), f.getInt("alt"), f.getInt("time"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * All points of all segments, in order.
	 */
	public Vector<TrackPoint> getPoints() {
		Vector<TrackPoint> all = new Vector<TrackPoint>();
		// Segment boundaries are lost; the vector is new but holds the same TrackPoint objects.
		for (Vector<TrackPoint> s : segments)
			all.addAll(s);
		return all;
	}

	public void close() {
		segments.removeAllElements();
		algorithm = null;
	}

	/**
	 * Writes a points section holding the given points.
	 */
	public static void writePoints(DataOutputStream dos, Vector<TrackPoint> points) throws java.io.IOException {
		dos.writeShort(SECTION_POINTS);
		// The length is 16 bytes per point, matching writePoint's four ints.
		dos.writeInt(points.size() * 16);
		for (TrackPoint p : points)
			writePoint(dos, p);
	}

	public static void writePoint(DataOutputStream dos, TrackPoint p) throws java.io.IOException {
		dos.writeInt(p.latitude);
		dos.writeInt(p.longitude);
		dos.writeInt(p.altitude);
		dos.writeInt(p.time);
	}

	static String coord(int v) {
		// e.g. 4850000 becomes "48.5".
		return String.valueOf(v / 1e5);
	}

	static String isoTime(int seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Seconds are widened to long before multiplying, since seconds * 1000 would overflow int
		// past about 24.8 days.
		return f.format(new Date(seconds * 1000L));
	}

	public String toKml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
		for (Vector<TrackPoint> s : segments) {
			sb.append("<Placemark>\n<LineString>\n<altitudeMode>absolute</altitudeMode>\n<coordinates>\n");
			for (TrackPoint p : s) {
				// KML wants lon,lat,alt tuples with no spaces inside, here one per line.
				sb.append(coord(p.longitude)).append(',').append(coord(p.latitude)).append(',')
						.append(p.altitude).append('\n');
			}
			sb.append("</coordinates>\n</LineString>\n</Placemark>\n");
		}
		sb.append("</Document>\n</kml>\n");
		return sb.toString();
	}

	public String toGpx() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<gpx version=\"1.1\" creator=\"Program\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk>\n");
		for (Vector<TrackPoint> s : segments) {
			sb.append("<trkseg>\n");
			for (TrackPoint p : s) {
				sb.append("<trkpt lat=\"").append(coord(p.latitude)).append("\" lon=\"").append(coord(p.longitude))
						.append("\"><ele>").append(p.altitude).append("</ele>");
				// A time of 0 means none, so no time element is written.
				if (p.time != 0)
					sb.append("<time>").append(isoTime(p.time)).append("</time>");
				sb.append("</trkpt>\n");
			}
			sb.append("</trkseg>\n");
		}
		sb.append("</trk>\n</gpx>\n");
		return sb.toString();
	}

	/**
	 * DOTALL lets bodies span lines, and the lazy .*? stops at the first closing tag, so each
	 * segment or route is matched on its own; group 1 holds a track segment body, group 2 a route
	 * body.
	 */
	static final Pattern GPX_SEGMENT = Pattern.compile("<trkseg[^>]*>(.*?)</trkseg>|<rte[^>]*>(.*?)</rte>", Pattern.DOTALL);
	static final Pattern GPX_POINT = Pattern.compile("<(?:trkpt|rtept)([^>]*)>(.*?)</(?:trkpt|rtept)>", Pattern.DOTALL);
	static final Pattern KML_COORDS = Pattern.compile("<coordinates>(.*?)</coordinates>", Pattern.DOTALL);

	/**
	 * Converts GPX or KML text into ltt data: each GPX track segment or route, or each KML
	 * coordinates list, becomes one segment. Null when the text holds no point.
	 */
	public static byte[] importText(String text) {
		Vector<Vector<TrackPoint>> segs = new Vector<Vector<TrackPoint>>();
		Matcher m = GPX_SEGMENT.matcher(text);
		while (m.find()) {
			// Only one group is set per match, depending on which alternative matched.
			String body = m.group(1) != null ? m.group(1) : m.group(2);
			Vector<TrackPoint> s = new Vector<TrackPoint>();
			Matcher pm = GPX_POINT.matcher(body);
			while (pm.find()) {
				// Points lacking lat or lon are skipped.
				String lat = attribute(pm.group(1), "lat"), lon = attribute(pm.group(1), "lon");
				if (lat == null || lon == null)
					continue;
				String ele = element(pm.group(2), "ele"), time = element(pm.group(2), "time");
				// Elevation is truncated toward zero, e.g. 123.9 becomes 123, and a missing ele
				// gives 0; a non-numeric ele or coordinate throws NumberFormatException out of
				// importText.
				s.addElement(new TrackPoint(degrees(lat), degrees(lon),
						ele == null ? 0 : (int) Double.parseDouble(ele), parseTime(time)));
			}
			if (s.size() > 0)
				segs.addElement(s);
		}
		// KML is scanned in the same text after GPX, so text with both yields both, GPX segments
		// first.
		m = KML_COORDS.matcher(text);
		while (m.find()) {
			Vector<TrackPoint> s = new Vector<TrackPoint>();
			// Tuples are split on whitespace and their parts on commas, e.g. "7.1,46.2,500" gives
			// lat 4620000, lon 710000, altitude 500, time 0.
			for (String c : m.group(1).trim().split("\\s+")) {
				String[] v = c.split(",");
				if (v.length >= 2)
					s.addElement(new TrackPoint(degrees(v[1]), degrees(v[0]),
							v.length > 2 ? (int) Double.parseDouble(v[2]) : 0, 0));
			}
			if (s.size() > 0)
				segs.addElement(s);
		}
		// Text with no point in either format gives null, not an empty track.
		if (segs.size() == 0)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// A version 1 header, then a points section and an empty segment-end section for each
			// segment, which load reads back into the same segments.
			dos.writeInt(1);
			for (Vector<TrackPoint> s : segs) {
				writePoints(dos, s);
				dos.writeShort(SECTION_SEGMENT_END);
				dos.writeInt(0);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static int degrees(String s) {
		// Rounded, not truncated: "48.123456" gives 4812346, not 4812345.
		return (int) Math.round(Double.parseDouble(s.trim()) * 1e5);
	}

	static String attribute(String attrs, String name) {
		// \b keeps e.g. lat from matching the end of a longer name such as xlat; single or double
		// quotes are accepted.
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(attrs);
		return m.find() ? m.group(1) : null;
	}

	static String element(String body, String name) {
		// Only text with no nested tag is captured, trimmed, and the first occurrence wins.
		Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1).trim() : null;
	}

	static int parseTime(String s) {
		if (s == null)
			return 0;
		try {
			// DateFormat.parse(String) ignores trailing text, so fractional seconds, a Z or an
			// offset such as +02:00 are dropped and the time is read as UTC; a failure gives 0.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return (int) (f.parse(s).getTime() / 1000);
		} catch (Exception e) {
			return 0;
		}
	}
}
