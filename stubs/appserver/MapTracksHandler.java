package appserver;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import net.JsonObject;
import track.Track;
import util.TrackPoint;

/**
 * Stand-in for the app server's shared-track query (util.ServerApi.queryTracks, "tracks/query" with
 * zoom, type, x, y, w, h: a box in degrees times 100000, x east and y north; since, max). It
 * answers from the tracks the cloud stand-in (CloudHandler, "tracks/") holds: the newest shared
 * track with a point in the box, as {id, track_name, data (Base64 ltt)}; {"id":0} when none.
 */
public class MapTracksHandler {
	public static void register(final AppServer s) {
		s.route("tracks/query", new AppServer.Handler() {
			public AppServer.Reply handle(String path, Map<String, String> p, byte[] body) throws Exception {
				int x = Integer.parseInt(p.get("x")), y = Integer.parseInt(p.get("y"));
				int w = Integer.parseInt(p.get("w")), h = Integer.parseInt(p.get("h"));
				JsonObject list = get(s.url() + "tracks/list").getObject("data");
				for (int i = list.size() - 1; i >= 0; i--) {
					JsonObject t = list.get(i);
					if (t.getInt("is_shared") != 1)
						continue;
					JsonObject d = get(s.url() + "tracks/download?id=" + t.getInt("track_id"));
					Track track = new Track(d.getString("track_name"), d.getBytes("data"));
					for (int k = 0; track.series != null && k < track.series.size(); k++) {
						TrackPoint tp = track.series.get(k);
						if (tp.longitude >= x && tp.longitude <= x + w && tp.latitude >= y && tp.latitude <= y + h)
							return AppServer.Reply.json("{\"id\":" + d.getInt("id") + ",\"track_name\":"
									+ "\"" + d.getString("track_name").replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"data\":\""
									+ Base64.getEncoder().encodeToString(d.getBytes("data")) + "\"}");
					}
				}
				return AppServer.Reply.json("{\"id\":0}");
			}
		});
	}

	static JsonObject get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			JsonObject json = new JsonObject();
			json.parse(AppServer.readAll(in));
			return json;
		}
	}
}
