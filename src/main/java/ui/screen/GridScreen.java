/*
 * Lists the data model's grids as selectable rows, naming blank-named grids "Grid".
 */
package ui.screen;

import c8.DataModel;

import e8.Grid;

import java.util.Vector;

import game.engine.GameEngine;

public class GridScreen extends BaseListScreen {
	public GridScreen(String title, DataModel ds) {
		super(title, ds);
	}
	@Override
	protected void loadItems() {
		clearItems();

		try {
			Vector<Row> areaNames = new Vector<Row>();
			String name;
			Row row = null;
			for( Grid a : dataSource.getGrids()) {
				name=a.getName();
				if (name==null || name.trim().equals(""))name="Grid";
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
