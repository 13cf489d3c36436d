/*
 * Map circle that stores its radius in metres and converts it back to pixels for the current view
 * on every paint and hit test. A selected circle gets a second ring, and a filled dot marks the
 * centre.
 */
package shapes;

import app.map.MapConfig;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import geom.Shape;
import util.Point;

/**
 * A circle on the map. The radius is given in screen pixels of the current view and kept in
 * metres, so the circle keeps its ground size when zooming.
 */
public class CircleShape extends Shape {
	GeoPoint center;
	double radiusMeters;

	public CircleShape(int id, String name, GeoPoint center, int radius) {
		super(id, name);
		this.center = center;
		MapConfig map = GameEngine.getMap();
		// Pixels become metres at the current scale. For example, 50 px at 2 m/px gives 100 m;
		// without a map the number is kept as is.
		radiusMeters = map != null ? radius * map.metersPerPixel() : radius;
		// The centre is stored as the shape's single point, and the shape is then closed.
		addPoint(center);
		close();
	}

	public double getRadiusMeters() {
		return radiusMeters;
	}

	int screenRadius(MapConfig map) {
		// Metres become pixels again. For example, 100 m at 4 m/px gives a 25 px radius, truncated
		// toward zero.
		return (int) (radiusMeters / map.metersPerPixel());
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		Point c = map.toScreen(center);
		int r = screenRadius(map);
		g.setColor(color);
		g.drawArc(c.x - r, c.y - r, r * 2, r * 2, 0, 360);
		// A selected circle gets a second ring 1 px inside the first, so its outline looks
		// thicker.
		if (map.getSelectedLayer() == this)
			g.drawArc(c.x - r + 1, c.y - r + 1, r * 2 - 2, r * 2 - 2, 0, 360);
		// The centre dot scales with the line spacing; its diameter is lineSpacing/2 + 1 doubled.
		int d = GameEngine.lineSpacing / 2 + 1;
		g.fillArc(c.x - d, c.y - d, d * 2, d * 2, 0, 360);
	}

	@Override
	public boolean hitTest(MapConfig map, int x, int y) {
		Point c = map.toScreen(center);
		double dx = x - c.x, dy = y - c.y;
		// A point counts as a hit anywhere inside the circle, edge included, not only on the ring.
		return Math.sqrt(dx * dx + dy * dy) <= screenRadius(map);
	}
}
