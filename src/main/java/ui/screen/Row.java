/*
 * A plain holder for one list-screen row, with public fields set by the constructor. selectable
 * starts false.
 */
package ui.screen;

/**
 * One row of a list screen: id and order come from the item, name is what renaming edits and label
 * is what the row shows; data holds the item itself.
 */
public class Row {
	public int id;
	public String name;
	public int order;
	public String label;
	public Object data;
	public boolean selectable = false;

	public Row(int id, String name, int order, String label, Object data) {
		this.id = id;
		this.name = name;
		this.order = order;
		this.label = label;
		this.data = data;
	}

	public String getLabel() {
		return label;
	}
}
