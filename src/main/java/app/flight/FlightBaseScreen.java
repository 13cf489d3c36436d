/*
 * Shows rows as a scrollable, flattened TreeNode list below optional subtitle and status lines,
 * with a toggleable detail strip at the bottom. setItems sorts the rows by order into nodes, and
 * visibleNodes flattens them, skipping the children of collapsed nodes; selected indexes into that
 * flattened list. Commands reach the page's items only through updateCommands, and the built-in
 * commands route back to onAction, which calls subclass hooks. paint, rowAt and onTouchFocus must
 * walk row heights the same way, or taps would land on the wrong row.
 */
package app.flight;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;
import ui.dialog.InputDialog;
import ui.dialog.InputListener;
import ui.screen.Row;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.widget.TreeNode;
import util.KeyCodes;

/**
 * A list of rows (one TreeNode per Row) with a subtitle and status line above it and commands in
 * the page's items. A tap selects a row and hands the tap to the row item under it; a tap on the
 * selected row runs onRowAction. The edit, rename, delete and detail commands act on the selected
 * row; rename asks for the new name.
 */
public abstract class FlightBaseScreen extends PanelView {

	/**
	 * Each built-in command has this screen as its listener, set in the constructor, and is
	 * handled in onAction.
	 */
	public Button3 propertyCommand=new Button3(GameEngine.getString(2003));
	public Button3 editCommand=new Button3(GameEngine.getString(2001));
	public Button3 renameCommand=new Button3(GameEngine.getString(2002));
	public Button3 deleteCommand=new Button3(GameEngine.getString(7));
	public Button3 detailCommand=new Button3(GameEngine.getString(876));
	public Image visibleIcon=eye(true);
	public Image hiddenIcon=eye(false);
	/** The menu of further commands. */
	public ListPanel listPanel=new ListPanel(this);
	/**
	 * Top-level nodes only; their children are reached through collect.
	 */
	final Vector<TreeNode> nodes=new Vector<TreeNode>();
	/**
	 * fixedItems stay across resetCommands, while commands is cleared there; neither reaches items
	 * until updateCommands runs.
	 */
	final Vector<Button3> fixedItems=new Vector<Button3>();
	final Vector<Button3> commands=new Vector<Button3>();
	final DetailPanel detailPanel=new DetailPanel();
	String subtitle;
	String status;
	/**
	 * This is an index into visibleNodes(), not nodes, so expanding or collapsing a node can
	 * change which row it names.
	 */
	int selected=-1;
	/**
	 * Scroll in pixels, kept at 0 or more; it has no upper limit.
	 */
	int scroll=0;
	int dragY, dragScroll;

	public FlightBaseScreen(String title){
		super(title);
		opaque=true;
		listPanel.setListener(this);
		editCommand.setListener(this);
		renameCommand.setListener(this);
		deleteCommand.setListener(this);
		detailCommand.setListener(this);
		propertyCommand.setListener(this);
		detailPanel.visible=false;
		// The detail panel is a child, hidden until the property command toggles it.
		addChild(detailPanel);
	}

	// ---- commands

	/** Adds a command the page always offers. */
	public void addItem(Button3 b){
		// Unlike addCommand, this rebuilds the items at once.
		if(!fixedItems.contains(b))
			fixedItems.addElement(b);
		updateCommands();
	}

	/** The root of the further-commands menu. */
	public void setMenu(Button3 menu){
		listPanel=new ListPanel(this, menu);
		listPanel.setListener(this);
	}

	public void resetCommands(){
		commands.removeAllElements();
	}

	public void addCommand(Button3 b){
		if(!commands.contains(b))
			commands.addElement(b);
	}

	/** Puts the fixed and the current commands into the page's items. */
	public void updateCommands(){
		// Fixed items come first, then commands not already present; for example, fixed [A,B] and
		// commands [B,C] give [A,B,C].
		items.removeAllElements();
		for(int i=0; i<fixedItems.size(); i++)
			items.addElement(fixedItems.elementAt(i));
		for(int i=0; i<commands.size(); i++)
			if(!items.contains(commands.elementAt(i)))
				items.addElement(commands.elementAt(i));
		invalidate();
	}

	public void onAction(Component c){
		Row row=getSelectedRow();
		// Edit and rename act only when isRowEditable allows it, which it never does by default.
		if(c==editCommand){
			if(row!=null&&isRowEditable(row))
				onRowEdit(row);
		}else if(c==renameCommand){
			if(row!=null&&isRowEditable(row))
				askName(getSelectedNode(), row);
		}else if(c==deleteCommand){
			TreeNode n=getSelectedNode();
			// Only a top-level node can be removed here; the selection is cleared and reported.
			if(n!=null){
				nodes.removeElement(n);
				selected=-1;
				onSelectionChanged();
			}
		}else if(c==detailCommand){
			if(row!=null)
				onRowDetail(row);
		}else if(c==propertyCommand){
			// The property command toggles the detail panel, and relayout runs so the list can end
			// above it.
			detailPanel.visible=!detailPanel.visible;
			relayout();
		}else
			super.onAction(c);
		invalidate();
	}

	void askName(final TreeNode node, final Row row){
		InputDialog d=new InputDialog(renameCommand.label, row.name, null, new InputListener(){
			public boolean onInput(int op, String text, Object param){
				// A null or invalid name returns false and leaves the row unchanged.
				if(text==null||!validateRowName(row, text))
					return false;
				// The caption is refreshed only when setRowName reports success.
				if(setRowName(row, text))
					refreshNode(node);
				return true;
			}
		}, 0);
		GameEngine.bindDisplay(d);
	}

	// ---- rows

	public void clearItems(){
		nodes.removeAllElements();
		selected=-1;
		scroll=0;
		invalidate();
	}

	/** Replaces the rows, in ascending order. */
	public void setItems(Vector<Row> rows){
		nodes.removeAllElements();
		selected=-1;
		// Sorting a copy leaves the caller's vector in its order; the insertion sort keeps rows
		// with equal order in input order, so orders [3,1,2] become [1,2,3].
		Vector<Row> sorted=new Vector<Row>(rows);
		for(int i=1; i<sorted.size(); i++){
			Row r=sorted.elementAt(i);
			int j=i-1;
			while(j>=0&&sorted.elementAt(j).order>r.order){
				sorted.setElementAt(sorted.elementAt(j), j+1);
				j--;
			}
			sorted.setElementAt(r, j+1);
		}
		for(int i=0; i<sorted.size(); i++)
			nodes.addElement(createNode(sorted.elementAt(i)));
		invalidate();
	}

	protected TreeNode createNode(Row row){
		return new TreeNode(row.getLabel(), row);
	}

	protected void refreshNode(TreeNode node){
		if(node.data instanceof Row)
			node.setCaption(((Row)node.data).getLabel());
		invalidate();
	}

	protected boolean isRowEditable(Row row){
		return false;
	}

	protected boolean setRowName(Row row, String name){
		row.name=name;
		return true;
	}

	protected boolean validateRowName(Row row, String name){
		return name.trim().length()>0;
	}

	public void onRowAction(Row row){
	}

	public void onRowEdit(Row row){
	}

	public void onRowDetail(Row row){
	}

	public void onSelectionChanged(){
	}

	public TreeNode getSelectedNode(){
		Vector<TreeNode> v=visibleNodes();
		return selected>=0&&selected<v.size()?v.elementAt(selected):null;
	}

	Row getSelectedRow(){
		TreeNode n=getSelectedNode();
		return n!=null&&n.data instanceof Row?(Row)n.data:null;
	}

	public Vector<TreeNode> getSelectedNodes(){
		Vector<TreeNode> v=new Vector<TreeNode>();
		TreeNode n=getSelectedNode();
		if(n!=null)
			v.addElement(n);
		return v;
	}

	/** Every row, children included. */
	public Iterable<TreeNode> getAllNodes(){
		Vector<TreeNode> v=new Vector<TreeNode>();
		for(int i=0; i<nodes.size(); i++)
			collect(nodes.elementAt(i), v, false);
		return v;
	}

	Vector<TreeNode> visibleNodes(){
		Vector<TreeNode> v=new Vector<TreeNode>();
		for(int i=0; i<nodes.size(); i++)
			collect(nodes.elementAt(i), v, true);
		return v;
	}

	static void collect(TreeNode n, Vector<TreeNode> v, boolean onlyExpanded){
		v.addElement(n);
		// The walk is depth-first, parent before children; with onlyExpanded set, the children of
		// a collapsed node are skipped.
		if(!onlyExpanded||n.expanded)
			for(int i=0; i<n.childCount(); i++)
				collect(n.childAt(i), v, onlyExpanded);
	}

	public PanelView getDetailPanel(){
		return detailPanel;
	}

	public void setStatusText(String s){
		status=s;
		invalidate();
	}

	public void setSubtitle(String s){
		subtitle=s;
		invalidate();
	}

	public void onShow(){
	}

	// ---- layout, paint, input

	int headerHeight(){
		// Each non-empty line takes 1.5 font heights; with a font height of 12 and both lines
		// shown, the header is 36.
		int h=0;
		Font f=font();
		if(subtitle!=null&&subtitle.length()>0)
			h+=f.getHeight()*3/2;
		if(status!=null&&status.length()>0)
			h+=f.getHeight()*3/2;
		return h;
	}

	int listBottom(){
		// The list ends at the detail panel's top while it is shown.
		return detailPanel.visible?detailPanel.bounds.y:bounds.y+bounds.height;
	}

	/**
	 * The detail panel is three font lines at the bottom; its bounds come from the screen bounds
	 * at the time onSelected runs.
	 */
	public void onSelected(){
		int dh=font().getHeight()*3;
		detailPanel.setBounds(bounds.x, bounds.y+bounds.height-dh, bounds.width, dh);
	}

	int rowHeight(TreeNode n){
		int pad=GameEngine.lineSpacing*2;
		// The height is the node's laid-out content height, or at least one font line, plus pad
		// above and below.
		return Math.max(n.layout(bounds.width-pad*2), font().getHeight())+pad*2;
	}

	int rowAt(int y){
		Vector<TreeNode> v=visibleNodes();
		// Rows start below the header, shifted up by scroll, and the heights are summed as in
		// paint; -1 means the y hit no row.
		int ry=bounds.y+headerHeight()-scroll;
		for(int i=0; i<v.size(); i++){
			int h=rowHeight(v.elementAt(i));
			if(y>=ry&&y<ry+h)
				return i;
			ry+=h;
		}
		return -1;
	}

	public void paint(Graphics g){
		super.paint(g);
		Font f=font();
		g.setFont(f);
		int pad=GameEngine.lineSpacing*2;
		int y=bounds.y;
		g.setColor(textColor());
		if(subtitle!=null&&subtitle.length()>0){
			g.drawString(subtitle, bounds.x+pad, y+f.getHeight()*3/4, Graphics.LEFT|Graphics.VCENTER);
			y+=f.getHeight()*3/2;
		}
		if(status!=null&&status.length()>0){
			g.setColor(0x808080);
			g.drawString(status, bounds.x+pad, y+f.getHeight()*3/4, Graphics.LEFT|Graphics.VCENTER);
			y+=f.getHeight()*3/2;
		}
		int top=y;
		g.save();
		// The clip keeps scrolled rows off the header and the detail panel.
		g.clipRect(bounds.x, top, bounds.width, Math.max(0, listBottom()-top));
		Vector<TreeNode> v=visibleNodes();
		y-=scroll;
		for(int i=0; i<v.size(); i++){
			TreeNode n=v.elementAt(i);
			int h=rowHeight(n);
			// Only rows that overlap the visible band are painted, but y still advances past every
			// row.
			if(y+h>=top&&y<=listBottom()){
				if(i==selected){
					// The selection fill is the accent colour with its alpha replaced by 0x40.
					g.setColor(0x40000000|(accentColor()&0xffffff));
					g.fillRect(bounds.x, y, bounds.width, h);
				}
				g.setColor(textColor());
				g.setFont(f);
				n.paint(g, bounds.x+pad, y+pad, bounds.width-pad*2, h-pad*2);
				g.setColor(lineColor());
				g.drawLine(bounds.x, y+h-1, bounds.x+bounds.width, y+h-1);
			}
			y+=h;
		}
		g.restore();
	}

	public boolean onTouchDown(int x, int y){
		dragY=y;
		dragScroll=scroll;
		return true;
	}

	public boolean onDragUpdate(int x, int y){
		scroll=Math.max(0, dragScroll-(y-dragY));
		invalidate();
		return true;
	}

	public boolean onDragEnd(int x, int y){
		return true;
	}

	public boolean onTouchFocus(int x, int y){
		int i=rowAt(y);
		if(i<0)
			return super.onTouchFocus(x, y);
		Vector<TreeNode> v=visibleNodes();
		TreeNode n=v.elementAt(i);
		// again is true when the tapped row was already selected.
		boolean again=i==selected;
		selected=i;
		if(!again)
			onSelectionChanged();
		// The row's top is recomputed so that the node receives coordinates relative to its padded
		// content.
		int ry=bounds.y+headerHeight()-scroll;
		for(int j=0; j<i; j++)
			ry+=rowHeight(v.elementAt(j));
		int pad=GameEngine.lineSpacing*2;
		// The node handles the tap first; if it does not, a parent toggles its expansion, while a
		// leaf runs onRowAction only on a second tap, so the first tap just selects.
		if(!n.dispatchClick(x-bounds.x-pad, y-ry-pad)){
			if(n.childCount()>0)
				n.expanded=!n.expanded;
			else if(again&&n.data instanceof Row)
				onRowAction((Row)n.data);
		}
		invalidate();
		return true;
	}

	public boolean onKeyPress(int key){
		Vector<TreeNode> v=visibleNodes();
		if(key==KeyCodes.UP||key==KeyCodes.DOWN){
			if(v.size()==0)
				return false;
			// From no selection (-1), both UP and DOWN give 0; onSelectionChanged fires even when
			// the index stays the same at either end.
			selected=key==KeyCodes.UP?Math.max(0, selected-1):Math.min(v.size()-1, selected+1);
			onSelectionChanged();
			invalidate();
			return true;
		}
		if(key==KeyCodes.SELECT&&selected>=0&&selected<v.size()&&v.elementAt(selected).data instanceof Row){
			onRowAction((Row)v.elementAt(selected).data);
			return true;
		}
		return false;
	}

	static Image eye(boolean open){
		// The icon is square and at least 12 pixels.
		int s=Math.max(12, GameEngine.fontHeight);
		Image img=Image.createImage(s, s);
		// Erasing to 0 gives a transparent background.
		img.getBitmap().eraseColor(0);
		Graphics g=img.getGraphics();
		g.setColor(0xff3080e0);
		// The open icon is a filled circle and the closed one an outline.
		if(open)
			g.fillRoundRect(s/4, s/4, s/2, s/2, s/2, s/2);
		else
			g.drawRoundRect(s/4, s/4, s/2, s/2, s/2, s/2);
		return img;
	}

	/** Shows the selected row's label and the status under the list. */
	class DetailPanel extends PanelView {
		DetailPanel(){
			opaque=true;
		}

		public void paint(Graphics g){
			super.paint(g);
			Font f=font();
			g.setFont(f);
			g.setColor(textColor());
			TreeNode n=getSelectedNode();
			// With no row selected, the panel shows the status text instead.
			String text=n!=null&&n.data instanceof Row?((Row)n.data).getLabel():status;
			if(text!=null)
				g.drawString(text, bounds.x+GameEngine.lineSpacing*2, bounds.y+bounds.height/2, Graphics.LEFT|Graphics.VCENTER);
		}
	}
}
