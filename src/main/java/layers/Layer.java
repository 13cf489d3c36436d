/*
 * Base of map layers, holding a name, a type code and an optional owner. Subclasses implement
 * paint and may override hitTest to become selectable. The visible flag is public so that whoever
 * manages the layers can set it.
 */
package layers;

import app.map.MapConfig;
import app.ui.Graphics;

/**
 * Something drawn on the map in map coordinates. The map keeps an ordered list of layers, paints
 * them bottom up and selects one when a tap hits it.
 */
public abstract class Layer {
	/** Layer type of an area shape (shapes.AreaShape). */
	public static final int TYPE_AREA = 11;
	/** Layer type of a plain shape (circle, polygon). */
	public static final int TYPE_SHAPE = 10;
	/** Layer type of a geo-fence layer. */
	public static final int TYPE_FENCE = 12;
	/** Layer type of the own position layer. */
	public static final int TYPE_GPS = 2;

	protected String name;
	protected int type;
	protected LayerOwner owner = null;
	public boolean visible = true;

	public Layer(String name) {
		// Type 0 matches none of the TYPE constants.
		this(name, 0);
	}

	public Layer(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setOwner(LayerOwner owner) {
		this.owner = owner;
	}

	public LayerOwner getOwner() {
		return owner;
	}

	/**
	 * Draws the layer with the map's projection.
	 */
	public abstract void paint(Graphics g, MapConfig map);

	/**
	 * True when the screen point lies on the layer; a tap there selects it. Layers that cannot be
	 * selected keep this default.
	 */
	public boolean hitTest(MapConfig map, int x, int y) {
		return false;
	}
}
