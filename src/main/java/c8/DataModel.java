package c8;

import e8.Area;
import e8.Grid;
import e8.Item;
import e8.ListItem;
import e8.Track;

/**
 * The data behind the result lists: areas, time-ordered tracks, lists and grids.
 */
public interface DataModel {
	boolean isEditable();
	void openItem(Item item);
	Iterable<Area> getAreas();
	Iterable<Grid> getGrids();
	Iterable<ListItem> getLists();
	Iterable<Track> getTimes();
	/** onChange runs whenever the data has changed, so views load it again. */
	void addListener(Runnable onChange);
}
