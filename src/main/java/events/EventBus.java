/*
 * Provides a process-wide publish/subscribe hub keyed by message name. subscribe and unsubscribe
 * change a table of listener vectors while holding the bus's lock. publish copies the matching
 * vector under that same lock and then calls the listeners after releasing it. Handlers therefore
 * run without the lock held, and any subscriptions they change take effect from the next publish.
 */
package events;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Named messages between parts of the app. publish hands the value to every listener subscribed
 * to the name, at once and on the publishing thread; a listener may unsubscribe while handling.
 */
public class EventBus {
  /** Receives the messages of the names it subscribed to. */
  public interface Listener {
    void onMessage(String key, Object value);
  }

  static EventBus instance = null;

  final Hashtable<String, Vector<Listener>> listeners = new Hashtable<String, Vector<Listener>>();

  public static synchronized EventBus getInstance() {
    if (instance == null) {
      instance = new EventBus();
    }
    return instance;
  }

  public synchronized void subscribe(String key, Listener listener) {
    Vector<Listener> v = listeners.get(key);
    if (v == null) {
      v = new Vector<Listener>();
      listeners.put(key, v);
    }
    // A listener that is already subscribed to the name is not added again, so it receives each
    // message only once.
    if (!v.contains(listener)) {
      v.addElement(listener);
    }
  }

  public synchronized void unsubscribe(String key, Listener listener) {
    Vector<Listener> v = listeners.get(key);
    if (v != null) {
      v.removeElement(listener);
      // A name whose listener list becomes empty is dropped from the table, so a later publish for
      // it returns at once.
      if (v.isEmpty()) {
        listeners.remove(key);
      }
    }
  }

  public void publish(String key, Object value) {
    Object[] targets;
    synchronized (this) {
      Vector<Listener> v = listeners.get(key);
      if (v == null) {
        return;
      }
      // The snapshot fixes who gets this message: a listener unsubscribed during delivery still
      // receives it, and one added during delivery receives only later messages.
      targets = v.toArray();
    }
    for (int i = 0; i < targets.length; i++) {
      ((Listener) targets[i]).onMessage(key, value);
    }
  }
}
