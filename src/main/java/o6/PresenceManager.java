/*
 * App-wide set of the user ids currently online, updated by online and offline events; repeated
 * events for one user change nothing, and isOnline is false for any id not reported online.
 */
package o6;

import java.util.HashSet;

/** Which other users are online, as the message server reports it. */
public class PresenceManager {
  static PresenceManager instance = null;

  final HashSet<Integer> online = new HashSet<Integer>();

  public static synchronized PresenceManager getInstance() {
    if (instance == null) {
      instance = new PresenceManager();
    }
    return instance;
  }

  public synchronized void onUserOnline(int userId) {
    online.add(userId);
  }

  public synchronized void onUserOffline(int userId) {
    online.remove(userId);
  }

  public synchronized boolean isOnline(int userId) {
    return online.contains(userId);
  }
}
