/*
 * Keeps options in three parallel vectors, paints the label and the selected option in a rounded
 * box, and opens a ListPanel popup on tap. Each popup Button3 carries its option index as its id
 * and this item as its listener, so onAction maps the pick back to choose. choose is the only path
 * that notifies the stored listener, and it dispatches on the listener's runtime type.
 */
package app.flight;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;
import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.widget.RootView;
import util.KeyCodes;

/**
 * A labelled choice among options (text, optional icon, optional value). A tap opens the options
 * in a popup list; choosing one selects it and tells the listener, with the tag it was registered
 * with, the index and the option's value. Selecting from code does not tell the listener.
 */
public class ChoiceItem extends Component implements ActionListener {

	public String label;
	public int mode;
	/**
	 * texts, icons and values share indexes; addOption is the only place they grow, and it always
	 * grows all three together.
	 */
	final Vector<String> texts=new Vector<String>();
	final Vector<Object> icons=new Vector<Object>();
	final Vector<Object> values=new Vector<Object>();
	/**
	 * selected starts at 0 even with no options, so getSelectedValue and paint check the range.
	 */
	int selected=0;
	boolean disabled=false;
	/** One of the choice listener types (event, dialog, dialogs, ui.listener or v6 Dialog). */
	Object dialog;
	int tag;

	public ChoiceItem(String label, int mode){
		this.label=label;
		this.mode=mode;
		focusable=true;
	}

	public void addItem(String text, Object icon){
		addOption(text, icon, null);
	}

	public void addOption(String text, Object icon, Object value){
		texts.addElement(text);
		icons.addElement(icon);
		values.addElement(value);
		invalidate();
	}

	public int getItemCount(){
		return texts.size();
	}

	public void setSelected(int index){
		// An out-of-range index is ignored, but the field still repaints.
		if(index>=0&&index<texts.size())
			selected=index;
		invalidate();
	}

	public int getSelected(){
		return selected;
	}

	public Object getSelectedValue(){
		return selected>=0&&selected<values.size()?values.elementAt(selected):null;
	}

	public void setItemText(int index, String text){
		if(index>=0&&index<texts.size())
			texts.setElementAt(text, index);
		invalidate();
	}

	public void setDisabled(boolean b){
		disabled=b;
		invalidate();
	}

	public void setListener(event.Dialog l, int tag){
		setDialog(l, tag);
	}

	void setDialog(Object l, int tag){
		dialog=l;
		this.tag=tag;
	}

	/** A choice made by the user: select it and tell the listener. */
	public void choose(int index){
		if(index<0||index>=texts.size())
			return;
		// The selection is stored before any listener call, so a listener reading getSelected
		// already sees the new index.
		selected=index;
		Object v=values.elementAt(index);
		Object d=dialog;
		// Each listener type is told the index first and then the tag, index and value; with a
		// null or unknown listener only the selection changes.
		if(d instanceof event.Dialog){
			((event.Dialog)d).onFocus(index);
			((event.Dialog)d).onValueChanged(tag, index, v);
		}else if(d instanceof ui.listener.Dialog){
			((ui.listener.Dialog)d).onFocus(index);
			((ui.listener.Dialog)d).onChoose(tag, index, v);
		}else if(d instanceof dialogs.Dialog){
			((dialogs.Dialog)d).onSelect(index);
			((dialogs.Dialog)d).onAction(tag, index, v);
		}else if(d instanceof dialog.Dialog){
			((dialog.Dialog)d).onSelect(index);
			((dialog.Dialog)d).onChange(tag, index, v);
		}else if(d instanceof v6.Dialog){
			((v6.Dialog)d).onRepeaterChanged(index);
			((v6.Dialog)d).onValueChanged(tag, index, v);
		}
		invalidate();
	}

	public int getPreferredHeight(){
		return font().getHeight()+GameEngine.lineSpacing*5;
	}

	public void onTap(int x, int y){
		if(disabled||!enabled||texts.size()==0)
			return;
		PanelView owner=null;
		// The popup goes over the screen that holds the field.
		for(Component c=parent; c!=null&&!(c instanceof RootView); c=c.parent)
			if(c instanceof PanelView)
				owner=(PanelView)c;
		if(owner==null)
			return;
		ListPanel list=new ListPanel(owner);
		Button3 root=list.getRootItem();
		for(int i=0; i<texts.size(); i++){
			// The id is the option index; only String icons go to the popup, while Image icons
			// appear only in the field itself.
			Button3 b=new Button3(i, texts.elementAt(i), icons.elementAt(i) instanceof String?(String)icons.elementAt(i):null, this);
			// Mode 1 shows check marks, with the current option checked.
			if(mode==1){
				b.checkable=true;
				b.checked=i==selected;
			}
			root.add(b);
		}
		list.setLayout(1);
		list.setAnchor(1);
		// The popup is anchored at the bottom centre of the field.
		list.setOrigin(bounds.x+bounds.width/2, bounds.y+bounds.height);
		list.show(owner);
	}

	/** An option chosen in the popup list. */
	public void onAction(Component c){
		if(c instanceof Button3)
			choose((int)((Button3)c).id);
	}

	public boolean onKey(int key){
		if(disabled||texts.size()==0)
			return false;
		if(key==KeyCodes.LEFT||key==KeyCodes.RIGHT){
			int n=texts.size();
			// LEFT adds n-1 to wrap backwards: with 3 options, LEFT from 0 gives (0+2)%3 = 2, and
			// RIGHT from 2 gives 0.
			choose((selected+(key==KeyCodes.LEFT?n-1:1))%n);
			return true;
		}
		if(key==KeyCodes.SELECT){
			onTap(bounds.x, bounds.y);
			return true;
		}
		return false;
	}

	public void paint(Graphics g){
		if(!visible)
			return;
		Font f=font();
		g.setFont(f);
		int pad=GameEngine.lineSpacing*2;
		int cy=bounds.y+bounds.height/2;
		g.setColor(textColor());
		// The label takes at most two fifths of the width; with no label the box starts at the
		// left edge.
		int lw=label==null||label.length()==0?0:Math.min(f.stringWidth(label)+pad*2, bounds.width*2/5);
		if(lw>0)
			g.drawString(label, bounds.x+pad, cy, Graphics.LEFT|Graphics.VCENTER);
		int bx=bounds.x+lw, bw=bounds.width-lw-pad;
		int bh=f.getHeight()+GameEngine.lineSpacing*3;
		g.setColor(pressed?accentColor():(focused?accentColor():lineColor()));
		g.drawRoundRect(bx, cy-bh/2, bw, bh, pad, pad);
		int tx=bx+pad;
		// An Image icon is drawn before the text and moves the text right by its width plus pad.
		Object icon=selected<icons.size()?icons.elementAt(selected):null;
		if(icon instanceof Image){
			g.drawImage((Image)icon, tx, cy, Graphics.LEFT|Graphics.VCENTER);
			tx+=((Image)icon).getWidth()+pad;
		}
		g.setColor(disabled||!enabled?0x909090:textColor());
		if(selected<texts.size())
			g.drawString(texts.elementAt(selected), tx, cy, Graphics.LEFT|Graphics.VCENTER);
		// A fixed glyph marks the right end of the box.
		g.drawString("\u25be", bx+bw-pad, cy, Graphics.RIGHT|Graphics.VCENTER);
	}
}
