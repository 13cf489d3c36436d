/*
 * Defines the callback for text entry, which receives a tag, the entered text and the field.
 */
package event;

/**
 * Told when a text was entered into a field; context is the field.
 */
public interface ValueListener {
	boolean onValueEntered(int tag, String text, Object context);
}
