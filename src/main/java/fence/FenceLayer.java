/*
 * Keeps circular fences as a map layer, stored in two parallel vectors where index i of centers
 * and radii is one fence. Radii stay in metres and are turned into pixels on every paint and hit
 * test from the map's current metres-per-pixel, so fences scale with zoom. The class itself only
 * adds fences, and each addition requests a repaint.
 */
package fence;

import java.util.Vector;

import app.map.MapConfig;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import util.Point;

/**
 * Geo-fences: circular zones (centre, radius in metres) drawn on the map.
 */
public class FenceLayer extends Layer {
	Vector<GeoPoint> centers = new Vector<GeoPoint>();
	Vector<Integer> radii = new Vector<Integer>();

	public FenceLayer(String name) {
		super(name, TYPE_FENCE);
	}

	public void addFence(GeoPoint center, int radiusMeters) {
		centers.addElement(center);
		radii.addElement(Integer.valueOf(radiusMeters));
		GameEngine.requestRepaint();
	}

	public int size() {
		return centers.size();
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		double mpp = map.metersPerPixel();
		for (int i = 0; i < centers.size(); i++) {
			Point c = map.toScreen(centers.elementAt(i));
			// For example, 500 m at 10 m per pixel gives r = 50, a 100-pixel square around the
			// centre. At 1000 m per pixel the radius would truncate to 0, and the 2-pixel floor
			// keeps the fence visible.
			int r = Math.max(2, (int) (radii.elementAt(i).intValue() / mpp));
			g.setColor(0x30FF8000);
			// Fills the disc first, then draws its outline over it.
			g.fillArc(c.x - r, c.y - r, r * 2, r * 2, 0, 360);
			g.setColor(0xFF8000);
			g.drawArc(c.x - r, c.y - r, r * 2, r * 2, 0, 360);
		}
	}

	@Override
	public boolean hitTest(MapConfig map, int x, int y) {
		double mpp = map.metersPerPixel();
		for (int i = 0; i < centers.size(); i++) {
			Point c = map.toScreen(centers.elementAt(i));
			// The hit radius is at least lineSpacing, so a fence drawn very small is still easy to
			// tap.
			int r = Math.max(GameEngine.lineSpacing, (int) (radii.elementAt(i).intValue() / mpp));
			double dx = x - c.x, dy = y - c.y;
			// Comparing squared distances avoids a square root, and the double cast keeps r * r
			// from overflowing int.
			if (dx * dx + dy * dy <= (double) r * r)
				return true;
		}
		return false;
	}
}
