/*
 * Lets SearchWindow run a query on a tab body and lay out its view.
 */
package app.search;

import ui.widget.PanelView;

public interface SearchContent {
	void search(String query, String category);
	PanelView getView();
}
