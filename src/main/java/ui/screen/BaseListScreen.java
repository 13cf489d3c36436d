/*
 * Base for screens that show a data model's items as a filterable tree of rows, each with a name
 * and a visibility icon. A subclass's loadItems builds rows and passes them to setItems, which
 * filters them by label. The show and hide commands set visibility on the underlying items and
 * refresh the affected nodes. The commands offered depend on whether the selected node is a row or
 * a group and on whether the model is editable.
 */
package ui.screen;

import c8.DataModel;

import e8.Entry;
import e8.Item;

import java.util.Vector;

import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;

import app.ui.Image;

import app.ui2.ClickListener;

import app.flight.FlightBaseScreen;

import game.engine.GameEngine;

public  abstract  class BaseListScreen extends FlightBaseScreen {

    Button3 showAllCommand = new Button3(GameEngine.getString(863));
    Button3 hideAllCommand = new Button3(GameEngine.getString(864));
    Button3 showCommand = new Button3(GameEngine.getString(19));
    Button3 hideCommand = new Button3(GameEngine.getString(20));
    Button3 menu= new Button3("");
    String filter=null;
    
    DataModel dataSource;
    /**
     * dataSource must be set before loadItems, which runs here, ahead of any subclass constructor
     * body; filter is still null, so this first load is unfiltered.
     */
    public BaseListScreen(String title,DataModel ds) {
        super(title);
        dataSource=ds;
        loadItems();
        addItem(showCommand);
        showCommand.setListener(this);
        addItem(hideCommand);
        hideCommand.setListener(this);
        if(dataSource.isEditable()){
            addItem(propertyCommand);
            propertyCommand.setListener(this);
        }
        setMenu(menu);
    }
    
    
    /**
     * Builds a node holding the row's label and an icon that reflects the item's visibility;
     * clicking the icon toggles it through ToggleListener. Offsets are multiples of lineSpacing.
     */
    protected TreeNode createNode(Row row) {
        TreeNode node=new  TreeNode("",row);
        int h=GameEngine.lineSpacing;
        node.insertItem(0, "name", 0, 0, row.getLabel(), 0,0,0, false, 1, 0, -5*h);
        Image icon=isRowVisible(row)?visibleIcon:hiddenIcon;
        node.addIconItem("visibleBtn",0, 2, icon,5,false,4*h*2, 6*h ).setClickListener(new ToggleListener(row.name,node));
        return node;
    }

    protected void onFilterChanged(String f) {

    }
    
    public void onRowAction(Row row) {
        dataSource.openItem((Item) row.data);
    }

    
    public void onRowEdit(Row row) {
        ((Item)row.data).rename(row.id);
    }

    public void onRowDetail(Row row) {
        ((Item)row.data).setName(row.name);
    }

    /**
     * Rewrites the name item and swaps the icon in place, so a visibility or name change shows
     * without rebuilding the list.
     */
    @Override
    protected void refreshNode(TreeNode node) {
        Row row=(Row)node.data;         
        int h=GameEngine.lineSpacing;        
        node.insertItem(0, "name", 0, 0, row.getLabel(), 0,0,0, false, 1, 0, -5*h);              
        node.setIconByName("visibleBtn", isRowVisible(row)?visibleIcon:hiddenIcon);
    }
    class ToggleListener implements ClickListener{ 
        String key;
        TreeNode row;
        ToggleListener(String key,TreeNode row){
            this.key=key;
            this.row=row;
        }
        public boolean onClick(int x,int y) { 
           return  toggleVisibility(row);
        }
    }

    /**
     * Reloads the items under the filter. Data arriving on the engine thread reloads while input
     * may too, so one load runs at a time.
     */
    public synchronized void setFilter(String s) {
        filter=s;
        loadItems();
    }

    /**
     * Keeps only the rows whose label contains the filter text, ignoring case.
     */
    @Override
    public void setItems(Vector<Row> rows) {
        if (filter != null && filter.trim().length() > 0) {
            String f = filter.trim().toLowerCase();
            // Walks backwards so removing a row does not skip the one after it. Example: filter "
            // Park " becomes "park", keeping "North PARK" and dropping "Lake".
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.elementAt(i).getLabel().toLowerCase().indexOf(f) < 0)
                    rows.removeElementAt(i);
            }
        }
        super.setItems(rows);
    }


    abstract protected void loadItems();

    protected boolean isRowVisible(Row row)
    {
        return ((Item)row.data).isVisible();
    }

    /**
     * Name and label are kept equal here; a subclass that decorates the label overrides this.
     */
    protected void setItemName(Row row,String name) {
        row.name=name;
        row.label=name;
    } 

    
    /**
     * Flips the item's visibility and redraws only that node.
     */
    public boolean toggleVisibility(TreeNode  treenode){ 
        Entry a=(Item)((Row)treenode.data).data;
        a.setVisible(!a.isVisible());
        refreshNode(treenode);
        return true;
    }
    public void onAction(Component c){
        
         // Show all and hide all act only when the selected node is a group, whose data is a
         // String, and apply to its direct children.
         if(c==showAllCommand){
            TreeNode n=getSelectedNode();
            if(n.data instanceof String){  
              int size=n.childCount(); 
              for(int i=0;i<size;i++){   
                  TreeNode n2=n.childAt(i);
                  ((Item)((Row)n2.data).data).setVisible(true);
                  refreshNode(n2);
              }
            }
        }
        else if(c==hideAllCommand){
            TreeNode n=getSelectedNode();
            if(n.data instanceof String){  
              int size=n.childCount(); 
              for(int i=0;i<size;i++){
                  TreeNode n2=n.childAt(i);
                  ((Item)((Row)n2.data).data).setVisible(false);
                  refreshNode(n2);
              }
            }
        }else if(c==showCommand){
            // Show and hide act on every row node in the tree, skipping group nodes.
            for(TreeNode n : getAllNodes()){
                if ( n.data instanceof Row)
                {
                  ((Item)((Row)n.data).data).setVisible(true);
                  refreshNode(n);
                }
            }
        }
        else if(c==hideCommand){
            for(TreeNode n : getAllNodes()){
                if ( n.data instanceof Row)
                {
                  ((Item)((Row)n.data).data).setVisible(false);
                  refreshNode(n);
                }
            }
        }else super.onAction(c);
    } 
 
    /**
     * A selected row gets edit, rename and delete when the model is editable, plus detail; a group
     * gets show all, hide all and, if editable, rename. The superclass update runs last in every
     * case.
     */
    public void updateCommands(){  
        resetCommands();
        // With nothing selected (e.g. while the constructor adds its fixed items) only those show.
        if (getSelectedNode() == null) {
            super.updateCommands();
            return;
        }
        if (getSelectedNode().data instanceof Row){
            if(dataSource.isEditable()){ 
                addCommand(editCommand);
                addCommand(renameCommand);
                addCommand(deleteCommand);

            }
            addCommand(detailCommand);
            listPanel.setCommandMode(2);
        }else{
            addCommand(showAllCommand);
            addCommand(hideAllCommand);
            if(dataSource.isEditable())addCommand(renameCommand);
            listPanel.setCommandMode(1);
        }
        super.updateCommands();
    }

	/**
	 * Every row may be renamed and any name is accepted; setRowName stores it through setItemName,
	 * which TimeScreen overrides.
	 */
	@Override
	protected boolean isRowEditable(Row row) {
		return true;
	}  
	@Override
	protected boolean setRowName(Row row,String name){
            setItemName(row,name);
            return true;
	} 
	@Override
	protected boolean validateRowName(Row row, String name) { 
		return true;
	}
	@Override
    public void onSelectionChanged(){
        getDetailPanel().refresh();
        Vector<TreeNode> list=getSelectedNodes(); 
        // Nothing more is done when nothing is selected; otherwise the commands are rebuilt for
        // the selected node.
        if(list==null||list.size()==0) return;
        updateCommands();
    }
	@Override
	public void onShow() {
	}
}
