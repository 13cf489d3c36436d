/*
 * Hands out strictly increasing millisecond ids under the class lock, and formats one as a
 * timestamped file name.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Fresh ids: never the same twice in one run, and increasing. */
public class Ids {
  /**
   * The last id handed out, shared by all callers and guarded by the synchronized newId.
   */
  static long last = 0L;

  /** A new id from the current time in milliseconds, one above the previous when that is later. */
  public static synchronized long newId() {
    long id = System.currentTimeMillis();
    // Two calls within the same millisecond 1000 give 1000 and then 1001, so ids stay unique even
    // when the clock stands still or steps back.
    if (id <= last) {
      id = last + 1;
    }
    last = id;
    return id;
  }

  /** A file name (no extension) from a new id: date and time, then the millisecond count. */
  public static String newFileName() {
    long id = newId();
    // The date part and the three padded millisecond digits both come from the same id, so a
    // bumped id stays consistent in both.
    return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(id)) + String.format(Locale.US, "%03d", id % 1000L);
  }
}
