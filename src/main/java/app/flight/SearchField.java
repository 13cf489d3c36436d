/*
 * A search box with an optional icon strip at its right edge, a tappable label, and a
 * newline-separated history stored in preferences. Painting narrows the bounds so the inherited
 * InputField layout fits left of the icon. Taps are routed in order to the icon, the label and
 * then focus. Committing saves the text to the history, then calls the submit listener and then
 * the item listener. Up and down replace the text with history entries, with historyPos tracking
 * the current position.
 */
package app.flight;

import java.util.Vector;

import app.ui.Graphics;
import app.ui.Image;
import event.SubmitListener;
import game.engine.GameEngine;
import ui.widget.ActionListener;
import util.KeyCodes;
import util.PrefUtils;
import util.Rect;

/**
 * A search input: a label, the text box with a hint, and an action icon at its right end. Enter
 * or confirm submits the text, which also goes to the front of the history kept in the setting
 * named by setHistoryKey; up and down then step through earlier texts. A tap on the label goes to
 * the label listener, a tap on the icon runs the icon's action.
 */
public class SearchField extends InputField {

	/** The label's area; menus for the label open under it. */
	public final Rect frame=new Rect(0,0,0,0);
	int historySize;
	String historyKey;
	/**
	 * -1 means no history entry is shown; 0 is the newest entry.
	 */
	int historyPos=-1;
	Image actionIcon;
	Runnable action;
	SubmitListener submitListener;
	ActionListener labelListener;

	public SearchField(String label, String text, int maxLength, int historySize){
		super(label, text, 0, maxLength);
		this.historySize=historySize;
	}

	public void setHistoryKey(String key){
		historyKey=key;
	}

	public void setActionIcon(String path, Runnable action){
		actionIcon=GameEngine.loadImage(path);
		this.action=action;
	}

	public void setSubmitListener(SubmitListener l){
		submitListener=l;
	}

	public void setLabelListener(ActionListener l){
		labelListener=l;
	}

	public void clearFocus(){
		if(focused&&parent instanceof ui.widget.PanelView)
			((ui.widget.PanelView)parent).setFocus(null);
	}

	public void setLabel(String s){
		super.setLabel(s);
		// The label frame depends on both the label and the bounds, so it is recomputed whenever
		// either changes.
		updateFrame();
	}

	public void setBounds(int x, int y, int w, int h){
		super.setBounds(x, y, w, h);
		updateFrame();
	}

	int iconWidth(){
		return actionIcon==null?0:actionIcon.getWidth()+GameEngine.lineSpacing*2;
	}

	void updateFrame(){
		int pad=GameEngine.lineSpacing*2;
		// This mirrors InputField's label width, but the two-fifths cap is taken from the width
		// left of the icon.
		int lw=label==null||label.length()==0?0:Math.min(font().stringWidth(label)+pad*2, (bounds.width-iconWidth())*2/5);
		frame.set(bounds.x, bounds.y, lw, bounds.height);
	}

	/** The field is drawn in the width left of the icon, the icon after it. */
	public void paint(Graphics g){
		if(!visible)
			return;
		int iw=iconWidth();
		// The width is narrowed only for the inherited paint and restored right after, so layout
		// and hit tests still see the full width.
		bounds.width-=iw;
		super.paint(g);
		bounds.width+=iw;
		if(actionIcon!=null)
			g.drawImage(actionIcon, bounds.x+bounds.width-iw/2, bounds.y+bounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
	}

	public void onTap(int x, int y){
		// The icon strip is checked first. A tap there never moves focus, even when no action is
		// set.
		if(actionIcon!=null&&x>=bounds.x+bounds.width-iconWidth()){
			if(action!=null)
				action.run();
			return;
		}
		if(labelListener!=null&&frame.width>0&&frame.contains(x, y)){
			labelListener.onAction(this);
			return;
		}
		super.onTap(x, y);
	}

	protected void onCommit(){
		// The history is stored before the listeners run, and historyPos goes back to -1 so the
		// next up starts from the newest entry.
		addHistory(text);
		historyPos=-1;
		if(submitListener!=null)
			submitListener.onSubmit(type, text, this);
		super.onCommit();
	}

	public boolean onKey(int key){
		if(historyKey!=null&&(key==KeyCodes.UP||key==KeyCodes.DOWN)){
			Vector<String> h=readHistory();
			// Up steps to older entries and down to newer ones: positions run -1, 0, 1, up to
			// size-1. A step past either end is consumed without change.
			int pos=historyPos+(key==KeyCodes.UP?1:-1);
			if(pos<-1||pos>=h.size())
				return true;
			historyPos=pos;
			// Stepping down to -1 clears the text; it does not restore what was typed before
			// browsing.
			setText(pos<0?"":h.elementAt(pos));
			return true;
		}
		return super.onKey(key);
	}

	Vector<String> readHistory(){
		Vector<String> h=new Vector<String>();
		String s=historyKey==null?null:PrefUtils.getString(historyKey);
		if(s!=null&&s.length()>0){
			// Without a limit, split drops trailing empty parts.
			String[] parts=s.split("\n");
			for(int i=0; i<parts.length; i++)
				h.addElement(parts[i]);
		}
		return h;
	}

	/** Newest first, no repeats, at most historySize texts. */
	void addHistory(String s){
		if(historyKey==null||s==null||s.trim().length()==0)
			return;
		Vector<String> h=readHistory();
		// A repeated text is removed and reinserted first, so it moves to the front instead of
		// being duplicated.
		h.removeElement(s);
		h.insertElementAt(s, 0);
		// The oldest entries are cut. For example, with historySize 3 and stored "b", "c", "d",
		// adding "a" stores "a", "b", "c".
		if(h.size()>historySize)
			h.setSize(historySize);
		StringBuffer sb=new StringBuffer();
		for(int i=0; i<h.size(); i++){
			if(i>0)
				sb.append('\n');
			sb.append(h.elementAt(i));
		}
		PrefUtils.putString(historyKey, sb.toString());
	}
}
