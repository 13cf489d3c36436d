/*
 * Copies two stored integer options back into the engine through GameEngine.setOption when the
 * engine starts.
 */
package env;

import game.engine.GameEngine;
import util.PrefUtils;

/**
 * The switches the engine's options keep outside the engine: zoom.Zoom.factor (NADA) and
 * sched.Compat.enabled (GUCC). reset, run when a new engine is made, sets them from the stored
 * options the way GameEngine.setOption does; an option never stored leaves its default.
 */
public class Environment {
  static final String[] KEYS = { "NADA", "GUCC" };

  public static void reset() {
    for (int i = 0; i < KEYS.length; i++) {
      // Presence is tested with getString, so a key that was never written is skipped instead of
      // being forced to getInt's 0 default.
      if (PrefUtils.getString(KEYS[i]) != null) {
        GameEngine.setOption(KEYS[i], PrefUtils.getInt(KEYS[i], 0));
      }
    }
  }
}
