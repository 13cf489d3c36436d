/*
 * Gathers static helpers used across the app: string splitting and joining, file-name checks,
 * number and unit formatting, big-endian ints in byte arrays, whole-file reads and writes under
 * the app storage root, faded or grey image copies, and dialogs run on the Android UI thread. The
 * file helpers log and return null or false instead of throwing. The message helpers post work to
 * MainActivity.instance, and only prompt blocks its caller until its dialog closes.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.Toast;

import com.gpslook.android.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

import app.devices.SpeechEngine;
import app.prefs.MainThreads;
import app.ui.FormView;
import app.ui.Image;
import game.engine.GameEngine;
import ui.dialog.Dialogs;

/**
 * Static helpers: strings, numbers, byte buffers (big-endian ints), files of the app store,
 * image copies, message boxes and a text prompt.
 */
public class Format {

  // ---- strings

  public static String[] split(String s, char sep) {
    Vector<String> parts = split(sep, s);
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /** The pieces of s between sep characters; "a||b" gives "a", "", "b". */
  public static Vector<String> split(char sep, String s) {
    Vector<String> parts = new Vector<String>();
    int start = 0;
    while (true) {
      int i = s.indexOf(sep, start);
      if (i < 0) {
        // The last piece is always added, so "" gives one empty string and "a|" gives "a" and "".
        parts.addElement(s.substring(start));
        return parts;
      }
      parts.addElement(s.substring(start, i));
      start = i + 1;
    }
  }

  public static String join(char sep, Vector<String> parts) {
    return join(sep, parts, 0);
  }

  /** The elements from index from on, joined by sep. */
  public static String join(char sep, Vector parts, int from) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < parts.size(); i++) {
      // The separator goes only between elements; a from at or past the size gives "".
      if (i > from) {
        sb.append(sep);
      }
      sb.append(parts.elementAt(i));
    }
    return sb.toString();
  }

  /** A name usable as a file name: not empty, no path or reserved characters. */
  public static boolean isValidName(String name) {
    // Names made only of spaces are rejected, and so are names starting with a dot, which
    // isSystemName treats as hidden.
    if (name == null || name.trim().length() == 0 || name.startsWith(".")) {
      return false;
    }
    for (int i = 0; i < name.length(); i++) {
      // Control characters below the space character are rejected along with the path and wildcard
      // characters.
      if ("/\\:*?\"<>|".indexOf(name.charAt(i)) >= 0 || name.charAt(i) < ' ') {
        return false;
      }
    }
    return true;
  }

  /** Names the app keeps for itself: the fix-log track and hidden (dot) names. */
  public static boolean isSystemName(String name) {
    return name.startsWith(".") || name.equals(GameEngine.audioHost.getTrackName());
  }

  /** Each string as its UTF-8 bytes. */
  public static byte[][] toByteArrays(String[] parts) {
    byte[][] result = new byte[parts.length][];
    for (int i = 0; i < parts.length; i++) {
      try {
        result[i] = parts[i].getBytes("UTF-8");
      } catch (IOException e) {
        result[i] = parts[i].getBytes();
      }
    }
    return result;
  }

  // ---- numbers

  /** value with the given number of decimals; formatDecimal(2.345, 1) gives "2.3". */
  public static String formatDecimal(double value, int decimals) {
    // Builds a pattern such as "0.00" for 2 decimals, or "0" for none. DecimalFormat rounds
    // half-even and uses the default locale's symbols, so the decimal separator may be a comma.
    StringBuilder pattern = new StringBuilder("0");
    if (decimals > 0) {
      pattern.append('.');
      for (int i = 0; i < decimals; i++) {
        pattern.append('0');
      }
    }
    return new DecimalFormat(pattern.toString()).format(value);
  }

  /** A length in metres as {value, unit}: metres, or feet when GameEngine.unitSystem is 1. */
  public static String[] formatInt(int metres, boolean withUnit) {
    boolean imperial = GameEngine.unitSystem == 1;
    // A foot is 0.3048 m, so 100 m gives 328 ft.
    int v = imperial ? (int) Math.round(metres / 0.3048) : metres;
    return new String[] { new DecimalFormat("#,##0").format(v), withUnit ? (imperial ? "ft" : "m") : "" };
  }

  /**
   * A distance in km as {value, unit}: km, or miles when GameEngine.unitSystem is 1; two decimals
   * below 100, one below 1000, none above.
   */
  public static String[] formatDouble(double km, boolean withUnit) {
    boolean imperial = GameEngine.unitSystem == 1;
    // A mile is 1.609344 km. 160.9344 km gives exactly 100 mi, which is not below 100 and so
    // prints "100.0".
    double v = imperial ? km / 1.609344 : km;
    double a = Math.abs(v);
    // The thresholds test the absolute value, so negative distances get the same number of
    // decimals.
    String decimals = a < 100 ? ".00" : a < 1000 ? ".0" : "";
    return new String[] { new DecimalFormat("#,##0" + decimals).format(v), withUnit ? (imperial ? "mi" : "km") : "" };
  }

  /** A distance given in km: metres below 1 km, else km with one or two decimals. */
  public static String formatDistance(double km) {
    if (km < 1.0) {
      // Rounding can reach 1000: 0.9996 km prints "1000m" and does not switch to km.
      return (int) Math.round(km * 1000.0) + "m";
    }
    // Two decimals below 10 km: 9.999 gives "10.00km", while 12.34 gives "12.3km".
    return formatDecimal(km, km < 10.0 ? 2 : 1) + "km";
  }

  /** A byte count: 512B, 1.5K, 2.3M. */
  public static String formatSize(long bytes) {
    if (bytes < 1024L) {
      return bytes + "B";
    }
    if (bytes < 1024L * 1024L) {
      // 1536 bytes gives "1.5K"; the M branch covers everything from 1 MiB up.
      return formatDecimal(bytes / 1024.0, 1) + "K";
    }
    return formatDecimal(bytes / (1024.0 * 1024.0), 1) + "M";
  }

  // ---- byte buffers (big-endian)

  public static int readInt(byte[] b, int off) {
    // Masking with 0xff stops the sign extension of negative bytes; bytes 00 00 01 02 give 258.
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  public static void writeInt(byte[] b, int off, int value) {
    // The high byte is written first, and each cast keeps the low 8 bits, so readInt reverses this
    // exactly.
    b[off] = (byte) (value >>> 24);
    b[off + 1] = (byte) (value >>> 16);
    b[off + 2] = (byte) (value >>> 8);
    b[off + 3] = (byte) value;
  }

  public static void putInt(byte[] b, int off, int value) {
    writeInt(b, off, value);
  }

  /** Reads until buf is full or the stream ends; returns the count read. */
  public static int readFully(DataInputStream in, byte[] buf) throws IOException {
    int n = 0;
    while (n < buf.length) {
      // read may return fewer bytes than asked for, hence the loop. A count below buf.length means
      // the stream ended first.
      int r = in.read(buf, n, buf.length - n);
      if (r < 0) {
        break;
      }
      n += r;
    }
    return n;
  }

  // ---- files of the app store (paths relative to its root, as in StorageFile)

  static File file(String path) {
    // The path is joined to appRoot() with no separator added, so it must be relative in the form
    // appRoot expects.
    return new File(StorageFile.appRoot() + path);
  }

  /** The whole file, or null when it is missing or unreadable. */
  public static byte[] readFile(String path) {
    File f = file(path);
    // Directories also give null, not only missing files.
    if (!f.isFile()) {
      return null;
    }
    try {
      FileInputStream in = new FileInputStream(f);
      try {
        byte[] data = new byte[(int) f.length()];
        int n = 0;
        while (n < data.length) {
          int r = in.read(data, n, data.length - n);
          if (r < 0) {
            break;
          }
          n += r;
        }
        return data;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // Read errors are logged and turned into null, the same as a missing file.
      GameEngine.logError(e);
      return null;
    }
  }

  public static boolean writeFile(String path, byte[] data) {
    return saveFile(path, data, false);
  }

  /** Writes data (null writes nothing), replacing the file or appending to it; false on failure. */
  public static boolean saveFile(String path, byte[] data, boolean append) {
    if (data == null) {
      return false;
    }
    File f = file(path);
    try {
      if (f.getParentFile() != null) {
        // Creates any missing parent folders. If that fails, the failure shows up as an
        // IOException when the stream opens.
        f.getParentFile().mkdirs();
      }
      FileOutputStream out = new FileOutputStream(f, append);
      try {
        out.write(data);
      } finally {
        out.close();
      }
      return true;
    } catch (IOException e) {
      GameEngine.logError(e);
      return false;
    }
  }

  /** The file as UTF-8 text, or null when missing. */
  public static String readText(String path) {
    byte[] data = readFile(path);
    if (data == null) {
      return null;
    }
    try {
      return new String(data, "UTF-8");
    } catch (IOException e) {
      return new String(data);
    }
  }

  public static boolean writeText(String path, String text) {
    try {
      return writeFile(path, text.getBytes("UTF-8"));
    } catch (IOException e) {
      return false;
    }
  }

  // ---- images

  public static Image scale(Image image, int width, int height) {
    return Image.createScaledImage(image, width, height);
  }

  public static Image scaleImage(Image image, int width, int height) {
    return scale(image, width, height);
  }

  /** A translucent copy, with the alpha of GameEngine.transparentMask. */
  public static Image blend(Image image) {
    // >>> 24 takes the mask's alpha byte as a value from 0 to 255 for the Paint.
    return filtered(image, null, GameEngine.transparentMask >>> 24);
  }

  /** A half-transparent copy, for disabled or busy icons. */
  public static Image dim(Image image) {
    // 0x80 is 128, about half opacity.
    return filtered(image, null, 0x80);
  }

  public static Image grayscale(Image image) {
    ColorMatrix m = new ColorMatrix();
    // Saturation 0 maps every colour to grey, and alpha 0xff keeps the copy opaque.
    m.setSaturation(0f);
    return filtered(image, m, 0xff);
  }

  static Image filtered(Image image, ColorMatrix matrix, int alpha) {
    // A null image, or one without a bitmap, is returned as it is, not copied.
    if (image == null || image.getBitmap() == null) {
      return image;
    }
    Bitmap src = image.getBitmap();
    Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    Paint p = new Paint();
    // The Paint alpha scales the source pixels' own alpha when drawn onto the new transparent
    // bitmap.
    p.setAlpha(alpha);
    if (matrix != null) {
      p.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
    new Canvas(b).drawBitmap(src, 0, 0, p);
    return new Image(b);
  }

  // ---- sound

  /** Stops a player: the speech engine stops talking. null (none started) does nothing. */
  public static void stop(SpeechEngine player) {
    if (player != null) {
      player.stop();
    }
  }

  // ---- message boxes

  static void onUi(Runnable r) {
    Activity a = MainActivity.instance;
    // With no activity, the runnable is dropped and no toast or dialog appears.
    if (a != null) {
      a.runOnUiThread(r);
    }
  }

  public static void showToast(final String message) {
    onUi(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(MainActivity.instance, message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  public static void alert(String message) {
    showAlert(message, -1);
  }

  /** An information box with OK, titled with text 43; it closes itself after timeout ms unless -1. */
  public static void showAlert(String message, int timeout) {
    Dialogs.showDialog(null, GameEngine.getString(43), message, 1, timeout);
  }

  public static void showError(String message) {
    showAlert(message, -1);
  }

  /**
   * Asks for a line of text and waits for it: the text, or null when cancelled or after timeout
   * ms (-1 waits until answered). It cannot wait on the Android UI thread and returns null there.
   */
  public static String prompt(final String message, int timeout) {
    // The dialog is built on the UI thread, so a caller waiting on that same thread would never
    // see it close.
    if (MainActivity.instance == null || MainThreads.isMainThread()) {
      return null;
    }
    // One-element arrays let the anonymous classes write results that this method reads, and done
    // also serves as the lock.
    final String[] answer = new String[1];
    final boolean[] done = new boolean[1];
    onUi(new Runnable() {
      @Override
      public void run() {
        final FormView form = new FormView(message, "", 256, 0) {
        };
        new AlertDialog.Builder(MainActivity.instance).setView(form)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Only OK stores the text; Cancel or any other dismissal leaves answer[0] null.
                answer[0] = form.getString();
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                // Every dismissal, OK included, sets done and wakes the waiting caller.
                synchronized (done) {
                  done[0] = true;
                  done.notifyAll();
                }
              }
            }).show();
      }
    });
    synchronized (done) {
      long end = System.currentTimeMillis() + timeout;
      while (!done[0]) {
        // For -1, wait(0) waits with no limit. Otherwise the remaining time is recomputed on each
        // pass because wait can return early.
        long wait = timeout < 0 ? 0 : end - System.currentTimeMillis();
        // A timeout of 0 breaks at once and returns null without waiting.
        if (timeout >= 0 && wait <= 0) {
          break;
        }
        try {
          done.wait(wait);
        } catch (InterruptedException e) {
          // An interrupt stops the wait and returns whatever OK has stored so far.
          break;
        }
      }
    }
    // After a timeout the dialog is not closed here; the value returned is whatever OK stored by
    // then, usually null.
    return answer[0];
  }
}
