/*
 * A mutable axis-aligned rectangle in integer pixels, with its centre and a hit test.
 */
package util;

/** A rectangle: top-left corner and size, in pixels. */
public class Rect {
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void set(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public int centerX() {
    // Integer division rounds down, so x 10 and width 5 give 12.
    return x + width / 2;
  }

  public int centerY() {
    return y + height / 2;
  }

  public Point center() {
    return new Point(centerX(), centerY());
  }

  public boolean contains(int px, int py) {
    // The left and top edges are inside and the right and bottom edges are outside, so a zero-size
    // rectangle contains nothing.
    return px >= x && py >= y && px < x + width && py < y + height;
  }
}
