/*
 * Callback for a choice widget, reporting focus moving to an option and an option being chosen.
 */
package ui.listener;

/**
 * Told about a choice widget: focus moved to an option, or an option was chosen.
 */
public interface Dialog {
	void onFocus(int index);
	boolean onChoose(int tag, int index, Object data);
}
