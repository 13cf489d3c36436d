/*
 * Builds GET URLs for the track-cloud endpoints and runs each request on the shared Network
 * worker. The four public calls only name the path and the parameters. request() adds the session,
 * URL-encodes each value through ServerApi.encode, fetches JSON with ServerApi.fetch and wraps it
 * in a Reply keyed by the caller's request id.
 */
package util;

import game.engine.GameEngine;
import net.JsonObject;
import net.Network;
import net.Reply;
import net.ReplyHandler;

/**
 * Requests to the track cloud of the app server, GameEngine.getServerUrl(). Each is an HTTP GET of
 * server + path + "?" + parameters (plus "session" when logged in), run on the net.Network worker;
 * the reply comes back on the engine main thread as a Reply carrying the request id.
 *
 * Paths, parameters and replies:
 * tracks/list name ("" lists all): {"data":[{track_id, track_md5, is_shared (1|0), group,
 * track_name, data_length}]};
 * tracks/download id: {id, uid, data (ltt, Base64), track_name, track_md5, group, track_type,
 * difficulty, version, is_shared};
 * tracks/rename id, name: [status] with 0 = done;
 * tracks/delete id: [status] with 0 = done.
 */
public class CloudApi {

	public static void listTracks(long requestId, String name, ReplyHandler handler) {
		request(requestId, "tracks/list", new String[] { "name" }, new Object[] { name }, handler);
	}

	public static void downloadTrack(long requestId, int trackId, ReplyHandler handler) {
		request(requestId, "tracks/download", new String[] { "id" }, new Object[] { trackId }, handler);
	}

	public static void renameTrack(long requestId, int trackId, String newName, ReplyHandler handler) {
		request(requestId, "tracks/rename", new String[] { "id", "name" }, new Object[] { trackId, newName }, handler);
	}

	public static void deleteTrack(long requestId, int trackId, ReplyHandler handler) {
		request(requestId, "tracks/delete", new String[] { "id" }, new Object[] { trackId }, handler);
	}

	static void request(final long requestId, String path, String[] names, Object[] values,
			final ReplyHandler handler) {
		StringBuilder url = new StringBuilder(GameEngine.getServerUrl()).append(path);
		// sep starts as '?' and becomes '&' after the first pair. When logged in with session S,
		// listTracks with name "a" gives server + "tracks/list?session=S&name=a".
		char sep = '?';
		String session = GameEngine.getSession().getSessionId();
		if (session != null) {
			url.append(sep).append("session=").append(ServerApi.encode(session));
			sep = '&';
		}
		for (int i = 0; i < names.length; i++) {
			// Values go through String.valueOf, so ints print in decimal and a null name is sent
			// as the text "null".
			url.append(sep).append(names[i]).append('=').append(ServerApi.encode(String.valueOf(values[i])));
			sep = '&';
		}
		final String address = url.toString();
		Network.getInstance().submit(new Runnable() {
			public void run() {
				JsonObject json = ServerApi.fetch(address);
				// The success flag is simply whether JSON came back. The handler is called on
				// failure as well, with a null object.
				final Reply reply = new Reply(requestId, json != null, json);
				Runnable r = new Runnable() {
					public void run() {
						handler.onReply(reply);
					}
				};
				// With no main thread registered, the handler runs directly on the network worker
				// thread.
				if (GameEngine.mainThread != null)
					GameEngine.runOnMainThread(r, 0);
				else
					r.run();
			}
		});
	}
}
