/*
 * The callbacks a choice widget makes to the code that listens to it.
 */
package v6;

/**
 * Told about a choice widget: the highlighted option moved, or the chosen value changed (id is the
 * number the listener was registered with).
 */
public interface Dialog {
	void onRepeaterChanged(int index);
	boolean onValueChanged(int id, int index, Object value);
}
