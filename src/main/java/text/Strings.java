/*
 * Lazily loads the numbered UI text table for GameEngine.language and answers lookups; load is
 * shared with Messages and TextUtil. get takes the table reference under the class lock and looks
 * up outside the lock. reload swaps in a whole new table, so a reader sees either the old table or
 * the new one.
 */
package text;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import game.engine.GameEngine;

/**
 * The UI texts by number, in the language GameEngine.language, from the class-path file
 * /res/text/<locale>.properties: UTF-8 lines "id=text" ("\n" in a text is a line break, lines
 * starting with # are comments). A missing text reads "#id".
 */
public class Strings {
  static Hashtable<Integer, String> table = null;

  public static synchronized void reload() {
    table = load("/res/text/" + GameEngine.language + ".properties");
  }

  public static String get(int id) {
    Hashtable<Integer, String> t;
    synchronized (Strings.class) {
      if (table == null) {
        reload();
      }
      t = table;
    }
    String s = t.get(id);
    return s != null ? s : "#" + id;
  }

  /** Reads a numbered text file; an absent or unreadable file gives an empty table. */
  static Hashtable<Integer, String> load(String path) {
    Hashtable<Integer, String> t = new Hashtable<Integer, String>();
    InputStream in = Strings.class.getResourceAsStream(path);
    if (in == null) {
      GameEngine.logWarning("no text table " + path);
      return t;
    }
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      try {
        for (String line; (line = r.readLine()) != null; ) {
          // A leading byte-order mark is removed; otherwise the first line's id would not parse as
          // a number.
          if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
          }
          int eq = line.indexOf('=');
          // eq <= 0 skips lines with no '=' or with an empty key; comment lines are skipped even
          // when they contain '='.
          if (eq <= 0 || line.startsWith("#")) {
            continue;
          }
          try {
            // The key is trimmed and the text is kept as written, except that a backslash followed
            // by n becomes a line break. A later line with the same id overrides an earlier one.
            t.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).replace("\\n", "\n"));
          } catch (NumberFormatException e) {
            // not a numbered line
          }
        }
      } finally {
        r.close();
      }
    } catch (Exception e) {
      GameEngine.reportError(-1007, e);
    }
    return t;
  }
}
