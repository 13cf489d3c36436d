/*
 * Drives the search window through the map UI: each test starts MainActivity against a local
 * AppServer that has the search handler registered. It then opens either the nearby search window
 * (a map action) or the tabbed search panel (the tools menu), submits queries through the input
 * field and the enter key, and reads the result lists, map overlays, status text and toasts. The
 * helpers share static GameEngine and SearchWindow state. setUp therefore clears the cached tab
 * panel, the shared window and the stored search preferences before each test, and moves the map
 * to a fixed point so position-based results never depend on an earlier test.
 */
package app.search;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.flight.ModalPanel;
import app.map.MapConfig;
import appserver.AppServer;
import appserver.SearchHandler;
import game.engine.GameEngine;
import guidance.GuidanceController;
import net.JsonObject;
import net.Response;
import places.Place;
import testutil.TestApp;
import ui.widget.Button3;
import util.Rect;
import util.ServerApi;

/** The search window's tabs, driven from the map's search buttons, with the stand-in app server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchWindowTest {
	/**
	 * Created fresh for every test; its URL is only known after construction, which is why
	 * SERVER_URL is set from server.url().
	 */
	AppServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port, so tests never clash over a fixed one.
		server = new AppServer(0);
		SearchHandler.register(server);
		TestApp.start();
		GameEngine.setStringOption("SERVER_URL", server.url());
		// A fresh install: quitting ends the process, which here outlives the test.
		SearchWindow.searchTabs = null;
		SearchWindow.sharedInstance = null;
		// LSTI is read back as the last tab index in lastTabIsSavedAndRestored; blanking all three
		// keys gives every test the same empty saved state.
		for (String k : new String[] { "LSTI", "SHIS", "SWH" })
			util.PrefUtils.putString(k, "");
		// A fixed map centre: the nearby and region searches depend on the map's position, so the
		// expected place lists only hold from this point.
		GameEngine.getMap().moveTo(new game.engine.GeoPoint(11640000, 3990000, game.engine.GeoPoint.GEOGRAPHIC));
	}

	@After
	public void tearDown() {
		// Stopping the server frees its port; the engine itself is shut down by the next
		// TestApp.start.
		server.stop();
	}

	/** The map's "Find" button (MapView action 22): the nearby search window. */
	static SearchWindow openNearby() {
		GameEngine.mapView.handleAction(22, null);
		// The screen is read only after the idle, so the window the action opened is the current
		// one.
		TestApp.idle(200);
		return (SearchWindow) GameEngine.getCurrentScreen();
	}

	/** The search tabs, from the map's tools menu. */
	static ModalPanel openTabs() throws Exception {
		// Opening the tools menu and tapping entry 724 shows the tabbed ModalPanel; a later call
		// can return the very same panel object, as the name-tab test asserts.
		tools.MenusTest.tapButton("toolsButton2");
		tools.MenusTest.tapEntry(GameEngine.mapView.getRootPanel(), 724);
		return (ModalPanel) GameEngine.getCurrentScreen();
	}

	static void key(int code) {
		// Only a key-down event is sent, then the engine gets 50 ms to process it.
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		TestApp.idle(50);
	}

	/** Taps the search field, types the text and presses enter. */
	static void submit(SearchWindow w, String text) {
		// The tap focuses the field first. Enter is dispatched without any idle, so offline hits
		// are there at once, but callers must wait for server hits.
		tapCenter(w.inputField.bounds);
		w.inputField.setText(text);
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static String names(SearchResultList list) {
		// Joins the names of the list's Place items in list order with single spaces, e.g. two
		// items give "A B"; an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getItemCount(); i++)
			sb.append(((Place) list.getItem(i).data).name).append(' ');
		return sb.toString().trim();
	}

	/** The status text a result list shows in its title bar. */
	static Object status(SearchResultList list) {
		try {
			// status is declared on BaseDialog, so it is looked up there by reflection; a missing
			// field fails the test as an AssertionError.
			java.lang.reflect.Field f = app.flight.BaseDialog.class.getDeclaredField("status");
			f.setAccessible(true);
			return f.get(list);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void tapCenter(Rect r) {
		// Integer division picks the centre, e.g. a rect at x=10 with width 101 is tapped at x=60.
		TestApp.tap(r.x + r.width / 2, r.y + r.height / 2);
	}

	static boolean marked(SearchResultList list, int i) {
		// A place counts as marked when the map holds an OVERLAY_SEARCH overlay under that place's
		// id.
		return GameEngine.getMap().findOverlay(((Place) list.getItem(i).data).id, MapConfig.OVERLAY_SEARCH) != null;
	}

	@Test
	public void nearbySearchListsOfflineThenServerPlacesAndMarksThemOnTheMap() throws Exception {
		SearchWindow w = openNearby();
		submit(w, "公园");
		SearchResultList list = w.nearbyPage.resultList;
		// The offline index answers during submit itself, so one hit is listed before any wait;
		// the server's hit is appended later, making two.
		assertEquals("offline index at once", "天坛公园", names(list));
		assertTrue(TestApp.waitFor(() -> list.getItemCount() == 2, 5000));
		assertEquals("then the server's", "天坛公园 香山公园", names(list));
		TestApp.saveScreen("search-nearby");

		// Show-on-map returns to the map view and adds a search overlay for every listed place.
		tapCenter(list.showOnMapButton.bounds);
		assertSame(GameEngine.mapView, GameEngine.getCurrentScreen());
		assertTrue(marked(list, 0) && marked(list, 1));
		TestApp.saveScreen("search-nearby-map");
	}

	@Test
	public void wildcardNearbySearchAsksTheServerForEveryPlace() throws Exception {
		SearchWindow w = openNearby();
		submit(w, "*");
		SearchResultList list = w.nearbyPage.resultList;
		// Only containment is checked, so the assertion holds whatever else the list also
		// contains.
		assertTrue(TestApp.waitFor(() -> names(list).contains("香山公园"), 5000));
	}

	@Test
	public void nameTabSelectMovesTheMapNavigatesAndKeepsHistory() throws Exception {
		ModalPanel tabs = openTabs();
		// Tab 1 holds the history page and tab 2 the name search; h is kept so the history can be
		// read again at the end.
		tabs.selectTab(1);
		SearchWindow h = (SearchWindow) tabs.getSelectedPage();
		assertEquals(0, h.historyPage.page.getItemCount());
		tabs.selectTab(2);
		SearchWindow w = (SearchWindow) tabs.getSelectedPage();
		submit(w, "北京");
		SearchResultList list = w.nameSearchPage.page;
		assertEquals("北京站 北京南站", names(list));
		TestApp.saveScreen("search-name");
		w.inputField.setText("");
		// With the field emptied, pressing up recalls the previous query into it.
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("the field keeps past queries", "北京", w.inputField.getText());

		// Tapping 20 px inside the list's corner selects its first row, which the select button
		// then shows on the map; the centre must match that place to within 20 units.
		TestApp.tap(list.listView.bounds.x + 20, list.listView.bounds.y + 20);
		tapCenter(list.selectButton.bounds);
		assertSame(GameEngine.mapView, GameEngine.getCurrentScreen());
		assertEquals(11642700, GameEngine.getMap().getCenter().x, 20);
		assertTrue(marked(list, 0));
		TestApp.saveScreen("search-name-map");

		// The list menu's first button is the navigate command; calling its listener directly
		// starts guidance without a tap.
		Button3 nav = list.getMenu().get(0);
		assertEquals(GameEngine.getString(606), nav.getText());
		nav.listener.onAction(nav);
		GuidanceController g = (GuidanceController) GameEngine.getDisplayHelper().get(GuidanceController.class);
		assertTrue(g.isActive());

		assertSame(tabs, openTabs());
		tabs.selectTab(1);
		TestApp.idle(1100);
		TestApp.saveScreen("search-history");
		assertEquals("history lists the chosen place", "北京站", names(h.historyPage.page));
		// Submitting a query from the history tab empties its list.
		submit(h, "天安门");
		assertEquals(0, h.historyPage.page.getItemCount());
	}

	@Test
	public void tagsTabListsThePlacesCarryingTheTag() throws Exception {
		ModalPanel tabs = openTabs();
		// With the saved tab blanked in setUp, the panel opens on tab 0, the tag page.
		assertEquals(0, tabs.getSelectedIndex());
		SearchWindow w = (SearchWindow) tabs.getSelectedPage();
		submit(w, "park");
		SearchResultList list = w.tagPage.page.resultList;
		TestApp.waitFor(() -> list.getItemCount() == 4, 5000);
		assertEquals("天坛公园 颐和园 北京动物园 香山公园", names(list));
	}

	@Test
	public void lastTabIsSavedAndRestored() throws Exception {
		// Selecting a tab writes its index to the LSTI setting at once, before the panel is ever
		// closed.
		openTabs().selectTab(2);
		assertEquals(2, GameEngine.getIntSetting("LSTI", 0));
		// Back closes the panel and start builds a new activity. Clearing searchTabs makes the
		// panel get built again, so the restored index can only come from the setting.
		key(KeyEvent.KEYCODE_BACK);
		TestApp.start();
		SearchWindow.searchTabs = null;
		ModalPanel tabs = openTabs();
		assertEquals(2, tabs.getSelectedIndex());
		assertEquals(4, ((SearchWindow) tabs.getSelectedPage()).mode);
	}

	@Test
	public void emptyAndNoHitQueriesShowTheirMessages() throws Exception {
		SearchWindow w = openNearby();
		// An empty query only raises toast 1569 and leaves the page's query null, so no search is
		// made.
		submit(w, "");
		assertEquals(GameEngine.getString(1569), ShadowToast.getTextOfLatestToast());
		assertNull(w.nearbyPage.query);

		// A query with no hits must end with an empty list and status 747 once the server's reply
		// has come in.
		submit(w, "没有这个地方");
		SearchResultList list = w.nearbyPage.resultList;
		assertTrue(TestApp.waitFor(() -> list.getItemCount() == 0 && GameEngine.getString(747).equals(status(list)), 5000));
		assertEquals(0, list.getItemCount());

		key(KeyEvent.KEYCODE_BACK);
		ModalPanel tabs = openTabs();
		tabs.selectTab(2);
		SearchWindow n = (SearchWindow) tabs.getSelectedPage();
		// The name tab sets the same status synchronously, with no wait.
		submit(n, "没有这个地方");
		assertEquals(GameEngine.getString(747), status(n.nameSearchPage.page));
	}

	@Test
	public void closeButtonClosesAFilteredListWithoutResults() {
		// The filter accepts every place; the list is added to a bare PanelView, so its removal
		// can be observed without the engine.
		SearchResultList list = new SearchResultList((id, name, at) -> true);
		ui.widget.PanelView host = new ui.widget.PanelView();
		host.addChild(list);
		list.onAction(list.closeButton);
		assertFalse(host.children.contains(list));
	}

	@Test
	public void regionModeAsksTheServerForTheMapsRegion() throws Exception {
		SearchWindow w = openNearby();
		// Tapping the field's frame rather than its bounds opens the source menu as the window's
		// last child. A tap at three quarters of the menu's height hits its lower entry, which
		// turns on nearbyMode.
		tapCenter(w.inputField.frame);
		Rect menu = ((ui.widget.ListPanel) w.children.lastElement()).bounds;
		TestApp.tap(menu.x + menu.width / 2, menu.y + menu.height * 3 / 4);
		assertTrue("the source menu's region entry", w.nearbyPage.nearbyMode);
		submit(w, "园");
		SearchResultList list = w.nearbyPage.resultList;
		assertTrue(TestApp.waitFor(() -> list.getItemCount() == 2, 5000));
		assertEquals("北京动物园 香山公园", names(list));
	}

	@Test
	public void serverRepliesAreParsedByPositionAndLateOnesDropped() throws Exception {
		// onResponse is called directly with hand-built replies, bypassing the network;
		// lastRequest 3 makes request 3 the one current query.
		NearbySearchPage page = openNearby().nearbyPage;
		page.lastRequest = 3;
		JsonObject ok = new JsonObject();
		// Reply layout: status 0, a count, then one backtick-separated record per place: id, name,
		// x, y, then optionally a description and a remark. The second record omits the last two,
		// so its description stays null.
		ok.parse("[0,2,\"7`甲`11640000`3990000`说明`备注\",\"8`乙`11641000`3991000\"]");
		page.onResponse(new Response(ServerApi.TYPE_AREA, 3, true, ok));
		Place a = (Place) page.resultList.getItem(0).data, b = (Place) page.resultList.getItem(1).data;
		assertEquals(7, a.id);
		assertEquals("说明", a.description);
		assertEquals("备注", a.remark);
		assertEquals(11641000, b.location.x);
		assertEquals(3991000, b.location.y);
		assertNull(b.description);

		// Request id 2 is older than lastRequest 3, so this reply is dropped and the list keeps
		// its two items.
		page.onResponse(new Response(ServerApi.TYPE_AREA, 2, true, ok));
		assertEquals("a reply to an earlier query", 2, page.resultList.getItemCount());
		JsonObject refused = new JsonObject();
		// A negative status carries a text that is shown as a toast. A failed response shows the
		// audio host's error text instead, and neither one changes the list.
		refused.parse("[-1,\"忙\"]");
		page.onResponse(new Response(ServerApi.TYPE_AREA, 3, true, refused));
		assertEquals("忙", ShadowToast.getTextOfLatestToast());
		page.onResponse(new Response(ServerApi.TYPE_AREA, 3, false, null));
		assertEquals(GameEngine.audioHost.getErrorText(), ShadowToast.getTextOfLatestToast());
		assertEquals(2, page.resultList.getItemCount());
	}
}
