/*
 * Builds each server call as a GET address from the fixed parameter names and values of its
 * method. It hands the fetch to the Network worker and wraps the parsed JSON, or null, in a
 * Response tagged with the type constant and the caller's request id. deliver then passes the
 * Response to the given listener, or to GameEngine.mapView, on the engine main thread when one
 * exists. A failed request still delivers, with success false.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import game.engine.GameEngine;
import net.JsonObject;
import net.Network;
import net.Response;
import net.ResponseListener;

/**
 * Requests to the app server, GameEngine.getServerUrl(). Each is an HTTP GET of
 * server + path + "?" + parameters (plus "session" when logged in), run on the net.Network worker;
 * the JSON body comes back as a Response on the engine main thread. Requests without a listener
 * answer GameEngine.mapView, which tells them apart by Response.type.
 *
 * Paths and parameters:
 * tracks/query zoom, type, x, y, w, h, since, max; downloads/list; device/query id;
 * device/locate id; search/region region, q; search/area q, zoom, x, y, w, h; search/place id;
 * search/track name, x, y, w, h;
 * notes/upload id, title, text, file, x, y, alt, time; weather/query x, y (reply [status, temperature C,
 * conditions, wind km/h, humidity %]); account/login user, password (reply [status, user id, session id]).
 */
public class ServerApi {
  /**
   * The tag carried in Response.type, which is how a shared listener tells one reply from another.
   */
  public static final long TYPE_TRACKS = 1L;
  public static final long TYPE_DEVICE_QUERY = 2L;
  public static final long TYPE_DOWNLOADS = 4L;
  public static final long TYPE_DEVICE_LOCATION = 5L;
  public static final long TYPE_REGION = 6L;
  public static final long TYPE_AREA = 7L;
  public static final long TYPE_NOTE = 8L;
  public static final long TYPE_WEATHER = 9L;
  public static final long TYPE_LOGIN = 10L;
  public static final long TYPE_PLACE = 11L;
  public static final long TYPE_TRACK_SEARCH = 12L;

  /**
   * In milliseconds, applied to connecting and to each read separately.
   */
  static final int TIMEOUT = 20000;

  /** Tracks shared in the box (x, y, w, h in map pixels of zoom) since the given day count. */
  public static void queryTracks(long requestId, int zoom, byte mapType, int x, int y, int w, int h, int since,
      int maxCount, ResponseListener listener) {
    // Each value is turned into text with String.valueOf, so the byte mapType is sent as its
    // decimal number.
    request(TYPE_TRACKS, requestId, "tracks/query", new String[] { "zoom", "type", "x", "y", "w", "h", "since", "max" },
        new Object[] { zoom, mapType, x, y, w, h, since, maxCount }, listener);
  }

  public static void loadDownloads(long requestId, ResponseListener listener) {
    request(TYPE_DOWNLOADS, requestId, "downloads/list", new String[0], new Object[0], listener);
  }

  /** Asks the server to poll a device; null (nothing entered) sends nothing. */
  public static void queryDevice(long requestId, String deviceId) {
    if (deviceId != null && deviceId.length() > 0) {
      // No listener is passed, so the reply goes to GameEngine.mapView.
      request(TYPE_DEVICE_QUERY, requestId, "device/query", new String[] { "id" }, new Object[] { deviceId }, null);
    }
  }

  /** Asks where a device is; the reply is [status, lat, lng]. */
  public static void locateDevice(long requestId, String deviceId) {
    if (deviceId != null && deviceId.length() > 0) {
      request(TYPE_DEVICE_LOCATION, requestId, "device/locate", new String[] { "id" }, new Object[] { deviceId }, null);
    }
  }

  public static void queryRegion(long requestId, String region, String query, ResponseListener listener) {
    request(TYPE_REGION, requestId, "search/region", new String[] { "region", "q" }, new Object[] { region, query },
        listener);
  }

  /** Places in the box; x, y, w, h are map pixels of the map's current zoom, which is sent along. */
  public static void queryArea(long requestId, String query, int x, int y, int w, int h, ResponseListener listener) {
    request(TYPE_AREA, requestId, "search/area", new String[] { "q", "zoom", "x", "y", "w", "h" },
        new Object[] { query, GameEngine.getMap().getZoom(), x, y, w, h }, listener);
  }

  /** What lies along a track: its bounding box x, y, w, h in 1e-5 degrees (x longitude, y latitude). */
  public static void queryTrack(long requestId, String name, int x, int y, int w, int h, ResponseListener listener) {
    request(TYPE_TRACK_SEARCH, requestId, "search/track", new String[] { "name", "x", "y", "w", "h" },
        new Object[] { name, x, y, w, h }, listener);
  }

  /** Details of a place found by a search; the reply is [status, text]. */
  public static void queryPlace(long requestId, int placeId, ResponseListener listener) {
    request(TYPE_PLACE, requestId, "search/place", new String[] { "id" }, new Object[] { placeId }, listener);
  }

  /** Uploads a note (position x, y geographic; altitude metres; time seconds since 1970). */
  public static void uploadNote(long id, String title, String text, String fileName, int x, int y, int altitude,
      int time, ResponseListener listener) {
    // The note id is used both as the request id and as the "id" parameter.
    request(TYPE_NOTE, id, "notes/upload", new String[] { "id", "title", "text", "file", "x", "y", "alt", "time" },
        new Object[] { id, title, text, fileName, x, y, altitude, time }, listener);
  }

  /** Weather at a geographic point (x, y in degrees times 100000). */
  public static void queryWeather(long requestId, int x, int y, ResponseListener listener) {
    request(TYPE_WEATHER, requestId, "weather/query", new String[] { "x", "y" }, new Object[] { x, y }, listener);
  }

  public static void login(long requestId, String user, String password, ResponseListener listener) {
    request(TYPE_LOGIN, requestId, "account/login", new String[] { "user", "password" },
        new Object[] { user, password }, listener);
  }

  static void request(final long type, final long requestId, String path, String[] names, Object[] values,
      final ResponseListener listener) {
    // A separator of '?' comes before the first parameter and '&' before each later one, for
    // example server + "device/query?session=S&id=D".
    StringBuilder url = new StringBuilder(GameEngine.getServerUrl()).append(path);
    char sep = '?';
    // The session comes first whenever one exists; without it and without parameters, as in
    // downloads/list, the address is the bare path.
    String session = GameEngine.getSession().getSessionId();
    if (session != null) {
      url.append(sep).append("session=").append(encode(session));
      sep = '&';
    }
    for (int i = 0; i < names.length; i++) {
      // A null value is sent as the text "null" because of String.valueOf.
      url.append(sep).append(names[i]).append('=').append(encode(String.valueOf(values[i])));
      sep = '&';
    }
    final String address = url.toString();
    // The address is built on the calling thread; only the network I/O runs on the worker.
    Network.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        JsonObject json = fetch(address);
        // A null json becomes success false, so listeners always get exactly one Response per
        // request.
        deliver(new Response(type, requestId, json != null, json), listener);
      }
    });
  }

  /**
   * Form encoding turns a space into "+" and "&" into "%26", so a value cannot split the parameter
   * list.
   */
  static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return s;
    }
  }

  /** The JSON of a 200 reply, or null on any failure. */
  static JsonObject fetch(String address) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(address).openConnection();
      c.setConnectTimeout(TIMEOUT);
      c.setReadTimeout(TIMEOUT);
      // A non-200 status returns null without calling reportError; only exceptions are reported.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = c.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // The loop reads until read returns -1 at the end of the body.
      for (int n; (n = in.read(buf)) > 0; ) {
        body.write(buf, 0, n);
      }
      in.close();
      JsonObject json = new JsonObject();
      json.parse(body.toByteArray());
      return json;
    } catch (Exception e) {
      GameEngine.reportError(-1200, e);
      return null;
    } finally {
      // finally releases the connection on every path, including the early return and the
      // exception.
      if (c != null) {
        c.disconnect();
      }
    }
  }

  static void deliver(final Response response, final ResponseListener listener) {
    // A request without its own listener falls back to mapView; when neither exists the Response
    // is dropped.
    final ResponseListener target = listener != null ? listener : GameEngine.mapView;
    if (target == null) {
      return;
    }
    Runnable r = new Runnable() {
      @Override
      public void run() {
        target.onResponse(response);
      }
    };
    // Without an engine main thread, the listener runs right here on the network worker.
    if (GameEngine.mainThread != null) {
      GameEngine.runOnMainThread(r, 0);
    } else {
      r.run();
    }
  }
}
