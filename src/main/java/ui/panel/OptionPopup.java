/*
 * A popup list that sizes itself to its widest option, places itself around a point, and turns a
 * tap or drag end into an option index. showAt must run first, since indexAt and paint use the
 * bounds it sets. Every tap or drag end goes through choose, which closes the popup at most once
 * and reports only a valid index.
 */
package ui.panel;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.PanelView;

/**
 * A small list of options shown next to a point. Choosing one (a tap, or a drag ending on it)
 * reports its index and closes the popup; a tap elsewhere only closes it.
 */
public class OptionPopup extends PanelView {

	/** Gets the chosen option's index. */
	public interface Listener {
		void onSelected(int id);
	}

	final String[] options;
	/**
	 * Index of the highlighted row. A value outside 0..options.length-1 highlights nothing.
	 */
	int selected;
	final Listener listener2;
	/**
	 * Set by choose, so a drag end followed by a touch focus cannot report twice.
	 */
	boolean done;

	public OptionPopup(String[] options, int selected, Listener l){
		super("");
		// A null array becomes empty, so the loops run safely and the popup has zero height.
		this.options=options==null?new String[0]:options;
		this.selected=selected;
		this.listener2=l;
		opaque=true;
	}

	int rowHeight(){
		return font().getHeight()+GameEngine.lineSpacing*4;
	}

	/** Places the popup at x, y by the anchor bits (0-1 horizontal, 2-3 vertical). */
	public void showAt(int x, int y, int anchor){
		Font f=font();
		int w=0;
		for(int i=0; i<options.length; i++)
			w=Math.max(w, f.stringWidth(options[i]));
		// Four line spacings of padding are added on each side of the widest text.
		w+=GameEngine.lineSpacing*8;
		int h=rowHeight()*options.length;
		int hx=anchor&3, vy=(anchor>>2)&3;
		// This uses the same anchor bits as Button2. Anchor 9 gives hx 1 and vy 2, so the popup's
		// bottom centre sits on x, y: left is x-w/2 and top is y-h.
		int left=hx==1?x-w/2:hx==2?x-w:x;
		int top=vy==1?y-h/2:vy==2?y-h:y;
		// kept inside the view it pops up over
		if(parent!=null){
			// Clamping to the right or bottom edge comes first, then to the left or top. A popup
			// wider than its parent therefore starts at the parent's left edge.
			left=Math.max(parent.bounds.x, Math.min(left, parent.bounds.x+parent.bounds.width-w));
			top=Math.max(parent.bounds.y, Math.min(top, parent.bounds.y+parent.bounds.height-h));
		}
		setBounds(left, top, w, h);
		visible=true;
		invalidate();
	}

	int indexAt(int x, int y){
		if(!bounds.contains(x, y))
			return -1;
		// Rows are rowHeight tall from the top. With rowHeight 30, a touch 65 pixels below the top
		// is row 2.
		return (y-bounds.y)/rowHeight();
	}

	void choose(int i){
		if(done)
			return;
		done=true;
		destroy();
		// destroy runs before the listener. A -1 from a touch outside the popup, or a row past the
		// last option, closes the popup without a report.
		if(i>=0&&i<options.length&&listener2!=null)
			listener2.onSelected(i);
	}

	public boolean acceptsPoint(int x, int y){
		// The popup takes every point, even outside its bounds, so a tap elsewhere reaches
		// onTouchFocus and closes it.
		return true;
	}

	public boolean onDragUpdate(int x, int y){
		int i=indexAt(x, y);
		// Dragging outside keeps the last highlighted row.
		if(i>=0)
			selected=i;
		invalidate();
		return true;
	}

	public boolean onDragEnd(int x, int y){
		choose(indexAt(x, y));
		return true;
	}

	public boolean onTouchFocus(int x, int y){
		choose(indexAt(x, y));
		return true;
	}

	public void paint(Graphics g){
		Font f=font();
		int rh=rowHeight();
		g.setColor(backColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setFont(f);
		for(int i=0; i<options.length; i++){
			int y=bounds.y+i*rh;
			if(i==selected){
				g.setColor(accentColor());
				g.fillRect(bounds.x, y, bounds.width, rh);
			}
			g.setColor(i==selected?0xffffff:textColor());
			g.drawString(options[i], bounds.x+bounds.width/2, y+rh/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		g.setColor(lineColor());
		// The frame is drawn one pixel in from the right and bottom edges, so it stays inside the
		// bounds.
		g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
	}
}
