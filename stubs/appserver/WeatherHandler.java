package appserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app server's weather service (weather.WeatherScreen through
 * util.ServerApi.queryWeather): GET weather/query?x=&y= with the point in degrees times 100000 (x
 * longitude, y latitude). It holds a small table of areas and answers with the area nearest the
 * point: [0, temperature C, conditions, wind km/h, humidity %].
 */
public class WeatherHandler {
	/** An area: centre latitude and longitude in degrees, and its weather. */
	static class Area {
		final double lat, lon;
		final int temperature, wind, humidity;
		final String conditions;

		Area(double lat, double lon, int temperature, String conditions, int wind, int humidity) {
			this.lat = lat;
			this.lon = lon;
			this.temperature = temperature;
			this.conditions = conditions;
			this.wind = wind;
			this.humidity = humidity;
		}
	}

	public static final List<Area> areas = new ArrayList<Area>();

	static {
		areas.add(new Area(39.9, 116.4, 3, "晴", 12, 30));
		areas.add(new Area(31.2, 121.5, 9, "多云", 15, 70));
		areas.add(new Area(23.1, 113.3, 18, "小雨", 10, 85));
		areas.add(new Area(51.5, -0.1, 7, "Rain", 20, 80));
	}

	static Area nearest(double lat, double lon) {
		Area best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Area a : areas) {
			double dLon = (a.lon - lon) * Math.cos(Math.toRadians(lat));
			double d = (a.lat - lat) * (a.lat - lat) + dLon * dLon;
			if (d < bestDistance) {
				bestDistance = d;
				best = a;
			}
		}
		return best;
	}

	public static void register(AppServer s) {
		s.route("weather/", (path, params, body) -> {
			Area a = nearest(Integer.parseInt(params.get("y")) / 1e5, Integer.parseInt(params.get("x")) / 1e5);
			return AppServer.Reply.json("[0," + a.temperature + ",\"" + a.conditions + "\"," + a.wind + ","
					+ a.humidity + "]");
		});
	}
}
