/*
 * Implementations register on the map controller and receive each new region name.
 */
package app.map;

/**
 * Told the name of the region the map shows whenever it changes.
 */
public interface LocationListener {
	void onLocationChanged(String newLocation);
}
