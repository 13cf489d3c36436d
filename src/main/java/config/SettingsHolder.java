/*
 * Creates the Settings object lazily. getSettings is synchronized, so concurrent first calls
 * through it share one object.
 */
package config;

/** Keeps the one Settings object, made on first request. */
public class SettingsHolder {
  static Settings settings = null;

  public static synchronized Settings getSettings() {
    if (settings == null) {
      settings = new Settings();
    }
    return settings;
  }
}
