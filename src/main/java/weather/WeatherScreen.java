/*
 * Fills a five-field form from a weather request. onResume picks the own position, or else the map
 * centre, converts it to geographic units, shows it with a waiting text, and sends the query with
 * itself as listener. onResponse then fills the fields or shows an error text.
 */
package weather;

import app.flight.FormPanel;
import app.flight.InfoField;
import app.map.MapConfig;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import net.JsonObject;
import net.Response;
import net.ResponseListener;
import util.ServerApi;

/**
 * The weather at the own position (or the map centre), asked from the app server each time the
 * screen is shown. The reply is [status, temperature C, conditions, wind km/h, humidity %].
 */
public class WeatherScreen extends FormPanel implements ResponseListener {
	final InfoField place = new InfoField(GameEngine.getText(183), "", 0, 0);
	final InfoField temperature = new InfoField(GameEngine.getText(1553), "", 0, 0);
	final InfoField conditions = new InfoField(GameEngine.getText(1554), "", 0, 0);
	final InfoField wind = new InfoField(GameEngine.getText(1555), "", 0, 0);
	final InfoField humidity = new InfoField(GameEngine.getText(1556), "", 0, 0);

	public WeatherScreen() {
		super(GameEngine.getText(802));
		append(place);
		append(temperature);
		append(conditions);
		append(wind);
		append(humidity);
	}

	@Override
	public void onResume() {
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return;
		GeoPoint p = map.ownPosition();
		if (p == null)
			p = map.getCenter();
		// setZoom works on a copy, so the point the map returned is left as it was.
		p = p.clone();
		p.setZoom(GeoPoint.GEOGRAPHIC);
		place.setValue(MapConfig.formatLatLon(p));
		conditions.setValue(GameEngine.getText(1557));
		// Passing this as listener brings the reply back to this screen instead of mapView.
		ServerApi.queryWeather(0L, p.x, p.y, this);
	}

	@Override
	public void onResponse(Response response) {
		JsonObject json = response.success ? response.getJson() : null;
		// A failed request, a short array or a non-zero status only replaces the conditions text;
		// the other fields keep their earlier values.
		if (json == null || json.size() < 5 || json.getInt(0) != 0) {
			conditions.setValue(GameEngine.getText(1525));
			return;
		}
		int t = json.getInt(1);
		// When unitSystem is 1, Celsius is converted and rounded: 20 gives 20 * 1.8 + 32 = 68.
		if (GameEngine.unitSystem == 1)
			temperature.setValue((int) Math.round(t * 1.8 + 32.0) + "\u2109");
		else
			temperature.setValue(t + "\u2103");
		conditions.setValue(json.getString(2));
		wind.setValue(json.getInt(3) + "km/h");
		humidity.setValue(json.getInt(4) + "%");
	}
}
