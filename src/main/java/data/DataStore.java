/*
 * Holds a lazily created single instance whose sync hands the work to the engine's track manager.
 */
package data;

import app.gps.TrackManager;
import game.engine.GameEngine;

/** The user's data kept on the server: sync brings the track list up to date (all tracks). */
public class DataStore {
  static DataStore instance = null;

  public static synchronized DataStore getInstance() {
    if (instance == null) {
      instance = new DataStore();
    }
    return instance;
  }

  public void sync() {
    TrackManager tracks = GameEngine.getTrackManager();
    // Until the engine has a track manager, sync does nothing and reports nothing.
    if (tracks != null) {
      tracks.syncCloud("");
    }
  }
}
