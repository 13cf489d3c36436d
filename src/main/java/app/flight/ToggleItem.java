/*
 * An ActionButton passing its label and primary flag straight to the superclass, adding nothing
 * else.
 */
package app.flight;

/**
 * A push button of a device settings form.
 */
public class ToggleItem extends ActionButton {

	public ToggleItem(String label, boolean primary){
		super(label, primary);
	}
}
