/*
 * Defines the callback for a field's submitted text, which also receives a type code and an extra
 * object.
 */
package event;

/**
 * Called when an input field submits its text; returns true when the submit was handled.
 */
public interface SubmitListener {
	boolean onSubmit(int type, String value, Object ext);
}
