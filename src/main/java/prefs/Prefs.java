/*
 * Loads the account state from prefs once, in the constructor, and keeps it in fields. A user
 * counts as logged in only when both userId and sessionId are set.
 */
package prefs;

import game.engine.GameEngine;
import util.PrefUtils;

/**
 * The user's account and session (GameEngine.settings, also GameEngine.account). userId and
 * sessionId are set by the login and kept in prefs UID and SID; mode 1 is the developer mode
 * (pref DEV_MODE) that shows the device test pages; autoConnect (pref AUTO_CONNECT) starts the
 * network when the app becomes active. cuid is the customer id read from pref CUID at start.
 */
public class Prefs {
  public int userId;
  public String sessionId;
  public int mode;
  public boolean autoConnect;
  public int cuid;
  /** A message for the user waiting to be shown after login; null when none. */
  public String pendingMessage = null;

  public Prefs() {
    userId = PrefUtils.getInt("UID", 0);
    sessionId = PrefUtils.getString("SID");
    mode = PrefUtils.getInt("DEV_MODE", 0);
    // AUTO_CONNECT defaults to 1, so autoConnect is on unless the pref holds another number.
    autoConnect = PrefUtils.getInt("AUTO_CONNECT", 1) == 1;
  }

  public boolean isLoggedIn() {
    // Both are required: a UID of 42 with no SID reads as logged out.
    return userId != 0 && sessionId != null;
  }

  /** Forgets the session (prefs UID and SID) and stops the message notifier. */
  public void signOut() {
    userId = 0;
    sessionId = null;
    PrefUtils.putString("UID", null);
    PrefUtils.putString("SID", null);
    // Stopped after the fields and prefs are cleared.
    GameEngine.stopNetworkThread();
  }

  /** The login session id, null when not logged in. */
  public String getSessionId() {
    // Going through isLoggedIn keeps a session id without a user id from being handed out.
    return isLoggedIn() ? sessionId : null;
  }

  /** A logged-in user's data is synced with the server when the app comes back. */
  public boolean needsSync() {
    return isLoggedIn();
  }
}
