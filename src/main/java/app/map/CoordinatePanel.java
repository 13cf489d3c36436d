/*
 * Builds a form with latitude and longitude text fields, prefilled from a given point or the map
 * centre. On OK it parses both fields and, when the input is valid, moves the map, sets its marker
 * and closes the enclosing screen. closeScreen is also used by other panels to dismiss their own
 * screen.
 */
package app.map;

import app.flight.CheckField;
import app.flight.FormPanel;
import app.flight.Screen;
import app.flight.TextField;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import ui.widget.Component;
import ui.widget.RootView;

/**
 * Go to a coordinate: latitude and longitude in degrees (decimal, or degrees minutes seconds,
 * with a minus sign or S/W for south and west). OK centres the map there and marks the point.
 */
public class CoordinatePanel extends FormPanel {
	final TextField latField;
	final TextField lonField;
	final CheckField okButton = new CheckField(GameEngine.getText(115), true);

	/** Starts at the point, or at the map centre when point is null. */
	public CoordinatePanel(GeoPoint point) {
		super(GameEngine.getText(183));
		MapConfig map = GameEngine.getMap();
		if (point == null && map != null)
			point = map.getCenter();
		// With no map and no point, both fields start empty.
		String lat = point != null ? format(MapConfig.latOf(point)) : "";
		String lon = point != null ? format(MapConfig.lonOf(point)) : "";
		latField = new TextField(GameEngine.getText(1533), lat, 0, 24);
		lonField = new TextField(GameEngine.getText(1534), lon, 0, 24);
		append(latField);
		append(lonField);
		append(okButton);
	}

	static String format(double deg) {
		// Rounds to five decimals, the precision a GeoPoint keeps, e.g. 39.123456 gives 39.12346.
		return String.valueOf(Math.round(deg * 100000.0) / 100000.0);
	}

	/**
	 * Degrees from "39.9", "-39.9", "39 54 27.6", "39°54'27.6\"S"; NaN when it cannot be read.
	 */
	static double parse(String s) {
		if (s == null)
			return Double.NaN;
		s = s.trim().toUpperCase();
		int sign = 1;
		if (s.startsWith("-")) {
			sign = -1;
			s = s.substring(1);
		}
		// A letter suffix flips the sign set by a leading minus, so "-39S" reads as +39.
		if (s.endsWith("S") || s.endsWith("W")) {
			sign = -sign;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("N") || s.endsWith("E")) {
			s = s.substring(0, s.length() - 1);
		}
		// Degree, minute and second marks become spaces. Each part is divided by 60 more than the
		// one before, e.g. "39 54 27.6" gives 39 + 54/60 + 27.6/3600 = 39.90767. An empty string
		// splits into one empty part; parsing it fails and gives NaN.
		String[] parts = s.replace('\u00B0', ' ').replace('\'', ' ').replace('"', ' ').trim().split("\\s+");
		if (parts.length == 0 || parts.length > 3)
			return Double.NaN;
		double value = 0, unit = 1;
		try {
			for (int i = 0; i < parts.length; i++, unit *= 60)
				value += Double.parseDouble(parts[i]) / unit;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
		return sign * value;
	}

	@Override
	public void onItemClick(Component c) {
		if (c != okButton)
			return;
		double lat = parse(latField.getText());
		double lon = parse(lonField.getText());
		// NaN or out-of-range input only shows a message and leaves the panel open.
		if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			GameEngine.toast(GameEngine.getText(1535));
			return;
		}
		MapConfig map = GameEngine.getMap();
		if (map != null) {
			GeoPoint p = MapConfig.toGeo(lat, lon);
			// Following is stopped first so the next map update does not pull the centre back to
			// the own position.
			map.stopFollowing();
			map.moveTo(p);
			map.setMarker(p);
		}
		closeScreen(this);
	}

	/** Closes the screen holding the view (the tab panel), or the view itself. */
	static void closeScreen(Component view) {
		Component c = view;
		// Climbs to the component directly under the root view. Something is closed only when that
		// component is a Screen.
		while (c.parent != null && !(c.parent instanceof RootView))
			c = c.parent;
		if (c instanceof Screen)
			((Screen) c).cancel();
	}
}
