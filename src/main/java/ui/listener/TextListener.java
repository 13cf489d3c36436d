/*
 * Callback for text entered into a field, with a tag and the field as context.
 */
package ui.listener;

/**
 * Told when a text was entered into a field; context is the field.
 */
public interface TextListener {
	boolean onTextChanged(int tag, String text, Object context);
}
