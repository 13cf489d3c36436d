/*
 * A tab that is also a container: its own bounds cover only the tab label, while its single detail
 * child is the content, visible only while the tab is selected. The tab does not handle the tap
 * itself. onTouchFocus looks up the nearest ItemListener ancestor and lets it decide what choose
 * or dismiss means, so the enclosing list keeps selection state consistent across tabs.
 */
package app.flight;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.Component;
import ui.widget.PanelView;

/**
 * One tab of an ItemList: a labelled tab and, while selected, its content below the tab row. A tap
 * on the tab chooses it; a tap on its close mark (checkable tabs) dismisses it. Both are reported
 * to the enclosing ItemListener.
 */
public class ListItem extends PanelView {

	String label;
	public boolean checkable;
	public boolean selected;
	public PanelView detail;

	public ListItem(String label, boolean checkable){
		super(label);
		this.label=label;
		this.checkable=checkable;
	}

	public String getLabel(){
		return label;
	}

	/** Sets the content shown under the tab row. */
	public void setContent(ItemContent content){
		// The old content is removed first, so a tab never holds more than one detail child.
		if(detail!=null)
			removeChild(detail);
		detail=content;
		if(content!=null){
			addChild(content);
			// New content takes on the current selection state at once.
			content.visible=selected;
		}
	}

	public void setSelected(boolean b){
		selected=b;
		if(detail!=null)
			detail.visible=b;
		invalidate();
	}

	/** The tab bounds only; relayout of the content is done by the list. */
	public void setBounds(int x, int y, int w, int h){
		// Only the tab rectangle is set; nothing is passed on to the children.
		bounds.set(x, y, w, h);
	}

	public boolean acceptsPoint(int x, int y){
		// While selected, hit testing also covers the content, so taps there reach this tab's
		// children.
		return bounds.contains(x, y)||selected&&detail!=null&&detail.acceptsPoint(x, y);
	}

	ItemListener owner(){
		// The first ancestor that implements ItemListener wins; there is no further search past
		// it.
		for(Component c=parent; c!=null; c=c.parent)
			if(c instanceof ItemListener)
				return (ItemListener)c;
		return null;
	}

	public boolean onTouchFocus(int x, int y){
		if(!bounds.contains(x, y))
			return false;
		ItemListener l=owner();
		if(l==null)
			return true;
		// The close mark zone is the rightmost fontHeight pixels. For example, a tab at x=0 of
		// width 100 with fontHeight 16 dismisses on taps with x above 84.
		if(checkable&&x>bounds.x+bounds.width-GameEngine.fontHeight)
			l.onItemDismissed(this);
		else
			l.onItemChosen(this);
		return true;
	}

	public void paint(Graphics g){
		Font f=font();
		int arc=GameEngine.lineSpacing*2;
		g.setColor(selected?backColor():lineColor());
		// The fill extends arc pixels below the tab bounds, so the rounded bottom corners lie
		// outside the tab rectangle.
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height+arc, arc, arc);
		g.setColor(lineColor());
		g.drawRoundRect(bounds.x, bounds.y, bounds.width-1, bounds.height+arc, arc, arc);
		g.setFont(f);
		g.setColor(textColor());
		g.drawString(label, bounds.x+GameEngine.lineSpacing*2, bounds.y+bounds.height/2, Graphics.LEFT|Graphics.VCENTER);
		if(checkable)
			g.drawString("\u00d7", bounds.x+bounds.width-GameEngine.lineSpacing*2, bounds.y+bounds.height/2, Graphics.RIGHT|Graphics.VCENTER);
	}

	public void destroy(){
		// The content is destroyed before the tab itself.
		if(detail!=null)
			detail.destroy();
		super.destroy();
	}
}
