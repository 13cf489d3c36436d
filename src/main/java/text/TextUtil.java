/*
 * Spoken texts, loaded lazily for GameEngine.uiLanguage through Strings.load; a missing id reads
 * "#id". getChars never checks the language, so reload must be called after the voice language
 * changes.
 */
package text;

import java.util.Hashtable;

import game.engine.GameEngine;

/**
 * The spoken texts by number, in the voice language GameEngine.uiLanguage (pref TTLA), from
 * /res/text/voice_<locale>.properties (same format as Strings).
 */
public class TextUtil {
  static Hashtable<Integer, String> table = null;

  public static synchronized void reload() {
    table = Strings.load("/res/text/voice_" + GameEngine.uiLanguage + ".properties");
  }

  public static String getChars(int id) {
    Hashtable<Integer, String> t;
    synchronized (TextUtil.class) {
      if (table == null) {
        reload();
      }
      t = table;
    }
    String s = t.get(id);
    return s != null ? s : "#" + id;
  }
}
