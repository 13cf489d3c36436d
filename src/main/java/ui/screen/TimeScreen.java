/*
 * Lists the model's tracks as rows labelled with their name and formatted size, naming blank-named
 * tracks by their start time.
 */
package ui.screen;

import util.Format;
import util.TimeFormat;

import c8.DataModel;

import e8.Track;

import java.util.Vector;

import game.engine.GameEngine;

public class TimeScreen extends BaseListScreen {
	public TimeScreen(String title, DataModel ds) {
		super(title, ds);
	}
	@Override
	protected void loadItems() {
		clearItems();
		try {
			Vector<Row> areaNames = new Vector<Row>();
			String name;
			Row row; 
			for( Track a : dataSource.getTimes()) {
				name=a.getName();
				// Multiplying by 1000L turns start seconds into milliseconds in long arithmetic.
				if (name==null || name.trim().equals(""))name=TimeFormat.format((a.getStartSeconds()*1000L),"Y-m-d h:m");
				row = new Row(-1, name,  a.getOrder(), name+" "+Format.formatSize(a.getSize()), a);
				row.selectable=true;
				areaNames.add(row);
			}
			super.setItems(areaNames);
		} catch (Exception e) {
		    GameEngine.logError(e);
		}
		setStatusText(GameEngine.getString(48));
	}
	/**
	 * Overrides the rename path so a blank new name falls back to the start time and the label
	 * keeps the size suffix.
	 */
	@Override
	protected void setItemName(Row row,String name) {
            Track a=(Track) row.data;
           if (name==null || name.trim().equals(""))name=TimeFormat.format((a.getStartSeconds()*1000L),"Y-m-d h:m");
            row.name=name;
            row.label=name+" "+Format.formatSize(a.getSize());
	}
}
