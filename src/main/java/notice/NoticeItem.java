/*
 * Paints a list of text lines over its background, one per line height from the top, showing only
 * as many of the last lines as fit.
 */
package notice;

import java.util.Vector;

import app.flight.ItemContent;
import app.ui.Graphics;
import game.engine.GameEngine;

/**
 * A notice shown as the content of a tab in the map's notice list: lines of text, newest last.
 */
public class NoticeItem extends ItemContent {
	final Vector<String> lines = new Vector<String>();

	public NoticeItem() {
		super("");
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(backColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setFont(font());
		g.setColor(textColor());
		int lh = font().getHeight() + GameEngine.lineSpacing;
		int y = bounds.y + GameEngine.lineSpacing;
		// the newest lines that fit
		int first = Math.max(0, lines.size() - Math.max(1, bounds.height / Math.max(1, lh)));
		for (int i = first; i < lines.size(); i++, y += lh)
			g.drawString(lines.elementAt(i), bounds.x + GameEngine.lineSpacing * 2, y, Graphics.LEFT | Graphics.TOP);
	}
}
