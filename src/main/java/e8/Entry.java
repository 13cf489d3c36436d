/*
 * Defines showing and hiding an entry on the map; Item implements it through map markers.
 */
package e8;

/**
 * Something a list can show on or hide from the map.
 */
public interface Entry {
	boolean isVisible();
	void setVisible(boolean visible);
}
