/*
 * Provides the font-size column for the current system font scale, caching one profile per
 * Application object.
 */
package graphics;

import android.content.res.Resources;

import app.Application;

/**
 * The display profile of the application (GameEngine.getProfile()). getFontIndex gives the column
 * of GameEngine.fontTable (size codes 0, 16 ... 96, one column per 2 sp) that matches the user's
 * font scale: 3 (size 48, the default font, 16 sp) at the normal scale, one column more or less for
 * each 12.5 % (2 sp) of scale.
 */
public class Profile {
  static Profile instance = null;

  final Application application;

  Profile(Application application) {
    this.application = application;
  }

  /** The profile of this application; a different application gets a new one. */
  public static synchronized Profile getInstance(Application application) {
    // This is an identity comparison, so any other Application object replaces the cached profile.
    if (instance == null || instance.application != application) {
      instance = new Profile(application);
    }
    return instance;
  }

  public int getFontIndex() {
    float scale = Resources.getSystem().getConfiguration().fontScale;
    // A non-positive scale is treated as the normal scale.
    if (scale <= 0) {
      scale = 1;
    }
    // Example: scale 1.3 gives round(2.4) = 2, so index 5; scale 0.85 gives round(-1.2) = -1, so
    // index 2; scale 2.0 gives 11, which is clamped to 6.
    int index = 3 + Math.round((scale - 1) / 0.125f);
    return Math.max(0, Math.min(6, index));
  }
}
