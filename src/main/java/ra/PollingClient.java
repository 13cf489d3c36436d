/*
 * Sends device queries to the app server and merges the answers into the device state. Each public
 * call builds a path. request appends the user id, then fetches and parses the JSON on a new
 * thread. apply then runs on the main thread, so DeviceManager and DeviceStore are changed only
 * from that thread here. For queryExist, apply first checks the exist flag and records the name
 * and cellular flag for the asked id. Fetch or parse failures are logged and also shown as the
 * audio host's failure text.
 */
package ra;

import app.device2.DeviceManager;
import app.map.DeviceStatus;

import game.engine.GameEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import la.DeviceRepository;

import net.JsonObject;

import o0.DeviceStore;

/**
 * Client of the app server's device service (GameEngine.getServerUrl() + "device/..."). Each
 * request runs on its own thread; the JSON reply is applied on the main thread: "packets" go to
 * DeviceManager.recordPacket, "replies" (poll answers) to DeviceManager.dispatchStatus, and names
 * to the DeviceStore.
 */
public class PollingClient {

    /** A device whose newest packet is older than this is stale. */
    static final long STALE_MS = 60000L;
    /**
     * Created on first getInstance; the class holds no per-request state, so one instance serves
     * every caller.
     */
    static PollingClient instance = null;

    public static synchronized PollingClient getInstance() {
        if (instance == null) {
            instance = new PollingClient();
        }
        return instance;
    }

    /**
     * Asks whether the device id exists; a known device comes back with its name and last packet.
     */
    public void queryExist(final int id) {
        // The id is passed on so apply can file the returned name and 4g flag under it.
        this.request("device/exist?id=" + id, id);
    }

    /**
     * Asks the server for every device whose position is stale; the 4G devices and those behind a
     * repeater are polled through DeviceManager.flushRepeaters.
     */
    public void pollStale() {
        DeviceRepository repository = (DeviceRepository) GameEngine.getDisplayHelper().get(DeviceRepository.class);
        Vector<Integer> ids = new Vector<Integer>();
        long now = System.currentTimeMillis();
        for (Enumeration<DeviceStatus> e = repository.devices.elements(); e.hasMoreElements(); ) {
            DeviceStatus status = e.nextElement();
            // lastTime is compared in milliseconds: a device last heard 61 s ago (61000 > 60000)
            // is polled, one at exactly 60 s is not.
            if (now - status.lastTime > STALE_MS) {
                ids.add(status.id);
            }
        }
        // Sent even when no device is stale, with an empty ids list.
        this.request("device/pollstale?ids=" + join(ids), null);
        // Runs at once, without waiting for the stale reply, since request only starts a thread.
        DeviceManager.getInstance().flushRepeaters();
    }

    /**
     * Polls the device, through the repeater when that is another device.
     */
    public void sendPolling(int repeater, int id) {
        this.request("device/poll?repeater=" + repeater + "&id=" + id, null);
    }

    /**
     * One request for several devices; repeaters and ids are index-aligned.
     */
    public void sendMultiPolling(Vector<Integer> repeaters, Vector<Integer> ids) {
        // Both lists are joined in their own order, so entry k of repeaters belongs to entry k of
        // ids, e.g. repeaters=5,7&ids=12,13.
        this.request("device/multipoll?repeaters=" + join(repeaters) + "&ids=" + join(ids), null);
    }

    /**
     * Comma-separated without spaces: [3, 14, 15] gives "3,14,15", and an empty Vector gives "".
     */
    static String join(Vector<Integer> values) {
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < values.size(); ++index) {
            if (index > 0) {
                text.append(',');
            }
            text.append(values.get(index));
        }
        return text.toString();
    }

    /**
     * existId is the id asked by queryExist, else null.
     */
    void request(final String path, final Integer existId) {
        // The uid is appended with "&", so every path must already hold a query string; all
        // callers here include a "?".
        final String url = GameEngine.getServerUrl() + path + "&uid=" + GameEngine.settings.userId;
        new Thread("PollingClient") {
            @Override
            public void run() {
                try {
                    final JsonObject reply = JsonObject.create();
                    // Fetching and parsing happen off the main thread; only the parsed object
                    // crosses over to it.
                    reply.parse(fetch(url, null));
                    GameEngine.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Errors while applying are only logged, while fetch errors also
                                // show a message.
                                apply(reply, existId);
                            } catch (Exception e) {
                                GameEngine.logError(e);
                            }
                        }
                    }, 0);
                } catch (Exception e) {
                    GameEngine.logError(e);
                    GameEngine.showMessage(GameEngine.audioHost.getFailureText());
                }
            }
        }.start();
    }

    void apply(JsonObject reply, Integer existId) {
        DeviceManager manager = DeviceManager.getInstance();
        if (existId != null) {
            // A missing exist flag, or one other than 1, ends apply here, so replies and packets
            // in the same answer are ignored.
            if (reply.get("exist") == null || reply.getInt("exist") != 1) {
                GameEngine.showMessage(GameEngine.audioHost.getFailureText());
                return;
            }
            if (reply.get("name") != null) {
                DeviceStore.getInstance().put(existId, reply.getString("name"));
            }
            // 4g equal to 1 marks the device as cellular; any other value passes false.
            manager.setCellular(existId, reply.getInt("4g") == 1);
        }
        JsonObject replies = reply.get("replies");
        // A missing replies key skips the loop.
        for (int index = 0; replies != null && index < replies.size(); ++index) {
            JsonObject r = replies.getAt(index);
            manager.dispatchStatus(r.getInt("id"), r.getInt("info1"), r.getInt("info2"), r.getInt("info3"));
        }
        JsonObject packets = reply.get("packets");
        for (int index = 0; packets != null && index < packets.size(); ++index) {
            JsonObject p = packets.getAt(index);
            int id = p.getInt("id");
            if (p.get("name") != null) {
                DeviceStore.getInstance().put(id, p.getString("name"));
            }
            // time falls back to the local clock when the packet has none.
            long time = p.get("time") != null ? p.get("time").asLong() : System.currentTimeMillis();
            // A new flag of 1 is passed as true; x, y, z, voltage and the three info values go
            // through unchanged.
            manager.recordPacket(p.getInt("new") == 1, id, time,
                    p.getInt("x"), p.getInt("y"), p.getInt("z"), p.getInt("voltage"),
                    p.getInt("info1"), p.getInt("info2"), p.getInt("info3"));
        }
    }

    /**
     * GET, or POST of body when it is not null; returns the reply body. Anything but HTTP 200
     * throws.
     */
    public static byte[] fetch(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 s to connect and 30 s per read; either expiring throws SocketTimeoutException,
            // which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setRequestMethod("POST");
                // setDoOutput lets getOutputStream send the body, which goes out raw as
                // octet-stream.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Only 200 counts as success, so even 201 or 204 throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // A read into a non-empty buffer returns at least one byte or -1, so > 0 stops only at
            // end of stream.
            while ((count = in.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
            in.close();
            return data.toByteArray();
        } finally {
            // Runs on every path, the non-200 throw included.
            connection.disconnect();
        }
    }
}
