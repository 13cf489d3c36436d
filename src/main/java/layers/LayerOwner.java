/*
 * Callback for the holder of layers, addressed by layer name.
 */
package layers;

/**
 * Keeps the data behind layers it hands to the map; told when the map closes one of them.
 */
public interface LayerOwner {
	void closeLayer(String name);
}
