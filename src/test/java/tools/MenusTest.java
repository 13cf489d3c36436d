/*
 * Drives the app's map with real key events and screen taps under Robolectric, and checks that
 * each root-menu entry, tools-menu entry and on-map button reaches its screen, intent or map
 * change. Static helpers find widgets by walking the component tree down from the map view or the
 * current screen. They also read popup labels and tap either the centre of a component or a
 * computed row. SettingsScreenTest reuses these helpers. Every test begins with TestApp.start, and
 * helpers that tap or press then idle so the engine can react before the next assertion reads
 * state.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.device2.DeviceListPage;
import app.flight.CheckField;
import app.flight.InfoField;
import app.flight.ModalPanel;
import app.flight.TextField;
import app.map.MapConfig;
import app.map.MapView;
import app.search.SearchWindow;
import appserver.AppServer;
import appserver.WeatherHandler;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import la.DeviceRepository;
import layers.Layer;
import rescue.RescueScreen;
import shapes.CircleShape;
import shapes.PolygonShape;
import testutil.TestApp;
import ui.widget.Button2;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import weather.WeatherScreen;

/** The map's root menu, tools menu and on-map buttons: each item opens what it names, and it works. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenusTest {
	static MapView map() {
		return GameEngine.mapView;
	}

	static Object screen() {
		return GameEngine.getCurrentScreen();
	}

	/** One of MapView's on-map buttons, by its field name. */
	static Button2 button(String name) throws Exception {
		// getDeclaredField searches only MapView's own fields, so the name must match a field
		// declared there. setAccessible lets the read succeed whatever that field's access is. A
		// field that holds null is returned as null, which the zoomInButton check in
		// SettingsScreenTest relies on.
		Field f = MapView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Button2) f.get(map());
	}

	public static void tapButton(String name) throws Exception {
		tap(button(name));
	}

	static void key(int code) {
		// A press is a down event and then an up event, both sent to the canvas view. The 300 ms
		// idle after them lets the screen that the key opens or closes settle before the caller
		// looks at it.
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		TestApp.idle(300);
	}

	static List<String> labels(ListPanel p) {
		List<String> l = new ArrayList<String>();
		// Labels are collected in row order, so an index into this list is also the row index that
		// tapEntry uses to place its tap.
		for (int i = 0; i < p.getRootItem().count(); i++)
			l.add(p.getRootItem().get(i).label);
		return l;
	}

	/** Taps the entry of an open popup list that shows text id. */
	public static void tapEntry(ListPanel p, int id) {
		// The text is looked up in the current language, so the match does not depend on which
		// language is loaded. A missing entry fails with both the text and the whole label list in
		// the message.
		int i = labels(p).indexOf(GameEngine.getText(id));
		assertTrue(GameEngine.getText(id) + " in " + labels(p), i >= 0);
		// Every row is taken to have the same height. For example, a popup 300 px tall with 5 rows
		// gives rh 60, and the third entry (i 2) is tapped at bounds.y + 150, the middle of its
		// row.
		int rh = p.bounds.height / p.getRootItem().count();
		TestApp.tap(p.bounds.centerX(), p.bounds.y + i * rh + rh / 2);
		TestApp.idle(300);
	}

	/** The n-th widget of a type inside a view. */
	static <T> T find(PanelView v, Class<T> type, int n) {
		// The walk is depth-first with each parent before its children, so n counts matches in
		// that order. A view with fewer than n + 1 matches gives null.
		List<T> found = new ArrayList<T>();
		collect(v, type, found);
		return found.size() > n ? found.get(n) : null;
	}

	static <T> void collect(Component c, Class<T> type, List<T> found) {
		// A panel that matches is added and is still searched, so nested widgets of the same type
		// also count.
		if (type.isInstance(c))
			found.add(type.cast(c));
		// The children are walked from a copy of the list, so a change to the live list during the
		// walk does not disturb the loop.
		if (c instanceof PanelView)
			for (Component child : new ArrayList<Component>(((PanelView) c).children))
				collect(child, type, found);
	}

	static void tap(Component c) {
		TestApp.tap(c.bounds.centerX(), c.bounds.centerY());
	}

	static ListPanel popup() {
		// The first ListPanel found inside the map view is taken to be the open popup.
		return find(map(), ListPanel.class, 0);
	}

	static Intent nextIntent() {
		// Robolectric returns started activities one at a time and removes each one as it is read.
		// Two calls in a row therefore see two different starts, and a call with nothing pending
		// gives null.
		return shadowOf(TestApp.controller.get()).getNextStartedActivity();
	}

	@Test
	public void rootMenuCoordinatesGoToATypedPointAndPickOne() throws Exception {
		TestApp.start();
		key(KeyEvent.KEYCODE_MENU);
		// All five root-menu entries are checked by text id before any of them is tapped.
		assertTrue(labels(map().getRootPanel()).containsAll(List.of(GameEngine.getText(699), GameEngine.getText(1505),
				GameEngine.getText(802), GameEngine.getText(702), GameEngine.getText(211))));
		tapEntry(map().getRootPanel(), 699);
		ModalPanel tabs = (ModalPanel) screen();
		// The first field takes latitude as a decimal. The second takes longitude as degrees,
		// minutes and seconds: "121 30 0" is 121 + 30/60 = 121.5, which the centre check below
		// expects.
		find(tabs, TextField.class, 0).setText("31.2");
		find(tabs, TextField.class, 1).setText("121 30 0");
		TestApp.saveScreen("menus-coordinates");
		// Tapping the first check field confirms the entry and returns to the map, which is then
		// centred on the typed point.
		tap(find(tabs, CheckField.class, 0));
		assertEquals(map(), screen());
		GeoPoint c = GameEngine.getMap().getCenter();
		assertEquals(31.2, MapConfig.latOf(c), 1e-4);
		assertEquals(121.5, MapConfig.lonOf(c), 1e-4);

		key(KeyEvent.KEYCODE_MENU);
		tapEntry(map().getRootPanel(), 699);
		tabs = (ModalPanel) screen();
		// Tab 1 picks the point on the map instead of typing it. The idle gives the tab switch
		// time to finish before its page is searched.
		tabs.selectTab(1);
		TestApp.idle(200);
		tap(find(tabs.getSelectedPage(), CheckField.class, 0));
		assertTrue(GameEngine.getMap().isPickMode());
		// In pick mode, a tap at (100, 300) puts the marker at the map point under that pixel. The
		// popup that follows has text 1532 as its first entry.
		TestApp.tap(100, 300);
		GeoPoint picked = GameEngine.getMap().fromScreen(100, 300);
		assertEquals(MapConfig.latOf(picked), MapConfig.latOf(GameEngine.getMap().getMarkerPoint()), 1e-4);
		assertEquals(GameEngine.getText(1532), popup().getRootItem().get(0).label);
	}

	@Test
	public void rootMenuRescueSharesThePosition() throws Exception {
		TestApp.start();
		key(KeyEvent.KEYCODE_MENU);
		tapEntry(map().getRootPanel(), 1505);
		RescueScreen rescue = (RescueScreen) screen();
		// The rescue fields are read only after a 1200 ms idle, once the screen has filled them.
		TestApp.idle(1200);
		String centre = MapConfig.formatLatLon(GameEngine.getMap().getCenter());
		assertEquals(centre, find(rescue, InfoField.class, 0).getValue());
		assertEquals(GameEngine.getText(696), find(rescue, InfoField.class, 2).getValue());
		TestApp.saveScreen("menus-rescue");
		tap(find(rescue, CheckField.class, 0));
		// The share goes out as a chooser, so the real intent is the one wrapped in EXTRA_INTENT.
		// Its text begins with the formatted centre followed by a space.
		Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(centre + " "));
	}

	@Test
	public void weatherShowsTheNearestAreaOfTheServer() throws Exception {
		AppServer server = new AppServer(0);
		// The handler is registered on the server before the app is pointed at server.url()
		// through SERVER_URL.
		WeatherHandler.register(server);
		TestApp.start();
		GameEngine.setStringOption("SERVER_URL", server.url());
		GameEngine.getMap().moveTo(MapConfig.toGeo(31.0, 121.0));
		key(KeyEvent.KEYCODE_MENU);
		tapEntry(map().getRootPanel(), 802);
		WeatherScreen weather = (WeatherScreen) screen();
		// The values come from the server, so the first one is polled for up to 5 s. The other
		// fields are read once, after it has appeared.
		assertTrue(TestApp.waitFor(() -> "9\u2103".equals(find(weather, InfoField.class, 1).getValue()), 5000));
		assertEquals("多云", find(weather, InfoField.class, 2).getValue());
		assertEquals("70%", find(weather, InfoField.class, 4).getValue());
		TestApp.saveScreen("menus-weather");
		// With the server stopped, the on-map weather button reopens the screen, and field 2 must
		// show text 1525 instead of a value from the server.
		server.stop();
		key(KeyEvent.KEYCODE_BACK);
		tapButton("weatherButton2");
		assertTrue(TestApp.waitFor(() -> GameEngine.getText(1525).equals(
				find((WeatherScreen) screen(), InfoField.class, 2).getValue()), 5000));
	}

	@Test
	public void downloadAreaAddsACircleOrAHexagonAQuarterOfTheView() throws Exception {
		TestApp.start();
		key(KeyEvent.KEYCODE_MENU);
		tapEntry(map().getRootPanel(), 702);
		TestApp.saveScreen("menus-download");
		tapEntry(popup(), 701);
		MapConfig m = GameEngine.getMap();
		// The expected size is a quarter of the shorter side of the view. For example, a view of
		// 720 × 1280 gives 720 / 4 = 180 px.
		int quarter = Math.min(m.getViewBounds().width, m.getViewBounds().height) / 4;
		CircleShape circle = (CircleShape) m.getSelectedLayer();
		assertEquals(GameEngine.getText(702), circle.getName());
		// The radius is converted from metres to pixels at the current scale and may differ from
		// the quarter by half a pixel.
		assertEquals(quarter, circle.getRadiusMeters() / m.metersPerPixel(), 0.5);
		key(KeyEvent.KEYCODE_MENU);
		tapEntry(map().getRootPanel(), 702);
		tapEntry(popup(), 703);
		PolygonShape hexagon = (PolygonShape) m.getSelectedLayer();
		assertEquals(6, hexagon.size());
		// The x offset on screen between the hexagon's first vertex and the centre must equal the
		// quarter, within one pixel for rounding.
		assertEquals(quarter, m.toScreen(hexagon.getPoint(0)).x - m.toScreen(m.getCenter()).x, 1);
		TestApp.saveScreen("menus-download-shapes");
	}

	@Test
	public void layersButtonHidesAndShowsALayer() throws Exception {
		TestApp.start();
		key(KeyEvent.KEYCODE_MENU);
		tapEntry(map().getRootPanel(), 702);
		tapEntry(popup(), 701);
		Layer circle = GameEngine.getMap().getSelectedLayer();
		tapButton("layersButton2");
		LayersScreen layers = (LayersScreen) screen();
		assertEquals(1, layers.getItemCount());
		TestApp.saveScreen("menus-layers");
		Component rows = find(layers, app.flight.BaseDialog.ListView.class, 0);
		// A tap 20 px below the top of the list lands on its first and only row. Each tap toggles
		// the layer, and while the layer is hidden its caption gains text 20 in brackets.
		TestApp.tap(rows.bounds.centerX(), rows.bounds.y + 20);
		assertFalse(circle.visible);
		assertEquals(circle.getName() + " (" + GameEngine.getText(20) + ")", layers.getItem(0).getCaption());
		TestApp.tap(rows.bounds.centerX(), rows.bounds.y + 20);
		assertTrue(circle.visible);
	}

	@Test
	public void toolsMenuOpensCameraAndGalleryWhileLive() throws Exception {
		TestApp.start();
		tapButton("toolsButton2");
		List<String> items = labels(map().getRootPanel());
		assertTrue(items.containsAll(List.of(GameEngine.getText(802), GameEngine.getText(699), GameEngine.getText(1505),
				GameEngine.getText(702), GameEngine.getText(211))));
		assertFalse(items.contains(GameEngine.getText(1508)));
		key(KeyEvent.KEYCODE_BACK);
		GameEngine.setOption("SSLWB", 0);
		GameEngine.setOption("SSLPB", 0);
		// Text 1508 is missing from the tools menu at first. The GPS action is then run, and after
		// the connection opens, recording is started so that the next tools menu offers that
		// entry.
		map().onAction(map().iconLoader.find(59));
		assertTrue(TestApp.waitFor(() -> GameEngine.getGpsManager().isOpen(), 3000));
		GameEngine.getGpsManager().getGpsLayer().startRecording();
		assertTrue(GameEngine.getTrackManager().isRunning());
		tapButton("toolsButton2");
		TestApp.saveScreen("menus-tools");
		tapEntry(map().getRootPanel(), 1508);
		// Each entry starts an activity that nextIntent takes off the queue: first a still-image
		// camera intent, then an intent whose selector has the gallery category.
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextIntent().getAction());
		tapButton("toolsButton2");
		tapEntry(map().getRootPanel(), 1507);
		assertTrue(nextIntent().getSelector().hasCategory(Intent.CATEGORY_APP_GALLERY));
	}

	@Test
	public void chatButtonShowsAchievementsSocialAndDiagnosticsTabs() throws Exception {
		TestApp.start();
		tapButton("chatButton2");
		ModalPanel tabs = (ModalPanel) screen();
		// The panel opens on its first tab, whose first info field shows the number of stored
		// tracks as text.
		assertEquals(achievements.AchievementPanel.class, tabs.getSelectedPage().getClass());
		assertEquals(String.valueOf(GameEngine.getTrackManager().listTracks().length),
				find(tabs, InfoField.class, 0).getValue());
		TestApp.saveScreen("menus-chat");
		tabs.selectTab(1);
		assertEquals(social.SocialPanel.class, tabs.getSelectedPage().getClass());
		TestApp.idle(200);
		// The social tab's first check field shares the map centre as plain text inside a chooser.
		tap(find(tabs.getSelectedPage(), CheckField.class, 0));
		assertEquals(MapConfig.formatLatLon(GameEngine.getMap().getCenter()),
				nextIntent().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		tabs.selectTab(2);
		assertEquals(prefs.DiagnosticsPanel.class, tabs.getSelectedPage().getClass());
	}

	@Test
	public void searchAndTraceButtonsOpenTheirPages() throws Exception {
		TestApp.start();
		tapButton("searchButton2");
		assertTrue(screen() instanceof SearchWindow);
		key(KeyEvent.KEYCODE_BACK);
		// With no device in the repository, the trace button is hidden.
		assertFalse(button("traceButton2").isVisible());
		((DeviceRepository) GameEngine.getDisplayHelper().find(DeviceRepository.class)).add(7, "Rex", 0);
		// layoutButtons runs after the device is added, so button visibility is worked out again
		// from the repository's new content.
		map().layoutButtons();
		// the device list is in the tools menu only while its on-map button is not shown
		tapButton("toolsButton2");
		assertFalse(labels(map().getRootPanel()).contains(GameEngine.getText(877)));
		key(KeyEvent.KEYCODE_BACK);
		tapButton("traceButton2");
		assertTrue(screen() instanceof DeviceListPage);
	}

	@Test
	public void gpsItemConnectsThenFollowsAndQuitEnds() throws Exception {
		TestApp.start();
		Button3 gps = map().iconLoader.find(59);
		// The first action on the GPS icon opens the connection, polled for up to 3 s. Once
		// following is stopped, the same action turns following back on.
		map().onAction(gps);
		assertTrue(TestApp.waitFor(() -> GameEngine.getGpsManager().isOpen(), 3000));
		GameEngine.getMap().stopFollowing();
		map().onAction(gps);
		assertTrue(GameEngine.getMap().isFollowing());
		key(KeyEvent.KEYCODE_MENU);
		// Entry 211 finishes the activity, polled for up to 4 s, and the static map view is still
		// set afterwards.
		tapEntry(map().getRootPanel(), 211);
		assertTrue(TestApp.waitFor(() -> TestApp.controller.get().isFinishing(), 4000));
		assertNotNull(GameEngine.mapView);
	}
}
