/*
 * Holds one list row as a LayoutNode whose children are the row's items, plus an optional leading
 * icon drawn outside that flow. The item methods build a TextLabel or IconNode through text() or
 * icon() and pass it to put(). put() replaces the item with the same key, overwrites or pads up to
 * a column, or inserts, and then invalidates the row and requests a repaint. layout, paint and
 * dispatchClick all shift by the icon width plus GameEngine.lineSpacing, so the three must agree
 * on that offset.
 */
package ui.widget;

import java.util.Vector;

import app.ui.Graphics;
import app.ui.Image;
import app.ui2.IconNode;
import app.ui2.LayoutNode;
import app.ui2.TextLabel;
import game.engine.GameEngine;

/**
 * One row of a list: a flow of ui2 items (text labels and icons, each named by a key) after an
 * optional row icon. Items are addressed by column index or key. A row can hold child rows.
 *
 * Item arguments, in order: key, border bytes, layout mode (2 pins the item to the right), then
 * the text or image, alignment (ui2 Style.align bits), text colour and selected-text colour (0 or
 * -1 for the default colour), wrap, font type (0 secondary, else default), padding bytes and width
 * (Style.width); icons end with their width and height.
 */
public class TreeNode {

	public Object data;
	public boolean checked=false;
	public boolean expanded=true;
	public final LayoutNode row=new LayoutNode();
	Image icon;
	Vector<TreeNode> nodes;

	public TreeNode(){
	}

	public TreeNode(String caption, Object data){
		this.data=data;
		// A null or empty caption adds no item, so getCaption returns null until setCaption is
		// called.
		if(caption!=null&&caption.length()>0)
			setCaption(caption);
	}

	/** Sets the text of the "caption" item, adding it when missing. */
	public void setCaption(String text){
		LayoutNode n=row.findChildById("caption");
		if(n instanceof TextLabel)
			((TextLabel)n).setText(text);
		else
			insertItem(0, "caption", 0, 0, text, 0, -1, -1, false, 1, 0, 0);
	}

	public String getCaption(){
		LayoutNode n=row.findChildById("caption");
		return n instanceof TextLabel?((TextLabel)n).text:null;
	}

	/** Adds a full-width text line; level indents it. */
	public void addEntry(Object key, int level, String text, int fontType, int color, int color2, boolean wrap){
		// level<<24 puts the indent level into the top byte of the padding bytes, and width -1 is
		// passed as the Style width.
		TextLabel t=text(key!=null?key.toString():null, 0, 0, text, 0, color, color2, wrap, fontType, level<<24, -1);
		t.wrapsLine=true;
		row.appendChild(t);
		row.invalidate();
	}

	/** Replaces the text item named key, or inserts a new one at index. */
	public void insertItem(int index, String key, int border, int layoutMode, String text, int align, int color, int color2, boolean wrap, int fontType, int padding, int width){
		put(index, key, text(key, border, layoutMode, text, align, color, color2, wrap, fontType, padding, width), false);
	}

	/** Sets the text item of a column, replacing what the column held. */
	public void setTextColumn(int col, String key, int border, int layoutMode, String text, int align, int color, int color2, boolean wrap, int fontType, int padding){
		// With replaceColumn true, a missing key overwrites whatever item sits at col, or pads the
		// row with fillers up to col.
		put(col, key, text(key, border, layoutMode, text, align, color, color2, wrap, fontType, padding, 0), true);
	}

	/** Adds an icon item (or replaces the one named key) and returns it. */
	public LayoutNode addIconItem(String key, int border, int layoutMode, Image img, int align, boolean wrap, int w, int h){
		IconNode n=icon(key, border, layoutMode, img, align, wrap, w, h);
		// Passing the child count as the index appends the icon at the end, unless an item named
		// key already exists and is replaced in place.
		put(row.getChildCount(), key, n, false);
		return n;
	}

	/** Sets the icon item of a column and returns it. */
	public LayoutNode setImageColumn(int col, String key, int border, int layoutMode, Image img, int align, boolean wrap, int w, int h){
		IconNode n=icon(key, border, layoutMode, img, align, wrap, w, h);
		put(col, key, n, true);
		return n;
	}

	public Image getItemIcon(String key){
		LayoutNode n=row.findChildById(key);
		return n instanceof IconNode?((IconNode)n).icon:null;
	}

	public void setIconByName(String key, Image img){
		LayoutNode n=row.findChildById(key);
		if(n instanceof IconNode){
			((IconNode)n).icon=img;
			GameEngine.requestRepaint();
		}
	}

	/** Removes the items from column col on. */
	public void clearFrom(int col){
		// setChildCount cuts off the trailing items. A col at or past the end removes nothing, but
		// the row is still invalidated.
		if(col<row.getChildCount())
			row.setChildCount(col);
		row.invalidate();
	}

	/** The icon drawn before the items. */
	public void setIcon(Image img){
		icon=img;
		row.invalidate();
	}

	public void clearSelection(){
		checked=false;
	}

	// ---- child rows

	public int childCount(){
		return nodes==null?0:nodes.size();
	}

	public TreeNode childAt(int i){
		// Call only with i below childCount(); with no child list, nodes is null and this throws a
		// NullPointerException.
		return nodes.elementAt(i);
	}

	// ---- layout and paint

	/** Lays the row out for a width and returns its height. */
	public int layout(int width){
		// The icon and a gap of lineSpacing are taken from the width before the items are laid
		// out, matching the shift in paint and dispatchClick.
		int iw=icon!=null?icon.getWidth()+GameEngine.lineSpacing:0;
		row.layout(width-iw);
		// The row is as tall as the taller of the item flow and the icon.
		return Math.max(row.getHeight(), icon!=null?icon.getHeight():0);
	}

	/** Paints the row at x, y; selected rows use each item's selected-text colour. */
	public void paint(Graphics g, int x, int y, int width, int height){
		int iw=0;
		if(icon!=null){
			// The icon's vertical centre is placed at the middle of the given height.
			g.drawImage(icon, x, y+height/2, Graphics.LEFT|Graphics.VCENTER);
			iw=icon.getWidth()+GameEngine.lineSpacing;
		}
		// Resetting bounds to the origin makes the draw position depend only on the x+iw and y
		// passed to draw.
		row.bounds.x=0;
		row.bounds.y=0;
		row.draw(g, x+iw, y, width-iw, height);
	}

	/** Hands a tap at x, y (relative to the row's top-left) to the item under it. */
	public boolean dispatchClick(int x, int y){
		int iw=icon!=null?icon.getWidth()+GameEngine.lineSpacing:0;
		// Removes the icon offset so the coordinates match the item flow that row laid out.
		return row.dispatchClick(x-iw, y);
	}

	// ---- helpers

	void put(int index, String key, LayoutNode n, boolean replaceColumn){
		// A key match always wins over the index: an existing item with the same id is swapped at
		// its own position.
		LayoutNode old=key!=null?row.findChildById(key):null;
		if(old!=null){
			row.setChild(n, row.children.indexOf(old));
		}else if(replaceColumn&&index<row.getChildCount()){
			row.setChild(n, index);
		}else{
			// Pads with width-1 fillers. For example, a row of 1 item and setTextColumn(3, ...)
			// appends fillers at 1 and 2, then inserts the new item at 3, giving 4 children.
			while(replaceColumn&&row.getChildCount()<index){
				LayoutNode filler=new LayoutNode();
				filler.style.width=1;
				row.appendChild(filler);
			}
			// A negative index, or one past the end, appends instead of throwing.
			if(index<0||index>row.getChildCount())
				index=row.getChildCount();
			row.children.insertElementAt(n, index);
		}
		row.invalidate();
		GameEngine.requestRepaint();
	}

	static TextLabel text(String key, int border, int layoutMode, String text, int align, int color, int color2, boolean wrap, int fontType, int padding, int width){
		TextLabel t=new TextLabel();
		if(key!=null)
			t.id=key;
		t.text=text==null?"":text;
		t.style.border=border;
		t.style.layoutMode=layoutMode;
		t.style.align=align;
		// A colour of 0 is stored as -1 so it draws in the default colour, and -1 passes through
		// unchanged.
		t.style.textColor=color==0?-1:color;
		t.style.wrap=wrap;
		t.style.fontType=fontType;
		t.style.padding=padding;
		t.style.width=width;
		return t;
	}

	static IconNode icon(String key, int border, int layoutMode, Image img, int align, boolean wrap, int w, int h){
		IconNode n=new IconNode();
		if(key!=null)
			n.id=key;
		n.icon=img;
		n.style.border=border;
		n.style.layoutMode=layoutMode;
		n.style.align=align;
		n.style.iconIndex=0;
		// The icon's size goes into its bounds rather than its style.
		n.bounds.width=w;
		n.bounds.height=h;
		return n;
	}
}
