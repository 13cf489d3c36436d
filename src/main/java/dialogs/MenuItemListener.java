/*
 * Defines the callback for text entry, which receives a code, the entered text and the field.
 */
package dialogs;

/**
 * Told when a text was entered into a field; context is the field.
 */
public interface MenuItemListener {
	boolean onItemAction(int code, String text, Object context);
}
