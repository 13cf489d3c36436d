/*
 * Defines the callbacks of a choice widget: a highlight notice, then a choice notice that returns
 * a boolean.
 */
package dialog;

/**
 * Told about a choice widget: an option was highlighted, or one was chosen (data is its value).
 */
public interface Dialog {
	void onSelect(int index);
	boolean onChange(int tag, int index, Object data);
}
