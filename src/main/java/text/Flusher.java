/*
 * Drops the message table under the Messages lock, so the next format call loads it again.
 */
package text;

/**
 * Flushes the message templates (Messages) after a language change (option LANG); they are read
 * again from /res/text/msg_<locale>.properties in the new GameEngine.language on next use.
 */
public class Flusher {
  public static void reload() {
    synchronized (Messages.class) {
      Messages.table = null;
    }
  }
}
