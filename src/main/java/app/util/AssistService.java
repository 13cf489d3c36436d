package app.util;

import app.net.HttpCallback;
import app.net.HttpResponse;
import game.engine.GameEngine;
import net.JsonObject;
import net.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads AGPS assistance data for a receiver from the app server:
 * GET server + "agps/ano" or "agps/alp" with model, serial and version (the version held now).
 * The JSON answer has RESULT (the data's version, unix seconds) and DATA (the data, Base64).
 * Each kind is asked for at most once an hour; a call within the hour answers not ok at once.
 * The callback runs on the engine main thread.
 */
public class AssistService {
	static final long MIN_INTERVAL = 3600000L;
	static final int TIMEOUT = 20000;
	static long lastAno = 0;
	static long lastAlp = 0;

	public static void downloadAno(long time, String model, String serial, int localVersion,
			HttpCallback cb) {
		synchronized (AssistService.class) {
			if (lastAno != 0 && System.currentTimeMillis() - lastAno < MIN_INTERVAL) {
				deliver(new HttpResponse(false, null), cb);
				return;
			}
			lastAno = System.currentTimeMillis();
		}
		download("agps/ano", model, serial, localVersion, cb);
	}

	public static void downloadAlp(long time, String model, String serial, int localVersion,
			HttpCallback cb) {
		synchronized (AssistService.class) {
			if (lastAlp != 0 && System.currentTimeMillis() - lastAlp < MIN_INTERVAL) {
				deliver(new HttpResponse(false, null), cb);
				return;
			}
			lastAlp = System.currentTimeMillis();
		}
		download("agps/alp", model, serial, localVersion, cb);
	}

	static void download(String path, String model, String serial, int version,
			final HttpCallback cb) {
		final String address = GameEngine.getServerUrl() + path + "?model=" + encode(model)
				+ "&serial=" + encode(serial) + "&version=" + version;
		Network.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				JsonObject json = fetch(address);
				deliver(new HttpResponse(json != null, json), cb);
			}
		});
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** The JSON of a 200 answer; null on any failure. */
	static JsonObject fetch(String address) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(address).openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			JsonObject json = new JsonObject();
			json.parse(body.toByteArray());
			return json;
		} catch (Exception e) {
			GameEngine.logWarning("AGPS " + address + " " + e);
			return null;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	static void deliver(final HttpResponse response, final HttpCallback cb) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				cb.onResponse(response);
			}
		};
		if (GameEngine.mainThread != null)
			GameEngine.runOnMainThread(r, 0);
		else
			r.run();
	}
}
