/*
 * Defines the callbacks of a choice widget: a focus notice and a boolean-returning value-change
 * notice.
 */
package event;

/**
 * Told about a choice widget: focus moved to an option, or the chosen value changed (tag is the
 * number the listener was registered with).
 */
public interface Dialog {
	void onFocus(int index);
	boolean onValueChanged(int tag, int index, Object data);
}
