/*
 * A row of tabs, each a ListItem with optional content, laid out left to right with the selected
 * tab wider and its detail view filling the space below. Selecting a tab marks it selected, gives
 * it the highest zOrder and earlier tabs 0, sorts children and lays out again. Choosing and
 * dismissing tabs arrive through the ItemListener callbacks.
 */
package app.flight;

import java.util.Vector;
import app.ui.Graphics;
import game.engine.GameEngine;
import ui.widget.PanelView;

public class ItemList extends PanelView implements ItemListener{
	
	int selectedIndex=-1, itemHeight;
	Vector<ListItem> tabs;
	
	public ItemList(){
		this(null);
	}
	
	public ItemList(String s){
		super(s);
		// The item height is 4.5 padding units; padding 8 gives 36.
		itemHeight=4*GameEngine.cellPadding+GameEngine.cellPadding/2;
		tabs=new Vector<ListItem>();
		this.selectItem(-1);
		swipeEnabled=false;
	}
	
	public void paintOverlay(Graphics g){
		super.paintOverlay(g);
	}
	
	public void onSelected(){
		int sX=bounds.x;
		for(int a=0;a<tabs.size();a++){
			ListItem item=tabs.elementAt(a);
			// Adjacent tabs overlap by one padding unit; the selected tab is 4 padding units wider
			// and pushes later tabs along by that amount.
			int w=GameEngine.getDefaultFont().getStringWidth(item.getLabel())+GameEngine.fontHeight+GameEngine.cellPadding;
			if(a==selectedIndex){
				item.setBounds(sX, bounds.y, w+4*GameEngine.cellPadding, itemHeight);
				sX+=w-GameEngine.cellPadding+4*GameEngine.cellPadding;
			}else{
				item.setBounds(sX, bounds.y, w, itemHeight);
				sX+=w-GameEngine.cellPadding;
			}
		}
		ListItem item=this.getSelectedItem();
		if(item!=null&&item.detail!=null)
			item.detail.setBounds(bounds.x, bounds.y+itemHeight, bounds.width, bounds.height-itemHeight);
	}
	
	public void refresh(){
		super.refresh();
	}
	
	public void destroy(){
		for(int a=0;a<tabs.size();a++)
			tabs.elementAt(a).destroy();
		close();
		super.destroy();
	}

	public void setBounds(int x, int y, int w, int h) {
		bounds.set(x, y, w, h);
		this.onSelected();
	}

	public void onItemChosen(ListItem item) {
		if(tabs!=null&&tabs.size()>0){
			for(int x=0;x<tabs.size();x++){
				if(tabs.elementAt(x)==item){
					this.selectWithinBounds(x);
				}
			}
		}
	}
	
	public void onItemDismissed(ListItem item) {
		if(selectedIndex==-1)
			return;
		if(tabs.size()==0) return;
		// When the selected tab is the last one, the selection moves one left; otherwise the same
		// index now names the tab that followed.
		if(selectedIndex==tabs.size()-1){
			tabs.removeElement(item);
			removeListener(item);
			selectItem(--selectedIndex);
		}else{
			tabs.removeElement(item);
			removeListener(item);
			selectItem(selectedIndex);
		}
	}
	
	public void addItem(String text,ItemContent comp){
		ListItem item=new ListItem(text,false);
		item.checkable=true;
		item.setContent(comp);
		this.setSelectedView(item, false);
		this.tabs.add(item);
		// The first tab added becomes selected; later additions keep the current selection but
		// rerun the layout.
		if(selectedIndex==-1) this.selectItem(0); 
		else selectItem(selectedIndex);
		if(comp!=null) comp.onAdded();
	}
	
	public boolean containsItem(String name){
		for(int a=0;a<tabs.size();a++)
			if(tabs.elementAt(a).getLabel().equals(name))
				return true;
		return false;
	}
	
	public ListItem getSelectedItem(){
		return this.getItem(selectedIndex);
	}
	
	public ListItem getItem(int index){
		if(index<0||index>=tabs.size())
			return null;
		return tabs.elementAt(index);
	}
	
	void selectItem(int x){
		this.selectedIndex=x;
		if(x>=0){
			for(int a=0;a<tabs.size();a++){
				ListItem item=tabs.elementAt(a);
				item.setSelected(a==x);
			}
			for(int a=0;a<selectedIndex;a++)
				tabs.elementAt(a).zOrder=0;
			// Counting down from the end, the last tab gets zOrder 1 and the selected tab the
			// largest; 5 tabs with index 2 give 0,0,3,2,1.
			for(int a=tabs.size()-1,b=1;a>=selectedIndex;a--,b++)
				tabs.elementAt(a).zOrder=b;
			this.sortChildren();
			this.onSelected();
		}
	}

	public void selectWithinBounds(int x) {
		if(tabs!=null&&tabs.size()>0){
			if(x<0) x=0;
			else if(x>=tabs.size()) x=tabs.size()-1;
			this.selectItem(x);
		}
	}
	
}
