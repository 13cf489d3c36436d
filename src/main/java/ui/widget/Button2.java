/*
 * A Button2 is a Component showing an image or a text label. Its bounds are computed from an
 * anchor point and an alignment. Every setter that changes content, position, alignment or spacing
 * calls updateBounds, so bounds always match the current state. paint, acceptsPoint and onTap all
 * rely on isShowing and enabled. A tap either opens the attached menu entries through a ListPanel
 * or fires the normal action.
 */
package ui.widget;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;

/**
 * An icon (or text label) button placed over a view. The position given to setPosition is the
 * point named by the alignment: bits 0-1 horizontal and bits 2-3 vertical, each 0 start, 1 centre,
 * 2 end; so 2 is the top-right corner, 5 the centre and 9 the bottom centre. A button with menu
 * items opens them in a popup list instead of reporting the tap; a long press goes to the
 * long-press listener.
 */
public class Button2 extends Component {

	public long id;
	/**
	 * When true, the button also disappears and stops taking touches while GameEngine reports
	 * idle.
	 */
	public boolean alignEdge=false;
	public int posX, posY;
	Image image;
	String label;
	/**
	 * These are the line, fill and border colours and the style passed to setLabel. A border of 0
	 * means no frame is drawn.
	 */
	int labelLine, labelFill, labelBorder, labelStyle;
	int alignment=5;
	int spacing=0;
	boolean displayed=true;
	boolean hiddenFlag=false;
	ActionListener longPressListener;
	Vector<Button3> menuItems;

	public Button2(long id){
		this.id=id;
	}

	/**
	 * The image is scaled to w by h when loaded, and the button takes exactly that size plus
	 * spacing.
	 */
	public void setIcon(String path, int w, int h){
		setImage(GameEngine.newScaledImage(path, w, h));
	}

	public void setIcon(Image img){
		setImage(img);
	}

	public void setImage(Image img){
		image=img;
		updateBounds();
		invalidate();
	}

	/** A text button in the given colours; style 2 draws a rounded frame. */
	public void setLabel(String text, int lineColor, int fillColor, int borderColor, int style){
		label=text;
		labelLine=lineColor;
		labelFill=fillColor;
		labelBorder=borderColor;
		labelStyle=style;
		updateBounds();
		invalidate();
	}

	public void setAlignment(int a){
		alignment=a;
		updateBounds();
	}

	/** Free space kept around the icon. */
	public void setSpacing(int s){
		spacing=s;
		updateBounds();
	}

	public void setPosition(int x, int y){
		posX=x;
		posY=y;
		updateBounds();
		invalidate();
	}

	public void setDisplayed(boolean b){
		displayed=b;
		invalidate();
	}

	public void setHidden(boolean b){
		hiddenFlag=b;
		invalidate();
	}

	public int getLeft(){
		return bounds.x;
	}

	public int getTop(){
		return bounds.y;
	}

	public int getBottom(){
		return bounds.y+bounds.height;
	}

	public void setLongPressListener(ActionListener l){
		longPressListener=l;
	}

	/** Adds an entry to the menu this button opens. */
	public void addMenuItem(Button3 item){
		if(menuItems==null)
			menuItems=new Vector<Button3>();
		menuItems.addElement(item);
	}

	/**
	 * An image wins over a label. Text is padded by two line spacings on each side, and a button
	 * with neither is zero-sized.
	 */
	int contentWidth(){
		if(image!=null)
			return image.getWidth();
		if(label!=null)
			return font().stringWidth(label)+GameEngine.lineSpacing*4;
		return 0;
	}

	int contentHeight(){
		if(image!=null)
			return image.getHeight();
		if(label!=null)
			return font().getHeight()+GameEngine.lineSpacing*2;
		return 0;
	}

	void updateBounds(){
		// With alignment 9, spacing 0, a 40x40 image and position (100,200), the horizontal bits
		// give centre and the vertical bits give end. The bounds are then x 80, y 160, 40 by 40.
		int w=contentWidth()+spacing*2, h=contentHeight()+spacing*2;
		int h0=alignment&3, v0=(alignment>>2)&3;
		int x=h0==1?posX-w/2:h0==2?posX-w:posX;
		int y=v0==1?posY-h/2:v0==2?posY-h:posY;
		bounds.set(x, y, w, h);
	}

	/** Shown when visible, displayed and not hidden; edge-aligned buttons also hide while idle. */
	public boolean isShowing(){
		return visible&&displayed&&!hiddenFlag&&!(alignEdge&&GameEngine.isIdle());
	}

	public boolean acceptsPoint(int x, int y){
		return isShowing()&&super.acceptsPoint(x, y);
	}

	public void paint(Graphics g){
		if(!isShowing())
			return;
		Image img=image;
		if(label!=null&&img==null){
			Font f=font();
			// Style 2 uses the full height as the arc, so the ends become semicircles. Other
			// styles get square corners.
			int arc=labelStyle==2?bounds.height:0;
			// A pressed text button is filled in the accent colour instead of its own fill.
			g.setColor(pressed?accentColor():labelFill);
			g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);
			if(labelBorder!=0){
				g.setColor(labelBorder);
				g.drawRoundRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1, arc, arc);
			}
			g.setFont(f);
			// A disabled text button draws its text in grey.
			g.setColor(enabled?labelLine:0x808080);
			g.drawString(label, bounds.x+bounds.width/2, bounds.y+bounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
			return;
		}
		if(img!=null){
			if(pressed){
				// The press highlight is the accent colour at alpha 0x60 behind the icon.
				g.setColor(0x60000000|(accentColor()&0xffffff));
				g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, bounds.width/2, bounds.height/2);
			}
			g.drawImage(img, bounds.x+bounds.width/2, bounds.y+bounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
			if(!enabled){
				// A disabled icon is covered with half-transparent white.
				g.setColor(0x80ffffff);
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}
	}

	public void onTap(int x, int y){
		if(!enabled)
			return;
		// A button with menu entries only opens the menu, so its own action listener is never
		// fired.
		if(menuItems!=null&&menuItems.size()>0){
			showMenu();
			return;
		}
		fireAction();
	}

	public boolean onLongPress(int x, int y){
		if(longPressListener==null||!enabled)
			return false;
		// pressed is cleared before the listener runs, so the button does not stay drawn as
		// pressed after a long press.
		pressed=false;
		longPressListener.onAction(this);
		return true;
	}

	/** Opens the menu items in a popup above the button. */
	void showMenu(){
		// The menu needs a PanelView parent to attach to. Without one, the tap does nothing.
		PanelView owner=parent instanceof PanelView?(PanelView)parent:null;
		if(owner==null)
			return;
		ListPanel list=new ListPanel(owner);
		Button3 root=list.getRootItem();
		for(int i=0; i<menuItems.size(); i++)
			root.add(menuItems.elementAt(i));
		list.setLayout(1);
		list.setAnchor(9);
		// The list's origin is the top centre of this button.
		list.setOrigin(bounds.x+bounds.width/2, bounds.y);
		list.show(owner);
	}
}
