/*
 * Lists the data model's areas as selectable rows, naming blank-named areas "Area".
 */
package ui.screen;

import c8.DataModel;

import e8.Area;

import java.util.Vector;

import game.engine.GameEngine;

public class AreaScreen extends BaseListScreen {
	public AreaScreen(String title, DataModel ds) {
		super(title, ds);
	}
	@Override
	protected void loadItems() {
		clearItems();
		try {
			Vector<Row> areaNames = new Vector<Row>();
			String name;
			Row row; 
			for( Area a : dataSource.getAreas()) {
				name=a.getName();
				if (name==null || name.trim().equals(""))name="Area";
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
