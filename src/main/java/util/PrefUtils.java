/*
 * Keeps settings in an in-memory string table that answers every read, and mirrors each put into
 * the app's SharedPreferences once attach finds MainActivity.instance. Every get and put retries
 * attach until it succeeds. A put that really changes a value is announced outside the lock, first
 * to the all-key listeners and then to the listeners of that key. getInt and getLong parse the
 * stored strings.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gpslook.android.MainActivity;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import runtime.ConfigListener;

/**
 * The app's preferences. Values are kept as strings in memory and written through to the Android
 * SharedPreferences of the app as soon as MainActivity exists; until then (class loading, tests)
 * the memory copy alone answers. Reading an int from a value stored as a string works, so a key
 * has one value whatever put method wrote it.
 */
public class PrefUtils {
  static final String FILE = "settings";

  /**
   * Absent key means unset; the getters then fall back to their default.
   */
  static final Hashtable<String, String> values = new Hashtable<String, String>();
  /**
   * Stays null until attach succeeds; once set, it short-circuits later attach calls.
   */
  static SharedPreferences prefs = null;

  static final Vector<ConfigListener> listeners = new Vector<ConfigListener>();
  /**
   * Per-key listener lists, created on the first addKeyListener for a key and never removed.
   */
  static final Hashtable<String, Vector<ConfigListener>> keyListeners = new Hashtable<String, Vector<ConfigListener>>();

  static {
    // At class loading the activity may not exist yet; attach then returns false and memory alone
    // serves until a later call binds.
    attach();
  }

  /**
   * Binds to the SharedPreferences once the activity exists. Stored values are read into memory;
   * a value put before that is written to the store and wins.
   */
  static synchronized boolean attach() {
    if (prefs != null) {
      return true;
    }
    Context context = MainActivity.instance;
    if (context == null) {
      return false;
    }
    prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    // Puts made before binding are saved first, then reapplied after the store is read. For
    // example, an early put A=1 over a stored A=2 leaves A=1 in memory and rewrites the store.
    Hashtable<String, String> early = new Hashtable<String, String>(values);
    for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
      if (e.getValue() != null) {
        // String.valueOf turns stored non-string values into text, so a stored Integer 5 reads
        // back through getInt as 5.
        values.put(e.getKey(), String.valueOf(e.getValue()));
      }
    }
    if (!early.isEmpty()) {
      SharedPreferences.Editor editor = prefs.edit();
      for (Map.Entry<String, String> e : early.entrySet()) {
        values.put(e.getKey(), e.getValue());
        editor.putString(e.getKey(), e.getValue());
      }
      editor.apply();
    }
    return true;
  }

  /**
   * Binds to the stored preferences if that has not happened yet; called by GameEngine.initConfig
   * once the activity exists. Every write goes through this class, so memory stays in step after.
   */
  public static void load() {
    attach();
  }

  /** Writes pending changes to disk. */
  public static synchronized void close() {
    if (prefs != null) {
      prefs.edit().commit();
    }
  }

  public static String getString(String key) {
    attach();
    return values.get(key);
  }

  public static int getInt(String key, int defaultValue) {
    String s = getString(key);
    if (s == null) {
      return defaultValue;
    }
    try {
      // Surrounding spaces are trimmed, so " 12 " gives 12, while "abc" gives the default.
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static long getLong(String key, long defaultValue) {
    String s = getString(key);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static void putInt(String key, int value) {
    putString(key, String.valueOf(value));
  }

  public static void putString(String key, String value) {
    String old;
    synchronized (PrefUtils.class) {
      attach();
      // A null value removes the key; old keeps the previous value for the change test below.
      old = value == null ? values.remove(key) : values.put(key, value);
      if (prefs != null) {
        if (value == null) {
          prefs.edit().remove(key).apply();
        } else {
          prefs.edit().putString(key, value).apply();
        }
      }
    }
    // Listeners hear only real changes: putting the same value twice, or removing an absent key,
    // notifies no one.
    if (value == null ? old != null : !value.equals(old)) {
      notifyListeners(key, value);
    }
  }

  static void notifyListeners(String key, String value) {
    // The listeners are iterated over a snapshot, so a listener that adds or removes itself during
    // its callback does not disturb this loop.
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++) {
      ((ConfigListener) all[i]).onSettingChanged(key, value);
    }
    Vector<ConfigListener> forKey = keyListeners.get(key);
    if (forKey != null) {
      Object[] some = forKey.toArray();
      for (int i = 0; i < some.length; i++) {
        ((ConfigListener) some[i]).onSettingChanged(key, value);
      }
    }
  }

  public static void addListener(ConfigListener listener) {
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  public static synchronized void addKeyListener(ConfigListener listener, String key) {
    Vector<ConfigListener> forKey = keyListeners.get(key);
    if (forKey == null) {
      forKey = new Vector<ConfigListener>();
      keyListeners.put(key, forKey);
    }
    if (!forKey.contains(listener)) {
      forKey.addElement(listener);
    }
  }

  /** Drops the listener from the all-keys list and from every key list. */
  public static synchronized void removeListener(ConfigListener listener) {
    listeners.removeElement(listener);
    // The emptied per-key lists stay in the table.
    for (Vector<ConfigListener> forKey : keyListeners.values()) {
      forKey.removeElement(listener);
    }
  }

  /** The app log (logcat, tag "GameEngine"). */
  public static void log(String message) {
    Log.i("GameEngine", message);
  }
}
