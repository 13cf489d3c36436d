/*
 * Draws text with a halo of offset copies, then restores the caller's colour.
 */
package render;

import app.ui.Graphics;

/**
 * Draws text with a halo: the text is first drawn in the halo colour around the point, radius
 * pixels to each side, then in the text colour on top.
 */
public class TextRenderer {

	public static void render(Graphics g, String text, int haloColor, int textColor, int radius, int x, int y, int anchor){
		if(text==null||text.length()==0)
			return;
		int old=g.getColor();
		g.setColor(haloColor);
		// The step is radius, so each offset is -r, 0 or r, which gives 8 halo copies plus the
		// centre drawn last. With radius 0 the step becomes 1, the only offset is (0,0), which is
		// skipped, and no halo is drawn.
		for(int dx=-radius; dx<=radius; dx+=Math.max(1, radius))
			for(int dy=-radius; dy<=radius; dy+=Math.max(1, radius))
				if(dx!=0||dy!=0)
					g.drawString(text, x+dx, y+dy, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
		// The previous colour is restored so later drawing with this Graphics is unaffected.
		g.setColor(old);
	}
}
