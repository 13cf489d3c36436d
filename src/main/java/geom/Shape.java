/*
 * Draws a figure as a map layer holding an ordered list of geographic points, projected to the
 * screen on every paint and hit test. It draws edges between neighbours, adds the closing edge
 * when closed, and puts a dot on each vertex. Being the map's selected layer thickens the edges. A
 * tap hits the shape when it is near a vertex or an edge, or inside the polygon by the even-odd
 * rule when closed.
 */
package geom;

import java.util.Vector;

import app.map.MapConfig;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import util.Point;

/**
 * A figure on the map made of geographic points: an open line, or a polygon once closed.
 */
public class Shape extends Layer {
	public int id;
	protected Vector<GeoPoint> points = new Vector<GeoPoint>();
	protected boolean closed = false;
	public int color = 0xE03020;

	public Shape(int id, String name) {
		this(id, name, TYPE_SHAPE);
	}

	protected Shape(int id, String name, int type) {
		super(name, type);
		this.id = id;
	}

	public void addPoint(GeoPoint p) {
		points.addElement(p);
		GameEngine.requestRepaint();
	}

	/** Joins the last point to the first. */
	public void close() {
		closed = true;
	}

	public int size() {
		return points.size();
	}

	public GeoPoint getPoint(int i) {
		return points.elementAt(i);
	}

	/**
	 * Projects every point fresh on each call, so the shape follows pans and zooms without keeping
	 * any screen state.
	 */
	Point[] project(MapConfig map) {
		Point[] s = new Point[points.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = map.toScreen(points.elementAt(i));
		return s;
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		Point[] s = project(map);
		if (s.length == 0)
			return;
		boolean selected = map.getSelectedLayer() == this;
		g.setColor(color);
		for (int i = 1; i < s.length; i++)
			thickLine(g, s[i - 1], s[i], selected);
		// The closing edge needs at least three points; with two it would only retrace the single
		// edge.
		if (closed && s.length > 2)
			thickLine(g, s[s.length - 1], s[0], selected);
		// The vertex dot radius follows the font line spacing, e.g. 7 px when lineSpacing is 12.
		int r = GameEngine.lineSpacing / 2 + 1;
		for (int i = 0; i < s.length; i++)
			g.fillArc(s[i].x - r, s[i].y - r, r * 2, r * 2, 0, 360);
	}

	/**
	 * Thickening adds copies of the line shifted one pixel right and one pixel down.
	 */
	static void thickLine(Graphics g, Point a, Point b, boolean thick) {
		g.drawLine(a.x, a.y, b.x, b.y);
		if (thick) {
			g.drawLine(a.x + 1, a.y, b.x + 1, b.y);
			g.drawLine(a.x, a.y + 1, b.x, b.y + 1);
		}
	}

	/**
	 * Inside a closed shape, or within a line of one of its edges.
	 */
	@Override
	public boolean hitTest(MapConfig map, int x, int y) {
		Point[] s = project(map);
		if (s.length == 0)
			return false;
		int tol = GameEngine.lineSpacing * 2;
		// A closed shape tests one extra edge, from the last point back to the first, through the
		// modulo below.
		int n = closed ? s.length : s.length - 1;
		// A lone point has no edge, so it is tested against a square of side 2 * tol around it.
		if (s.length == 1)
			return Math.abs(s[0].x - x) <= tol && Math.abs(s[0].y - y) <= tol;
		for (int i = 0; i < n; i++) {
			if (distance(s[i], s[(i + 1) % s.length], x, y) <= tol)
				return true;
		}
		return closed && inside(s, x, y);
	}

	static double distance(Point a, Point b, int x, int y) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len = dx * dx + dy * dy;
		// t is the projection of the tap onto the segment as a fraction of its length; a
		// zero-length segment uses its start point.
		double t = len == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / len;
		// Example: for a = (0,0), b = (10,0) and tap (5,3), t = 0.5 and the distance is 3; for tap
		// (15,0), t = 1.5 is clamped to 1 and the distance is 5.
		t = Math.max(0, Math.min(1, t));
		double px = a.x + t * dx - x, py = a.y + t * dy - y;
		return Math.sqrt(px * px + py * py);
	}

	static boolean inside(Point[] s, int x, int y) {
		boolean in = false;
		for (int i = 0, j = s.length - 1; i < s.length; j = i++) {
			// Counts crossings of a rightward ray from the tap. The straddle test comes first, so
			// the division never has s[j].y equal to s[i].y.
			if ((s[i].y > y) != (s[j].y > y) && x < (double) (s[j].x - s[i].x) * (y - s[i].y) / (s[j].y - s[i].y) + s[i].x)
				in = !in;
		}
		return in;
	}
}
