/*
 * Draws a framed popup with a centred title in a header strip and keeps a clamped vertical scroll
 * offset for the content below it. setBounds splits the bounds into the header and contentBounds,
 * and setScrollOffset limits the offset using totalHeight, which subclasses must keep current. A
 * drag scrolls relative to where the touch began, arrow keys scroll one font line at a time, and
 * Back or a tap on the header closes the popup.
 */
package app.flight;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.PanelView;
import util.KeyCodes;
import util.Rect;

/**
 * A popup with a header line and a content area that scrolls vertically by drags. Subclasses paint
 * the content inside contentBounds, shifted up by the scroll offset, and set totalHeight to the
 * height the content needs.
 */
public class BasePopup extends PanelView {

	public Rect contentBounds=new Rect(0,0,0,0);
	public int totalHeight=0;
	public int headerHeight;
	int scrollOffset=0;
	int dragY, dragScroll;

	public BasePopup(String title){
		super(title);
		opaque=true;
		// The header height is taken from the font once, at construction time.
		headerHeight=font().getHeight()*2;
	}

	public int getScrollOffset(){
		return scrollOffset;
	}

	public void setScrollOffset(int offset){
		// The offset is clamped to 0..max; for example, totalHeight 500 and content height 200
		// give max 300, so 350 becomes 300 and -10 becomes 0, while content shorter than the area
		// always gives 0.
		int max=Math.max(0, totalHeight-contentBounds.height);
		scrollOffset=Math.max(0, Math.min(max, offset));
		invalidate();
	}

	public void setBounds(int x, int y, int w, int h){
		bounds.set(x, y, w, h);
		// The content starts below the header, and its height is never negative.
		contentBounds.set(x, y+headerHeight, w, Math.max(0, h-headerHeight));
		relayout();
	}

	/** The frame and the title; subclasses draw the content after calling this. */
	public void paintOverlay(Graphics g){
		Font f=font();
		g.setColor(lineColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, headerHeight);
		g.setFont(f);
		g.setColor(textColor());
		if(title!=null)
			g.drawString(title, bounds.x+bounds.width/2, bounds.y+headerHeight/2, Graphics.HCENTER|Graphics.VCENTER);
		g.setColor(lineColor());
		g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
		super.paintOverlay(g);
	}

	public boolean onTouchDown(int x, int y){
		dragY=y;
		// The start point and starting offset are saved so that each drag update is measured from
		// the touch-down.
		dragScroll=scrollOffset;
		return true;
	}

	public boolean onDragUpdate(int x, int y){
		// Dragging up scrolls down: a finger moving from y 300 to 250 with dragScroll 0 sets the
		// offset to 50.
		setScrollOffset(dragScroll-(y-dragY));
		return true;
	}

	public boolean onDragEnd(int x, int y){
		return true;
	}

	/** A tap on the header closes the popup. */
	public boolean onFocusRequest(int x, int y){
		// Anything above contentBounds.y is the header.
		if(y<contentBounds.y){
			if(this instanceof Screen)
				((Screen)this).close();
			else
				close();
			return true;
		}
		return super.onFocusRequest(x, y);
	}

	public boolean onKeyPress(int key){
		if(key==KeyCodes.BACK){
			if(this instanceof Screen)
				((Screen)this).cancel();
			else
				close();
			return true;
		}
		if(key==KeyCodes.UP||key==KeyCodes.DOWN){
			// Each key press moves one font height and is clamped by setScrollOffset.
			setScrollOffset(scrollOffset+(key==KeyCodes.UP?-1:1)*GameEngine.fontHeight);
			return true;
		}
		return false;
	}
}
