/*
 * Lays out its visible children side by side at equal widths with lineSpacing gaps, and sizes
 * itself to its tallest child.
 */
package app.flight;

import game.engine.GameEngine;
import ui.widget.Component;
import ui.widget.PanelView;

/**
 * A row of buttons sharing the width equally; their taps go on to the form that holds the row.
 * A widget already in the row is not added twice.
 */
public class ButtonRow extends PanelView {

	public ButtonRow(){
		super();
		acceptsFocus=false;
	}

	public void addButton(Component c){
		// Null is ignored too.
		if(c==null||children.contains(c))
			return;
		addChild(c);
		relayout();
	}

	public void addItem(Component c){
		addButton(c);
	}

	public int getPreferredHeight(){
		int h=0;
		for(int i=0; i<children.size(); i++)
			h=Math.max(h, children.elementAt(i).getPreferredHeight());
		// When the row has no children, or their heights are all 0, it falls back to one font line
		// plus padding.
		return h>0?h:font().getHeight()+GameEngine.lineSpacing*4;
	}

	public void relayout(){
		int n=0;
		for(int i=0; i<children.size(); i++)
			if(children.elementAt(i).visible)
				n++;
		// With no visible children nothing is laid out, which also keeps the width from dividing
		// by zero.
		if(n==0)
			return;
		int pad=GameEngine.lineSpacing;
		// For example, width 300, three visible buttons and a pad of 2 give (300-4)/3 = 98 each;
		// the rounding remainder is left at the right end.
		int w=(bounds.width-pad*(n-1))/n;
		int x=bounds.x;
		for(int i=0; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(!c.visible)
				continue;
			c.setBounds(x, bounds.y, w, bounds.height);
			x+=w+pad;
		}
	}
}
