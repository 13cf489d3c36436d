/*
 * A one-line text editor widget that draws a label, a rounded box and a caret, and turns key input
 * into edits of its text. Taps move the focus through the parent PanelView. Typed characters go
 * through onChar and delete or commit keys through onKey. A commit calls the protected onCommit,
 * which subclasses override to add their own listeners. The readOnly flag turns off editing, the
 * box outline and the caret, but the field still paints its text.
 */
package app.flight;

import android.view.KeyEvent;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.Component;
import ui.widget.PanelView;
import util.KeyCodes;

/**
 * A labelled one-line text field. A tap gives it the focus; typed characters then edit the text,
 * the delete key removes the last one, and enter or confirm commits the text, which is reported to
 * the listener with the field as context.
 */
public class InputField extends Component {

	public String label;
	public String text;
	public String hint;
	public int type;
	public int maxLength;
	public boolean readOnly=false;
	/**
	 * -1 means no colour of its own; paint then uses the inherited textColor().
	 */
	public int textColor=-1;
	dialogs.MenuItemListener itemListener;

	public InputField(String label, String text, int type, int maxLength){
		this.label=label;
		this.text=text==null?"":text;
		this.type=type;
		// Zero or negative lengths become 256, so onChar always has a positive limit.
		this.maxLength=maxLength>0?maxLength:256;
		focusable=true;
	}

	public String getLabel(){
		return label;
	}

	public void setLabel(String s){
		label=s;
		invalidate();
	}

	public String getText(){
		return text;
	}

	public void setText(String s){
		text=s==null?"":s;
		invalidate();
	}

	public void setHint(String s){
		hint=s;
		invalidate();
	}

	public void setReadOnly(boolean b){
		readOnly=b;
	}

	public void setListener(dialogs.MenuItemListener l){
		itemListener=l;
	}

	/** Reports the committed text to the listener. */
	protected void onCommit(){
		// The action code is always 0; the listener tells fields apart by the component passed as
		// context.
		if(itemListener!=null)
			itemListener.onItemAction(0, text, this);
	}

	public int getPreferredHeight(){
		return font().getHeight()+GameEngine.lineSpacing*5;
	}

	public void onTap(int x, int y){
		if(parent instanceof PanelView)
			((PanelView)parent).setFocus(this);
		invalidate();
	}

	public boolean onChar(char c){
		// Read-only fields and control characters below space return false, so the key is left for
		// other handlers. When the text is full the character is still consumed but not added.
		if(readOnly||c<' ')
			return false;
		if(text.length()<maxLength){
			text+=c;
			invalidate();
		}
		return true;
	}

	public boolean onKey(int key){
		// Delete on empty text is still consumed and repaints.
		if(!readOnly&&key==KeyEvent.KEYCODE_DEL){
			if(text.length()>0)
				text=text.substring(0, text.length()-1);
			invalidate();
			return true;
		}
		if(!readOnly&&(key==KeyEvent.KEYCODE_ENTER||key==KeyCodes.SELECT)){
			onCommit();
			invalidate();
			return true;
		}
		return false;
	}

	public void paint(Graphics g){
		if(!visible)
			return;
		Font f=font();
		g.setFont(f);
		int pad=GameEngine.lineSpacing*2;
		// The label takes its width plus padding, capped at two fifths of the field. For example,
		// a 50 px label with pad 4 needs 58, but a 100 px field caps it at 40.
		int lw=label==null||label.length()==0?0:Math.min(f.stringWidth(label)+pad*2, bounds.width*2/5);
		int cy=bounds.y+bounds.height/2;
		g.setColor(textColor());
		if(lw>0)
			g.drawString(label, bounds.x+pad, cy, Graphics.LEFT|Graphics.VCENTER);
		int bx=bounds.x+lw, bw=bounds.width-lw-pad;
		int bh=f.getHeight()+GameEngine.lineSpacing*3;
		if(!readOnly){
			g.setColor(focused?accentColor():lineColor());
			g.drawRoundRect(bx, cy-bh/2, bw, bh, pad, pad);
		}
		// The clip is saved and restored so long text cannot spill past the box into other
		// widgets.
		g.save();
		g.clipRect(bx, cy-bh/2, bw, bh);
		String shown=text;
		// The grey hint is shown only while the field is empty and unfocused, so it disappears as
		// soon as the user starts editing.
		if(shown.length()==0&&hint!=null&&!focused){
			g.setColor(0x909090);
			shown=hint;
		}else
			g.setColor(textColor!=-1?textColor:textColor());
		int tx=bx+pad;
		int tw=f.stringWidth(shown);
		// Overlong text is right-aligned so its end stays visible and the clip cuts off the start.
		// For example, 120 px of text in a 100 px box with pad 4 starts at bx-28.
		if(tw>bw-pad*2)
			tx=bx+bw-pad-tw;
		g.drawString(shown, tx, cy, Graphics.LEFT|Graphics.VCENTER);
		if(focused&&!readOnly){
			// The caret follows the end of the real text. The hint is never shown while focused,
			// so shown and text are the same here.
			int cx=tx+f.stringWidth(text);
			g.setColor(accentColor());
			g.fillRect(cx, cy-f.getHeight()/2, 2, f.getHeight());
		}
		g.restore();
	}
}
