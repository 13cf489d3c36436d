/*
 * Holds the zoom factor in one public static field.
 */
package zoom;

/**
 * The map's zoom factor, option NADA: levels 0 to 5 give 0.01, 0.03, 0.05, 0.1, 0.3 and 0.5
 * (GameEngine.setOption). The default is level 3's.
 */
public class Zoom {
  public static double factor = 0.1D;
}
