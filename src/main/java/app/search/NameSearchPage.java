/*
 * Adapts a PlaceListPage to a search tab: search stores the text on the page and reloads it, and
 * dispose destroys the page.
 */
package app.search;

import game.engine.GameEngine;

import net.Response;
import net.ResponseListener;

import places.PlaceListPage;

import ui.widget.PanelView;

public class NameSearchPage implements SearchContent, ResponseListener {
	/**
	 * Set on the first search and never reset; SearchWindow's refresh starts a forced query while
	 * it is still false.
	 */
	public boolean searched = false;

	PlaceListPage page = null;
	Integer cachedIndex = null;

	public NameSearchPage() {
		page = new PlaceListPage(null,null);
		page.setCaption("");
		page.setStatusText(GameEngine.getString(763));
	}

	@Override
	public void search(String query, String category) {
		searched = true;
		page.query = query;
		page.reload();
	}

	@Override
	public PanelView getView() {
		return page;
	}

	public void dispose() {
		page.destroy();
	}

	@Override
	public void onResponse(Response response) {

	}

}
