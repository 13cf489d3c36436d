/*
 * Moves named files between the app server and the device on short-lived worker threads and
 * reports back through GameEngine.runOnMainThread. open puts the downloaded bytes in a shared
 * table, where a later read by name takes them out. sync optionally uploads the local file and
 * then optionally overwrites it with the server copy, reporting one success flag for both steps.
 */
package k7;

import game.engine.GameEngine;

import java.io.IOException;
import java.util.Hashtable;

import ra.PollingClient;

import s6.ResultCallback;

import util.Format;

/**
 * The user's files on the app server (GameEngine.getServerUrl() + "file/..."), e.g.
 * "42.devices" for the local "devices/42.devices.dat". Transfers run on their own thread; the
 * callbacks run on the main thread.
 */
public class FileStore {

    /** Downloaded bytes by source, until read. */
    static Hashtable<String, byte[]> loaded = new Hashtable<String, byte[]>();

    static String url(String action, String name) {
        // Builds the endpoint for the get or put action, adding the file name and the settings'
        // user id as query parameters.
        return GameEngine.getServerUrl() + "file/" + action + "?name=" + name + "&uid=" + GameEngine.settings.userId;
    }

    /**
     * Downloads the server copy of the file; onLoaded gets the source to read it with.
     */
    public static void open(final String name, final LoadCallback callback) {
        new Thread("FileStore") {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    // Hashtable rejects a null value, so a null download is reported as a failure
                    // like any exception.
                    loaded.put(name, PollingClient.fetch(url("get", name), null));
                    ok = true;
                } catch (Exception e) {
                    GameEngine.logError(e);
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final boolean success = ok;
                GameEngine.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onLoaded(name);
                        } else {
                            callback.onFailed(name);
                        }
                    }
                }, 0);
            }
        }.start();
    }

    /**
     * The bytes open fetched for source, or fallback when there are none.
     */
    public static byte[] read(String source, byte[] fallback) {
        // remove hands the bytes out only once: a second read for the same source returns
        // fallback.
        byte[] data = loaded.remove(source);
        return data != null ? data : fallback;
    }

    /**
     * upload sends the local copy localDir + name + ".dat" to the server; download replaces it
     * with the server copy.
     */
    public static void sync(final String name, final String localDir, final ResultCallback callback, final boolean upload, final boolean download) {
        new Thread("FileStore") {
            @Override
            public void run() {
                // Starts as true, so a call with neither flag reports success without any request.
                boolean ok = true;
                String path = localDir + name + ".dat";
                try {
                    // Upload comes first, so with both flags the server gets the local copy before
                    // it is fetched back over it.
                    if (upload) {
                        byte[] local = Format.readFile(path);
                        if (local == null) {
                            // A missing local file aborts before any request, and the download
                            // step is skipped as well.
                            throw new IOException("no file " + path);
                        }
                        PollingClient.fetch(url("put", name), local);
                    }
                    if (download) {
                        // The success of a download is whatever writeFile reports.
                        ok = Format.writeFile(path, PollingClient.fetch(url("get", name), null));
                    }
                } catch (Exception e) {
                    GameEngine.logError(e);
                    ok = false;
                }
                final boolean success = ok;
                GameEngine.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs once on the main thread whichever step failed.
                        callback.onResult(success);
                    }
                }, 0);
            }
        }.start();
    }
}
