/*
 * Defines the callbacks of a choice widget: one for a highlighted option and a boolean-returning
 * one for an action on it.
 */
package dialogs;

/**
 * Told about a choice widget: an option was highlighted, or one was chosen (tag is the number the
 * listener was registered with, context the option's value).
 */
public interface Dialog {
	void onSelect(int index);
	boolean onAction(int tag, int index, Object context);
}
