/*
 * Represents an axis-aligned rectangle that allows negative extents. contains normalises each axis
 * with the min and max of its two edges and counts the edges as inside.
 */
package geom;

/**
 * A rectangle in map units: the corner x, y and the extent width, height. An extent may be
 * negative (in the Mercator grid y grows southwards), so the corner is any of the four.
 */
public class Area {
	public int x;
	public int y;
	public int width;
	public int height;

	public Area(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int px, int py) {
		// For example, x = 10 with width = -4 covers 6 to 10, the same as x = 6 with width = 4.
		return px >= Math.min(x, x + width) && px <= Math.max(x, x + width)
				&& py >= Math.min(y, y + height) && py <= Math.max(y, y + height);
	}
}
