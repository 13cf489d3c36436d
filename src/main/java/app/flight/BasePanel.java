/*
 * Shows a set of pages one at a time, between a title bar and tab row at the top and a dock at the
 * bottom, and routes taps, swipes and keys among the tabs, the dock and the page. addPanelView
 * adds pages hidden, and selectTab makes one visible, lays it out, rebuilds the dock from that
 * page's Button3 items through refreshTabs and reports the change. relayout places the tab slots
 * and the dock first, so the page gets the space between the bars and the dock's top. A touch is
 * recorded in onTouchDown, any drag cancels a dock press, and the release acts in onTouchFocus or
 * onDragEnd.
 */
package app.flight;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.PanelView;
import ui.widget.RootView;
import util.KeyCodes;
import util.Rect;

/**
 * A panel of tabbed pages: a title bar, a row of tabs, the selected page, and a dock with a back
 * label and the selected page's commands (its items). A horizontal swipe over the page changes the
 * tab when the page allows swiping. Back cancels the panel when it is a screen; a panel that is not
 * closable is only closed, so it can be shown again.
 */
public class BasePanel extends PanelView {

	public boolean modal=false;
	public boolean closable=true;
	public boolean closeOnSwipe=true;
	public boolean scrollable=true;
	final Vector<String> titles=new Vector<String>();
	final Vector<PanelView> pages=new Vector<PanelView>();
	/**
	 * -1 means no page yet, so the first addPanelView selects index 0 whatever its select flag
	 * says.
	 */
	int selected=-1;
	TabBar.ChangeListener tabListener;
	final PanelView.Dock dock=new PanelView.Dock();
	/**
	 * One rectangle per title, in the same order as titles and pages; rebuilt by layoutBars and
	 * read by paint and by the tap hit test.
	 */
	final Vector<Rect> tabSlots=new Vector<Rect>();
	/**
	 * Shifts every tab slot left by this many pixels.
	 */
	int tabScroll=0;
	int dragX, dragY;
	/**
	 * Index of the pressed dock button; onTouchFocus treats -1 as the back label, and -3 means
	 * nothing is pressed.
	 */
	int pressedDock=-3;

	public BasePanel(String title){
		super(title);
		opaque=true;
		dock.backLabel=GameEngine.getString(131);
	}

	public void setTabListener(TabBar.ChangeListener l){
		tabListener=l;
	}

	/** Adds a page under a tab; selected (or the first page) becomes the shown one. */
	public void addPanelView(String title, PanelView page, boolean select){
		titles.addElement(title);
		pages.addElement(page);
		// A page starts hidden so that only the selected one paints; selectTab turns visibility on
		// and off.
		page.visible=false;
		addChild(page);
		if(select||selected<0)
			selectTab(pages.size()-1);
		else
			relayout();
	}

	public int getSelectedIndex(){
		return selected;
	}

	public PanelView getSelectedPage(){
		return selected>=0&&selected<pages.size()?pages.elementAt(selected):null;
	}

	/** Shows page index and reports the change to the tab listener. */
	public void selectTab(int index){
		if(index<0||index>=pages.size())
			return;
		// old and prev must be read before selected changes, because getSelectedPage reads
		// selected.
		int old=selected;
		PanelView prev=getSelectedPage();
		selected=index;
		PanelView p=pages.elementAt(index);
		// Reselecting the current index skips onHide and onShow but still lays out, refreshes and
		// repaints.
		if(prev!=null&&prev!=p){
			prev.visible=false;
			prev.onHide();
		}
		p.visible=true;
		setFocus(p);
		relayout();
		p.refresh();
		// onShow runs only once the panel is attached to a root; otherwise BasePanel.onShow covers
		// the page when the panel is shown later.
		if(prev!=p&&getRoot()!=null)
			p.onShow();
		refreshTabs();
		// The listener gets the new index first and the old one second; old is -1 on the very
		// first selection.
		if(old!=index&&tabListener!=null)
			tabListener.onTabChanged(index, old);
		invalidate();
	}

	/** Takes up the tab titles and the selected page's commands again. */
	public void refreshTabs(){
		// The dock list is rebuilt from scratch, and it takes only the Button3 items of a page
		// that has rightDock set.
		dock.buttons.removeAllElements();
		PanelView p=getSelectedPage();
		if(p!=null&&p.rightDock){
			for(int i=0; i<p.items.size(); i++)
				if(p.items.elementAt(i) instanceof Button3)
					dock.buttons.addElement((Button3)p.items.elementAt(i));
		}
		layoutBars();
		invalidate();
	}

	int titleHeight(){
		// A title bar appears only when the panel sits directly under the RootView, and it is two
		// font lines high.
		return parent instanceof RootView?font().getHeight()*2:0;
	}

	int tabHeight(){
		// The tab row takes no height when there is only a single page.
		return pages.size()>1?font().getHeight()*2:0;
	}

	void layoutBars(){
		int th=titleHeight();
		int tabH=tabHeight();
		tabSlots.removeAllElements();
		// Tabs run left to right, each as wide as its text plus pad on both sides; for example,
		// lineSpacing 2 gives pad 6, so a 40-pixel title gets a 52-pixel slot.
		int x=bounds.x-tabScroll;
		int pad=GameEngine.lineSpacing*3;
		for(int i=0; i<titles.size(); i++){
			int w=font().stringWidth(titles.elementAt(i))+pad*2;
			tabSlots.addElement(new Rect(x, bounds.y+th, w, tabH));
			x+=w;
		}
		// The dock sits on the bottom edge, and its bounds.y becomes the lower limit for the page
		// in relayout.
		dock.layout(bounds.x, bounds.y+bounds.height-PanelView.Dock.height(), bounds.width);
	}

	public void relayout(){
		// The bars must be laid out first, because the page height is measured up to
		// dock.bounds.y.
		layoutBars();
		PanelView p=getSelectedPage();
		if(p!=null){
			int top=bounds.y+titleHeight()+tabHeight();
			// For example, with bounds.y 0, font height 10, two pages and a RootView parent, top
			// is 40; a dock at y 360 leaves the page 320 pixels high.
			p.setBounds(bounds.x, top, bounds.width, dock.bounds.y-top);
		}
	}

	public void setBounds(int x, int y, int w, int h){
		bounds.set(x, y, w, h);
		relayout();
	}

	public void onShow(){
		PanelView p=getSelectedPage();
		if(p!=null){
			p.refresh();
			p.onShow();
		}
	}

	public void paint(Graphics g){
		// The panel background is painted first, and the title bar and tabs are drawn over it.
		super.paint(g);
		Font f=font();
		g.setFont(f);
		int th=titleHeight();
		if(th>0){
			g.setColor(lineColor());
			g.fillRect(bounds.x, bounds.y, bounds.width, th);
			g.setColor(textColor());
			if(title!=null)
				g.drawString(title, bounds.x+GameEngine.lineSpacing*2, bounds.y+th/2, Graphics.LEFT|Graphics.VCENTER);
		}
		for(int i=0; i<tabSlots.size(); i++){
			Rect r=tabSlots.elementAt(i);
			if(i==selected){
				g.setColor(accentColor());
				// The selected tab is underlined with a strip lineSpacing thick along the bottom
				// of its slot.
				g.fillRect(r.x, r.y+r.height-GameEngine.lineSpacing, r.width, GameEngine.lineSpacing);
			}
			g.setColor(textColor());
			g.drawString(titles.elementAt(i), r.x+r.width/2, r.y+r.height/2, Graphics.HCENTER|Graphics.VCENTER);
		}
	}

	public void paintOverlay(Graphics g){
		super.paintOverlay(g);
		// The dock is painted in the overlay pass so that it stays above the page's children.
		dock.paint(g);
	}

	// ---- input

	public Component findTarget(int x, int y){
		// Taps on the dock or above the page land on the panel itself rather than on a child, so
		// that onTouchFocus can handle tabs and dock buttons.
		if(dock.bounds.contains(x, y)||y<bounds.y+titleHeight()+tabHeight())
			return acceptsPoint(x, y)?this:null;
		return super.findTarget(x, y);
	}

	public boolean onTouchDown(int x, int y){
		dragX=x;
		dragY=y;
		// Only real buttons (index 0 and up) get the pressed look; the back label (-1) gets none.
		pressedDock=dock.bounds.contains(x, y)?dock.hit(x, y):-3;
		if(pressedDock>=0)
			dock.buttons.elementAt(pressedDock).pressed=true;
		invalidate();
		return true;
	}

	public boolean onDragUpdate(int x, int y){
		// Any drag cancels a dock press, so a swipe that starts on a button does not fire it.
		releaseDock();
		return true;
	}

	/** A horizontal swipe changes the tab; past the first tab it may close the panel. */
	public boolean onDragEnd(int x, int y){
		releaseDock();
		int dx=x-dragX;
		PanelView p=getSelectedPage();
		// A swipe needs a horizontal move more than twice the vertical one and longer than 8
		// lineSpacing; with lineSpacing 2, dx -30 and dy 10 pass both tests and go to the next
		// tab.
		if(Math.abs(dx)>Math.abs(y-dragY)*2&&Math.abs(dx)>GameEngine.lineSpacing*8&&(p==null||p.swipeEnabled)){
			// selectTab ignores indexes out of range, so a left swipe on the last tab does
			// nothing.
			if(dx<0)
				selectTab(selected+1);
			else if(selected>0)
				selectTab(selected-1);
			else if(closeOnSwipe)
				back();
		}
		return true;
	}

	void releaseDock(){
		if(pressedDock>=0&&pressedDock<dock.buttons.size())
			dock.buttons.elementAt(pressedDock).pressed=false;
		pressedDock=-3;
	}

	public boolean onTouchFocus(int x, int y){
		// The hit is saved before releaseDock resets pressedDock to -3.
		int hit=pressedDock;
		releaseDock();
		if(dock.bounds.contains(x, y)){
			if(hit==-1)
				back();
			else if(hit>=0&&hit<dock.buttons.size())
				fireCommand(dock.buttons.elementAt(hit));
			// A tap inside the dock is consumed even when it hit no button.
			return true;
		}
		for(int i=0; i<tabSlots.size(); i++){
			if(tabSlots.elementAt(i).contains(x, y)){
				selectTab(i);
				return true;
			}
		}
		return super.onTouchFocus(x, y);
	}

	/** A dock command goes to its listener, else to the selected page. */
	void fireCommand(Button3 b){
		// The button's own listener wins, and the page hears about the button only when the button
		// has no listener.
		if(b.listener!=null)
			b.listener.onAction(b);
		else if(getSelectedPage()!=null)
			getSelectedPage().onAction(b);
	}

	public boolean onKeyPress(int key){
		if(key==KeyCodes.BACK){
			back();
			return true;
		}
		// Arrow keys stop at the first and last tab and never wrap around.
		if(key==KeyCodes.LEFT&&selected>0){
			selectTab(selected-1);
			return true;
		}
		if(key==KeyCodes.RIGHT&&selected<pages.size()-1){
			selectTab(selected+1);
			return true;
		}
		return false;
	}

	/** Back: a closable panel that is a screen is cancelled, any other panel is closed. */
	void back(){
		// Only a closable Screen is cancelled; every other panel is just closed.
		if(closable&&this instanceof Screen)
			((Screen)this).cancel();
		else
			close();
	}
}
