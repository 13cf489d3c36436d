/*
 * Lets holders ask whether an overlay was destroyed; it requires nothing else.
 */
package ui.widget;

/**
 * Something shown over the display that can be destroyed.
 */
public interface Overlay {
	boolean isDestroyed();
}
