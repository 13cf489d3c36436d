package appserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app server's device service (ra.PollingClient) and the users' file store
 * (k7.FileStore). Devices report to "device/report?id=&x=&y=&z=&voltage=" (x, y: degrees times
 * 100000; voltage in 1/100 V), optionally with name, 4g=1, info1-3 and time (ms, default now).
 * Queries and polls are answered from the newest report of each device. A poll goes out through
 * its repeater, which must be a 4G device the server holds; the repeater and the device then
 * reply. "file/put" keeps a user's file, "file/get" gives it back.
 */
public class DeviceHandler implements AppServer.Handler {
	final Map<Integer, Map<String, String>> devices = new HashMap<Integer, Map<String, String>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public static void register(AppServer s) {
		DeviceHandler h = new DeviceHandler();
		s.route("device/", h).route("file/", h);
	}

	@Override
	public synchronized AppServer.Reply handle(String path, Map<String, String> p, byte[] body) {
		String file = p.get("uid") + "/" + p.get("name");
		StringBuilder packets = new StringBuilder(), replies = new StringBuilder();
		if (path.equals("file/put")) {
			files.put(file, body);
		} else if (path.equals("file/get")) {
			return files.containsKey(file) ? new AppServer.Reply(200, files.get(file)) : new AppServer.Reply(404, new byte[0]);
		} else if (path.equals("device/report")) {
			p.putIfAbsent("time", String.valueOf(System.currentTimeMillis()));
			devices.put(Integer.valueOf(p.get("id")), p);
		} else if (path.equals("device/exist")) {
			Map<String, String> d = devices.get(Integer.valueOf(p.get("id")));
			if (d == null) {
				return AppServer.Reply.json("{\"exist\":0}");
			}
			packet(d, packets);
			return AppServer.Reply.json("{\"exist\":1,\"name\":\"" + d.getOrDefault("name", "") + "\",\"4g\":"
					+ d.getOrDefault("4g", "0") + ",\"packets\":[" + packets + "]}");
		} else if (path.equals("device/pollstale")) {
			for (String id : ids(p.get("ids"))) {
				packet(devices.get(Integer.valueOf(id)), packets);
			}
		} else if (path.equals("device/poll")) {
			relay(Integer.valueOf(p.get("repeater")), Integer.valueOf(p.get("id")), packets, replies);
		} else if (path.equals("device/multipoll")) {
			String[] repeaters = ids(p.get("repeaters")), ids = ids(p.get("ids"));
			for (int i = 0; i < ids.length; i++) {
				relay(Integer.valueOf(repeaters[i]), Integer.valueOf(ids[i]), packets, replies);
			}
		} else {
			return new AppServer.Reply(404, new byte[0]);
		}
		return AppServer.Reply.json("{\"packets\":[" + packets + "],\"replies\":[" + replies + "]}");
	}

	static String[] ids(String list) {
		return list == null || list.isEmpty() ? new String[0] : list.split(",");
	}

	void relay(int repeater, int id, StringBuilder packets, StringBuilder replies) {
		Map<String, String> r = devices.get(repeater), d = devices.get(id);
		if (r == null || !"1".equals(r.get("4g"))) {
			return;
		}
		if (repeater != id) {
			reply(r, replies);
		}
		if (d != null) {
			reply(d, replies);
			packet(d, packets);
		}
	}

	static void reply(Map<String, String> d, StringBuilder out) {
		out.append(out.length() > 0 ? "," : "").append("{\"id\":").append(d.get("id")).append(info(d)).append('}');
	}

	static void packet(Map<String, String> d, StringBuilder out) {
		if (d == null) {
			return;
		}
		out.append(out.length() > 0 ? "," : "").append("{\"id\":").append(d.get("id"));
		for (String k : new String[] { "time", "x", "y", "z", "voltage" }) {
			out.append(",\"").append(k).append("\":").append(d.getOrDefault(k, "0"));
		}
		out.append(info(d)).append('}');
	}

	static String info(Map<String, String> d) {
		return ",\"info1\":" + d.getOrDefault("info1", "0") + ",\"info2\":" + d.getOrDefault("info2", "0")
				+ ",\"info3\":" + d.getOrDefault("info3", "0");
	}
}
