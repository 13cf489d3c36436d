/*
 * Lists the data model's lists as selectable rows, titled by meta.title or, when that is blank,
 * meta.fallbackTitle.
 */
package ui.screen;

import c8.DataModel;

import e8.ListItem;

import java.util.Vector;

import game.engine.GameEngine;

public class ListScreen extends BaseListScreen {
	public ListScreen(String title, DataModel ds) {
		super(title, ds);
	}
	@Override
	protected void loadItems() {
		clearItems();
		try {
			Vector<Row> areaNames = new Vector<Row>();
			String name;
			Row row; 
			for( ListItem a : dataSource.getLists()) {
				name=a.meta.title;
				if (name==null || name.trim().equals(""))name=a.meta.fallbackTitle;
				row = new Row(a.getId(), name, a.getOrder(), name, a);
				row.selectable=true;
				areaNames.add(row);
			}
			// Resolves to BaseListScreen.setItems, which drops rows not matching the current
			// filter before display.
			super.setItems(areaNames);
		} catch (Exception e) {
		    GameEngine.logError(e);
		}
		setStatusText(GameEngine.getString(48));
	}
	
	
}
