/*
 * Turns degree values into display strings in one of three styles, and picks an eight-point
 * compass direction between two integer positions.
 */
package util;

/**
 * Coordinates and bearings as text. The style is the SCS setting: 0 decimal degrees, 1 degrees and
 * decimal minutes, 2 degrees, minutes and seconds.
 */
public class CoordinateFormat {

  /** A degree value in the given style, e.g. 39.90923 gives 39.90923, 39°54.554' or 39°54'33". */
  public static String formatCoordinate(double degrees, int style, boolean symbols) {
    String sign = degrees < 0 ? "-" : "";
    double a = Math.abs(degrees);
    String deg = symbols ? "\u00b0" : " ";
    String min = symbols ? "'" : " ";
    String sec = symbols ? "\"" : "";
    if (style == 1) {
      int d = (int) a;
      // Minutes come from the fraction of a degree: for 39.90923, 0.90923 × 60 = 54.5538, printed
      // as 54.554.
      return sign + d + deg + Format.formatDecimal((a - d) * 60.0, 3) + min;
    }
    if (style == 2) {
      // Rounding the whole value to seconds first lets 59.6 seconds carry into the minutes instead
      // of printing 60. For 39.90923: 143673 s gives 39 degrees, 2394 % 60 = 54 minutes and 33
      // seconds.
      int total = (int) Math.round(a * 3600.0);
      return sign + total / 3600 + deg + total / 60 % 60 + min + total % 60 + sec;
    }
    // Style 0 (and any unknown style) appends the degree sign only when symbols is true, with no
    // trailing space.
    return sign + Format.formatDecimal(a, 5) + (symbols ? deg : "");
  }

  public static String formatCoordinate(double degrees, int style) {
    return formatCoordinate(degrees, style, true);
  }

  static final String[] POINTS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

  /**
   * The compass point from (x1,y1) towards (x2,y2), for points in degrees (x east, y north);
   * "" when they are the same.
   */
  public static String direction(int x1, int y1, int x2, int y2) {
    if (x1 == x2 && y1 == y2) {
      return "";
    }
    // The division by 100000.0 means the ints hold hundred-thousandths of a degree. The east
    // difference is scaled by the cosine of the mean latitude, so east–west steps shrink toward
    // the poles.
    double dx = (x2 - x1) * Math.cos(Math.toRadians((y1 + y2) / 2.0 / 100000.0));
    // atan2(east, north) measures the angle clockwise from north, so due east gives 90.
    double angle = Math.toDegrees(Math.atan2(dx, y2 - y1));
    // Adding 360 and taking % 360 maps negative angles into 0..360. Dividing by 45 and rounding
    // picks the nearest sector, and % 8 folds 8 back to N: 350° gives 7.78, then 8, then 0.
    int index = (int) Math.round((angle + 360.0) % 360.0 / 45.0) % 8;
    return POINTS[index];
  }
}
