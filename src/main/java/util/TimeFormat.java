/*
 * Turns timestamps into text and back with a small single-letter pattern language, and formats
 * durations. Each call builds a fresh Calendar in the current zone, so a change to
 * GameEngine.timeZone applies from the next call. format and parse walk the pattern letter by
 * letter; parse consumes fixed-width digit groups.
 */
package util;

import java.util.Calendar;
import java.util.TimeZone;

import game.engine.GameEngine;

/**
 * Dates and durations as text. Patterns use the letters Y (4-digit year), y (2-digit year),
 * m (month), d (day), H (hour 0-23), h (hour 1-12), i (minutes) and s (seconds), all two digits
 * except Y; other characters are copied. The zone is GameEngine.timeZone, else the device zone.
 */
public class TimeFormat {

  static Calendar calendar() {
    TimeZone zone = GameEngine.timeZone;
    return Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
  }

  /** format(t, "m.d H:i:s") gives for example "03.07 14:05:09". */
  public static String format(long millis, String pattern) {
    Calendar c = calendar();
    c.setTimeInMillis(millis);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      switch (ch) {
        case 'Y':
          sb.append(c.get(Calendar.YEAR));
          break;
        case 'y':
          two(sb, c.get(Calendar.YEAR) % 100);
          break;
        case 'm':
          two(sb, c.get(Calendar.MONTH) + 1);
          break;
        case 'd':
          two(sb, c.get(Calendar.DAY_OF_MONTH));
          break;
        case 'H':
          two(sb, c.get(Calendar.HOUR_OF_DAY));
          break;
        case 'h':
          int h = c.get(Calendar.HOUR);
          // Calendar.HOUR gives 0 for noon and midnight, which the 12-hour form shows as 12.
          two(sb, h == 0 ? 12 : h);
          break;
        case 'i':
          two(sb, c.get(Calendar.MINUTE));
          break;
        case 's':
          two(sb, c.get(Calendar.SECOND));
          break;
        default:
          sb.append(ch);
      }
    }
    return sb.toString();
  }

  static void two(StringBuilder sb, int v) {
    // Only one leading zero is added, so 7 becomes "07" and 123 stays "123".
    if (v < 10) {
      sb.append('0');
    }
    sb.append(v);
  }

  /**
   * Reads a date written with pattern (only Y, y, m, d, H, h, i, s count) and returns seconds since
   * 1970. Throws NumberFormatException on text that does not fit.
   */
  public static long parse(String text, String pattern) {
    Calendar c = calendar();
    // clear resets every field, so the parts the pattern leaves out keep the Calendar defaults of
    // the start of 1970.
    c.clear();
    int pos = 0;
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      // Y takes 4 characters and the other letters take 2. Any other pattern character skips
      // exactly one text character, whatever that character is.
      int len = ch == 'Y' ? 4 : "ymdHhis".indexOf(ch) >= 0 ? 2 : 0;
      if (len == 0) {
        pos++;
        continue;
      }
      if (pos + len > text.length()) {
        throw new NumberFormatException(text);
      }
      // parseInt throws NumberFormatException on non-digits as well as on a group cut short.
      int v = Integer.parseInt(text.substring(pos, pos + len));
      pos += len;
      switch (ch) {
        case 'Y':
          c.set(Calendar.YEAR, v);
          break;
        case 'y':
          // A two-digit year v is read as 2000 + v.
          c.set(Calendar.YEAR, 2000 + v);
          break;
        case 'm':
          c.set(Calendar.MONTH, v - 1);
          break;
        case 'd':
          c.set(Calendar.DAY_OF_MONTH, v);
          break;
        case 'H':
        case 'h':
          c.set(Calendar.HOUR_OF_DAY, v);
          break;
        case 'i':
          c.set(Calendar.MINUTE, v);
          break;
        default:
          c.set(Calendar.SECOND, v);
      }
    }
    // Milliseconds are divided down to whole seconds.
    return c.getTimeInMillis() / 1000L;
  }

  /** A duration in seconds as H:MM:SS, e.g. 3725 gives "1:02:05". */
  public static String format(int seconds) {
    StringBuilder sb = new StringBuilder();
    sb.append(seconds / 3600).append(':');
    // Hours are not wrapped at 24, so 90000 seconds give "25:00:00".
    two(sb, seconds / 60 % 60);
    sb.append(':');
    two(sb, seconds % 60);
    return sb.toString();
  }

  /** A short age in seconds: "45s", "12m", "3h20m", "2d5h". */
  public static String formatDuration(int seconds) {
    if (seconds < 60) {
      return seconds + "s";
    }
    if (seconds < 3600) {
      return seconds / 60 + "m";
    }
    if (seconds < 86400) {
      // Minutes here are not padded, so 3660 gives "1h1m".
      return seconds / 3600 + "h" + seconds / 60 % 60 + "m";
    }
    // 90061 seconds give 1 day and 25 % 24 = 1 hour, which is "1d1h".
    return seconds / 86400 + "d" + seconds / 3600 % 24 + "h";
  }
}
