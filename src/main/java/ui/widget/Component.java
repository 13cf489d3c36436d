/*
 * Holds the state every widget shares and its default input behaviour: onPress marks the widget
 * pressed, a drag or a press end clears that, and a tap or the SELECT key calls fireAction. Every
 * state change ends in invalidate, which only asks GameEngine for a repaint. The static colour and
 * font helpers give all widgets one palette, with skin colours in day mode and fixed colours
 * otherwise.
 */
package ui.widget;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import util.Rect;

/**
 * Base of every widget: bounds in screen coordinates, visibility, the container it sits in and the
 * listener its activation goes to. Without a listener, an activation goes to the nearest enclosing
 * ActionListener (normally the panel that holds the widget).
 */
public class Component {

	/**
	 * Painting and hit tests read these values directly, with no parent offset added.
	 */
	public Rect bounds=new Rect(0,0,0,0);
	public boolean visible=true;
	public boolean enabled=true;
	public boolean focusable=false;
	public boolean focused=false;
	public boolean pressed=false;
	/**
	 * Lower values paint first and are hit-tested last in PanelView; attach gives popups
	 * Integer.MAX_VALUE.
	 */
	public int zOrder=0;
	/**
	 * Set and cleared by PanelView.addChild and removeChild; findActionListener and getRoot walk
	 * it upward.
	 */
	public Component parent=null;
	public ActionListener listener=null;

	public void setBounds(int x, int y, int w, int h){
		bounds.set(x, y, w, h);
	}

	public int getPreferredHeight(){
		return GameEngine.fontHeight*2;
	}

	public void paint(Graphics g){
	}

	public void setVisible(boolean b){
		if(visible!=b){
			visible=b;
			invalidate();
		}
	}

	public boolean isVisible(){
		return visible;
	}

	public void setEnabled(boolean b){
		enabled=b;
		invalidate();
	}

	public void setFocusable(boolean b){
		focusable=b;
	}

	public void setListener(ActionListener l){
		listener=l;
	}

	public boolean acceptsPoint(int x, int y){
		return bounds.contains(x, y);
	}

	/** A press starts on this widget; returning false lets the container handle the gesture. */
	public boolean onPress(int x, int y){
		pressed=true;
		invalidate();
		// Returning true keeps the gesture on this widget; when it returns false,
		// RootView.touchDown hands the gesture to the enclosing panel.
		return true;
	}

	/** A drag that started on this widget; by default it cancels the press. */
	public boolean onDrag(int x, int y){
		if(pressed){
			pressed=false;
			invalidate();
		}
		// False makes RootView end the press and pass the drag to the enclosing panel.
		return false;
	}

	public void onPressEnd(int x, int y){
		if(pressed){
			pressed=false;
			invalidate();
		}
	}

	/** A press and release without movement. */
	public void onTap(int x, int y){
		fireAction();
	}

	/** A press held without movement; false when the widget has no long-press use. */
	public boolean onLongPress(int x, int y){
		return false;
	}

	/** Keys reach the focused widget first; confirm activates it. */
	public boolean onKey(int key){
		if(key==util.KeyCodes.SELECT){
			fireAction();
			return true;
		}
		return false;
	}

	/** A typed character; text fields take it. */
	public boolean onChar(char c){
		return false;
	}

	/** Sends this widget to its listener, or else to the nearest enclosing ActionListener. */
	public void fireAction(){
		// A disabled widget reports nothing, whether it is activated by a tap or a key.
		if(!enabled)
			return;
		ActionListener l=listener;
		if(l==null)
			l=findActionListener();
		if(l!=null)
			l.onAction(this);
	}

	public ActionListener findActionListener(){
		// The walk starts at parent, so a component that is itself an ActionListener skips itself;
		// a PanelView calling this gets the nearest enclosing listener.
		for(Component c=parent; c!=null; c=c.parent)
			if(c instanceof ActionListener)
				return (ActionListener)c;
		return null;
	}

	public RootView getRoot(){
		Component c=this;
		while(c.parent!=null)
			c=c.parent;
		// Null when the topmost ancestor is not a RootView, as for a tree not yet attached.
		return c instanceof RootView?(RootView)c:null;
	}

	public void invalidate(){
		GameEngine.requestRepaint();
	}

	public void destroy(){
	}

	/** Day colours when GameEngine.Toggle is at level 0, night colours otherwise. */
	public static boolean isDay(){
		return GameEngine.Toggle.isZero();
	}

	public static int textColor(){
		Skin s=GameEngine.skin;
		// The skin applies only in day mode; otherwise the fixed colours are used even when a skin
		// is set.
		if(s!=null&&isDay())
			return s.lineColor;
		return isDay()?0x202020:0xE0E0E0;
	}

	public static int backColor(){
		Skin s=GameEngine.skin;
		if(s!=null&&isDay())
			return s.fillColor;
		return isDay()?GameEngine.backgroundColor:0x202428;
	}

	public static int lineColor(){
		Skin s=GameEngine.skin;
		if(s!=null&&isDay())
			return s.borderColor;
		return isDay()?0xA0A0A0:0x606060;
	}

	public static int accentColor(){
		return isDay()?0x3080E0:0x4090F0;
	}

	public static Font font(){
		Font f=GameEngine.defaultFont;
		// Fallback used while GameEngine.defaultFont is null.
		return f!=null?f:Font.getFont(0, 0, 48);
	}

	/** Draws a pressable frame: filled, with a border, accent-filled while pressed. */
	public static void paintFrame(Graphics g, Rect r, boolean pressed, boolean enabled){
		// The corner arc is two line spacings. The border is drawn one pixel smaller so its right
		// and bottom edges stay inside r.
		int arc=GameEngine.lineSpacing*2;
		g.setColor(pressed?accentColor():backColor());
		g.fillRoundRect(r.x, r.y, r.width, r.height, arc, arc);
		g.setColor(enabled?lineColor():0xC0C0C0);
		g.drawRoundRect(r.x, r.y, r.width-1, r.height-1, arc, arc);
	}
}
