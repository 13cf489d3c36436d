/*
 * Holds a label, an optional id, an icon name and a check state, plus an ordered Vector of child
 * entries. As a button it paints its label centred in a frame from Component.paintFrame. ListPanel
 * reads count, get, the icon and the check state to show the children as menu rows. Every add
 * variant ends in add, which drops null entries.
 */
package ui.widget;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;

/**
 * A text button and a menu node: its items are the entries of the menu it heads. As a menu entry
 * it can carry an icon name (under /res/images/) and a check mark.
 */
public class Button3 extends Component {

	/**
	 * Stays -1 unless a constructor that takes an id sets it.
	 */
	public long id=-1;
	public String label;
	public String icon;
	public boolean checked=false;
	/**
	 * Set by setChecked; ListPanel draws a check box and flips checked on choice only when this is
	 * true.
	 */
	public boolean checkable=false;
	/**
	 * A non-empty list makes ListPanel open these entries instead of reporting this entry.
	 */
	final Vector<Button3> items=new Vector<Button3>();
	/**
	 * Cache filled by getIconImage; it stays null while icon is null.
	 */
	Image iconImage;

	public Button3(String label){
		this.label=label;
		focusable=true;
	}

	public Button3(long id, String label, String icon){
		this(label);
		this.id=id;
		this.icon=icon;
	}

	public Button3(long id, String label, String icon, ActionListener l){
		this(id, label, icon);
		listener=l;
	}

	public String getText(){
		return label;
	}

	public void setChecked(boolean b){
		// Any call also marks the entry checkable, so setChecked(false) still gives it an empty
		// check box.
		checked=b;
		checkable=true;
	}

	/** The icon named by icon, loaded once; null without one. */
	public Image getIconImage(){
		if(iconImage==null&&icon!=null){
			// Scaled to a square one font height on a side; a name starting with / is used as the
			// full path, so "ok.png" becomes /res/images/ok.png.
			int s=GameEngine.fontHeight;
			iconImage=GameEngine.newScaledImage(icon.startsWith("/")?icon:"/res/images/"+icon, s, s);
		}
		return iconImage;
	}

	// ---- menu entries

	public void clear(){
		items.removeAllElements();
	}

	public void add(Button3 b){
		if(b!=null)
			items.addElement(b);
	}

	public void addItem(Button3 b){
		add(b);
	}

	/** Adds a new entry with its own listener and returns it. */
	public Button3 addItem(int id, String label, ActionListener l){
		Button3 b=new Button3(id, label, null, l);
		add(b);
		return b;
	}

	public Button3 addMenuItem(int id, String label, ActionListener l){
		return addItem(id, label, l);
	}

	public void insert(int index, Button3 b){
		if(b==null)
			return;
		// Clamps the index, so -3 inserts first and an index past the end appends; insertElementAt
		// never sees an out-of-range index.
		if(index<0)
			index=0;
		if(index>items.size())
			index=items.size();
		items.insertElementAt(b, index);
	}

	public void remove(Button3 b){
		items.removeElement(b);
	}

	public int count(){
		return items.size();
	}

	public int size(){
		return items.size();
	}

	public Button3 get(int i){
		// Vector.elementAt throws when i is outside 0..count()-1.
		return items.elementAt(i);
	}

	// ---- as a button

	public int getPreferredHeight(){
		// Same height as a ListPanel row: font height plus four line spacings.
		return font().getHeight()+GameEngine.lineSpacing*4;
	}

	public int getPreferredWidth(){
		return font().stringWidth(label)+GameEngine.lineSpacing*6;
	}

	public void paint(Graphics g){
		if(!visible)
			return;
		paintFrame(g, bounds, pressed, enabled);
		Font f=font();
		g.setFont(f);
		// Pressed text uses a fixed colour that reads on the accent fill from paintFrame; disabled
		// text uses another fixed colour.
		g.setColor(pressed?0xffffff:(enabled?textColor():0x909090));
		if(label!=null)
			g.drawString(label, bounds.x+bounds.width/2, bounds.y+bounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
	}
}
