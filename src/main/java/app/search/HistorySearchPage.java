/*
 * Adapts a HistoryList to a search tab: the constructor builds and labels the list, search
 * forwards the text to it, and the show methods change which entries it lists.
 */
package app.search;

import game.engine.GameEngine;

import history.HistoryList;

import net.Response;
import net.ResponseListener;

import ui.widget.PanelView;

public class HistorySearchPage implements SearchContent, ResponseListener {
	/**
	 * Set on the first search and never reset; SearchWindow reads it to decide whether to run the
	 * query again.
	 */
	public boolean searched = false;

	HistoryList page = null;

	public HistorySearchPage() {
		page = HistoryList.create();
		page.setCaption("");
		page.setStatusText(GameEngine.getString(48));
	}

	@Override
	public void search(String query, String category) {
		searched = true;
		page.search(query);
	}

	@Override
	public PanelView getView() {
		return page;
	}

	public void dispose() {
		page.destroy();
	}

	public void showAll() {
		page.showAll(); 
	}

	public void showNearby() { 
		page.showNearby();
	}

	public void showRecent() {
		page.showRecent();
	}

	@Override
	public void onResponse(Response response) {

	}

}
