/*
 * Gathers the platform key codes in one place so screens can compare incoming codes directly. Only
 * SELECT can change: init assigns it once from the device's key map, so code should read SELECT
 * after init. A copy taken before init keeps the D-pad value.
 */
package util;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Key codes the screens test in onKeyPress: the Android KeyEvent codes the canvas passes on. init
 * reads the device's keys: without a D-pad centre key, SELECT is the Enter key.
 */
public class KeyCodes {
  public static final int MENU = KeyEvent.KEYCODE_MENU;
  public static final int BACK = KeyEvent.KEYCODE_BACK;
  /**
   * Not final because init assigns it; it holds the D-pad centre code until init runs.
   */
  public static int SELECT = KeyEvent.KEYCODE_DPAD_CENTER;
  public static final int UP = KeyEvent.KEYCODE_DPAD_UP;
  public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
  public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
  public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
  public static final int ZOOM_IN = KeyEvent.KEYCODE_ZOOM_IN;
  public static final int ZOOM_OUT = KeyEvent.KEYCODE_ZOOM_OUT;
  public static final int VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
  public static final int VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
  public static final int SEND = KeyEvent.KEYCODE_CALL;
  public static final int END = KeyEvent.KEYCODE_ENDCALL;
  public static final int CLEAR = KeyEvent.KEYCODE_CLEAR;

  /** Picks the confirm key from the platform's key map (GameEngine.start). */
  public static void init() {
    // Starts true so that a failed key-map query leaves the D-pad code in place.
    boolean dpad = true;
    try {
      dpad = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_DPAD_CENTER);
    } catch (RuntimeException e) {
      // no key map service: keep the D-pad code
    }
    // For example, a device whose key map lacks the centre key ends up with SELECT equal to
    // KEYCODE_ENTER.
    SELECT = dpad ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_ENTER;
  }
}
