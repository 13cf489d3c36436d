/*
 * Holds a map position in one of two coordinate systems and converts it between them in place.
 * setZoom passes through double-precision longitude and latitude and rounds to the nearest integer
 * unit of the target system. distance and the scale helpers work in geographic degrees. distance
 * converts clones, so the callers' points keep their own system.
 */
package game.engine;

/**
 * A point on the earth. x is the east coordinate and y the north one, in the system named by
 * type: type 1 (or 0) is geographic, x = longitude and y = latitude in degrees times 100000;
 * type z of 2 and more is the Web Mercator pixel grid of zoom z (256-pixel tiles, y grows
 * southwards). setZoom converts a point between systems.
 */
public class GeoPoint implements Cloneable {
  public static final byte GEOGRAPHIC = 1;

  /** Mean earth radius, metres. */
  static final double EARTH_RADIUS = 6371008.8;

  public int x;
  public int y;
  /** Metres; 0 when unknown. */
  public int altitude;
  public byte type;
  /** Accuracy of a fix, metres; 0 when unknown. */
  public int precision;

  public GeoPoint(int x, int y, byte type) {
    this.x = x;
    this.y = y;
    this.type = type;
  }

  public GeoPoint(int x, int y, int altitude, byte type) {
    this(x, y, type);
    this.altitude = altitude;
  }

  @Override
  public GeoPoint clone() {
    try {
      // Every field is a primitive, so the shallow copy is fully independent of the original.
      return (GeoPoint) super.clone();
    } catch (CloneNotSupportedException e) {
      // super.clone succeeds for a Cloneable class, so this branch only turns the checked
      // exception into an unchecked one.
      throw new InternalError();
    }
  }

  static boolean geographic(byte type) {
    return type <= GEOGRAPHIC;
  }

  /** Converts the point in place to the system of the given type. */
  public void setZoom(byte newType) {
    // All types up to GEOGRAPHIC share one encoding, so switching between them, or to the same
    // type, only relabels the point.
    if (newType == type || geographic(newType) && geographic(type)) {
      type = newType;
      return;
    }
    double lon;
    double lat;
    if (geographic(type)) {
      lon = x / 100000.0;
      lat = y / 100000.0;
    } else {
      // This is the inverse Mercator step: x maps linearly to longitude, and y maps through
      // atan(sinh), so the middle row y = size/2 is the equator.
      double size = worldSize(type);
      lon = x / size * 360.0 - 180.0;
      lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / size))));
    }
    if (geographic(newType)) {
      x = (int) Math.round(lon * 100000.0);
      y = (int) Math.round(lat * 100000.0);
    } else {
      double size = worldSize(newType);
      // Mercator is undefined at the poles; the grid stops at about 85.05 degrees.
      double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
      // Example at zoom 2 (size 1024): longitude 10, latitude 0 gives x = 190/360 * 1024 = 540.4,
      // rounded to 540, and y = (1 - ln(1)/π)/2 * 1024 = 512.
      x = (int) Math.round((lon + 180.0) / 360.0 * size);
      y = (int) Math.round((1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * size);
    }
    type = newType;
  }

  static double worldSize(byte zoom) {
    // Gives the pixel width of the whole world at a zoom: 256 per tile times 2^zoom tiles, e.g.
    // 1024 at zoom 2. The long shift avoids the int overflow that 1 << 31 and above would cause.
    return 256.0 * (1L << zoom);
  }

  /** Great-circle distance in km. */
  public static double distance(GeoPoint a, GeoPoint b) {
    GeoPoint p = a.clone();
    p.setZoom(GEOGRAPHIC);
    GeoPoint q = b.clone();
    q.setZoom(GEOGRAPHIC);
    double lat1 = Math.toRadians(p.y / 100000.0);
    double lat2 = Math.toRadians(q.y / 100000.0);
    double dLat = lat2 - lat1;
    double dLon = Math.toRadians((q.x - p.x) / 100000.0);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // This is the haversine formula. Clamping the root to 1 keeps asin defined when rounding
    // pushes h just above 1, and dividing by 1000 turns metres into kilometres.
    return 2.0 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h))) / 1000.0;
  }

  /** Kilometres per degree of latitude at the given altitude (metres), times factor. */
  public static double scaleY(int altitude, double factor) {
    // At altitude 0 this is 6371008.8 * π / 180 / 1000, about 111.195 km per degree.
    return (EARTH_RADIUS + altitude) * Math.PI / 180.0 / 1000.0 * factor;
  }

  /** Kilometres per degree of longitude at the latitude (degrees) and altitude, times factor. */
  public static double scaleX(double latitude, int altitude, double factor) {
    // Meridians converge, so a degree of longitude shrinks with the cosine of latitude: about 55.6
    // km at 60 degrees at altitude 0.
    return scaleY(altitude, factor) * Math.cos(Math.toRadians(latitude));
  }
}
