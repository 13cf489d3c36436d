package appserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app server's track cloud (util.CloudApi: tracks/list, tracks/download,
 * tracks/rename, tracks/delete). It keeps the tracks uploaded to it (tracks/upload, a POST of the
 * ltt data with name, group, uid and shared) and answers from them: the list as
 * {"data":[{track_id, track_md5, is_shared, group, track_name, data_length}]}, a download as
 * {id, uid, data (Base64), track_name, track_md5, group, track_type, difficulty, version, is_shared}
 * (id 0 for an unknown track), rename, delete and upload as [status(, id)] with 0 = done. The MD5
 * is taken over the data without its checksum sections (types 12 and 16), as the app does.
 */
public class CloudHandler {
	static class Stored {
		int uid;
		String name, group;
		boolean shared;
		byte[] data;
	}

	final Map<Integer, Stored> tracks = new TreeMap<Integer, Stored>();
	int nextId = 1;

	public static void register(AppServer s) {
		final CloudHandler h = new CloudHandler();
		s.route("tracks/", new AppServer.Handler() {
			public AppServer.Reply handle(String path, Map<String, String> p, byte[] body) throws Exception {
				synchronized (h) {
					return AppServer.Reply.json(h.answer(path, p, body));
				}
			}
		});
	}

	String answer(String path, Map<String, String> p, byte[] body) throws Exception {
		Stored t = p.containsKey("id") ? tracks.get(Integer.valueOf(p.get("id"))) : null;
		if (path.equals("tracks/upload")) {
			t = new Stored();
			t.name = p.get("name");
			t.group = p.containsKey("group") ? p.get("group") : "";
			t.uid = Integer.parseInt(p.containsKey("uid") ? p.get("uid") : "0");
			t.shared = "1".equals(p.get("shared"));
			t.data = body;
			tracks.put(nextId, t);
			return "[0," + nextId++ + "]";
		} else if (path.equals("tracks/list")) {
			StringBuilder sb = new StringBuilder("{\"data\":[");
			String name = p.containsKey("name") ? p.get("name") : "";
			for (Map.Entry<Integer, Stored> e : tracks.entrySet()) {
				Stored s = e.getValue();
				if (!name.isEmpty() && !name.equals(s.name) && !name.equals(s.group + "/" + s.name))
					continue;
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"track_id\":").append(e.getKey())
						.append(",\"track_md5\":\"").append(md5(s.data)).append("\",\"is_shared\":").append(s.shared ? 1 : 0)
						.append(",\"group\":").append(str(s.group)).append(",\"track_name\":").append(str(s.name))
						.append(",\"data_length\":").append(s.data.length).append('}');
			}
			return sb.append("]}").toString();
		} else if (path.equals("tracks/download")) {
			if (t == null)
				return "{\"id\":0}";
			return "{\"id\":" + p.get("id") + ",\"uid\":" + t.uid + ",\"data\":\"" + Base64.getEncoder().encodeToString(t.data)
					+ "\",\"track_name\":" + str(t.name) + ",\"track_md5\":\"" + md5(t.data) + "\",\"group\":" + str(t.group)
					+ ",\"track_type\":0,\"difficulty\":0,\"version\":1,\"is_shared\":" + (t.shared ? 1 : 0) + "}";
		} else if (path.equals("tracks/rename") && t != null) {
			int slash = p.get("name").lastIndexOf('/');
			t.group = slash < 0 ? "" : p.get("name").substring(0, slash);
			t.name = p.get("name").substring(slash + 1);
			return "[0]";
		} else if (path.equals("tracks/delete") && t != null) {
			tracks.remove(Integer.valueOf(p.get("id")));
			return "[0]";
		}
		return "[1]";
	}

	static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String md5(byte[] ltt) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ltt));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(in.readInt());
		while (in.available() >= 6) {
			int type = in.readUnsignedShort();
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			if (type != 12 && type != 16) {
				dos.writeShort(type);
				dos.writeInt(b.length);
				dos.write(b);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(out.toByteArray()))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
