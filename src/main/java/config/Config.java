/*
 * Creates the single Config lazily on first request. getInstance is synchronized, so concurrent
 * first calls through it share one instance.
 */
package config;

/** The engine's configuration (GameEngine.getConfig()): one per process. */
public class Config {
  static Config instance = null;

  public static synchronized Config getInstance() {
    if (instance == null) {
      instance = new Config();
    }
    return instance;
  }
}
