/*
 * A map layer holding a track's segments, its waypoints, and the state for editing, measuring,
 * navigating and a simulated walk along the active segment (series). read and toBytes convert to
 * and from ltt data: an int version, then sections, each a short type, an int length and a body.
 * TrackConverter handles point and algorithm sections, and this class handles waypoint sections.
 * collapse swaps a simplified copy of series into segments and keeps the full one in expanded
 * until expand. toBytes writes the full one in its place. paint and hitTest project every point
 * through MapConfig.toScreen on each call.
 */
package track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import app.gps.TrackManager;
import app.map.MapConfig;
import app.map.Series;
import app.session.Session;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import measure.MeasureItem;
import measure.MeasureLine;
import notes.Note;
import records.Waypoint;
import trackio.TrackAlgorithm;
import trackio.TrackConverter;
import ui.widget.ActionListener;
import ui.widget.Component;
import ui.widget.ListPanel;
import util.Point;
import util.TrackPoint;

/**
 * A track on the map: one or more series of points (segments) and its waypoints. series is the
 * active segment (the one edited, recorded or navigated). remotePath is the stored file
 * ("tracks/name.ltt"), null while the track is not saved.
 */
public class Track extends Layer {
	/** Section holding one waypoint: int lat, int lon, int time, int flags, UTF title. */
	public static final int SECTION_WAYPOINT = 9;

	/**
	 * Saved in this order; read makes the last segment the active one.
	 */
	public Vector<Series> segments = new Vector<Series>();
	/**
	 * Either null or an element of segments; collapse and expand replace it in segments at the
	 * same index to keep that true.
	 */
	public Series series = null;
	public Vector<Waypoint> waypoints = new Vector<Waypoint>();
	/** Recording settings stored with the track (section 15), null when it has none. */
	public TrackAlgorithm algorithm = null;
	/** Index in series of the navigation destination; MAX_VALUE when there is none. */
	public int destIndex = Integer.MAX_VALUE;
	/** Cloud id of a downloaded track. */
	public int id = 0;
	/**
	 * Within this class it only chooses the paint colour.
	 */
	public boolean editable = true;
	/**
	 * While null, and the track is not temporary, the edit menu offers the save entry.
	 */
	public String remotePath = null;
	/** Not kept: a measuring line and the like. */
	public boolean temporary = false;
	public boolean showDistance = true;
	public boolean showSpeed = false;
	public boolean showTime = false;
	public boolean showAltitude = false;
	public boolean showSlope = false;
	public boolean showArea = false;
	public boolean showPoints = false;
	boolean editing = false;
	/**
	 * Set by edits and by getMeasure creating a line; read clears it.
	 */
	boolean modified = false;
	/**
	 * Dropped by collapse and expand, since it was built on the series they replace.
	 */
	MeasureItem measure = null;
	/** The full series while collapse() shows a simplified one. */
	Series expanded = null;
	/** Index of the next point while simulate() walks along the track; -1 when not walking. */
	int walkIndex = -1;

	public Track(String name) {
		super(name);
	}

	/**
	 * A track read from ltt data (version header and sections).
	 */
	public Track(String name, byte[] data) {
		super(name);
		read(data);
	}

	/**
	 * Replaces the content by the segments, waypoints and settings of ltt data.
	 */
	protected void read(byte[] data) {
		// Cleared first so that read replaces the content instead of adding to it.
		segments.removeAllElements();
		waypoints.removeAllElements();
		series = null;
		TrackConverter c = new TrackConverter();
		c.load(data);
		for (Vector<TrackPoint> points : c.segments) {
			Series s = new Series();
			// Each Series takes the converter's point vector as is.
			s.points = points;
			segments.addElement(s);
		}
		if (segments.size() > 0)
			series = segments.lastElement();
		algorithm = c.algorithm;
		readWaypoints(data);
		// Content just read counts as unchanged.
		modified = false;
	}

	void readWaypoints(byte[] data) {
		// Under 4 bytes there is not even the version header.
		if (data == null || data.length < 4)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Skips the version; only the section framing is read here.
			in.readInt();
			// Six bytes is one section header: a short type and an int size.
			while (in.available() >= 6) {
				int type = in.readUnsignedShort();
				int size = in.readInt();
				// A negative or too-large size ends the scan; waypoints read before it are kept.
				if (size < 0 || size > in.available())
					break;
				if (type != SECTION_WAYPOINT) {
					in.skipBytes(size);
					continue;
				}
				int lat = in.readInt();
				// The body order is lat, lon, time, flags, title; the Waypoint constructor takes
				// longitude first, so lat is read into a local beforehand.
				Waypoint w = new Waypoint(in.readInt(), lat, GeoPoint.GEOGRAPHIC);
				w.time = in.readInt();
				w.flags = in.readInt();
				Note n = new Note();
				n.title = in.readUTF();
				n.location = w.position;
				n.createdAt = w.time;
				w.setNote(n);
				waypoints.addElement(w);
			}
		} catch (Exception e) {
			GameEngine.logError(e);
		}
	}

	/**
	 * The track as ltt data; null when it holds no point and no waypoint.
	 */
	public byte[] toBytes() {
		// Empty only when there is no waypoint and every segment in segments has no point.
		boolean empty = waypoints.size() == 0;
		for (Series s : segments)
			empty &= s.size() == 0;
		if (empty)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Version header 1.
			dos.writeInt(1);
			if (algorithm != null) {
				byte[] b = algorithm.toBytes();
				dos.writeShort(TrackConverter.SECTION_ALGORITHM);
				dos.writeInt(b.length);
				dos.write(b);
			}
			for (Series s : segments) {
				// While collapsed, the full points are written in place of the active segment.
				Series out = s == series && expanded != null ? expanded : s;
				if (out.size() == 0)
					continue;
				TrackConverter.writePoints(dos, out.points);
				// An empty section with length 0 marks where each segment ends.
				dos.writeShort(TrackConverter.SECTION_SEGMENT_END);
				dos.writeInt(0);
			}
			for (Waypoint w : waypoints)
				writeWaypoint(dos, w);
			return baos.toByteArray();
		} catch (Exception e) {
			GameEngine.logError(e);
			return null;
		}
	}

	public static void writeWaypoint(DataOutputStream dos, Waypoint w) throws java.io.IOException {
		// The body is built in a buffer first so that its length can go into the section header
		// before it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		// y (latitude) then x (longitude), the order readWaypoints expects; a waypoint without a
		// position writes 0, 0.
		d.writeInt(w.position != null ? w.position.y : 0);
		d.writeInt(w.position != null ? w.position.x : 0);
		d.writeInt(w.time);
		d.writeInt(w.flags);
		String title = w.getTitle();
		// writeUTF throws on null, so a missing title is written as "".
		d.writeUTF(title != null ? title : "");
		dos.writeShort(SECTION_WAYPOINT);
		dos.writeInt(baos.size());
		dos.write(baos.toByteArray());
	}

	/**
	 * Adds a segment and makes it the active one; returns this track.
	 */
	public Track addSeries(Series s) {
		segments.addElement(s);
		series = s;
		modified = true;
		return this;
	}

	/**
	 * An active track is the map's selected layer.
	 */
	public void setActive(boolean active) {
		MapConfig map = GameEngine.getMap();
		if (map != null) {
			// Deactivating clears the selection only when this track holds it, so another selected
			// layer is left alone.
			if (active)
				map.selectLayer(this);
			else if (map.getSelectedLayer() == this)
				map.selectLayer(null);
		}
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
		// Ending an edit also ends the measuring line's edit mode; starting one leaves the line as
		// it is.
		if (measure != null && !editing)
			measure.setEditing(false);
		if (GameEngine.mapView != null)
			GameEngine.mapView.requestRefresh();
	}

	public void edit() {
		setEditing(true);
		setActive(true);
	}

	/** The active segment, which carries the closed and measured flags. */
	public Series getRoute() {
		return series;
	}

	/**
	 * The measuring line: the one started with startMeasure, else while editing a line along the
	 * active segment, so map points can be added to it.
	 */
	public MeasureItem getMeasure() {
		// Created only while editing, on the active segment and already in edit mode; it is kept
		// until collapse, expand or dispose drops it.
		if (measure == null && editing && series != null) {
			MeasureLine line = new MeasureLine(series);
			line.active = true;
			line.setEditing(true);
			measure = line;
			modified = true;
		}
		return measure;
	}

	/**
	 * Starts a measuring line along the points; it becomes a segment of the track.
	 */
	public MeasureLine startMeasure(Series points) {
		MeasureLine line = new MeasureLine(points);
		measure = line;
		// addSeries makes the measured points the active segment, so the line and series share the
		// same Series.
		addSeries(points);
		return line;
	}

	public void addWaypoint(Waypoint w) {
		waypoints.addElement(w);
		modified = true;
		GameEngine.requestRepaint();
	}

	/**
	 * Removes the last point of the active segment.
	 */
	void removeLastPoint() {
		if (series != null && series.size() > 0) {
			series.points.removeElementAt(series.size() - 1);
			modified = true;
			refresh();
		}
	}

	/**
	 * Commands for the bottom bar while editing: remove the last point, finish editing, save.
	 */
	public ListPanel getEditMenu() {
		ListPanel menu = new ListPanel();
		menu.getRootItem().addItem(-1, GameEngine.getText(7), new ActionListener() {
			@Override
			public void onAction(Component c) {
				removeLastPoint();
			}
		});
		// Save is offered only for an unsaved, non-temporary track.
		if (remotePath == null && !temporary) {
			menu.getRootItem().addItem(-1, GameEngine.getText(688), new ActionListener() {
				@Override
				public void onAction(Component c) {
					setEditing(false);
					save();
				}
			});
		}
		menu.getRootItem().addItem(-1, GameEngine.getText(12), new ActionListener() {
			@Override
			public void onAction(Component c) {
				setEditing(false);
			}
		});
		return menu;
	}

	/**
	 * Saves the track through the track store, which asks for a name.
	 */
	public void save() {
		GameEngine.getTrackManager().saveLayer(this, true);
	}

	/**
	 * Navigates along the track: it becomes the tracked session's track with its last point as
	 * destination.
	 */
	public void navigate() {
		if (series == null || series.size() == 0)
			return;
		// Setting destIndex is what lets getIndex return a point instead of -1.
		destIndex = series.size() - 1;
		Session.current().track = this;
		MapConfig map = GameEngine.getMap();
		// GameEngine.getMap is used without a null check here, unlike in setActive.
		map.setTracking(true);
		map.moveTo(toGeo(series.get(0)));
		if (GameEngine.mapView != null)
			GameEngine.mapView.requestRefresh();
	}

	/**
	 * Index of the point of series nearest to the own position while navigating; -1 otherwise.
	 */
	public int getIndex() {
		if (destIndex == Integer.MAX_VALUE || series == null || series.size() == 0)
			return -1;
		GeoPoint own = GameEngine.getMap().ownPosition();
		if (own == null)
			return -1;
		int best = -1;
		double min = Double.MAX_VALUE;
		// A linear scan over every point; on equal distances the first point is kept.
		for (int i = 0; i < series.size(); i++) {
			TrackPoint p = series.get(i);
			double d = TrackAlgorithm.distance(p.latitude, p.longitude, own.y, own.x);
			if (d < min) {
				min = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Walks the map centre along the active segment, a point every half second; a second call
	 * stops the walk. The bar follows (the map's edit mode, see isWalking).
	 */
	public void simulate() {
		if (GameEngine.mapView != null)
			GameEngine.mapView.requestRefresh();
		// A call while walking, or with no points, only stops: with walkIndex at -1 the pending
		// runnable ends on its next run.
		if (walkIndex >= 0 || series == null || series.size() == 0) {
			walkIndex = -1;
			return;
		}
		walkIndex = 0;
		// The runnable moves the map one point per run and reposts itself after 500 ms. After the
		// last point it resets walkIndex and refreshes the map view.
		GameEngine.runOnMainThread(new Runnable() {
			public void run() {
				// The walk also ends when the series was disposed or shrank during it.
				if (walkIndex < 0 || series == null || walkIndex >= series.size()) {
					if (GameEngine.mapView != null)
						GameEngine.mapView.requestRefresh();
					walkIndex = -1;
					return;
				}
				GameEngine.getMap().moveTo(toGeo(series.get(walkIndex)));
				walkIndex++;
				GameEngine.runOnMainThread(this, 500);
			}
		}, 0);
	}

	/** True while simulate() walks along the track. */
	public boolean isWalking() {
		return walkIndex >= 0;
	}

	/**
	 * Shows the active segment simplified (fewer points to edit); expand() brings the full one
	 * back.
	 */
	public void collapse() {
		// Does nothing without a series or when already collapsed, so expanded always holds the
		// full series.
		if (series == null || expanded != null)
			return;
		// Uses the track's own stored settings when present, else the shared TrackAlgorithm
		// instance.
		TrackAlgorithm a = algorithm != null ? algorithm : TrackAlgorithm.getInstance();
		Series s = new Series();
		s.points = a.simplify(series.points);
		// closed and measured are copied so that the closing edge and the distance label stay the
		// same.
		s.closed = series.closed;
		s.measured = series.measured;
		expanded = series;
		// Replaced at the same index, keeping segment order.
		segments.setElementAt(s, segments.indexOf(series));
		series = s;
		// The old measure was built on the replaced series, so it is dropped and getMeasure builds
		// a new one.
		measure = null;
		refresh();
	}

	public void expand() {
		if (expanded == null)
			return;
		// Puts the full series back where the simplified one is; changes made to the simplified
		// copy are discarded.
		segments.setElementAt(expanded, segments.indexOf(series));
		series = expanded;
		expanded = null;
		measure = null;
		refresh();
	}

	/**
	 * Redraws the track and tells its owner.
	 */
	public void refresh() {
		if (owner instanceof TrackManager)
			((TrackManager) owner).notifyRefreshed(name);
		GameEngine.requestRepaint();
	}

	/**
	 * Drops the content.
	 */
	public void dispose() {
		segments.removeAllElements();
		waypoints.removeAllElements();
		series = null;
		expanded = null;
		measure = null;
		walkIndex = -1;
	}

	static GeoPoint toGeo(TrackPoint p) {
		// GeoPoint takes longitude (x) before latitude.
		return new GeoPoint(p.longitude, p.latitude, GeoPoint.GEOGRAPHIC);
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		if (!visible)
			return;
		boolean selected = map.getSelectedLayer() == this;
		// The point radius is a third of a line spacing, at least 2 pixels.
		int r = Math.max(2, GameEngine.lineSpacing / 3);
		for (Series s : segments) {
			int n = s.size();
			if (n == 0)
				continue;
			// Red when selected, blue when editable, purple otherwise.
			g.setColor(selected ? 0xE02020 : (editable ? 0x2050D0 : 0x9030C0));
			Point first = map.toScreen(toGeo(s.get(0))), prev = first;
			for (int i = 1; i < n; i++) {
				Point p = map.toScreen(toGeo(s.get(i)));
				g.drawLine(prev.x, prev.y, p.x, p.y);
				prev = p;
			}
			// A closed segment with more than two points gets an edge from its last point back to
			// the first.
			if (s.closed && n > 2)
				g.drawLine(prev.x, prev.y, first.x, first.y);
			if (showPoints || editing) {
				for (int i = 0; i < n; i++) {
					Point p = map.toScreen(toGeo(s.get(i)));
					g.fillArc(p.x - r, p.y - r, r * 2, r * 2, 0, 360);
				}
			}
			// A measured segment is always labelled; any other segment only when the track is
			// selected and showDistance is on.
			if ((showDistance || s.measured) && n > 1 && (s.measured || selected)) {
				double km = s.getTotal();
				if (s.closed && n > 2)
					km += TrackAlgorithm.distance(s.get(n - 1), s.get(0)) / 1000;
				// Under 1 km it shows whole metres (0.4567 gives "456 m"); otherwise km truncated
				// to two decimals (12.3456 gives "12.34 km").
				String text = km < 1 ? (int) (km * 1000) + " m" : ((int) (km * 100)) / 100.0 + " km";
				g.setColor(0x000000);
				g.drawString(text, prev.x + r * 2, prev.y, Graphics.LEFT | Graphics.VCENTER);
			}
		}
		g.setColor(0xD08000);
		for (Waypoint w : waypoints) {
			if (w.position == null)
				continue;
			Point p = map.toScreen(w.position);
			// The triangle's tip sits on the position, with its body above it.
			g.fillTriangle(p.x, p.y, p.x - r * 2, p.y - r * 4, p.x + r * 2, p.y - r * 4);
		}
	}

	/**
	 * A tap within a few pixels of a point or line of the track hits it.
	 */
	@Override
	public boolean hitTest(MapConfig map, int x, int y) {
		// The tolerance is one line spacing in pixels: a square box around points and a round
		// distance from lines.
		int tolerance = GameEngine.lineSpacing;
		for (Series s : segments) {
			Point prev = null;
			for (int i = 0; i < s.size(); i++) {
				Point p = map.toScreen(toGeo(s.get(i)));
				// The line test runs before the point test; a segment with a single point can be
				// hit only through its box.
				if (prev != null && near(prev, p, x, y, tolerance))
					return true;
				if (Math.abs(p.x - x) <= tolerance && Math.abs(p.y - y) <= tolerance)
					return true;
				prev = p;
			}
		}
		return false;
	}

	static boolean near(Point a, Point b, int x, int y, int tolerance) {
		double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
		// t is the tap projected onto the line, clamped to 0..1 so the nearest point stays on the
		// segment; a zero-length segment uses its start. For a = (0,0), b = (10,0) and a tap at
		// (5,3), t = 0.5 and the squared distance is 9, a hit at tolerance 3.
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
		double px = a.x + t * dx - x, py = a.y + t * dy - y;
		return px * px + py * py <= tolerance * tolerance;
	}

	public boolean isModified() {
		return modified;
	}
}
