/*
 * Acts as a map overlay that doubles as guidance state, using the inherited position as the
 * target. setDestination adds or removes the overlay on the shared map. Each paint recomputes the
 * origin, so the line and distance label follow a moving fix. A tap shows the same distance text
 * as a toast.
 */
package guidance;

import app.map.MapConfig;
import app.ui.Graphics;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import map.MapOverlay;

import util.Point;

/**
 * Straight-line guidance to a destination: while one is set, the map shows a line from the own
 * position (the GPS fix, else the map centre) to it and the distance in km beside it. One
 * instance is shared through GameEngine.getDisplayHelper().
 */
public class GuidanceController extends MapOverlay {
	/** Overlay type of the guidance line. */
	public static final int OVERLAY_GUIDANCE = 4;

	GuidanceController() {
		super(-1, OVERLAY_GUIDANCE, null);
		priority = 200;
	}

	public boolean isActive() {
		// A null position means no destination is set, so guidance is inactive.
		return position != null;
	}

	/** Starts guidance to the point, or ends it with null. */
	public void setDestination(GeoPoint destination) {
		MapConfig map = GameEngine.getMap();
		// A copy is kept, so later changes to the caller's point do not move the target.
		position = destination == null ? null : destination.clone();
		if (position != null)
			map.addOverlay(this);
		else
			map.removeOverlay(this);
	}

	GeoPoint origin(MapConfig map) {
		// Falls back to the map centre when there is no GPS manager, no fix, or a null position.
		GeoPoint fix = GameEngine.getGpsManager() != null && GameEngine.getGpsManager().hasFix() ? GameEngine.getGpsManager().getPosition() : null;
		return fix != null ? fix : map.getCenter();
	}

	String distanceText(MapConfig map) {
		double km = GeoPoint.distance(origin(map), position);
		// Below 10 km the text has two decimals (3.456 gives "3.46 km"), otherwise whole
		// kilometres (12.7 gives "13 km"). String.format follows the default locale, so the
		// decimal mark may be a comma.
		return km < 10 ? String.format("%.2f km", km) : String.format("%.0f km", km);
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		if (position == null)
			return;
		Point a = map.toScreen(origin(map));
		Point b = map.toScreen(position);
		// The target dot grows with lineSpacing but is never smaller than 3 px.
		int r = Math.max(3, GameEngine.lineSpacing * 2);
		g.setColor(0x20a040);
		g.drawLine(a.x, a.y, b.x, b.y);
		g.fillArc(b.x - r, b.y - r, 2 * r, 2 * r, 0, 360);
		g.setShadowColor(0xffffffff);
		g.setColor(0x202020);
		// The distance label is centred just under the target dot.
		g.drawStringEx(distanceText(map), b.x, b.y + r, Graphics.HCENTER | Graphics.TOP, 0f, true, 2);
	}

	@Override
	public void onTap() {
		GameEngine.toast(distanceText(GameEngine.getMap()));
	}
}
