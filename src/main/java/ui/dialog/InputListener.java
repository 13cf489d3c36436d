/*
 * Callback that receives an InputDialog's confirmed text and param and decides whether it closes.
 */
package ui.dialog;

/**
 * Gets the text an InputDialog confirmed, with the dialog's param; true closes the dialog.
 */
public interface InputListener {
	boolean onInput(int index, String text, Object param);
}
