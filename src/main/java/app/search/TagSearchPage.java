/*
 * Delegates everything to one owned NearbySearchPage: searches become wildcard-name nearby
 * searches with the tag as category, and the view and disposal are forwarded to that page.
 */
package app.search;

import ui.widget.PanelView;

/**
 * Tag search: the typed text is a tag, and the page lists the places around the map centre that
 * carry it (every place there when the text is empty), from the offline index and the server.
 */
public class TagSearchPage implements SearchContent {
	NearbySearchPage page = new NearbySearchPage();

	public TagSearchPage() {
	}

	/**
	 * The category argument is ignored. A null query becomes an empty tag, and surrounding spaces
	 * are trimmed.
	 */
	@Override
	public void search(String query, String category) {
		// Any name ("*"); the tag goes where a nearby search puts its category.
		page.search("*", query == null ? "" : query.trim());
	}

	@Override
	public PanelView getView() {
		return page.getView();
	}

	public void dispose() {
		page.dispose();
	}
}
