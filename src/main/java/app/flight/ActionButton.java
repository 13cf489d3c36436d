/*
 * Paints a labelled, focusable button: framed, outlined in the accent colour when primary and not
 * pressed, with its label centred.
 */
package app.flight;

import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.Component;

/**
 * A push button of a form or dialog. primary buttons are drawn with the accent colour.
 */
public class ActionButton extends Component {

	public String label;
	public boolean primary;

	public ActionButton(String label, boolean primary){
		this.label=label;
		this.primary=primary;
		focusable=true;
	}

	public String getLabel(){
		return label;
	}

	public void setText(String s){
		label=s;
		invalidate();
	}

	public int getPreferredHeight(){
		// The font height plus four line spacings, split evenly above and below the centred text.
		return font().getHeight()+GameEngine.lineSpacing*4;
	}

	public void paint(Graphics g){
		if(!visible)
			return;
		// The frame is drawn pressed while held, and also whenever a primary button has focus.
		paintFrame(g, bounds, pressed||focused&&primary, enabled);
		if(primary&&!pressed){
			g.setColor(accentColor());
			g.drawRect(bounds.x+1, bounds.y+1, bounds.width-3, bounds.height-3);
		}
		g.setFont(font());
		// White text on a pressed frame, grey when disabled.
		g.setColor(pressed?0xffffff:(enabled?textColor():0x909090));
		g.drawString(label, bounds.x+bounds.width/2, bounds.y+bounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
	}
}
