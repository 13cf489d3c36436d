package audio;

import app.devices.SpeechEngine;
import game.engine.GameEngine;

/**
 * The engine's common texts and names (GameEngine.audioHost, also GameEngine.gpsInfo). Texts are
 * numbered UI texts 1900-1906 of text.Strings.
 */
public class AudioHost {
  /** The track that fixes are logged to outside a recording, and that the live session uses. */
  public static final String TRACK_NAME = "LiveTrack";

  /** Writing to the GPS device failed. */
  public String describe() {
    return GameEngine.getString(1900);
  }

  /** A server request failed (no answer). */
  public String getErrorText() {
    return GameEngine.getString(1901);
  }

  /** The server refused the request. */
  public String getFailureText() {
    return GameEngine.getString(1902);
  }

  public String getSuccessText() {
    return GameEngine.getString(1903);
  }

  /** Shown when the user cancels. */
  public String getMessage() {
    return GameEngine.getString(1904);
  }

  public String getCancelText() {
    return getMessage();
  }

  public String getTrackName() {
    return TRACK_NAME;
  }

  public String getLiveTrackName() {
    return getTrackName();
  }

  public String getEditLabel() {
    return GameEngine.getString(1905);
  }

  /** No GPS receiver is connected. */
  public String getNoGpsText() {
    return GameEngine.getString(1906);
  }

  /** The engine's sound output: the speech engine, or null while none has been started. */
  public SpeechEngine getPlayer() {
    return SpeechEngine.peek();
  }

  /** The GPS device icon, under /res/. */
  public String getIconPath() {
    return "skin/bluetooth.png";
  }
}
