/*
 * Static logging helpers: event writes only an info line, while debug writes a debug line and may
 * also speak it.
 */
package log;

import android.util.Log;

import game.engine.GameEngine;

/**
 * The engine's log (logcat, tag "GameEngine") and its spoken announcements: debug messages are
 * also queued for speech on GameEngine.uiManager unless sound is muted (pref sound_enable 0).
 */
public class Logger {
  static final String TAG = "GameEngine";
  static volatile boolean muted = false;

  public static void setMuted(boolean value) {
    muted = value;
  }

  public static void event(String message) {
    Log.i(TAG, message);
  }

  public static void debug(String message) {
    Log.d(TAG, message);
    // muted is volatile, so setMuted from any thread takes effect at once; while uiManager is
    // null, messages reach logcat only.
    if (!muted && GameEngine.uiManager != null) {
      GameEngine.uiManager.enqueueCommand(message);
    }
  }
}
