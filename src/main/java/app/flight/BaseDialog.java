/*
 * Lays the dialog out from the top down: a title bar only when it is a full screen under the root
 * view, an optional caption line, the row list, the button row and a fixed dock strip at the
 * bottom. relayout recomputes this on every change of bounds or content. Rows live in the inner
 * ListView, whose selected index BaseDialog's row methods keep in step with insertions and
 * removals. onUpdate calls onTick at most once a second, and onShow runs onInit once, then onStop
 * on every show. Closing goes through closeScreen, which cancels the enclosing screen when there
 * is one.
 */
package app.flight;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.widget.RootView;
import ui.widget.TreeNode;
import util.KeyCodes;
import util.Rect;

/**
 * A dialog page: a title bar with a status text, an optional caption, a list of rows (TreeNode),
 * a row of buttons and a dock at the bottom. A tap on a row selects it, then hands the tap to the
 * row item under it (an icon's click listener) and reports the row through onItemSelected. In
 * edit mode (multiSelect, started by a long press) taps check rows instead.
 *
 * Buttons and menu entries without their own listener come to onAction, which passes them on to
 * onButtonClick and then onButton, so a subclass can override whichever it likes.
 */
public class BaseDialog extends PanelView {

	protected boolean closable=true;
	/**
	 * Taken once at construction; the title, caption, dock and rows all measure with it.
	 */
	protected Font font=font();
	public boolean multiSelect=false;
	/**
	 * When true, choosing a row closes the dialog, but only when it sits directly under the root
	 * view.
	 */
	public boolean autoClose=true;
	public boolean scrollable=true;
	public boolean fullScreen=true;
	/** The view that holds this dialog when it is not a screen of its own, else null. */
	public Object owner;
	/** Menu opened from the button row; getMenu gives its entries. */
	public ListPanel menuBar=new ListPanel(this);
	public final ListView listView=new ListView();

	String status;
	String caption;
	String dockText;
	boolean dockPressed;
	/**
	 * True while rows are being checked; leaving it clears every check.
	 */
	boolean editMode;
	/**
	 * Set on the first onShow, so onInit runs only once.
	 */
	boolean started;
	/**
	 * Time of the last onTick in ms.
	 */
	long lastTick;
	Button3 primaryButton, secondaryButton, cancelCommand;
	/**
	 * Drawn in place of the secondary button's own label; setting a new secondary button resets
	 * it.
	 */
	String secondaryLabel;
	/**
	 * Extra buttons in the order they were added; the primary and secondary buttons come before
	 * them in the row.
	 */
	final Vector<Button3> buttons=new Vector<Button3>();
	final Button3 menuButton=new Button3("\u00b7\u00b7\u00b7");
	/**
	 * dockBounds and buttonArea are recomputed by relayout and read by paint and by hit testing.
	 */
	final Rect dockBounds=new Rect(0,0,0,0);
	final Rect buttonArea=new Rect(0,0,0,0);

	public BaseDialog(String text){
		super(text);
		opaque=true;
		menuBar.setListener(this);
		menuButton.setListener(this);
		addChild(listView, true, 0);
	}

	// ---- title, status, caption, dock text

	public void setHeading(String s){
		setTitle(s);
	}

	public void setStatusText(String s){
		status=s;
		invalidate();
	}

	public void setStatus(String s){
		setStatusText(s);
	}

	public void clearStatus(){
		setStatusText(null);
	}

	public void setCaption(String s){
		caption=s;
		// A caption moves the top of the list, so the layout is redone.
		relayout();
		invalidate();
	}

	public void showTextDock(String s){
		dockText=s;
		invalidate();
	}

	public void clearDockPressed(){
		dockText=null;
		dockPressed=false;
		invalidate();
	}

	/** Puts the dock back to its plain state. */
	public void restoreDockButtons(){
		dockPressed=false;
		relayout();
		invalidate();
	}

	/** A tap or key on the dock text; direction 48 or 32 asks for the full option menu. */
	public void onDockAction(int direction, boolean pressed){
	}

	public void onPrepare(){
	}

	// ---- buttons and menu

	/** Buttons are shown in the button row; other widgets are children as usual. */
	public void addChild(Component c){
		// Buttons never become children: relayout places them and paintOverlay draws them.
		if(c instanceof Button3)
			addButton((Button3)c);
		else
			super.addChild(c);
	}

	public void addButton(Button3 b){
		// A button added twice is listed once, but the layout is still redone.
		if(!buttons.contains(b))
			buttons.addElement(b);
		relayout();
	}

	public void addMenuButton(Button3 b){
		menuBar.getMenu().add(b);
		relayout();
	}

	public Button3 getMenu(){
		return menuBar.getMenu();
	}

	public void setPrimaryButton(Button3 b){
		primaryButton=b;
		relayout();
	}

	public void setSecondaryButton(Button3 b){
		secondaryButton=b;
		secondaryLabel=null;
		relayout();
	}

	/** Shows the secondary button under another label. */
	public void setSecondaryLabel(String s){
		secondaryLabel=s;
		invalidate();
	}

	/** The button the back key triggers. */
	public void setCancelButton(Button3 b){
		cancelCommand=b;
		if(!buttons.contains(b))
			addButton(b);
	}

	/**
	 * Row order is primary, secondary, the other buttons without repeats, then the menu button
	 * when the menu has entries; e.g. primary P with buttons [P, C] gives P, C.
	 */
	Vector<Button3> rowButtons(){
		Vector<Button3> v=new Vector<Button3>();
		if(primaryButton!=null)
			v.addElement(primaryButton);
		if(secondaryButton!=null)
			v.addElement(secondaryButton);
		for(int i=0; i<buttons.size(); i++)
			if(!v.contains(buttons.elementAt(i)))
				v.addElement(buttons.elementAt(i));
		if(menuBar.getMenu().count()>0)
			v.addElement(menuButton);
		return v;
	}

	/** Unhandled widgets go to onButtonClick; the menu button opens the menu. */
	public void onAction(Component c){
		if(c==menuButton){
			// The menu is positioned from the menu button's top-right corner before it is shown.
			menuBar.setLayout(1);
			menuBar.setAnchor(10);
			menuBar.setOrigin(menuButton.bounds.x+menuButton.bounds.width, menuButton.bounds.y);
			menuBar.show(this);
			return;
		}
		onButtonClick(c);
	}

	public void onButtonClick(Component c){
		onButton(c);
	}

	/** The end of the chain: the cancel button closes the dialog. */
	public void onButton(Component c){
		// Any other widget ends here with no effect unless a subclass overrides one of the three
		// steps.
		if(c!=null&&c==cancelCommand)
			closeScreen();
	}

	/** Leaving edit mode; called by the back key while rows are being checked. */
	public void onCancelButton(Button3 b){
		setEditMode(false);
	}

	// ---- rows

	public Vector<TreeNode> getItems(){
		return listView.rows;
	}

	public int getItemCount(){
		return listView.rows.size();
	}

	public int getRowCount(){
		return getItemCount();
	}

	public TreeNode getItem(int i){
		return listView.rows.elementAt(i);
	}

	public TreeNode getRow(int i){
		return getItem(i);
	}

	public void addItem(TreeNode n){
		listView.rows.addElement(n);
		invalidate();
	}

	public void addRow(TreeNode n){
		addItem(n);
	}

	public void addNode(TreeNode n){
		addItem(n);
	}

	public TreeNode addItem(String caption, Object data){
		TreeNode n=new TreeNode(caption, data);
		addItem(n);
		return n;
	}

	public TreeNode insertItem(int index, String caption, Object data){
		TreeNode n=new TreeNode(caption, data);
		// The index is clamped to 0..size, so an out-of-range index inserts at the nearer end.
		listView.rows.insertElementAt(n, Math.max(0, Math.min(index, listView.rows.size())));
		// The selection moves down with its row, e.g. selected 2 with an insert at 1 gives
		// selected 3.
		if(listView.selected>=index)
			listView.selected++;
		invalidate();
		return n;
	}

	public void removeItem(int index){
		listView.rows.removeElementAt(index);
		// Keeps the selection on the same row when an earlier row goes, and pulls it back inside
		// when the last row goes, e.g. 3 rows, selected 2, removing 2 gives selected 1.
		if(listView.selected>index||listView.selected>=listView.rows.size())
			listView.selected--;
		invalidate();
	}

	/** Adds a line of text, as a log does; the list then shows its end. */
	public void addLine(String text, Object data){
		TreeNode n=new TreeNode();
		n.addEntry(null, 0, text, 1, -1, -1, true);
		n.data=data;
		addItem(n);
		// The next ListView paint consumes this flag and scrolls to the bottom.
		listView.scrollToEnd=true;
	}

	public void clearItems(){
		listView.rows.removeAllElements();
		// -1 means no selection; getSelectedItem gives null for it.
		listView.selected=-1;
		listView.scroll=0;
		invalidate();
	}

	public void clearRows(){
		clearItems();
	}

	public void clearResults(){
		clearItems();
	}

	/** Makes the row list the focused part of the dialog, empty. */
	public void initList(){
		clearItems();
		listView.visible=true;
		setFocus(listView);
	}

	public void initViews(){
		initList();
	}

	public void refreshDisplay(){
		listView.scrollToEnd=true;
		invalidate();
	}

	public void repaint(){
		invalidate();
	}

	public TreeNode getSelectedItem(){
		int i=listView.selected;
		// Any index outside the rows, -1 included, gives null.
		return i>=0&&i<listView.rows.size()?listView.rows.elementAt(i):null;
	}

	public TreeNode getSelectedRow(){
		return getSelectedItem();
	}

	/** The checked rows in edit mode, else the selected row; null when there is none. */
	public Vector getSelectedRows(){
		Vector v=new Vector();
		if(editMode){
			for(int i=0; i<listView.rows.size(); i++)
				if(listView.rows.elementAt(i).checked)
					v.addElement(listView.rows.elementAt(i));
		}else if(getSelectedItem()!=null)
			v.addElement(getSelectedItem());
		// An empty result comes back as null, so callers test for null rather than for size.
		return v.size()>0?v:null;
	}

	public boolean hasSelection(){
		return getSelectedRows()!=null;
	}

	public void setEditMode(boolean b){
		// Repeating the current mode does nothing, so onSelectionStart fires once per entry into
		// edit mode.
		if(editMode==b)
			return;
		editMode=b;
		if(!b){
			for(int i=0; i<listView.rows.size(); i++)
				listView.rows.elementAt(i).checked=false;
			// Leaving edit mode unchecks every row, so the next edit starts empty.
			restoreDockButtons();
		}else
			onSelectionStart();
		invalidate();
	}

	/** Edit mode started. */
	public void onSelectionStart(){
	}

	/** The selection or the checked rows changed. */
	public void onSelectionChanged(){
	}

	/** A row was chosen; code is the key that chose it (0 for a tap). */
	public void onItemSelected(int index, int code){
		// A dialog embedded in another view stays open; only one placed directly under the root
		// view closes.
		if(autoClose&&parent instanceof RootView)
			closeScreen();
	}

	/** The selection moved to index. */
	public void onScrollTo(int index){
	}

	/** Run about once a second while shown; refreshes the rows. */
	public void onTick(){
		refreshItems();
	}

	/** Brings row contents up to date. */
	public void refreshItems(){
		invalidate();
	}

	// ---- lifecycle

	public void onAttached(){
		// owner is null exactly when the dialog sits directly under the root view.
		owner=parent instanceof RootView?null:parent;
	}

	/** The first show runs onInit; every show runs onStop, which refills the list. */
	public void onShow(){
		if(!started){
			started=true;
			onInit();
		}
		onStop();
		relayout();
	}

	public void onInit(){
	}

	public void onStop(){
	}

	public void onUpdate(){
		super.onUpdate();
		long now=System.currentTimeMillis();
		// now<lastTick catches a clock set backwards, which would otherwise stop the ticks until
		// the clock caught up.
		if(now-lastTick>=1000||now<lastTick){
			lastTick=now;
			onTick();
		}
	}

	public void onClose(){
	}

	public void onDestroy(){
	}

	public void close(){
		super.close();
		onClose();
	}

	public void closeAndDestroy(){
		close();
		destroy();
	}

	public void destroy(){
		// A second destroy returns early, so onDestroy and the menu teardown run once.
		if(destroyed)
			return;
		onDestroy();
		menuBar.destroy();
		super.destroy();
	}

	/** The screen this dialog belongs to: the dialog itself, or the panel that holds it. */
	public Screen findRootContainer(){
		Component c=this;
		// Climbs to the ancestor just below the root view; if that is not a Screen, closeScreen
		// falls back to close.
		while(c.parent!=null&&!(c.parent instanceof RootView))
			c=c.parent;
		return c instanceof Screen?(Screen)c:null;
	}

	/** Cancels the screen this dialog belongs to. */
	public void closeScreen(){
		Screen s=findRootContainer();
		if(s!=null)
			s.cancel();
		else
			close();
	}

	/** The screen shown on top of the display. */
	public Screen getActiveDisplay(){
		return GameEngine.getCurrentScreen();
	}

	// ---- layout and painting

	int titleHeight(){
		// Two font heights tall, and only for a full-screen dialog directly under the root view;
		// embedded dialogs have no title bar.
		return fullScreen&&parent instanceof RootView?font.getHeight()*2:0;
	}

	public void setBounds(int x, int y, int w, int h){
		bounds.set(x, y, w, h);
		relayout();
	}

	public void relayout(){
		Rect b=bounds;
		int y=b.y+titleHeight();
		if(caption!=null&&caption.length()>0)
			y+=font.getHeight()*3/2;
		// The dock is one font height plus 4 px and is always reserved at the bottom, even with no
		// dock text.
		int dockH=font.getHeight()+4;
		dockBounds.set(b.x, b.y+b.height-dockH, b.width, dockH);
		Vector<Button3> row=rowButtons();
		// All row buttons take the first one's preferred height; an empty row takes no space and
		// adds no padding.
		int bh=row.size()>0?row.elementAt(0).getPreferredHeight():0;
		int pad=GameEngine.lineSpacing;
		// The button area sits just above the dock, with one padding above and one below the
		// buttons.
		buttonArea.set(b.x, dockBounds.y-bh-(bh>0?pad*2:0), b.width, bh>0?bh+pad*2:0);
		int bx=b.x+pad;
		for(int i=0; i<row.size(); i++){
			Button3 btn=row.elementAt(i);
			// Each button is as wide as it prefers but no wider than an equal share, e.g. width
			// 300, pad 10 and 3 buttons give at most 290/3-10 = 86 px.
			int bw=Math.min(btn.getPreferredWidth(), (b.width-pad)/row.size()-pad);
			btn.setBounds(bx, buttonArea.y+pad, bw, bh);
			// The parent link is set by hand because buttons are never added as children.
			btn.parent=this;
			bx+=bw+pad;
		}
		// The list fills from below the caption down to the button area, and its height never goes
		// below 0.
		listView.setBounds(b.x, y, b.width, Math.max(0, buttonArea.y-y));
		onSelected();
	}

	public void paint(Graphics g){
		super.paint(g);
		g.setFont(font);
		int th=titleHeight();
		if(th>0){
			g.setColor(lineColor());
			g.fillRect(bounds.x, bounds.y, bounds.width, th);
			g.setColor(textColor());
			if(title!=null)
				g.drawString(title, bounds.x+GameEngine.lineSpacing*2, bounds.y+th/2, Graphics.LEFT|Graphics.VCENTER);
		}
		if(status!=null){
			g.setColor(textColor());
			// The status is centred in the title bar, or half a font height down when there is no
			// title bar.
			int sy=th>0?bounds.y+th/2:bounds.y+font.getHeight()/2;
			g.drawString(status, bounds.x+bounds.width-GameEngine.lineSpacing*2, sy, Graphics.RIGHT|Graphics.VCENTER);
		}
		if(caption!=null&&caption.length()>0){
			g.setColor(textColor());
			g.drawString(caption, bounds.x+GameEngine.lineSpacing*2, bounds.y+th+font.getHeight()*3/4, Graphics.LEFT|Graphics.VCENTER);
		}
	}

	public void paintOverlay(Graphics g){
		Vector<Button3> row=rowButtons();
		for(int i=0; i<row.size(); i++){
			Button3 b=row.elementAt(i);
			String l=b.label;
			// The label is swapped only for this paint and restored at once, so the button keeps
			// its own label.
			if(b==secondaryButton&&secondaryLabel!=null)
				b.label=secondaryLabel;
			b.paint(g);
			b.label=l;
		}
		g.setColor(lineColor());
		g.fillRect(dockBounds.x, dockBounds.y, dockBounds.width, dockBounds.height);
		if(dockText!=null){
			g.setFont(font);
			g.setColor(dockPressed?accentColor():textColor());
			g.drawString(dockText, dockBounds.x+dockBounds.width/2, dockBounds.y+dockBounds.height/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		super.paintOverlay(g);
	}

	// ---- input

	public Component findTarget(int x, int y){
		Vector<Button3> row=rowButtons();
		// Buttons are tested first because they are not children the base hit test would see.
		for(int i=0; i<row.size(); i++)
			if(row.elementAt(i).visible&&row.elementAt(i).bounds.contains(x, y))
				return row.elementAt(i);
		return super.findTarget(x, y);
	}

	public boolean onTouchDown(int x, int y){
		if(dockText!=null&&dockBounds.contains(x, y)){
			dockPressed=true;
			invalidate();
		}
		return true;
	}

	/** A tap on the dock text picks an option: the right half of "a|b" the second one. */
	public boolean onTouchFocus(int x, int y){
		dockPressed=false;
		if(dockText!=null&&dockBounds.contains(x, y)){
			// A dock text ending like the menu button's label asks for the full menu; otherwise,
			// with "a|b", a tap right of centre passes true and left of centre false, and text
			// without '|' always passes false.
			if(dockText.endsWith("\u00b7\u00b7\u00b7"))
				onDockAction(48, true);
			else
				onDockAction(0, dockText.indexOf('|')>=0&&x>dockBounds.x+dockBounds.width/2);
			return true;
		}
		return super.onTouchFocus(x, y);
	}

	public boolean onKeyPress(int key){
		if(key==KeyCodes.BACK){
			closeScreen();
			return true;
		}
		return super.onKeyPress(key);
	}

	/**
	 * The row list of a dialog: rows are laid out for the width, scrolled by drags, chosen by taps
	 * and keys.
	 */
	public class ListView extends Component {
		public final Vector<TreeNode> rows=new Vector<TreeNode>();
		public int selected=-1;
		public int scroll=0;
		/**
		 * With mode 0 no row is highlighted.
		 */
		int mode=1;
		boolean scrollToEnd;
		int dragY, dragScroll;

		ListView(){
			focusable=true;
		}

		/** 1 marks the selected row; 2 also shows check boxes in edit mode. */
		public void setMode(int m){
			mode=m;
		}

		int rowHeight(TreeNode n){
			int pad=GameEngine.lineSpacing*2;
			// Height is the node's laid-out height for the inner width, at least one font height,
			// plus padding above and below; it is recomputed on every call, so lookups lay out
			// each row they pass.
			return Math.max(n.layout(bounds.width-pad*2-checkWidth()), font.getHeight())+pad*2;
		}

		int checkWidth(){
			// Check boxes take one and a half font heights of width.
			return editMode&&mode==2?font.getHeight()*3/2:0;
		}

		int contentHeight(){
			int h=0;
			for(int i=0; i<rows.size(); i++)
				h+=rowHeight(rows.elementAt(i));
			return h;
		}

		int rowAt(int y){
			// Walks the rows down from the top minus scroll; a y below the last row gives -1.
			int ry=bounds.y-scroll;
			for(int i=0; i<rows.size(); i++){
				int h=rowHeight(rows.elementAt(i));
				if(y>=ry&&y<ry+h)
					return i;
				ry+=h;
			}
			return -1;
		}

		int rowTop(int index){
			int ry=bounds.y-scroll;
			for(int i=0; i<index; i++)
				ry+=rowHeight(rows.elementAt(i));
			return ry;
		}

		public void paint(Graphics g){
			// Done at paint time, so the row heights use the bounds in force when drawn.
			if(scrollToEnd){
				scrollToEnd=false;
				scroll=Math.max(0, contentHeight()-bounds.height);
			}
			g.save();
			g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
			int pad=GameEngine.lineSpacing*2;
			int y=bounds.y-scroll;
			for(int i=0; i<rows.size(); i++){
				TreeNode n=rows.elementAt(i);
				int h=rowHeight(n);
				// Rows outside the visible band are not drawn but still advance y.
				if(y+h>=bounds.y&&y<=bounds.y+bounds.height){
					if(i==selected&&mode>0){
						// The highlight is the accent colour at alpha 0x40.
						g.setColor(0x40000000|(accentColor()&0xffffff));
						g.fillRect(bounds.x, y, bounds.width, h);
					}
					int x=bounds.x+pad;
					if(checkWidth()>0){
						int s=font.getHeight()*2/3;
						g.setColor(textColor());
						g.drawRect(x, y+(h-s)/2, s, s);
						if(n.checked)
							g.fillRect(x+2, y+(h-s)/2+2, s-3, s-3);
						x+=checkWidth();
					}
					g.setColor(textColor());
					g.setFont(font);
					n.paint(g, x, y+pad, bounds.width-pad*2-checkWidth(), h-pad*2);
					g.setColor(lineColor());
					g.drawLine(bounds.x, y+h-1, bounds.x+bounds.width, y+h-1);
				}
				y+=h;
			}
			g.restore();
		}

		public boolean onPress(int x, int y){
			super.onPress(x, y);
			dragY=y;
			dragScroll=scroll;
			return true;
		}

		public boolean onDrag(int x, int y){
			if(!scrollable)
				return true;
			int max=Math.max(0, contentHeight()-bounds.height);
			// Scroll follows the finger and stays within 0..content height minus view height.
			scroll=Math.max(0, Math.min(max, dragScroll-(y-dragY)));
			invalidate();
			return true;
		}

		public void onTap(int x, int y){
			int i=rowAt(y);
			if(i<0)
				return;
			TreeNode n=rows.elementAt(i);
			// In edit mode a tap only toggles the check: no item click and no onItemSelected.
			if(editMode){
				n.checked=!n.checked;
				selected=i;
				onSelectionChanged();
				invalidate();
				return;
			}
			boolean changed=selected!=i;
			selected=i;
			// onScrollTo and onSelectionChanged fire only when the selection actually moved.
			if(changed){
				onScrollTo(i);
				onSelectionChanged();
			}
			int pad=GameEngine.lineSpacing*2;
			// Coordinates are made relative to the node's content box; a node that takes the click
			// stops onItemSelected.
			if(n.dispatchClick(x-bounds.x-pad-checkWidth(), y-rowTop(i)-pad)){
				invalidate();
				return;
			}
			onItemSelected(i, 0);
			invalidate();
		}

		public boolean onLongPress(int x, int y){
			if(!multiSelect)
				return false;
			int i=rowAt(y);
			setEditMode(true);
			// A long press on empty space still enters edit mode, with nothing checked.
			if(i>=0){
				rows.elementAt(i).checked=true;
				selected=i;
				onSelectionChanged();
			}
			pressed=false;
			return true;
		}

		public boolean onKey(int key){
			if(key==KeyCodes.UP||key==KeyCodes.DOWN){
				if(rows.size()==0)
					return false;
				// From no selection (-1), both UP and DOWN select row 0.
				selected=key==KeyCodes.UP?Math.max(0, selected-1):Math.min(rows.size()-1, selected+1);
				// Scrolls just far enough to bring the new row fully into view.
				int top=rowTop(selected);
				if(top<bounds.y)
					scroll-=bounds.y-top;
				else if(top+rowHeight(rows.elementAt(selected))>bounds.y+bounds.height)
					scroll+=top+rowHeight(rows.elementAt(selected))-bounds.y-bounds.height;
				onScrollTo(selected);
				onSelectionChanged();
				invalidate();
				return true;
			}
			if(key==KeyCodes.SELECT&&selected>=0&&selected<rows.size()){
				if(editMode){
					rows.elementAt(selected).checked=!rows.elementAt(selected).checked;
					onSelectionChanged();
				}else
					onItemSelected(selected, key);
				invalidate();
				return true;
			}
			if(key==KeyCodes.BACK){
				// Back first leaves edit mode; outside it the cancel button acts as if pressed,
				// and with no cancel button the key goes unhandled.
				if(editMode){
					onCancelButton(cancelCommand);
					return true;
				}
				if(cancelCommand!=null){
					BaseDialog.this.onAction(cancelCommand);
					return true;
				}
			}
			return false;
		}
	}
}
