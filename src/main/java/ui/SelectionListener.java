/*
 * Callback that receives a confirmed SelectionForm's check states and decides whether it closes.
 */
package ui;

/**
 * Gets the check state of every entry of a SelectionForm when it is confirmed; true closes it.
 */
public interface SelectionListener {
	boolean onSelect(int type, boolean[] checked, Object param);
}
