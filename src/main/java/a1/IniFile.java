/*
 * Reads a UTF-8 class-path resource once, at construction, into one table and then answers integer
 * lookups from that table. Each value is stored under its section name, a newline and its key, so
 * getInt must build the same joined key to find it.
 */
package a1;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import game.engine.GameEngine;

/**
 * A class-path ini file: "[SECTION]" lines open a section, "key=value" lines fill it, lines
 * starting with ; or # are comments. A missing file reads as empty.
 */
public class IniFile {
  /**
   * Maps "section\nkey" to the trimmed value. A key repeated within a section keeps its last
   * value, and lines before any header go under the empty section.
   */
  final Hashtable<String, String> values = new Hashtable<String, String>();

  public IniFile(String resourcePath) {
    InputStream in = IniFile.class.getResourceAsStream(resourcePath);
    if (in == null) {
      GameEngine.logWarning("no ini " + resourcePath);
      return;
    }
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      try {
        String section = "";
        for (String line; (line = r.readLine()) != null; ) {
          line = line.trim();
          if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
            continue;
          }
          if (line.startsWith("[") && line.endsWith("]")) {
            section = line.substring(1, line.length() - 1).trim();
            continue;
          }
          int eq = line.indexOf('=');
          // eq > 0 skips lines that have no '=' and lines that start with '=', since those would
          // give an empty key.
          if (eq > 0) {
            values.put(section + "\n" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
          }
        }
      } finally {
        r.close();
      }
    } catch (Exception e) {
      // A read failure keeps whatever lines were parsed before it.
      GameEngine.reportError(-1008, e);
    }
  }

  /** A decimal, 0x or # (hex) number; def when the key is missing or not a number. */
  public int getInt(String section, String key, int def) {
    String v = values.get(section + "\n" + key);
    if (v == null) {
      return def;
    }
    try {
      // The value is parsed as a long and then cast, so "0xFFFFFFFF" yields -1 instead of
      // overflowing the int range; "#ff" gives 255.
      if (v.startsWith("0x") || v.startsWith("0X")) {
        return (int) Long.parseLong(v.substring(2), 16);
      }
      if (v.startsWith("#")) {
        return (int) Long.parseLong(v.substring(1), 16);
      }
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
