/*
 * Computes clientArea on every relayout, from the title bar height down to the dock when the page
 * is docked, before the base layout runs. getActivePage walks up the parents to find the outermost
 * view under the display, and onDestroy unregisters the stored location listener from the game
 * map.
 */
package app.flight;

import app.map.LocationListener;
import game.engine.GameEngine;
import ui.widget.Component;
import ui.widget.PanelView;
import ui.widget.RootView;
import util.Rect;

/**
 * A page whose children the subclass lays out itself in clientArea: the space between the title
 * bar (shown only when the page is a screen of its own) and the dock. A location listener set on
 * the page is taken off the map when the page is destroyed.
 */
public class ContentPage extends BasePage {

	/** Where the subclass lays out its children; kept up to date before onSelected runs. */
	public final Rect clientArea=new Rect(0,0,0,0);
	/**
	 * Set by the owner; removed from the map only in onDestroy.
	 */
	LocationListener locationListener;

	public ContentPage(String title, Screen parent){
		super(title, parent);
	}

	public void setLocationListener(LocationListener l){
		locationListener=l;
	}

	/**
	 * The outermost view holding this page under the display: the page itself when it is shown
	 * alone, else the panel it is a tab of.
	 */
	public PanelView getActivePage(){
		Component c=this;
		// For example, a page shown as a tab of a BasePanel under the RootView returns that
		// BasePanel.
		while(c.parent!=null&&!(c.parent instanceof RootView))
			c=c.parent;
		// If the topmost ancestor is not a PanelView, the page itself is returned.
		return c instanceof PanelView?(PanelView)c:this;
	}

	public void relayout(){
		int top=bounds.y+titleHeight();
		boolean docked=docked();
		// Dock space is subtracted only when the page is docked.
		int bottom=bounds.y+bounds.height-(docked?PanelView.Dock.height():0);
		// clientArea is set before super.relayout, so layout code run from there already sees the
		// new area.
		clientArea.set(bounds.x, top, bounds.width, Math.max(0, bottom-top));
		super.relayout();
	}

	public void onDestroy(){
		// Removal is skipped when there is no map.
		if(locationListener!=null&&GameEngine.getMap()!=null)
			GameEngine.getMap().removeLocationListener(locationListener);
		super.onDestroy();
	}
}
