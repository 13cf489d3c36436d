/*
 * A lazily created singleton, made under the class lock; onNotify passes one fixed UI string to
 * GameEngine to show and log.
 */
package v8;

import game.engine.GameEngine;

/** Pushed notifications: the message server said that new messages wait for the user. */
public class NotificationCenter {
  static NotificationCenter instance = null;

  public static synchronized NotificationCenter getInstance() {
    if (instance == null) {
      instance = new NotificationCenter();
    }
    return instance;
  }

  /** Shows (and announces) UI text 1907, "new messages". */
  public void onNotify() {
    GameEngine.showAndLogMessage(GameEngine.getString(1907));
  }
}
