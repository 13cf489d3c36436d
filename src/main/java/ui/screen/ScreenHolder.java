/*
 * Builds one list screen for a data model, chosen by a type code, and exposes it as searchable
 * content whose search text becomes the screen's filter.
 */
package ui.screen;

import c8.DataModel;

import game.engine.GameEngine;

import app.search.SearchContent;

import ui.widget.PanelView;

public class ScreenHolder implements  SearchContent {

    public boolean modified = false;

    BaseListScreen screen = null;
    Integer screenType = null;

    public ScreenHolder(String title, DataModel ds, int screenType) {
        // 0 gives areas, 1 times, 2 lists, and any other value grids.
        if (screenType == 0) {
            screen = new AreaScreen(title, ds);
        } else if (screenType == 1) {
            screen = new TimeScreen(title, ds);
        } else if (screenType == 2) {
            screen = new ListScreen(title, ds);
        } else {
            screen = new GridScreen(title, ds);
        }
        screen.setSubtitle( "");
        screen.setStatusText(GameEngine.getString(763));
        // Data that arrives later is loaded again under the current filter.
        ds.addListener(new Runnable() {
            public void run() {
                screen.setFilter(screen.filter);
            }
        });
    }
	
    public void search(String filter, String filterField) {
        // modified is only set here and never cleared by this class.
        modified = true;
        screen.setFilter(filter);
    }

    public PanelView getView() {
        return screen;
    }
}
