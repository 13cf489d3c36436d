package appserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app server's place search (util.ServerApi: search/area, search/region,
 * search/place, search/track). It holds a small list of places and stored tracks and searches
 * them for real: by text in the name, by tag, inside a box or a one-degree region. Place lists
 * are answered as [status, count, record...] with records "id`name`lon`lat`description`remark"
 * (1e-5 degrees), the along-track search as an object of areas, grids, lists and tracks.
 */
public class SearchHandler {
	/** id, longitude, latitude, tag, name, description, remark. */
	static final String[] PLACES = {
		"1,116.39100,39.90530,museum,国家博物馆,中国国家博物馆,天安门广场东侧",
		"2,116.45900,39.90900,hotel,国贸大酒店,,",
		"3,116.33890,39.94180,park,北京动物园,,西直门外",
		"4,116.39660,39.99300,landmark,鸟巢,国家体育场,",
		"5,116.38700,39.99280,landmark,水立方,国家游泳中心,",
		"6,116.18800,39.99600,park,香山公园,,",
		"7,121.47370,31.23040,landmark,人民广场,,",
		"8,121.43700,31.19400,park,徐家汇公园,,",
	};

	/** id, name, start (seconds since 1970), size in bytes, longitude, latitude. */
	static final String[] TRACKS = {
		"101,长安街骑行,1700000000,48213,116.39000,39.90700",
		"102,奥森跑步,1700600000,20480,116.39300,40.01500",
		"103,外滩散步,1701200000,9100,121.49000,31.24000",
	};

	public static void register(AppServer s) {
		s.route("search/", new AppServer.Handler() {
			@Override
			public AppServer.Reply handle(String path, Map<String, String> p, byte[] body) {
				if (path.equals("search/area")) {
					String[] q = p.get("q").split("`", -1);
					int zoom = Integer.parseInt(p.get("zoom"));
					int x = num(p, "x"), y = num(p, "y"), w = num(p, "w"), h = num(p, "h");
					double[] a = geo(x, y, zoom), b = geo(x + w, y + h, zoom);
					return places(q[0], q.length > 1 ? q[1] : "", a[0], a[1], b[0], b[1]);
				}
				if (path.equals("search/region")) {
					String r = p.get("region");
					if (!r.matches("[NS]\\d{2}[EW]\\d{3}"))
						return AppServer.Reply.json("[-1," + str("unknown region " + r) + "]");
					int lat = Integer.parseInt(r.substring(1, 3)) * (r.charAt(0) == 'N' ? 1 : -1);
					int lon = Integer.parseInt(r.substring(4)) * (r.charAt(3) == 'E' ? 1 : -1);
					return places(p.get("q"), "", lon, lat, lon + 1, lat + 1);
				}
				if (path.equals("search/place")) {
					for (String line : PLACES) {
						String[] f = line.split(",", -1);
						if (f[0].equals(p.get("id")))
							return AppServer.Reply.json("[0," + str(f[4] + (f[5].isEmpty() ? "" : "\n" + f[5])
									+ (f[6].isEmpty() ? "" : "\n" + f[6])) + "]");
					}
					return AppServer.Reply.json("[-1," + str("no place " + p.get("id")) + "]");
				}
				if (path.equals("search/track"))
					return alongTrack(num(p, "x"), num(p, "y"), num(p, "w"), num(p, "h"));
				return new AppServer.Reply(404, new byte[0]);
			}
		});
	}

	static int num(Map<String, String> p, String k) {
		return Integer.parseInt(p.get(k));
	}

	/** Longitude and latitude of a Web Mercator pixel of zoom z (256-pixel tiles). */
	static double[] geo(int x, int y, int z) {
		double size = 256.0 * (1L << z);
		return new double[] { x / size * 360.0 - 180.0,
				Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / size)))) };
	}

	static boolean inside(double lon, double lat, double lon1, double lat1, double lon2, double lat2) {
		return lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2)
				&& lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2);
	}

	/** The places in the box whose name holds text and whose tag holds tag (empty: any). */
	static AppServer.Reply places(String text, String tag, double lon1, double lat1, double lon2, double lat2) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String line : PLACES) {
			String[] f = line.split(",", -1);
			double lon = Double.parseDouble(f[1]), lat = Double.parseDouble(f[2]);
			if (!inside(lon, lat, lon1, lat1, lon2, lat2) || !f[4].toLowerCase().contains(text.toLowerCase())
					|| !f[3].contains(tag.toLowerCase()))
				continue;
			sb.append(',').append(str(f[0] + "`" + f[4] + "`" + Math.round(lon * 100000) + "`"
					+ Math.round(lat * 100000) + "`" + f[5] + "`" + f[6]));
			n++;
		}
		return AppServer.Reply.json("[0," + n + sb + "]");
	}

	/** What lies in a track's box (1e-5 degrees): the places, the 0.1-degree grid cells, a list per tag, the tracks. */
	static AppServer.Reply alongTrack(int x, int y, int w, int h) {
		double lon1 = x / 1e5, lat1 = y / 1e5, lon2 = (x + w) / 1e5, lat2 = (y + h) / 1e5;
		List<String> areas = new ArrayList<String>(), grids = new ArrayList<String>(), tracks = new ArrayList<String>();
		Map<String, String> lists = new LinkedHashMap<String, String>();
		for (String line : PLACES) {
			String[] f = line.split(",", -1);
			if (!inside(Double.parseDouble(f[1]), Double.parseDouble(f[2]), lon1, lat1, lon2, lat2))
				continue;
			areas.add("{\"id\":" + f[0] + ",\"name\":" + str(f[4]) + ",\"order\":" + areas.size() + pt(f[1], f[2]) + "}");
			if (!lists.containsKey(f[3]))
				lists.put(f[3], "{\"id\":" + (200 + lists.size()) + ",\"title\":" + str(f[3]) + ",\"fallbackTitle\":"
						+ str(f[4]) + ",\"order\":" + lists.size() + pt(f[1], f[2]) + "}");
		}
		for (int gx = (int) Math.floor(lon1 * 10); gx <= (int) Math.floor(lon2 * 10) && grids.size() < 20; gx++)
			for (int gy = (int) Math.floor(lat1 * 10); gy <= (int) Math.floor(lat2 * 10) && grids.size() < 20; gy++)
				grids.add("{\"id\":" + (1000 + grids.size()) + ",\"name\":" + str(gy / 10.0 + "," + gx / 10.0)
						+ ",\"order\":" + grids.size() + pt(String.valueOf((gx + 0.5) / 10), String.valueOf((gy + 0.5) / 10)) + "}");
		for (String line : TRACKS) {
			String[] f = line.split(",", -1);
			if (inside(Double.parseDouble(f[4]), Double.parseDouble(f[5]), lon1, lat1, lon2, lat2))
				tracks.add("{\"id\":" + f[0] + ",\"name\":" + str(f[1]) + ",\"order\":" + tracks.size() + ",\"start\":"
						+ f[2] + ",\"size\":" + f[3] + pt(f[4], f[5]) + "}");
		}
		return AppServer.Reply.json("{\"status\":0,\"areas\":" + areas + ",\"grids\":" + grids + ",\"lists\":"
				+ lists.values() + ",\"tracks\":" + tracks + "}");
	}

	static String pt(String lon, String lat) {
		return ",\"x\":" + Math.round(Double.parseDouble(lon) * 1e5) + ",\"y\":" + Math.round(Double.parseDouble(lat) * 1e5);
	}

	static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
