/*
 * Callback that receives the component that was activated.
 */
package ui.widget;

/**
 * Receives the widget that was activated.
 */
public interface ActionListener {
	void onAction(Component c);
}
