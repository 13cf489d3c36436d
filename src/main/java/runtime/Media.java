/*
 * Wraps camera, gallery, permissions and photo upload on Android through MainActivity.instance;
 * every call does nothing or fails softly while there is no activity. capturePhoto remembers the
 * url and callback, and onActivityResult compresses the returned thumbnail to JPEG and uploads it
 * on the network thread. finish then clears the pending state and delivers the outcome on the main
 * thread.
 */
package runtime;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import com.gpslook.android.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import game.engine.GameEngine;
import media.ResultCallback;
import net.Network;

/**
 * The phone's camera, gallery and runtime permissions (GameEngine.media), through MainActivity.
 * capturePhoto takes a picture with the camera app and uploads it (JPEG, HTTP PUT) to the given
 * URL; MainActivity.onActivityResult must hand results on to onActivityResult.
 */
public class Media {
  /**
   * Request codes that tell this class's activity results apart from others in onActivityResult.
   */
  static final int REQUEST_PHOTO = 0x4d01;
  static final int REQUEST_PERMISSIONS = 0x4d02;

  /**
   * Only one capture is pending at a time; a second capturePhoto replaces the first one's url and
   * callback.
   */
  String photoUrl = null;
  ResultCallback photoCallback = null;

  /** The permissions the app asks for at run time: location, and Bluetooth from Android 12. */
  static String[] permissions() {
    ArrayList<String> p = new ArrayList<String>();
    p.add(Manifest.permission.ACCESS_FINE_LOCATION);
    if (Build.VERSION.SDK_INT >= 31) {
      p.add(Manifest.permission.BLUETOOTH_SCAN);
      p.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
    return p.toArray(new String[p.size()]);
  }

  /**
   * Only the permissions not yet granted are returned, so an empty list means everything is
   * granted.
   */
  static ArrayList<String> missing(Activity a) {
    ArrayList<String> m = new ArrayList<String>();
    String[] all = permissions();
    for (int i = 0; i < all.length; i++) {
      if (a.checkSelfPermission(all[i]) != PackageManager.PERMISSION_GRANTED) {
        m.add(all[i]);
      }
    }
    return m;
  }

  public boolean hasPermission() {
    Activity a = MainActivity.instance;
    return a != null && missing(a).isEmpty();
  }

  /** Asks the user for the missing permissions; reason is not shown (may be null). */
  public void requestPermission(Object reason) {
    Activity a = MainActivity.instance;
    if (a == null) {
      return;
    }
    // The system dialog is not opened when nothing is missing.
    ArrayList<String> m = missing(a);
    if (!m.isEmpty()) {
      a.requestPermissions(m.toArray(new String[m.size()]), REQUEST_PERMISSIONS);
    }
  }

  public void openCamera() {
    start(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
  }

  /** The gallery app. */
  public void openMultimedia() {
    start(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY));
  }

  /**
   * NEW_TASK lets the intent start outside the activity's task; a refused intent is reported, not
   * thrown.
   */
  static void start(Intent intent) {
    Activity a = MainActivity.instance;
    if (a == null) {
      return;
    }
    try {
      a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (RuntimeException e) {
      GameEngine.reportError(-1010, e);
    }
  }

  /** Takes a picture and uploads it to url; callback hears whether both worked. */
  public void capturePhoto(String url, ResultCallback callback) {
    Activity a = MainActivity.instance;
    if (a == null) {
      // Without an activity the callback runs at once on the calling thread, not through the main
      // thread.
      callback.onResult(false);
      return;
    }
    photoUrl = url;
    photoCallback = callback;
    try {
      a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
    } catch (RuntimeException e) {
      GameEngine.reportError(-1010, e);
      finish(false);
    }
  }

  /** Called by MainActivity.onActivityResult; true when the result was a photo for capturePhoto. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_PHOTO) {
      return false;
    }
    // The camera returns only a small bitmap in the "data" extra; a missing extra or a cancel
    // counts as failure.
    Object picture = data != null && data.getExtras() != null ? data.getExtras().get("data") : null;
    if (resultCode != Activity.RESULT_OK || !(picture instanceof Bitmap)) {
      finish(false);
      return true;
    }
    // The bitmap is compressed to JPEG at quality 90 and copied to bytes on the calling thread,
    // and the url is read before the background task starts.
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    final byte[] bytes = jpeg.toByteArray();
    final String url = photoUrl;
    // The upload blocks, so it runs on the network executor, and finish hops back to the main
    // thread.
    Network.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        finish(upload(url, bytes));
      }
    });
    return true;
  }

  static boolean upload(String url, byte[] data) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("PUT");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "image/jpeg");
      // Fixed-length streaming sends the exact byte count without buffering the body again.
      c.setFixedLengthStreamingMode(data.length);
      OutputStream out = c.getOutputStream();
      out.write(data);
      out.close();
      int code = c.getResponseCode();
      // Only 2xx codes count as success; any exception is reported and counts as failure.
      return code >= 200 && code < 300;
    } catch (Exception e) {
      GameEngine.reportError(-1011, e);
      return false;
    } finally {
      if (c != null) {
        c.disconnect();
      }
    }
  }

  void finish(final boolean ok) {
    final ResultCallback callback = photoCallback;
    // The pending state is cleared before delivery, so a second finish does nothing.
    photoCallback = null;
    photoUrl = null;
    if (callback == null) {
      return;
    }
    GameEngine.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        callback.onResult(ok);
      }
    }, 0);
  }
}
