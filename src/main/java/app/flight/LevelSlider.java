/*
 * A focusable row that shows a label on the left and the currently chosen image on the right. A
 * tap opens a GridPicker over the same images with this slider as the selection listener. The pick
 * comes back through onSelect, which stores the index and tells the dialog set by setListener.
 */
package app.flight;

import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import event.Dialog;
import game.engine.GameEngine;
import ui.widget.Component;

/**
 * A labelled picture choice: shows the chosen image; a tap opens all images in a GridPicker, and a
 * pick is reported to the listener as onValueChanged(tag, index, null).
 */
public class LevelSlider extends Component implements SelectionListener {

	public String label;
	final Image[] images;
	int value;
	final int cellWidth, cellHeight;
	Dialog dialog;
	/**
	 * Passed back with every change so one dialog can tell several sliders apart.
	 */
	int tag;

	public LevelSlider(String label, Image[] images, int value, int cellWidth, int cellHeight, int flags){
		this.label=label;
		this.images=images;
		this.value=value;
		this.cellWidth=cellWidth;
		this.cellHeight=cellHeight;
		focusable=true;
	}

	public int getValue(){
		return value;
	}

	public void setValue(int v){
		// Out-of-range values are ignored but the field still repaints.
		if(v>=0&&v<images.length)
			value=v;
		invalidate();
	}

	public void setListener(Dialog l, int tag){
		dialog=l;
		this.tag=tag;
	}

	public int getPreferredHeight(){
		return Math.max(cellHeight, font().getHeight())+GameEngine.lineSpacing*2;
	}

	public void onTap(int x, int y){
		// The picker starts at the current value and reports back to this object's onSelect.
		GridPicker p=new GridPicker(tag, label, value, images, cellWidth, cellHeight, this);
		GameEngine.bindDisplay(p);
	}

	public void onSelect(int index, int requestCode){
		// The index is stored unchecked; paint skips drawing when it is out of range or the image
		// is null.
		value=index;
		if(dialog!=null){
			// The dialog gets onFocus before onValueChanged with the same index.
			dialog.onFocus(index);
			dialog.onValueChanged(tag, index, null);
		}
		invalidate();
	}

	public void paint(Graphics g){
		if(!visible)
			return;
		Font f=font();
		int pad=GameEngine.lineSpacing*2;
		int cy=bounds.y+bounds.height/2;
		g.setFont(f);
		g.setColor(textColor());
		g.drawString(label, bounds.x+pad, cy, Graphics.LEFT|Graphics.VCENTER);
		if(value>=0&&value<images.length&&images[value]!=null)
			g.drawImage(images[value], bounds.x+bounds.width-pad, cy, Graphics.RIGHT|Graphics.VCENTER);
		if(pressed||focused){
			g.setColor(accentColor());
			g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
		}
	}
}
