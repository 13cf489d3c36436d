/*
 * Puts a two-point track on the map, runs the track's search context item against a local search
 * server, and checks the rows of the four result tabs and what a row's commands do. setUp points
 * SERVER_URL at the server before the item runs, so the search goes there, and tearDown stops the
 * server. screen and rows read the list in the selected tab.
 */
package ui.screen;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.ModalPanel;
import app.map.MapConfig;
import app.map.Series;
import appserver.AppServer;
import appserver.SearchHandler;
import e8.Item;
import game.engine.GameEngine;
import testutil.TestApp;
import track.Track;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.widget.TreeNode;
import util.TrackPoint;

/** Search along a track (the dashboard's item) and the result tabs' lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResultTabsTest {
	AppServer server;
	ModalPanel tabs;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(0);
		SearchHandler.register(server);
		TestApp.start();
		GameEngine.setStringOption("SERVER_URL", server.url());

		Series s = new Series();
		s.add(new TrackPoint(3990500, 11638000, 0, 0));
		s.add(new TrackPoint(3999500, 11641000, 0, 60));
		Track t = new Track("骑行");
		t.addSeries(s);
		GameEngine.getMap().addTrack(t);
		ListPanel menu = new ListPanel();
		// The map's context items are added to a spare ListPanel only to reach the one labelled
		// with text 934. Its listener is run directly and leaves the result tabs as the current
		// screen.
		GameEngine.mapView.addContextItems(menu.getRootItem());
		for (int i = 0; i < menu.getRootItem().count(); i++) {
			Button3 b = menu.getRootItem().get(i);
			if (b.getText().equals(GameEngine.getText(934)))
				b.listener.onAction(b);
		}
		tabs = (ModalPanel) GameEngine.getCurrentScreen();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The list of the selected result tab. */
	BaseListScreen screen() {
		// The list is the first BaseListScreen among the selected page's direct children, or null
		// if there is none.
		for (Component c : ((PanelView) tabs.getSelectedPage()).children)
			if (c instanceof BaseListScreen)
				return (BaseListScreen) c;
		return null;
	}

	String rows() {
		StringBuilder sb = new StringBuilder();
		// Each label is followed by " | ", so an empty list gives "" and one row gives "label | ".
		for (TreeNode n : screen().getAllNodes())
			sb.append(((Row) n.data).getLabel()).append(" | ");
		return sb.toString();
	}

	@Test
	public void searchAlongTheTrackFillsTheFourTabs() throws Exception {
		assertEquals(1, tabs.getSelectedIndex());
		// Tab 1 is selected first. Its rows arrive from the server, so they are polled for up to 5
		// s, while the other tabs are read once.
		assertTrue(TestApp.waitFor(() -> rows().equals("长安街骑行 47.1K | "), 5000));
		TestApp.saveScreen("search-track");
		tabs.selectTab(0);
		assertEquals("国家博物馆 | 鸟巢 | 水立方 | ", rows());
		tabs.selectTab(2);
		assertEquals("museum | landmark | ", rows());
		tabs.selectTab(3);
		assertEquals("39.9,116.3 | 39.9,116.4 | ", rows());
	}

	@Test
	public void rowsFilterToggleTheirMarkersAndOpenOnTheMap() throws Exception {
		tabs.selectTab(3);
		assertTrue(TestApp.waitFor(() -> rows().startsWith("39.9,116.3 | "), 5000));
		// Keys sent to the canvas go into the tab's search box. "116.4" followed by enter leaves
		// only the row that contains it.
		for (int code : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_PERIOD,
				KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER })
			GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		assertEquals("the search box filters", "39.9,116.4 | ", rows());

		BaseListScreen list = screen();
		TreeNode node = list.getAllNodes().iterator().next();
		Item grid = (Item) ((Row) node.data).data;
		// Toggling a row puts its item on the map as a search overlay, and hideCommand hides the
		// item again.
		list.toggleVisibility(node);
		assertNotNull(GameEngine.getMap().findOverlay(grid.getId(), MapConfig.OVERLAY_SEARCH));
		list.onAction(list.hideCommand);
		assertFalse(grid.isVisible());

		list.onKeyPress(util.KeyCodes.DOWN);
		assertTrue(list.items.contains(list.detailCommand));
		assertFalse("the server's results are not editable", list.items.contains(list.deleteCommand));
		// After a move down, the commands include detail but not delete. Select returns to the
		// map, shows the item again and centres it, with x within 20 of 11645000.
		list.onKeyPress(util.KeyCodes.SELECT);
		assertSame(GameEngine.mapView, GameEngine.getCurrentScreen());
		assertTrue(grid.isVisible());
		assertEquals(11645000, GameEngine.getMap().getCenter().x, 20);
	}
}
