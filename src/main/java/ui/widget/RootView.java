/*
 * Treats each child PanelView as an entry in a stack of screens. focusView and the top screen are
 * updated on every show, bringToFront and removal, and onShow and onHide run on the screens that
 * change place. Touch input runs as a small state machine: touchDown picks a target and arms a
 * long-press timer, touchMove switches to dragging past the slop distance, and touchUp turns the
 * gesture into a drag end, a tap, a delayed tap or a double tap. Serial counters make each delayed
 * callback drop out when a newer press or tap came first.
 */
package ui.widget;

import app.flight.Screen;
import app.ui.Graphics;
import game.engine.GameEngine;

/**
 * The root of the view tree: the screens shown on the display, bottom to top. The host (the
 * android view that shows the display) sizes it with setBounds, paints it with paintScreen and
 * feeds it input with touchDown/touchMove/touchUp, keyDown (android key codes, see util.KeyCodes),
 * typeChar (the characters keys type), wheel, pinch and hover. Showing a
 * screen puts it on top; closing it uncovers the one below. The entry points are synchronized on
 * the root, so input, painting and timers on different threads take turns.
 */
public class RootView extends PanelView {


	/** Long-press delay and double-tap window. */
	static final int LONG_PRESS_MS=600, DOUBLE_TAP_MS=350;

	/** A bound screen that is not a view (the display canvas itself). */
	Screen baseScreen;
	/**
	 * Set on show and on focus requests, and cleared when that panel is removed.
	 */
	PanelView focusView;
	/**
	 * While set, touchDown sends the press here instead of hit-testing; touchUp clears it.
	 */
	PanelView pressedTarget;

	/**
	 * The gesture's current receiver, a widget or a panel; it switches to the enclosing panel when
	 * a widget declines.
	 */
	Component target;
	int downX, downY;
	boolean down, moved, longPressed;
	/**
	 * Bumped for each press and each pending tap; a delayed check holding an older serial does
	 * nothing.
	 */
	int pressSerial, tapSerial;
	PanelView lastTapView;
	long lastTapTime;
	int lastTapX, lastTapY;

	/** The engine's root view. */
	public static RootView getInstance(){
		return GameEngine.getInstance().getActionHandler().getView();
	}

	public RootView(){
		super("");
		opaque=true;
	}

	// ---- screens

	/** Puts a screen on top; a screen that is not a view is only remembered. */
	public synchronized void show(Screen s){
		if(s==null)
			return;
		if(!(s instanceof PanelView)){
			baseScreen=s;
			return;
		}
		PanelView p=(PanelView)s;
		PanelView old=getTopView();
		// A screen already in the list is raised rather than added again.
		if(children.contains(p)){
			super.bringToFront(p);
		}else{
			// Added at zOrder 0 and appended, so it comes last among equal screens and is on top.
			addChild(p, false, 0);
			// Only an unsized screen is stretched over the display; a screen with its own bounds
			// keeps them.
			if(p.bounds.width==0||p.bounds.height==0)
				p.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		setSubViewFocus(p);
		// Re-showing the top screen skips the hooks but still publishes the event and repaints.
		if(old!=p){
			if(old!=null)
				old.onHide();
			p.onShow();
		}
		events.EventBus.getInstance().publish("VIEW_OPENED", p);
		GameEngine.resetTimer();
		invalidate();
	}

	/** The top view, else the remembered non-view screen. */
	public Screen getCurrentScreen(){
		PanelView p=getTopView();
		if(p instanceof Screen)
			return (Screen)p;
		return baseScreen;
	}

	public PanelView getTopView(){
		for(int i=children.size()-1; i>=0; i--)
			if(children.elementAt(i) instanceof PanelView)
				return (PanelView)children.elementAt(i);
		return null;
	}

	public synchronized void removeChild(Component c){
		// Checked before removal, so only closing the top screen refocuses and shows the one
		// below.
		boolean wasTop=c==getTopView();
		super.removeChild(c);
		if(c==focusView)
			focusView=null;
		if(c==pressedTarget)
			pressedTarget=null;
		PanelView top=getTopView();
		if(wasTop&&top!=null){
			setSubViewFocus(top);
			top.onShow();
		}
	}

	public int getPrimaryViewNum(){
		int n=0;
		for(int i=0; i<children.size(); i++)
			if(children.elementAt(i) instanceof PanelView)
				n++;
		return n;
	}

	public synchronized void bringToFront(Component c){
		PanelView old=getTopView();
		super.bringToFront(c);
		// The hooks run only when a different panel becomes the top.
		if(c instanceof PanelView&&old!=c){
			setSubViewFocus((PanelView)c);
			if(old!=null)
				old.onHide();
			((PanelView)c).onShow();
		}
	}

	/** The screen just below p. */
	public Screen findBelow(PanelView p){
		int i=children.indexOf(p);
		// Starts just below p; if p is absent, indexOf gives -1 and nothing is found.
		for(i--; i>=0; i--)
			if(children.elementAt(i) instanceof Screen)
				return (Screen)children.elementAt(i);
		return null;
	}

	public PanelView findByType(Class type){
		for(int i=children.size()-1; i>=0; i--)
			if(type.isInstance(children.elementAt(i)))
				return (PanelView)children.elementAt(i);
		return null;
	}

	/** Lays every screen out again over the whole display. */
	public void reload(){
		for(int i=0; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(c instanceof PanelView){
				c.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
				((PanelView)c).refresh();
			}
		}
		invalidate();
	}

	/** Sends the rest of the current gesture to p. */
	public void setPressedTarget(PanelView p){
		pressedTarget=p;
		target=p;
	}

	public PanelView getFocusView(){
		return focusView;
	}

	public void setSubViewFocus(PanelView p){
		focusView=p;
	}

	/** Screens keep covering the whole display. */
	public void onResize(int w, int h){
		for(int i=0; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(c instanceof PanelView)
				c.setBounds(bounds.x, bounds.y, w, h);
		}
	}

	// ---- host entry points

	/** Updates and paints the screens from the topmost opaque one up. */
	public synchronized void paintScreen(Graphics g){
		// Screens below the topmost opaque one that covers the whole display are skipped because
		// they would be painted over. With screens 0 to 3 and screen 2 covering the display, only
		// 2 and 3 are updated and drawn.
		int from=0;
		for(int i=children.size()-1; i>=0; i--){
			Component c=children.elementAt(i);
			if(c instanceof PanelView&&c.visible&&((PanelView)c).opaque&&c.bounds.contains(bounds.x, bounds.y)
					&&c.bounds.width>=bounds.width&&c.bounds.height>=bounds.height){
				from=i;
				break;
			}
		}
		g.setColor(backColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// Every screen from that one up is updated before any is drawn.
		for(int i=from; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(c instanceof PanelView){
				// Errors are logged per screen, so one failing screen does not stop the others.
				try{
					((PanelView)c).onUpdate();
				}catch(Exception e){
					GameEngine.logError(e);
				}
			}
		}
		for(int i=from; i<children.size(); i++){
			Component c=children.elementAt(i);
			if(!c.visible)
				continue;
			try{
				if(c instanceof PanelView)
					((PanelView)c).draw(g);
				else
					c.paint(g);
			}catch(Exception e){
				GameEngine.logError(e);
			}
		}
	}

	public synchronized void touchDown(int x, int y){
		GameEngine.resetTimer();
		down=true;
		moved=false;
		longPressed=false;
		downX=x;
		downY=y;
		PanelView top=getTopView();
		// pressedTarget overrides hit testing for this gesture.
		target=pressedTarget!=null?pressedTarget:(top!=null?top.findTarget(x, y):null);
		if(target==null)
			return;
		if(target instanceof PanelView){
			((PanelView)target).onTouchDown(x, y);
		}else if(!target.onPress(x, y)){
			// A widget that refuses the press hands the gesture to its enclosing panel.
			target=enclosingPanel(target);
			if(target!=null)
				((PanelView)target).onTouchDown(x, y);
		}
		// Each press bumps the serial, so a timer left from an earlier press sees a mismatch and
		// returns.
		final int serial=++pressSerial;
		GameEngine.runOnMainThread(new Runnable(){
			public void run(){
				longPressCheck(serial);
			}
		}, LONG_PRESS_MS);
		invalidate();
	}

	synchronized void longPressCheck(int serial){
		if(serial!=pressSerial||!down||moved||target==null)
			return;
		boolean used=target instanceof PanelView?((PanelView)target).onLongPress(downX, downY):target.onLongPress(downX, downY);
		// Setting longPressed makes touchUp skip the tap.
		if(used){
			longPressed=true;
			invalidate();
		}
	}

	public synchronized void touchMove(int x, int y){
		GameEngine.resetTimer();
		if(!down||target==null)
			return;
		// Movement within slop on both axes is ignored; once past it, every later move is handled,
		// even back inside.
		if(!moved&&Math.abs(x-downX)<=slop()&&Math.abs(y-downY)<=slop())
			return;
		moved=true;
		if(target instanceof PanelView){
			((PanelView)target).onDragUpdate(x, y);
		}else if(!target.onDrag(x, y)){
			// A drag that leaves a widget moves its panel instead.
			target.onPressEnd(x, y);
			// The panel gets a touch down at the original press point, so its drag starts from
			// where the finger went down.
			target=enclosingPanel(target);
			if(target!=null){
				((PanelView)target).onTouchDown(downX, downY);
				((PanelView)target).onDragUpdate(x, y);
			}
		}
		invalidate();
	}

	public synchronized void touchUp(int x, int y){
		GameEngine.resetTimer();
		if(!down)
			return;
		down=false;
		Component t=target;
		target=null;
		pressedTarget=null;
		if(t==null)
			return;
		if(t instanceof PanelView){
			PanelView p=(PanelView)t;
			if(moved){
				p.onDragEnd(x, y);
			}else if(!longPressed){
				long now=System.currentTimeMillis();
				// A second tap on the same panel within DOUBLE_TAP_MS and two slops of the first
				// is a double tap; bumping tapSerial cancels the first tap's pending delayed call.
				if(lastTapView==p&&now-lastTapTime<DOUBLE_TAP_MS&&Math.abs(x-lastTapX)<=slop()*2&&Math.abs(y-lastTapY)<=slop()*2){
					lastTapView=null;
					tapSerial++;
					p.onDoubleTap(x, y);
				}else{
					lastTapView=p;
					lastTapTime=now;
					lastTapX=x;
					lastTapY=y;
					// A panel without an onDoubleTap override gets its tap at once.
					if(usesDoubleTap(p)){
						// The tap waits to see whether a second one makes it a double tap.
						final PanelView view=p;
						final int tx=x, ty=y, serial=++tapSerial;
						GameEngine.runOnMainThread(new Runnable(){
							public void run(){
								delayedTap(serial, view, tx, ty);
							}
						}, DOUBLE_TAP_MS);
					}else
						p.onTouchFocus(x, y);
				}
			}
			// Every panel gesture ends with onRelease, whether it was a drag, a tap or a long
			// press.
			p.onRelease(x, y);
		}else{
			// A widget tap needs no movement, no long press and a press still held; an onDrag that
			// clears pressed cancels it.
			boolean tap=!moved&&!longPressed&&t.pressed;
			t.onPressEnd(x, y);
			if(tap)
				t.onTap(x, y);
		}
		invalidate();
	}

	synchronized void delayedTap(int serial, PanelView p, int x, int y){
		// Stale when a double tap or a newer tap bumped tapSerial in the meantime.
		if(serial!=tapSerial)
			return;
		lastTapView=null;
		p.onTouchFocus(x, y);
		invalidate();
	}

	/** Views that override onDoubleTap get their single taps once no second tap follows. */
	static boolean usesDoubleTap(PanelView p){
		try{
			// getMethod finds the most derived public declaration, so any subclass override is
			// detected.
			return p.getClass().getMethod("onDoubleTap", int.class, int.class).getDeclaringClass()!=PanelView.class;
		}catch(Exception e){
			return false;
		}
	}

	public synchronized void keyDown(int key){
		GameEngine.resetTimer();
		PanelView top=getTopView();
		if(top!=null)
			top.dispatchKey(key);
		invalidate();
	}

	/** A typed character for the focused text field. */
	public synchronized void typeChar(char ch){
		GameEngine.resetTimer();
		PanelView top=getTopView();
		if(top!=null)
			top.dispatchChar(ch);
		invalidate();
	}

	public synchronized void wheel(int x, int y, int delta){
		GameEngine.resetTimer();
		PanelView p=panelAt(x, y);
		// The scroll climbs through the enclosing panels until one uses it, stopping below the
		// root.
		while(p!=null&&!p.onScroll(x, y, delta))
			p=p.parent instanceof PanelView&&p.parent!=this?(PanelView)p.parent:null;
		invalidate();
	}

	public synchronized void pinch(float amount){
		GameEngine.resetTimer();
		// the press that the pinch is part of ends as no tap
		moved=true;
		PanelView top=getTopView();
		if(top!=null)
			top.onScale(amount);
		invalidate();
	}

	public synchronized void hover(int x, int y){
		PanelView p=panelAt(x, y);
		if(p!=null)
			p.onPointerMove(x, y);
	}

	PanelView panelAt(int x, int y){
		PanelView top=getTopView();
		if(top==null)
			return null;
		Component c=top.findTarget(x, y);
		return c instanceof PanelView?(PanelView)c:enclosingPanel(c);
	}

	static PanelView enclosingPanel(Component c){
		// Starts at the parent and skips the root, so a widget placed directly in the root has no
		// enclosing panel.
		for(Component p=c==null?null:c.parent; p!=null; p=p.parent)
			if(p instanceof PanelView&&!(p instanceof RootView))
				return (PanelView)p;
		return null;
	}

	static int slop(){
		// At least 4 pixels, else two line spacings.
		return Math.max(4, GameEngine.lineSpacing*2);
	}
}
