package appserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app server's AGPS service (app.util.AssistService): GET agps/alp or agps/ano
 * with model, serial and version (what the receiver's phone holds). Each kind's data is made anew
 * each hour: its version is the hour's start (unix s), its 6000 bytes come from that version.
 * The answer is {"RESULT":version} and, when the phone's version is another, "DATA" (Base64).
 * Every request is kept in requests.
 */
public class AgpsHandler {
	public static final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	static final Map<String, byte[]> data = new HashMap<String, byte[]>();
	static final Map<String, Integer> versions = new HashMap<String, Integer>();

	public static void register(AppServer s) {
		s.route("agps/", (path, params, body) -> {
			String kind = path.substring(5);
			synchronized (requests) {
				requests.add(params);
				int hour = (int) (System.currentTimeMillis() / 3600000 * 3600);
				if (!Integer.valueOf(hour).equals(versions.get(kind))) {
					byte[] b = new byte[6000];
					new Random(kind.hashCode() * 31L + hour).nextBytes(b);
					versions.put(kind, hour);
					data.put(kind, b);
				}
				String reply = "{\"RESULT\":" + hour;
				if (!String.valueOf(hour).equals(params.get("version")))
					reply += ",\"DATA\":\"" + Base64.getEncoder().encodeToString(data.get(kind)) + "\"";
				return AppServer.Reply.json(reply + "}");
			}
		});
	}
}
