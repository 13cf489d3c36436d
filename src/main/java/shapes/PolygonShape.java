/*
 * Shape subclass whose protected constructor lets subclasses pass their own layer type.
 */
package shapes;

import geom.Shape;

/**
 * A closed figure; its points are joined last to first.
 */
public class PolygonShape extends Shape {

	public PolygonShape(int id, String name) {
		super(id, name);
	}

	protected PolygonShape(int id, String name, int type) {
		super(id, name, type);
	}
}
