/*
 * Lays the page's fields one below another, each at least rowHeight tall and offset by scroll,
 * with the dock's height kept free at the bottom while the dock shows. relayout rebuilds the
 * dock's buttons from the panel's items, places every field not hidden, and clamps scroll to the
 * content. The page handles dock touches itself: a press and release both on the back area run
 * back, and a dock button goes to its own listener, or else to onAction.
 */
package app.flight;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.PanelView;
import ui.widget.RootView;
import util.KeyCodes;

/**
 * A form page: widgets stacked from the top at full width, scrolled by drags, with a dock holding
 * a back label and the page's commands. Widgets without a listener report to onAction, which
 * passes them to the handler (the page unless another was set) through onClick and onButton.
 *
 * Leaving: back (key or dock) runs onBack and then cancels, close runs onClose, destroy runs
 * onExit, dispose and onDestroy; each boolean hook can refuse by returning false.
 */
public class BasePage extends PanelView implements Screen {

	public Screen parentScreen;
	public boolean scrollable=true;
	final Vector<Component> fields=new Vector<Component>();
	/**
	 * Fields hidden by hideItem keep their place in fields but are skipped by layout.
	 */
	final Vector<Component> hiddenFields=new Vector<Component>();
	/**
	 * The button row that addButton is filling; a new one starts once any other field has been
	 * added after it.
	 */
	ButtonRow buttonRow;
	ActionListener handler;
	/**
	 * 0 lets each field use its preferred height.
	 */
	int rowHeight=0;
	int scroll=0;
	int contentHeight=0;
	int dragY, dragScroll;
	/**
	 * True only while a press that began on the dock's back area has not been dragged.
	 */
	boolean backPressed;
	final PanelView.Dock dock=new PanelView.Dock();

	public BasePage(String title, Screen parent){
		super(title);
		this.parentScreen=parent;
		opaque=true;
		dock.backLabel=GameEngine.getString(131);
	}

	// ---- handler

	/** Sets the object the page's widget actions go to. */
	public void setHandler(Object h){
		// Anything that is not an ActionListener clears the handler, so actions fall back to
		// onClick.
		handler=h instanceof ActionListener?(ActionListener)h:null;
	}

	public void attach(Object h){
		setHandler(h);
	}

	public void initLayout(Object h){
		setHandler(h);
	}

	// ---- fields

	public void addField(Component c){
		// Null and already added widgets are ignored.
		if(c==null||fields.contains(c))
			return;
		fields.addElement(c);
		addChild(c);
		relayout();
	}

	public void addWidget(Component c){
		addField(c);
	}

	public void addComponent(Component c){
		addField(c);
	}

	public void addControl(Component c){
		addField(c);
	}

	public void removeField(Component c){
		fields.removeElement(c);
		hiddenFields.removeElement(c);
		removeChild(c);
		relayout();
	}

	public void removeWidget(Component c){
		removeField(c);
	}

	/** Hides a field, keeping its place. */
	public void hideItem(Component c){
		if(!hiddenFields.contains(c))
			hiddenFields.addElement(c);
		c.visible=false;
		relayout();
	}

	/** Shows a hidden field, or adds it at the end. */
	public void showItem(Component c){
		hiddenFields.removeElement(c);
		c.visible=true;
		if(!fields.contains(c))
			addField(c);
		else
			relayout();
	}

	public void addSpacing(int px){
		Component gap=new Component();
		// A spacer is a plain Component, which relayout sizes by its own height; it is placed in
		// fields but not made a child.
		gap.bounds.height=px;
		gap.focusable=false;
		fields.addElement(gap);
		relayout();
	}

	/** Buttons added in a row go into one button row at that place of the form. */
	public void addButton(Button3 b){
		// Consecutive addButton calls share one row; any field added in between starts a new row.
		if(buttonRow==null||fields.isEmpty()||fields.lastElement()!=buttonRow){
			buttonRow=new ButtonRow();
			addField(buttonRow);
		}
		buttonRow.addButton(b);
		relayout();
	}

	/** Smallest height of a field row. */
	public void setRowHeight(int h){
		rowHeight=h;
		relayout();
	}

	public void setScrollable(boolean b){
		scrollable=b;
	}

	// ---- layout and paint

	int titleHeight(){
		return parent instanceof RootView?font().getHeight()*2:0;
	}

	public void setBounds(int x, int y, int w, int h){
		bounds.set(x, y, w, h);
		relayout();
	}

	/** The page's own dock shows; in a tab panel the panel docks the page's commands instead. */
	boolean docked(){
		return leftDock||items.size()>0&&!(rightDock&&parent instanceof BasePanel);
	}

	public void relayout(){
		int pad=GameEngine.lineSpacing*2;
		int top=bounds.y+titleHeight();
		boolean docked=docked();
		// The dock height is taken off the bottom only while the dock shows.
		int bottom=bounds.y+bounds.height-(docked?PanelView.Dock.height():0);
		dock.buttons.removeAllElements();
		for(int i=0; i<items.size(); i++)
			if(items.elementAt(i) instanceof Button3)
				dock.buttons.addElement((Button3)items.elementAt(i));
		dock.backLabel=leftDock?GameEngine.getString(131):null;
		dock.layout(bounds.x, bottom, bounds.width);
		int y=pad;
		for(int i=0; i<fields.size(); i++){
			Component c=fields.elementAt(i);
			// Only fields hidden through hideItem are skipped; a field made invisible some other
			// way keeps its slot.
			if(!c.visible&&hiddenFields.contains(c))
				continue;
			// An exact Component is a spacer and keeps its own height; other fields use the larger
			// of rowHeight and their preferred height, e.g. rowHeight 40 and a preferred 30 give
			// 40.
			int h=c.getClass()==Component.class?c.bounds.height:Math.max(rowHeight, c.getPreferredHeight());
			c.setBounds(bounds.x+pad, top+y-scroll, bounds.width-pad*2, h);
			// Fields are one line spacing apart; contentHeight includes the top padding.
			y+=h+GameEngine.lineSpacing;
		}
		contentHeight=y;
		int max=Math.max(0, contentHeight-(bottom-top));
		// When the content has shrunk below the scroll offset, scroll is clamped and the layout
		// redone once at the new offset.
		if(scroll>max){
			scroll=max;
			relayout();
			return;
		}
		onSelected();
	}

	public void paint(Graphics g){
		super.paint(g);
		int th=titleHeight();
		if(th>0){
			Font f=font();
			g.setColor(lineColor());
			g.fillRect(bounds.x, bounds.y, bounds.width, th);
			g.setFont(f);
			g.setColor(textColor());
			if(title!=null)
				g.drawString(title, bounds.x+GameEngine.lineSpacing*2, bounds.y+th/2, Graphics.LEFT|Graphics.VCENTER);
		}
	}

	public void paintOverlay(Graphics g){
		int top=bounds.y+titleHeight();
		g.save();
		// Fields are clipped between the title bar and the dock, so scrolled fields paint over
		// neither.
		g.clipRect(bounds.x, top, bounds.width, Math.max(0, dock.bounds.y-top));
		super.paintOverlay(g);
		g.restore();
		if(docked())
			dock.paint(g);
	}

	// ---- input

	public Component findTarget(int x, int y){
		// The page claims dock hits, so dock buttons, which are not children, reach onTouchFocus.
		if(docked()&&dock.bounds.contains(x, y))
			return this;
		return super.findTarget(x, y);
	}

	public boolean onTouchDown(int x, int y){
		dragY=y;
		dragScroll=scroll;
		// A hit of -1 inside the dock is the back area.
		backPressed=dock.bounds.contains(x, y)&&dock.hit(x, y)==-1;
		return true;
	}

	public boolean onDragUpdate(int x, int y){
		backPressed=false;
		if(scrollable){
			// Scroll is only floored at 0 here; relayout clamps the upper end.
			scroll=Math.max(0, dragScroll-(y-dragY));
			relayout();
			invalidate();
		}
		return true;
	}

	public boolean onDragEnd(int x, int y){
		return true;
	}

	public boolean onTouchFocus(int x, int y){
		if(dock.bounds.contains(x, y)){
			int hit=dock.hit(x, y);
			// Back needs the press to have started there too, so a drag that ends on it does
			// nothing.
			if(hit==-1&&backPressed)
				back();
			else if(hit>=0&&hit<dock.buttons.size()){
				Button3 b=dock.buttons.elementAt(hit);
				if(b.listener!=null)
					b.listener.onAction(b);
				else
					onAction(b);
			}
			backPressed=false;
			return true;
		}
		return super.onTouchFocus(x, y);
	}

	/** Up and down move the focus between fields; back leaves the page. */
	public boolean onKeyPress(int key){
		if(key==KeyCodes.BACK){
			back();
			return true;
		}
		if(key==KeyCodes.UP||key==KeyCodes.DOWN){
			// With no focused field i is -1, so DOWN starts from the first field while UP finds
			// nothing.
			int i=fields.indexOf(getFocus());
			int step=key==KeyCodes.UP?-1:1;
			for(int j=i+step; j>=0&&j<fields.size(); j+=step){
				Component c=fields.elementAt(j);
				if(c.visible&&c.focusable){
					setFocus(c);
					return true;
				}
			}
		}
		return false;
	}

	/** Widget actions go to the handler, else through onClick and onButton. */
	public void onAction(Component c){
		// A handler set to the page itself is passed over, which keeps actions from looping back
		// into onAction.
		if(handler!=null&&handler!=this)
			handler.onAction(c);
		else
			onClick(c);
	}

	public void onClick(Component c){
		onButton(c);
	}

	public void onButton(Component c){
	}

	// ---- hooks

	public boolean onBack(){
		return true;
	}

	public boolean onExit(){
		return true;
	}

	public boolean onClose(){
		return true;
	}

	public boolean dispose(){
		return true;
	}

	public void onRefresh(){
	}

	public void onResume(){
	}

	public void onDestroy(){
	}

	public void refresh(){
		onRefresh();
		super.refresh();
	}

	public void onShow(){
		onResume();
		onRefresh();
		relayout();
	}

	// ---- screen

	void back(){
		Component c=this;
		while(c.parent!=null&&!(c.parent instanceof RootView))
			c=c.parent;
		// Inside a larger screen, back cancels that screen instead of this page.
		if(c!=this&&c instanceof Screen)
			((Screen)c).cancel();
		else
			cancel();
	}

	public boolean isDismissable(){
		return true;
	}

	public void cancel(){
		// onBack can refuse; otherwise the page is closed and then destroyed, and destroy runs
		// even when onClose refused the close.
		if(onBack()){
			close();
			destroy();
		}
	}

	public void close(){
		if(onClose())
			super.close();
	}

	public void destroy(){
		if(destroyed)
			return;
		onExit();
		dispose();
		onDestroy();
		super.destroy();
	}

	public int getIdleTime(){
		return Integer.MAX_VALUE;
	}
}
