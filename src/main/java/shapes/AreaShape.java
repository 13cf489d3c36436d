/*
 * Polygon of layer type TYPE_AREA that starts active.
 */
package shapes;

/**
 * An area being marked on the map (layer type 11). While it is active the layers screen stays
 * closed, so the area is finished first.
 */
public class AreaShape extends PolygonShape {
	/**
	 * This starts true, and nothing in this class changes it.
	 */
	boolean active = true;

	public AreaShape(int id, String name) {
		super(id, name, TYPE_AREA);
	}

	public boolean isActive() {
		return active;
	}
}
