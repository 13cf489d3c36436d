/*
 * Keeps two parallel vectors, the log text and an optional colour per line, and paints them
 * bottom-up. Painting starts at the newest line and walks back only until the top edge is reached,
 * wrapping each line to the inner width on the fly. As a result, the stored lines are never
 * trimmed and long history costs nothing off-screen.
 */
package app.flight;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.Component;

/**
 * A box of log lines, newest at the bottom; long lines wrap, and when the lines do not fit the
 * oldest ones scroll out of view.
 */
public class LogView extends Component {

	final Vector<String> lines=new Vector<String>();
	/**
	 * Same index as lines; a null entry means the default text colour.
	 */
	final Vector<Integer> colors=new Vector<Integer>();
	Font logFont;
	/**
	 * The requested height; getPreferredHeight never goes below four text lines.
	 */
	int height=0;

	/** font null means the default font. */
	public LogView(Font font){
		logFont=font;
	}

	Font logFont(){
		return logFont!=null?logFont:font();
	}

	/** Replaces the log with the lines of text. */
	public void setText(String text){
		lines.removeAllElements();
		colors.removeAllElements();
		if(text!=null&&text.length()>0){
			// The -1 limit keeps trailing empty parts, so "a\n" yields two lines, "a" and "".
			String[] parts=text.split("\n", -1);
			for(int i=0; i<parts.length; i++)
				addLine(parts[i], null);
		}
		invalidate();
	}

	public void clear(){
		setText("");
	}

	/** color null draws the line in the text colour. */
	public void addLine(String text, Integer color){
		lines.addElement(text==null?"":text);
		colors.addElement(color);
		invalidate();
	}

	public void setHeight(int h){
		height=h;
		// The bounds follow at once, applying the four-line minimum.
		bounds.height=getPreferredHeight();
		invalidate();
	}

	public int getPreferredHeight(){
		int min=logFont().getHeight()*4+GameEngine.lineSpacing*2;
		return Math.max(height, min);
	}

	/** Splits a line into pieces that fit width. */
	Vector<String> wrap(String text, Font f, int width){
		Vector<String> v=new Vector<String>();
		int start=0;
		// The wrap is greedy: each piece takes at least one character even if that character alone
		// is wider than width, so the loop always advances. For example, "abcdef" with room for 4
		// characters gives "abcd" and "ef".
		while(start<text.length()){
			int end=start+1;
			while(end<text.length()&&f.stringWidth(text.substring(start, end+1))<=width)
				end++;
			v.addElement(text.substring(start, end));
			start=end;
		}
		// An empty line still occupies one row.
		if(v.size()==0)
			v.addElement("");
		return v;
	}

	public void paint(Graphics g){
		if(!visible)
			return;
		Font f=logFont();
		int pad=GameEngine.lineSpacing;
		g.setColor(lineColor());
		g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
		int lh=f.getHeight();
		// The baseline starts at the inner bottom and moves up one font height per row.
		int y=bounds.y+bounds.height-pad;
		g.save();
		g.clipRect(bounds.x+1, bounds.y+1, bounds.width-2, bounds.height-2);
		g.setFont(f);
		// The loop stops once y passes the top, so older lines are neither wrapped nor drawn.
		for(int i=lines.size()-1; i>=0&&y>bounds.y; i--){
			Vector<String> parts=wrap(lines.elementAt(i), f, bounds.width-pad*2);
			Integer c=colors.elementAt(i);
			g.setColor(c!=null?c.intValue():textColor());
			// Pieces are drawn last-first, so a wrapped line still reads top-down.
			for(int j=parts.size()-1; j>=0&&y>bounds.y; j--){
				g.drawString(parts.elementAt(j), bounds.x+pad, y, Graphics.LEFT|Graphics.BOTTOM);
				y-=lh;
			}
		}
		g.restore();
	}
}
