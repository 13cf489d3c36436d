/*
 * Owns a child list kept sorted by zOrder; painting walks it first to last and hit testing walks
 * it last to first. Layout flows from setBounds through onResize and relayout to the onSelected
 * hook, so a subclass can lay out by overriding any of these. Keys go down the chain of focused
 * children, and actions come up through onAction to the forward target or the enclosing listener.
 * Adding a child panel calls its onAttached, removing it calls onHide, and destroy tears down
 * child panels before the panel leaves its parent.
 */
package ui.widget;

import java.util.Vector;

import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;
import util.Rect;

/**
 * A container view. Children are painted in z-order (then insertion order) over the panel's own
 * paint, and gestures go to the topmost child that accepts the point before the panel's own hooks
 * (onTouchDown, onDragUpdate, onDragEnd, onTouchFocus, onDoubleTap, onRelease) see them. A widget
 * without a listener reports to the panel's onAction.
 */
public class PanelView extends Component implements ActionListener, ViewContainer {

	/** Close icon shared by list rows: a cross in a circle. */
	public static Image closeIcon=makeCloseIcon();

	public String title;
	public boolean opaque=false;
	public int topInset=0;
	public int reservedHeight=0;
	/**
	 * Separate from visible: draw and findTarget skip hidden panels, and isShown also needs a
	 * parent.
	 */
	public boolean hidden=false;
	public boolean dockSelectable=true;
	public boolean acceptsFocus=true;
	public boolean swipeEnabled=true;
	public boolean leftDock=true;
	public boolean rightDock=true;
	public int dockMode=0;
	public int flags=0;
	/** Commands this panel offers in a dock. */
	public Vector items=new Vector();
	/**
	 * Kept sorted by sortChildren; the last element is the topmost.
	 */
	public Vector<Component> children=new Vector<Component>();
	public boolean destroyed=false;
	/** Receives actions this panel does not handle itself (see forwardActionsTo). */
	ActionListener forward=null;
	/** The child that gets keys first. */
	Component focus=null;

	public PanelView(){
		this(null);
	}

	public PanelView(String title){
		this.title=title;
		focusable=true;
	}

	public void setTitle(String t){
		title=t;
		invalidate();
	}

	public int getWidth(){
		return bounds.width;
	}

	public int getHeight(){
		return bounds.height;
	}

	public void setFlag(int flag, boolean on){
		if(on)
			flags|=flag;
		else
			flags&=~flag;
	}

	// ---- layout

	/** Sets the bounds; a change of size reaches onResize. */
	public void setBounds(int x, int y, int w, int h){
		// A move at the same size still calls relayout, so layout always runs after setBounds.
		boolean resized=w!=bounds.width||h!=bounds.height;
		bounds.set(x, y, w, h);
		if(resized)
			onResize(w, h);
		else
			relayout();
	}

	public void onResize(int w, int h){
		relayout();
	}

	/** Lays the children out; by default the onSelected hook does it. */
	public void relayout(){
		onSelected();
	}

	/** Layout hook, also run when the panel becomes the selected page of a tab panel. */
	public void onSelected(){
	}

	public void commitLayout(){
		invalidate();
	}

	public void refresh(){
		relayout();
		invalidate();
	}

	/** Per-frame hook, run before each paint while the panel is shown; passed on to child panels. */
	public void onUpdate(){
		// Only visible child panels get the per-frame hook; plain widgets have none.
		for(int i=0; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(c instanceof PanelView&&c.visible)
				((PanelView)c).onUpdate();
		}
	}

	// ---- painting

	/** Paints the panel, then its overlay (children by default). */
	public void draw(Graphics g){
		if(!visible||hidden)
			return;
		// The overlay comes after paint, so the children draw over the panel's own content.
		paint(g);
		paintOverlay(g);
	}

	/** The panel itself; an opaque panel fills its bounds with the background colour. */
	public void paint(Graphics g){
		if(opaque){
			g.setColor(backColor());
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	/** Paints the children in z-order. */
	public void paintOverlay(Graphics g){
		for(int i=0; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(!c.visible)
				continue;
			if(c instanceof PanelView)
				((PanelView)c).draw(g);
			else
				c.paint(g);
		}
	}

	public boolean isVisibleFlag(){
		return visible&&!hidden;
	}

	public void setShown(boolean b){
		hidden=!b;
		invalidate();
	}

	/** Shown means attached to a container and not hidden. */
	public boolean isShown(){
		return !hidden&&parent!=null;
	}

	public void hide(){
		setShown(false);
	}

	// ---- children

	public void addChild(Component c){
		addChild(c, false, c.zOrder);
	}

	/** Adds a child at z-order z; with focus it also takes the keys. */
	public void addChild(Component c, boolean focus, int z){
		if(c==null)
			return;
		// A child moved from another panel is first removed there, so it never sits in two lists.
		if(c.parent instanceof PanelView&&c.parent!=this)
			((PanelView)c.parent).removeChild(c);
		c.zOrder=z;
		// Adding a child that is already present only updates its zOrder and sorts again.
		if(!children.contains(c))
			children.addElement(c);
		c.parent=this;
		sortChildren();
		if(focus)
			setFocus(c);
		// Runs after parent is set and sorting is done, so ListPanel.place can read the parent's
		// bounds.
		if(c instanceof PanelView)
			((PanelView)c).onAttached();
		invalidate();
	}

	/** Adds a child view; a popup (true) is put on top and takes the keys. */
	public void attach(Component c, boolean popup){
		// Integer.MAX_VALUE puts a newly added popup above everything, including earlier popups,
		// since it is appended last.
		addChild(c, popup, popup?Integer.MAX_VALUE:c.zOrder);
	}

	public void detach(Component c){
		removeChild(c);
	}

	/** Registers a child widget; selected also gives it the keys. */
	public void setSelectedView(Component c, boolean selected){
		addChild(c, selected, c.zOrder);
	}

	public void removeChild(Component c){
		if(c==null)
			return;
		if(children.removeElement(c)){
			// parent is cleared only if it still points here, so a child already moved elsewhere
			// keeps its new parent.
			if(c.parent==this)
				c.parent=null;
			if(focus==c)
				focus=null;
			// A removed child panel gets onHide; plain widgets get no hook.
			if(c instanceof PanelView)
				((PanelView)c).onHide();
			invalidate();
		}
	}

	public void removeListener(Component c){
		removeChild(c);
	}

	/** Orders children by zOrder; equal values keep their order. */
	public void sortChildren(){
		// Stable insertion sort: zOrders 2,0,2,1 become 0,1,2,2, with the two 2s in their old
		// order.
		for(int i=1; i<children.size(); i++){
			Component c=children.elementAt(i);
			int j=i-1;
			while(j>=0&&children.elementAt(j).zOrder>c.zOrder){
				children.setElementAt(children.elementAt(j), j+1);
				j--;
			}
			children.setElementAt(c, j+1);
		}
	}

	/** Moves a child above its siblings. */
	public void bringToFront(Component c){
		if(c==null||!children.contains(c))
			return;
		// The child takes the highest zOrder among its siblings and goes last, so it ends above
		// others with that value without another sort.
		int top=c.zOrder;
		for(int i=0; i<children.size(); i++)
			top=Math.max(top, children.elementAt(i).zOrder);
		children.removeElement(c);
		c.zOrder=top;
		children.addElement(c);
		invalidate();
	}

	public ViewContainer getParentView(){
		return parent instanceof ViewContainer?(ViewContainer)parent:null;
	}

	/** The root while attached, else null. */
	public RootView getRootView(){
		return getRoot();
	}

	/** The panel that has the input focus on the display. */
	public PanelView getFocusedView(){
		RootView r=getRoot();
		return r!=null?r.getFocusView():null;
	}

	public void setFocus(Component c){
		if(focus==c)
			return;
		// Clears the old child's flag so that only one child shows as focused.
		if(focus!=null)
			focus.focused=false;
		focus=c;
		if(c!=null)
			c.focused=true;
		invalidate();
	}

	public Component getFocus(){
		return focus;
	}

	/** Hands actions this panel leaves unhandled to another panel. */
	public void forwardActionsTo(PanelView p){
		forward=p;
	}

	public void setLeftDock(boolean b){
		leftDock=b;
	}

	public void setRightDock(boolean b){
		rightDock=b;
	}

	// ---- lifecycle

	/** Called when the panel is put into a container. */
	public void onAttached(){
	}

	public void onShow(){
	}

	public void onHide(){
	}

	/** Removes the panel from its container. */
	public void close(){
		if(parent instanceof PanelView)
			((PanelView)parent).removeChild(this);
	}

	public void destroy(){
		if(destroyed)
			return;
		destroyed=true;
		// Walked from the end because each destroy removes that child from this list; a forward
		// walk would skip entries.
		for(int i=children.size()-1; i>=0; i--){
			Component c=children.elementAt(i);
			if(c instanceof PanelView)
				c.destroy();
		}
		if(parent instanceof PanelView)
			((PanelView)parent).removeChild(this);
	}

	public boolean isDestroyed(){
		return destroyed;
	}

	// ---- input

	/** Unhandled actions go to the panel set with forwardActionsTo, else to the enclosing panel. */
	public void onAction(Component c){
		ActionListener l=forward;
		if(l==null)
			l=findActionListener();
		// The l!=this check stops a panel forwarded to itself from calling itself endlessly.
		if(l!=null&&l!=this)
			l.onAction(c);
	}

	/**
	 * The widget or panel that handles a gesture starting at x, y: the topmost visible child that
	 * accepts the point, else this panel when it accepts it.
	 */
	public Component findTarget(int x, int y){
		// Walks from the topmost child down; a child panel that accepts the point but finds no
		// target lets lower siblings try.
		for(int i=children.size()-1; i>=0; i--){
			Component c=children.elementAt(i);
			if(!c.visible||(c instanceof PanelView&&((PanelView)c).hidden)||!c.acceptsPoint(x, y))
				continue;
			// A disabled widget is passed over, so a lower sibling or this panel gets the point.
			if(c instanceof PanelView){
				Component t=((PanelView)c).findTarget(x, y);
				if(t!=null)
					return t;
			}else if(c.enabled)
				return c;
		}
		return acceptsPoint(x, y)?this:null;
	}

	/** Keys go to the focused child first, then to onKeyPress. */
	public boolean dispatchKey(int key){
		Component f=focus;
		// An invisible focused child is bypassed; a nested panel passes the key down its own focus
		// chain first.
		if(f!=null&&f.visible){
			if(f instanceof PanelView){
				if(((PanelView)f).dispatchKey(key))
					return true;
			}else if(f.onKey(key))
				return true;
		}
		return onKeyPress(key);
	}

	public boolean onKeyPress(int key){
		return false;
	}

	/** Typed characters go to the focused child. */
	public boolean dispatchChar(char ch){
		Component f=focus;
		if(f==null||!f.visible)
			return false;
		return f instanceof PanelView?((PanelView)f).dispatchChar(ch):f.onChar(ch);
	}

	public boolean onTouchDown(int x, int y){
		return false;
	}

	public boolean onDragUpdate(int x, int y){
		return false;
	}

	public boolean onDragEnd(int x, int y){
		return false;
	}

	/** A tap; by default it asks for focus through onFocusRequest. */
	public boolean onTouchFocus(int x, int y){
		return onFocusRequest(x, y);
	}

	/** A tap asking for focus; the panel becomes the focused view. */
	public boolean onFocusRequest(int x, int y){
		RootView r=getRoot();
		if(r!=null&&acceptsFocus)
			r.setSubViewFocus(this);
		// Returns false even when focus moves, so the tap is not consumed.
		return false;
	}

	/** A double tap; unhandled ones go to the enclosing view. */
	public boolean onDoubleTap(int x, int y){
		ViewContainer p=getParentView();
		// Stops below the root, so a double tap never reaches RootView's own handler.
		return p!=null&&!(p instanceof RootView)&&p.onDoubleTap(x, y);
	}

	public boolean onLongPress(int x, int y){
		return false;
	}

	public boolean onRelease(int x, int y){
		return false;
	}

	public boolean onScroll(int x, int y, int delta){
		return false;
	}

	public boolean onPointerMove(int x, int y){
		return false;
	}

	public boolean onDrop(int x, int y){
		return false;
	}

	public void onScale(float amount){
	}

	/**
	 * A bar of commands at the bottom of a view: a back label on the left, a text in the middle
	 * and the command buttons on the right.
	 */
	public static class Dock {
		public final Rect bounds=new Rect(0,0,0,0);
		public String backLabel;
		public String text;
		public final Vector<Button3> buttons=new Vector<Button3>();
		final Vector<Rect> slots=new Vector<Rect>();
		final Rect backSlot=new Rect(0,0,0,0);

		public static int height(){
			return font().getHeight()*2;
		}

		public void layout(int x, int y, int w){
			bounds.set(x, y, w, height());
			int pad=GameEngine.lineSpacing*2;
			// The back slot runs from the left edge, as wide as the label plus four pads, or zero
			// wide without a label.
			backSlot.set(x, y, backLabel!=null?font().stringWidth(backLabel)+pad*4:0, bounds.height);
			slots.removeAllElements();
			int rx=x+w;
			// Buttons are packed from the right edge with the last one rightmost; inserting each
			// slot at 0 keeps slots in button order. With x 0, w 300 and widths 60 then 80, the
			// slots start at 160 and 220.
			for(int i=buttons.size()-1; i>=0; i--){
				Button3 b=buttons.elementAt(i);
				int bw=font().stringWidth(b.label)+pad*4;
				rx-=bw;
				slots.insertElementAt(new Rect(rx, y, bw, bounds.height), 0);
			}
		}

		public void paint(Graphics g){
			g.setColor(lineColor());
			// The bar is filled with the line colour, and the text is drawn over it.
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setFont(font());
			g.setColor(textColor());
			int cy=bounds.y+bounds.height/2;
			if(backLabel!=null)
				g.drawString(backLabel, backSlot.x+backSlot.width/2, cy, Graphics.HCENTER|Graphics.VCENTER);
			// Bounded by both sizes, since buttons can change after layout.
			for(int i=0; i<slots.size()&&i<buttons.size(); i++){
				Rect r=slots.elementAt(i);
				Button3 b=buttons.elementAt(i);
				if(b.pressed){
					g.setColor(accentColor());
					g.fillRect(r.x, r.y, r.width, r.height);
				}
				g.setColor(b.enabled?textColor():0x909090);
				g.drawString(b.label, r.x+r.width/2, cy, Graphics.HCENTER|Graphics.VCENTER);
			}
			if(text!=null){
				g.setColor(textColor());
				g.drawString(text, bounds.x+bounds.width/2, cy, Graphics.HCENTER|Graphics.VCENTER);
			}
		}

		/** -1 for the back label, a button index, -2 for the rest of the bar. */
		public int hit(int x, int y){
			// The back label is tested first, so it wins wherever it overlaps a button slot.
			if(backLabel!=null&&backSlot.contains(x, y))
				return -1;
			for(int i=0; i<slots.size(); i++)
				if(slots.elementAt(i).contains(x, y))
					return i;
			return -2;
		}
	}

	static Image makeCloseIcon(){
		// At least 16 pixels, else one font height.
		int size=Math.max(16, GameEngine.fontHeight);
		Image img=Image.createImage(size, size);
		// Cleared to transparent first, so only the circle shows.
		img.getBitmap().eraseColor(0);
		Graphics g=img.getGraphics();
		g.setColor(0xffc03030);
		g.fillRoundRect(0, 0, size, size, size, size);
		g.setColor(0xffffffff);
		// The cross arms start a quarter of the size in from each corner; at 32 pixels they run
		// from 8,8 to 24,24.
		int m=size/4;
		g.drawLine(m, m, size-m, size-m);
		g.drawLine(size-m, m, m, size-m);
		return img;
	}
}
