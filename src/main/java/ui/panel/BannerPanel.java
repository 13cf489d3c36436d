/*
 * A coloured bar showing one centred message that removes itself after durationMs or when tapped.
 * A tap also calls the ActionListener.
 */
package ui.panel;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.ActionListener;
import ui.widget.PanelView;

/**
 * A message bar that closes by itself after a time; a tap closes it and reports it to the
 * listener.
 */
public class BannerPanel extends PanelView {

	final String message;
	final ActionListener listener2;

	public BannerPanel(String message, int durationMs, ActionListener onTap){
		super("");
		this.message=message;
		this.listener2=onTap;
		opaque=true;
		// The timer may fire after a tap has already destroyed the bar, so it checks destroyed
		// before destroying it.
		GameEngine.runOnMainThread(new Runnable(){
			public void run(){
				if(!destroyed)
					destroy();
			}
		}, durationMs);
	}

	public void paint(Graphics g){
		g.setColor(accentColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		Font f=font();
		g.setFont(f);
		g.setColor(0xffffff);
		if(message!=null)
			g.drawString(message, bounds.x+bounds.width/2, bounds.y+bounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
	}

	public boolean onTouchFocus(int x, int y){
		// The bar is destroyed before the listener runs, so the listener sees it already closed.
		destroy();
		if(listener2!=null)
			listener2.onAction(this);
		return true;
	}
}
