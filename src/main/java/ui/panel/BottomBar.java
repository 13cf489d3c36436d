/*
 * A horizontal bar of Button2 cells kept in three parallel vectors. buttons, labels and colors
 * always grow and shrink together, so index i describes one cell in all three. add appends to all
 * three, clear empties them, relayout centres each button in its cell, and paint fills tinted
 * cells and draws the labels under icons. setMenu rebuilds the bar from a ListPanel's top-level
 * entries.
 */
package ui.panel;

import java.util.Vector;

import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.ActionListener;
import ui.widget.Button2;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;

/**
 * The command bar at the bottom of the map in the compact layout: a row of equal cells, each an
 * icon button with its label under it, or a text button for an entry of a menu.
 */
public class BottomBar extends PanelView {
	final Vector<Button2> buttons = new Vector<Button2>();
	/**
	 * Holds the text drawn under an icon button, or "" for a text button, whose label is on the
	 * button itself. relayout uses the empty string to tell the two kinds apart.
	 */
	final Vector<String> labels = new Vector<String>();
	/**
	 * Holds the cell fill colour, where -1 means no fill.
	 */
	final Vector<Integer> colors = new Vector<Integer>();

	public BottomBar() {
		super("");
		opaque = true;
		acceptsFocus = false;
	}

	/** Removes the buttons. */
	public void clear() {
		// Buttons are detached before the vectors are emptied, while they can still be reached.
		for (int i = 0; i < buttons.size(); i++)
			detach(buttons.elementAt(i));
		buttons.removeAllElements();
		labels.removeAllElements();
		colors.removeAllElements();
		invalidate();
	}

	/**
	 * Shows the menu's entries as buttons; a tap reports the entry to its listener, else to the
	 * menu's listener.
	 */
	public void setMenu(ListPanel p) {
		clear();
		Button3 root = p.getRootItem();
		for (int i = 0; i < root.count(); i++) {
			final Button3 item = root.get(i);
			// The target is chosen once, when the bar is built. A listener set on the entry later
			// does not change it.
			final ActionListener target = item.listener != null ? item.listener : p.listener;
			// Entries become text buttons with no tint, and the tap passes the menu entry rather
			// than the bar's button.
			add(item.label, -1, null, new ActionListener() {
				@Override
				public void onAction(Component c) {
					if (target != null)
						target.onAction(item);
				}
			});
		}
	}

	/**
	 * Adds a button; with no listener its tap goes to the bar's parent. highlighted draws its
	 * cell in the accent colour.
	 */
	public Button2 addButton(String label, String iconPath, boolean highlighted, ActionListener l) {
		return add(label, highlighted ? accentColor() : -1, iconPath, l);
	}

	/** Adds a button whose cell is tinted with rgb. */
	public void addColoredButton(String label, int rgb, String iconPath, boolean highlighted, ActionListener l) {
		add(label, highlighted ? accentColor() : rgb, iconPath, l);
	}

	/** An icon button with the label under it, or a text button when there is no icon. */
	Button2 add(String label, int color, String iconPath, ActionListener l) {
		Button2 b = new Button2(-1L);
		if (iconPath != null) {
			int s = GameEngine.lineSpacing * 3;
			b.setIcon(iconPath, s, s);
			// The label goes under the icon and is drawn by paint, not by the button.
			labels.addElement(label != null ? label : "");
		} else {
			// Style 2 gives the button a rounded frame, and labels gets "" so relayout and paint
			// treat this cell as a text button.
			b.setLabel(label != null ? label : "", textColor(), backColor(), lineColor(), 2);
			labels.addElement("");
		}
		if (l != null)
			b.setListener(l);
		buttons.addElement(b);
		colors.addElement(Integer.valueOf(color));
		attach(b, false);
		relayout();
		return b;
	}

	public int getItemCount() {
		return buttons.size();
	}

	/** Equal cells across the bar; icons in the upper part, labels under them. */
	@Override
	public void relayout() {
		int n = buttons.size();
		// An empty bar returns here, which also avoids dividing by zero below.
		if (n == 0)
			return;
		// The integer division can leave a few pixels unused at the right. With width 300 and 3
		// buttons, cell is 100 and button 1 is centred at x+150.
		int cell = bounds.width / n;
		for (int i = 0; i < n; i++) {
			boolean text = labels.elementAt(i).length() == 0;
			// A text button is centred in the bar. An icon is centred in the height above one font
			// line, leaving room for its label below.
			int y = text ? bounds.y + bounds.height / 2 : bounds.y + (bounds.height - font().getHeight()) / 2;
			buttons.elementAt(i).setPosition(bounds.x + cell * i + cell / 2, y);
		}
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		int n = buttons.size();
		if (n == 0)
			return;
		// This uses the same cell width as relayout, so tints and labels line up with the buttons.
		int cell = bounds.width / n;
		g.setFont(font());
		for (int i = 0; i < n; i++) {
			int c = colors.elementAt(i).intValue();
			if (c != -1) {
				g.setColor(c);
				g.fillRect(bounds.x + cell * i, bounds.y, cell, bounds.height);
			}
			g.setColor(textColor());
			// Text buttons draw "" here, so only icon cells show a label, placed half a line above
			// the bottom edge.
			g.drawString(labels.elementAt(i), bounds.x + cell * i + cell / 2,
					bounds.y + bounds.height - GameEngine.lineSpacing / 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(lineColor());
		g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		// Every touch on the bar is consumed, including touches between buttons.
		return true;
	}
}
