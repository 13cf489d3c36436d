/*
 * Finds a visible map layer by the hash code of its name, searching only the layers of one type on
 * the current map.
 */
package util;

import java.util.Vector;

import app.map.MapConfig;
import game.engine.GameEngine;
import layers.Layer;

/**
 * What the map shows, looked up by key: the key of a layer is its name's hash code.
 */
public class MapDisplay {

	public MapDisplay() {
	}

	/**
	 * The shown layer of the given layer type whose key is key; null when none is shown.
	 */
	public Object findItem(int key, int type) {
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return null;
		// Layers are scanned in the map's order and the first visible match is returned, so names
		// with the same hash code resolve to the earlier layer. Unnamed layers never match.
		Vector layers = map.getLayersOfType(type);
		for (int i = 0; i < layers.size(); i++) {
			Layer l = (Layer) layers.elementAt(i);
			if (l.visible && l.getName() != null && l.getName().hashCode() == key)
				return l;
		}
		return null;
	}
}
