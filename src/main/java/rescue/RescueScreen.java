/*
 * Rescue form showing the own position, altitude, accuracy and clock, refreshed at most once a
 * second while the screen updates. The position is the map's own position, or the map centre when
 * there is none; with no map at all the fields show "-". The share button dispatches a one-line
 * text built the same way as the fields.
 */
package rescue;

import app.flight.CheckField;
import app.flight.FormPanel;
import app.flight.InfoField;
import app.map.MapConfig;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import ui.widget.Component;
import util.TimeFormat;

/**
 * What a rescuer needs to know: the own position (the receiver's fix, else the map centre), its
 * altitude and accuracy and the time, with a button that shares them.
 */
public class RescueScreen extends FormPanel {
	final InfoField position = new InfoField(GameEngine.getText(183), "", 0, 0);
	final InfoField altitude = new InfoField(GameEngine.getText(1559), "", 0, 0);
	final InfoField accuracy = new InfoField(GameEngine.getText(1546), "", 0, 0);
	final InfoField time = new InfoField(GameEngine.getText(1560), "", 0, 0);
	final CheckField shareButton = new CheckField(GameEngine.getText(1544), true);
	/**
	 * This is 0 at the start, so the first onUpdate always refreshes at once.
	 */
	long lastUpdate = 0L;

	public RescueScreen() {
		super(GameEngine.getText(1505));
		append(position);
		append(altitude);
		append(accuracy);
		append(time);
		append(shareButton);
	}

	boolean hasFix() {
		// Accuracy counts only when the receiver is open and reports a fix; otherwise no precision
		// is shown or shared.
		return GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix();
	}

	GeoPoint currentPosition() {
		MapConfig map = GameEngine.getMap();
		GeoPoint p = map != null ? map.ownPosition() : null;
		// This falls back to the map centre, so a position is shown even without a fix. The result
		// is null only when there is no map.
		if (p == null && map != null)
			p = map.getCenter();
		return p;
	}

	String text() {
		GeoPoint p = currentPosition();
		if (p == null)
			return "";
		StringBuilder sb = new StringBuilder(MapConfig.formatLatLon(p));
		// An altitude of exactly 0 is treated as unknown and left out.
		if (p.altitude != 0)
			sb.append(" ").append(p.altitude).append("m");
		if (hasFix())
			sb.append(" \u00B1").append(GameEngine.getGpsManager().getPrecision()).append("m");
		// The time is the moment of sharing, not the time of the fix.
		sb.append(" ").append(TimeFormat.format(System.currentTimeMillis(), "Y-m-d H:i:s"));
		return sb.toString();
	}

	@Override
	public void onRefresh() {
		GeoPoint p = currentPosition();
		position.setValue(p != null ? MapConfig.formatLatLon(p) : "-");
		altitude.setValue(p != null && p.altitude != 0 ? p.altitude + "m" : "-");
		accuracy.setValue(hasFix() ? GameEngine.getGpsManager().getPrecision() + "m" : GameEngine.getText(696));
		time.setValue(TimeFormat.format(System.currentTimeMillis(), "Y-m-d H:i:s"));
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
		long now = System.currentTimeMillis();
		// The refresh is throttled to once per 1000 ms even though onUpdate may run far more
		// often; lastUpdate is set before the refresh.
		if (now - lastUpdate >= 1000L) {
			lastUpdate = now;
			onRefresh();
			GameEngine.runOnMainThread(prefs.DiagnosticsPanel.REPAINT, 1000);
		}
	}

	@Override
	public void onItemClick(Component c) {
		if (c == shareButton)
			GameEngine.application.dispatch("share:" + text());
	}
}
