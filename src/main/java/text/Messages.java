/*
 * Message templates, loaded lazily through Strings.load and reloaded whenever GameEngine.language
 * differs from the locale of the loaded table. format replaces every "{0}" with the argument.
 */
package text;

import java.util.Hashtable;

import game.engine.GameEngine;

/**
 * Message templates by number, in GameEngine.language, from /res/text/msg_<locale>.properties
 * (same format as Strings). format puts the argument in place of "{0}".
 */
public class Messages {
  static Hashtable<Integer, String> table = null;
  static String locale = null;

  public static String format(int id, String arg) {
    String template;
    synchronized (Messages.class) {
      if (table == null || !GameEngine.language.equals(locale)) {
        locale = GameEngine.language;
        table = Strings.load("/res/text/msg_" + locale + ".properties");
      }
      template = table.get(id);
    }
    if (template == null) {
      // An unknown id still shows something: id 42 with arg 7 gives "#42 7".
      return "#" + id + " " + arg;
    }
    return template.replace("{0}", String.valueOf(arg));
  }

  public static String format(int id, int arg) {
    return format(id, String.valueOf(arg));
  }
}
