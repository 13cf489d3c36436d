/*
 * Keeps a path of opened submenus below root; current() is the last of them, and place, paint,
 * keys and taps all work on its entries. onAttached resets the path, scroll and highlight and
 * computes the bounds, so the list lays out against its parent only once it is attached to a
 * PanelView, through show or dispatchKey. Rows are all rowHeight tall and scroll is a pixel
 * offset, so a row index is (y - top + scroll) / rowHeight.
 */
package ui.widget;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;
import util.Point;
import util.Rect;
import util.KeyCodes;

/**
 * Shows the entries of a Button3 menu as a list: as a popup placed at an origin (layout 1), or
 * filling an area (layout 0). Choosing an entry with entries of its own opens them; choosing any
 * other entry closes the list and reports the entry to the entry's listener, else to the list's
 * listener, else to the owner. A tap outside a popup closes it.
 *
 * Anchors and alignments use bits 0-1 for horizontal and bits 2-3 for vertical placement, each 0
 * start, 1 centre, 2 end: 9 puts the list's bottom centre at the origin.
 */
public class ListPanel extends PanelView {

	/**
	 * Only bits 2-3 are read, for vertical placement inside the area in layout 0.
	 */
	public int align=0;
	/** 1 draws the list in the skin colours. */
	public int rootAlign=0;
	/** Non-zero opens the list with the first entry highlighted for key choice. */
	public int selectMode=0;
	/**
	 * Last fallback receiver of chosen entries; when null, onAttached takes it from the parent.
	 */
	PanelView owner;
	Button3 root;
	/**
	 * Submenus opened from root, outermost first; when it is empty, root's entries are shown.
	 */
	final Vector<Button3> path=new Vector<Button3>();
	int layout=1;
	Rect area;
	int originX, originY;
	int anchor=0;
	int style=0;
	/**
	 * Index of the highlighted row in current(), or -1 for none.
	 */
	int selected=-1;
	/**
	 * Pixels scrolled down from the first row; a drag keeps it within 0 and the content height
	 * minus the list height.
	 */
	int scroll=0;
	/**
	 * The y and scroll at touch down, so a drag scrolls by its distance from where it started.
	 */
	int dragY, dragScroll;

	public ListPanel(){
		// An unlabelled Button3 serves as the root menu that entries are added to.
		this(null, new Button3(""));
	}

	public ListPanel(PanelView owner){
		this(owner, new Button3(""));
	}

	public ListPanel(PanelView owner, Button3 root){
		super("");
		this.owner=owner;
		this.root=root;
		opaque=true;
	}

	public Button3 getRootItem(){
		return root;
	}

	public Button3 getButtons(){
		return root;
	}

	public Button3 getMenu(){
		return root;
	}

	/** 0 fills the area, 1 is a popup at the origin. */
	public void setLayout(int l){
		layout=l;
	}

	public void setArea(Rect r){
		area=r;
	}

	public void setOrigin(int x, int y){
		originX=x;
		originY=y;
	}

	public void setPosition(Point p){
		setOrigin(p.x, p.y);
	}

	public void setAnchor(int a){
		anchor=a;
	}

	/** 1 draws entries without frames, as a plain drop-down. */
	public void setStyle(int s){
		style=s;
	}

	public void setCommandMode(int m){
		selectMode=m;
	}

	public boolean isAttached(){
		return parent!=null;
	}

	Button3 current(){
		return path.isEmpty()?root:path.lastElement();
	}

	int rowHeight(){
		return font().getHeight()+GameEngine.lineSpacing*4;
	}

	public void show(PanelView over){
		if(over!=null)
			over.attach(this, true);
	}

	/** Attached to a view: starts at the top of the menu and takes its place. */
	public void onAttached(){
		path.removeAllElements();
		scroll=0;
		// The first row is highlighted only when selectMode is set, for key choice.
		selected=selectMode!=0?0:-1;
		if(owner==null&&parent instanceof PanelView)
			owner=(PanelView)parent;
		place();
		invalidate();
	}

	/** Computes the bounds from the layout, the origin or area, the anchor and the entries. */
	void place(){
		Component p=parent;
		Rect pb=p!=null?p.bounds:bounds;
		Font f=font();
		Button3 m=current();
		int pad=GameEngine.lineSpacing*3;
		int w=0;
		for(int i=0; i<m.count(); i++){
			Button3 b=m.get(i);
			// A row's width is its label plus a pad on each side, plus a font height and a pad for
			// an icon and the same again for a check box or submenu arrow; the widest row sets w.
			int iw=f.stringWidth(b.label)+pad*2;
			if(b.getIconImage()!=null)
				iw+=GameEngine.fontHeight+pad;
			if(b.checkable||b.count()>0)
				iw+=GameEngine.fontHeight+pad;
			w=Math.max(w, iw);
		}
		int h=m.count()*rowHeight();
		// Layout 0 takes the area's x and full width and shrinks only the height to fit the
		// entries.
		if(layout==0){
			Rect a=area!=null?area:pb;
			int ah=Math.min(h, a.height);
			int v=(align>>2)&3;
			// With a 300-high area at y 100 and 120 px of rows, v 1 gives y 190 and v 2 gives y
			// 280.
			int y=v==1?a.y+(a.height-ah)/2:v==2?a.y+a.height-ah:a.y;
			bounds.set(a.x, y, a.width, ah);
			return;
		}
		// At least twenty line spacings wide, and never wider or taller than the parent.
		w=Math.min(Math.max(w, GameEngine.lineSpacing*20), pb.width);
		h=Math.min(h, pb.height);
		int hx=anchor&3, vy=(anchor>>2)&3;
		// With anchor 9, origin 200,400, w 120 and h 80: hx is 1 and vy is 2, so x is 140 and y is
		// 320 before clamping.
		int x=hx==1?originX-w/2:hx==2?originX-w:originX;
		int y=vy==1?originY-h/2:vy==2?originY-h:originY;
		// Clamps so the whole popup stays inside the parent's bounds.
		x=Math.max(pb.x, Math.min(x, pb.x+pb.width-w));
		y=Math.max(pb.y, Math.min(y, pb.y+pb.height-h));
		bounds.set(x, y, w, h);
	}

	/** Chooses an entry: its own entries open, any other entry closes the list and is reported. */
	public void select(Button3 b){
		if(b==null)
			return;
		// An entry with children is pushed on path and opened instead of being reported; BACK pops
		// it.
		if(b.count()>0){
			path.addElement(b);
			selected=selectMode!=0?0:-1;
			scroll=0;
			place();
			invalidate();
			return;
		}
		// The check flips before the listener runs, so the listener sees the new state.
		if(b.checkable)
			b.checked=!b.checked;
		// Closes before reporting, so the list is already out of its parent when the listener
		// runs.
		if(isAttached())
			close();
		ActionListener l=b.listener;
		if(l==null)
			l=listener;
		if(l==null)
			l=owner;
		if(l!=null)
			l.onAction(b);
	}

	/** Opens the list over owner when needed, then handles the key. */
	public void dispatchKey(PanelView over, int key){
		if(!isAttached()){
			int old=selectMode;
			// selectMode is raised only during the attach so onAttached highlights row 0. Anchor 9
			// at over's bottom centre makes the list rise from that edge. The key that opens the
			// list is not handled further.
			selectMode=1;
			setLayout(1);
			setAnchor(9);
			setOrigin(over.bounds.x+over.bounds.width/2, over.bounds.y+over.bounds.height);
			show(over);
			selectMode=old;
			// Set again after selectMode is restored, so the highlight stays on the first row.
			selected=0;
			return;
		}
		onKeyPress(key);
	}

	public boolean onKeyPress(int key){
		Button3 m=current();
		if(key==KeyCodes.UP){
			// Wraps: UP from the first row, or from no highlight, goes to the last row.
			selected=selected<=0?m.count()-1:selected-1;
		}else if(key==KeyCodes.DOWN){
			selected=selected>=m.count()-1?0:selected+1;
		}else if(key==KeyCodes.SELECT){
			// SELECT with no highlight does nothing.
			if(selected>=0&&selected<m.count())
				select(m.get(selected));
		}else if(key==KeyCodes.BACK||key==KeyCodes.CLEAR){
			// BACK leaves one submenu level; at the root it closes the list.
			if(!path.isEmpty()){
				path.removeElementAt(path.size()-1);
				place();
			}else
				close();
		}else
			return false;
		ensureVisible();
		invalidate();
		return true;
	}

	void ensureVisible(){
		int rh=rowHeight();
		if(selected<0)
			return;
		// Scrolls by the least needed: up to the row's top, or down until the row's bottom meets
		// the list's bottom. Row 5 with 40 px rows in a 160-high list at scroll 0 gives scroll 80.
		if(selected*rh<scroll)
			scroll=selected*rh;
		else if((selected+1)*rh>scroll+bounds.height)
			scroll=(selected+1)*rh-bounds.height;
	}

	/** A popup takes every point, so a tap outside can close it. */
	public boolean acceptsPoint(int x, int y){
		// && binds tighter than ||: an attached popup takes every point, and in all other cases
		// only points inside bounds count.
		return layout==1&&isAttached()||bounds.contains(x, y);
	}

	public Component findTarget(int x, int y){
		// The list handles its own rows, so it never returns a child.
		return acceptsPoint(x, y)?this:null;
	}

	public boolean onTouchDown(int x, int y){
		dragY=y;
		dragScroll=scroll;
		return true;
	}

	public boolean onDragUpdate(int x, int y){
		int max=Math.max(0, current().count()*rowHeight()-bounds.height);
		// Moving the finger up 30 px from the press raises scroll by 30, clamped to 0..max.
		scroll=Math.max(0, Math.min(max, dragScroll-(y-dragY)));
		invalidate();
		return true;
	}

	public boolean onDragEnd(int x, int y){
		return true;
	}

	public boolean onTouchFocus(int x, int y){
		// RootView sends only taps without movement here; a tap outside the bounds closes the list
		// without choosing.
		if(!bounds.contains(x, y)){
			close();
			return true;
		}
		// With top 100, scroll 40 and 40 px rows, a tap at y 150 picks row (150-100+40)/40 = 2.
		int i=(y-bounds.y+scroll)/rowHeight();
		Button3 m=current();
		if(i>=0&&i<m.count())
			select(m.get(i));
		return true;
	}

	public void paint(Graphics g){
		Skin skin=GameEngine.skin;
		// rootAlign 1 uses the skin colours even outside day mode, unlike the Component helpers.
		int back=rootAlign==1&&skin!=null?skin.fillColor:backColor();
		int text=rootAlign==1&&skin!=null?skin.lineColor:textColor();
		int line=rootAlign==1&&skin!=null?skin.borderColor:lineColor();
		// Saved so that restore undoes the clip set below.
		g.save();
		g.setColor(back);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(line);
		g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
		g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		Font f=font();
		g.setFont(f);
		int rh=rowHeight();
		int pad=GameEngine.lineSpacing*3;
		Button3 m=current();
		for(int i=0; i<m.count(); i++){
			int y=bounds.y+i*rh-scroll;
			// Rows wholly above or below the visible bounds are skipped.
			if(y+rh<bounds.y||y>bounds.y+bounds.height)
				continue;
			Button3 b=m.get(i);
			if(i==selected||b.pressed){
				g.setColor(accentColor());
				g.fillRect(bounds.x, y, bounds.width, rh);
			}
			int x=bounds.x+pad;
			Image icon=b.getIconImage();
			if(icon!=null){
				g.drawImage(icon, x, y+rh/2, Graphics.LEFT|Graphics.VCENTER);
				x+=GameEngine.fontHeight+pad;
			}
			// The highlighted row's text uses a fixed colour over the accent fill; disabled text
			// uses another fixed colour.
			g.setColor(b.enabled?(i==selected?0xffffff:text):0x909090);
			g.drawString(b.label, x, y+rh/2, Graphics.LEFT|Graphics.VCENTER);
			int rx=bounds.x+bounds.width-pad;
			if(b.checkable){
				int s=GameEngine.fontHeight*2/3;
				// The box sits one pad in from the right edge; when checked, it is filled inset by
				// two pixels.
				g.drawRect(rx-s, y+(rh-s)/2, s, s);
				if(b.checked)
					g.fillRect(rx-s+2, y+(rh-s)/2+2, s-3, s-3);
			}else if(b.count()>0){
				g.drawString(">", rx, y+rh/2, Graphics.RIGHT|Graphics.VCENTER);
			}
			// Separators go between rows, so the first row has none; style 1 drops them all.
			if(style!=1&&i>0){
				g.setColor(line);
				g.drawLine(bounds.x+pad, y, bounds.x+bounds.width-pad, y);
			}
		}
		g.restore();
	}

	public void paintOverlay(Graphics g){
	}

	public void close(){
		// Clears path even when the list is not attached, then removes the list from its parent if
		// it has one.
		path.removeAllElements();
		super.close();
	}

	public void destroy(){
		close();
		super.destroy();
	}
}
