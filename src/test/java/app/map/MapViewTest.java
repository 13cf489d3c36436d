/*
 * Exercises the map screen the way a user would. Before each test the app is started, and taps,
 * keys, pinches and simulated GPS fixes are fed in. The checks fall on the map's MapConfig, on the
 * popup that sits last among the view's children, and on the bottom bar. Every helper dispatches
 * its event and then idles the looper, so the engine has handled it before anything is asserted.
 * Popup lists are driven by label text ids rather than positions, and panel contents are read by
 * recording the strings a panel draws. After each test the options the tests touch are set back,
 * so the next test starts from the same settings.
 */
package app.map;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameEngine;
import game.engine.GeoPoint;
import notes.NoteEditor;
import testutil.TestApp;
import track.Track;
import ui.panel.OptionPopup;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.RootView;

/** The map screen's controls, driven as a user does from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapViewTest {
	/**
	 * Both fields are refreshed from the engine before every test, because each test starts the
	 * app again.
	 */
	MapView view;
	MapConfig map;

	@Before
	public void start() {
		TestApp.start();
		view = GameEngine.mapView;
		map = GameEngine.getMap();
	}

	@After
	public void restoreSettings() {
		// Keys and values pair up by index, so the two arrays must keep the same length and order;
		// SSZB goes back to 1 because 0 removes the zoom buttons, as b5 shows.
		String[] keys = { "SSZB", "SSCB", "SSSMB", "MBHM2", "DBLZF", "DTCPV", "SMN", "SSPT", "VOICE", "MCPA", "MCPAI" };
		int[] values = { 1, 0, 0, 0, 0, 1, 2, 0, 0, 5, 0 };
		for (int i = 0; i < keys.length; i++)
			GameEngine.setOption(keys[i], values[i]);
	}

	/** One frame of the display: the screens update and paint. */
	static android.graphics.Bitmap frame() {
		// The 50 ms idle lets the screens update first. The 720x1280 bitmap matches the configured
		// 360x640 dp screen at xhdpi, which is twice the density.
		TestApp.idle(50);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888);
		GameEngine.canvasView.draw(new android.graphics.Canvas(b));
		return b;
	}

	static void tap(Component c) {
		TestApp.tap(c.bounds.centerX(), c.bounds.centerY());
	}

	static void key(int code) {
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// The 100 ms idle lets the key take effect before the caller asserts.
		TestApp.idle(100);
	}

	static RootView root() {
		return GameEngine.getInstance().getActionHandler().getView();
	}

	Component popup() {
		// The newest child of the map view is treated as the open popup; when none is open, this
		// is whatever child was added last.
		return view.children.lastElement();
	}

	/** Taps the entry with text id of the open popup list. */
	void choose(int id) {
		ListPanel l = (ListPanel) popup();
		Button3 m = l.getRootItem();
		for (int i = 0; i < m.count(); i++) {
			if (m.get(i).label.equals(GameEngine.getText(id))) {
				// Taps the middle of row i, assuming rows of equal height: y = top +
				// height·(2i+1)/(2n). For example, with 4 entries, a height of 400 and i = 1, y =
				// top + 400·3/8 = top + 150.
				TestApp.tap(l.bounds.centerX(), l.bounds.y + l.bounds.height * (2 * i + 1) / (2 * m.count()));
				return;
			}
		}
		// Reached only when no entry's label matches the text for id.
		fail("no entry " + id);
	}

	/** A track of the user's own through the map centre, with times and altitudes: a zigzag, odd points on its lines. */
	static Track route() {
		Track t = GameEngine.getTrackManager().newLayer("route", null);
		// Editing is switched off, so the track starts out as a finished track that holds its
		// points.
		t.setEditing(false);
		for (int i = 0; i < 40; i++)
			t.series.add(new util.TrackPoint(3990000 + i * 500, 11640000 + i * 700 + Math.abs(i % 4 - 2) * 1000, 50 + i * 20, 1000 + i * 60));
		return t;
	}

	/** Opens the phone's receiver and gives it a fix. */
	static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before connect so the manager can register. The wait of up to 5
		// s for a listener matters, because a location simulated before registration reaches no
		// one.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GameEngine.getGpsManager().connect();
		assertTrue(TestApp.waitFor(() -> !Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty(), 5000));
		// Two GPS satellites, both flagged as used in the fix, are reported before the location
		// arrives.
		Shadows.shadowOf(lm).simulateGnssStatus(new android.location.GnssStatus.Builder()
				.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, 5, 40, 30, 90, true, true, true, false, 0, false, 0)
				.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, 7, 35, 50, 180, true, true, true, false, 0, false, 0)
				.build());
		TestApp.idle(100);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(55);
		// At 5 m/s the speed is 18 km/h and the altitude is 55 m, which are the values b11 expects
		// the flight info to show.
		l.setSpeed(5);
		l.setAccuracy(8);
		l.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(l);
		TestApp.idle(300);
	}

	/** Two fingers on the map, d0 px apart, spread to d1 px apart and lifted. */
	static void pinch(int d0, int d1) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int s = 0; s <= 11; s++) {
			// There are 12 events, 20 ms apart. The first and last carry one finger and the rest
			// carry two. The gap holds at d0 for steps 0 and 1, grows linearly over steps 2 to 9,
			// reaching d1 at step 9, and stays at d1 for steps 10 and 11. With 400→1100, step 2
			// gives 400 + 700/8 = 487.
			int n = s == 0 || s == 11 ? 1 : 2, d = s < 2 ? d0 : s > 9 ? d1 : d0 + (d1 - d0) * (s - 1) / 8;
			// OR-ing 0x100 puts pointer index 1 into the action's pointer-index bits, so the
			// second finger goes down and up on its own.
			int a = s == 0 ? MotionEvent.ACTION_DOWN : s == 11 ? MotionEvent.ACTION_UP : s == 1 ? MotionEvent.ACTION_POINTER_DOWN | 0x100
					: s == 10 ? MotionEvent.ACTION_POINTER_UP | 0x100 : MotionEvent.ACTION_MOVE;
			MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
			MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
			for (int i = 0; i < n; i++) {
				pp[i] = new MotionEvent.PointerProperties();
				pp[i].id = i;
				pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
				pc[i] = new MotionEvent.PointerCoords();
				pc[i].x = 360;
				// Both fingers sit on x = 360, on either side of y = 640, the centre of the
				// 720x1280 screen; a single finger is only pointer 0, at 640 − d/2.
				pc[i].y = 640 + (i == 0 ? -d : d) / 2;
			}
			MotionEvent e = MotionEvent.obtain(t, t + s * 20, a, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			GameEngine.canvasView.dispatchTouchEvent(e);
			e.recycle();
		}
		TestApp.idle(500);
	}

	@Test
	public void b1ZoomPanAndCompass() throws Exception {
		// The zoom starts at 12. Zoom-in gives 13; zoom-out and volume-down each step down to 11;
		// the zoom-in key and a wheel step each go back up, to 13.
		tap(view.zoomInButton);
		assertEquals(13, map.getZoom());
		tap(view.zoomOutButton);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(11, map.getZoom());
		key(KeyEvent.KEYCODE_ZOOM_IN);
		root().wheel(300, 500, 1);
		assertEquals(13, map.getZoom());
		// a pinch, then two fingers that don't spread: neither ends as a tap (menu and marker)
		pinch(400, 1100);
		pinch(400, 400);
		// Spreading from 400 to 1100 px adds one level. The second pinch keeps its gap, leaves the
		// zoom alone and must not count as a tap.
		assertEquals(14, map.getZoom());
		assertNull(map.marker);
		assertFalse(popup() instanceof ListPanel);
		// the long press on zoom-in offers the zoom factor; x4 makes a step four levels
		TestApp.touch(android.view.MotionEvent.ACTION_DOWN, view.zoomInButton.bounds.centerX(), view.zoomInButton.bounds.centerY());
		TestApp.idle(900);
		TestApp.touch(android.view.MotionEvent.ACTION_UP, view.zoomInButton.bounds.centerX(), view.zoomInButton.bounds.centerY());
		Component p = popup();
		assertTrue(p instanceof OptionPopup);
		// 5/6 of the height is the middle of the third of three rows, (2·2+1)/(2·3); the test
		// expects it to store DBLZF 2, which makes zoom-out step from 14 down to 10.
		TestApp.tap(p.bounds.centerX(), p.bounds.y + p.bounds.height * 5 / 6);
		assertEquals(2, GameEngine.getIntSetting("DBLZF", 0));
		tap(view.zoomOutButton);
		assertEquals(10, map.getZoom());

		fix(31.2, 121.5);
		tap(view.compassButton);
		assertTrue(map.isFollowing());
		assertEquals(31.2, map.centerLat, 1e-4);
		TestApp.touch(android.view.MotionEvent.ACTION_DOWN, 300, 500);
		// The finger moves right and down by 60 px, so the centre must shift north and west of the
		// fix and following must end.
		TestApp.touch(android.view.MotionEvent.ACTION_MOVE, 360, 560);
		TestApp.touch(android.view.MotionEvent.ACTION_UP, 360, 560);
		assertFalse(map.isFollowing());
		assertTrue(map.centerLat > 31.2 && map.centerLon < 121.5);
		double lat = map.centerLat;
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(map.centerLat > lat);
		// With north-up turned off, one compass tap must bring back both north-up and following on
		// the fix.
		map.setNorthUp(false);
		TestApp.idle(200);
		tap(view.compassButton);
		assertTrue(map.isNorthUp() && map.isFollowing());
		assertEquals(31.2, map.centerLat, 1e-4);
		TestApp.saveScreen("map-b1");
	}

	@Test
	public void zoomStaysWithinItsBounds() {
		for (int i = 0; i < 20; i++)
			key(KeyEvent.KEYCODE_ZOOM_OUT);
		// Twenty steps are more than the range holds, so the zoom clamps at MIN_ZOOM.
		assertEquals(MapConfig.MIN_ZOOM, map.getZoom());
		root().pinch(0.3f);
		assertEquals(MapConfig.MIN_ZOOM, map.getZoom());
		// At the zoom limits a pinch only changes scaleFactor, and that is clamped to the range
		// 0.5 to 2.
		assertEquals(0.5f, map.scaleFactor, 1e-6);
		GameEngine.setOption("DBLZF", 2);
		// With four-level steps, five taps are enough to reach MAX_ZOOM from the minimum.
		for (int i = 0; i < 5; i++)
			tap(view.zoomInButton);
		assertEquals(MapConfig.MAX_ZOOM, map.getZoom());
		root().pinch(5f);
		assertEquals(MapConfig.MAX_ZOOM, map.getZoom());
		assertEquals(2f, map.scaleFactor, 1e-6);
	}

	@Test
	public void b3MeasureAndNewTrack() throws Exception {
		tap(view.distanceButton2);
		// The measuring track is named by text 671 and must be selected, measured and closed as
		// soon as it is created.
		Track t = (Track) map.findLayer(GameEngine.getText(671));
		assertSame(t, map.getSelectedLayer());
		assertTrue(t.getRoute().measured && t.getRoute().closed);
		TestApp.tap(200, 300);
		choose(1530);
		TestApp.tap(500, 700);
		choose(1530);
		// Each tap and choice of 1530 adds one point, and the distance between the two must exceed
		// 1.
		assertEquals(2, t.series.size());
		assertTrue(t.series.getTotal() > 1);
		TestApp.saveScreen("map-b3");
		tap(view.distanceButton2);
		// A second tap on the same button removes the measuring track.
		assertNull(map.findLayer(GameEngine.getText(671)));

		Track route = GameEngine.getTrackManager().newLayer("route", null);
		route.setEditing(false);
		TestApp.tap(300, 400);
		choose(1529);
		measure.MeasureLine line = (measure.MeasureLine) route.getMeasure();
		// On a track of one's own, choosing 1529 starts a measure line that holds the tapped
		// point, with both the line and the track editing.
		assertTrue(line.active && line.isEditing() && route.isEditing());
		assertEquals(1, line.points.size());
	}

	@Test
	public void b4WaypointsAndThePointMenu() throws Exception {
		view.onAction(view.anchorButton);
		// With no fix yet, the anchor action shows only message 696.
		assertEquals(GameEngine.getText(696), GameEngine.getMessage());
		fix(31.2, 121.5);
		assertTrue(view.anchorButton.isVisible());
		tap(view.anchorButton);
		assertTrue(root().getTopView() instanceof NoteEditor);
		TestApp.saveScreen("map-b4");
		key(KeyEvent.KEYCODE_BACK);
		assertSame(view, root().getTopView());

		key(util.KeyCodes.SELECT);
		assertTrue(popup() instanceof ListPanel);
		key(KeyEvent.KEYCODE_BACK);
		util.Rect r = map.getBounds();
		int x = r.x + r.width / 2, y = r.y + r.height / 2;
		// Two quick touches at the map's centre count as a double tap, which must open the point
		// menu just as SELECT does.
		for (int i = 0; i < 2; i++) {
			TestApp.touch(android.view.MotionEvent.ACTION_DOWN, x, y);
			TestApp.touch(android.view.MotionEvent.ACTION_UP, x, y);
		}
		TestApp.idle(100);
		assertTrue(popup() instanceof ListPanel);
		key(KeyEvent.KEYCODE_BACK);

		Track route = GameEngine.getTrackManager().newLayer("route", null);
		TestApp.tap(300, 400);
		choose(1531);
		// Choosing 1531 adds one waypoint to the new track and opens its waypoint screen.
		assertEquals(1, route.waypoints.size());
		assertTrue(root().getTopView() instanceof track.WaypointScreen);
	}

	@Test
	public void b5CleanSceneAndHidingTheButtons() {
		GameEngine.setOption("SSCB", 1);
		TestApp.tap(300, 400);
		// The tap leaves a marker; BACK closes only the menu that the tap opened.
		key(KeyEvent.KEYCODE_BACK);
		tap(view.toolsButton2);
		choose(702);
		choose(701);
		// Choices 702 and then 701 from the tools menu add exactly one shape layer.
		assertEquals(1, map.getLayersOfType(layers.Layer.TYPE_SHAPE).size());
		assertNotNull(map.marker);
		tap(view.cleanButton);
		assertNull(map.marker);
		assertEquals(0, map.getLayersOfType(layers.Layer.TYPE_SHAPE).size());

		GameEngine.setOption("SSSMB", 1);
		tap(view.sceneModeButton);
		// The first tap is expected to store SMN 0 with message 697, and the second to set scene
		// mode 2 with message 698.
		assertEquals(0, GameEngine.getIntSetting("SMN", 2));
		assertEquals(GameEngine.getText(697), GameEngine.getMessage());
		tap(view.sceneModeButton);
		assertEquals(2, GameEngine.sceneMode);
		assertEquals(GameEngine.getText(698), GameEngine.getMessage());

		GameEngine.setOption("MBHM2", 1);
		for (int n = 0; n < 2; n++) {
			for (int i = 0; i < 2; i++) {
				TestApp.touch(android.view.MotionEvent.ACTION_DOWN, 200, 300);
				TestApp.touch(android.view.MotionEvent.ACTION_UP, 200, 300);
			}
			TestApp.idle(100);
			// With MBHM2 set, each double tap toggles the zoom buttons: hidden after the first and
			// shown again after the second.
			assertEquals(n == 1, view.zoomInButton.isVisible());
		}
		GameEngine.setOption("SSZB", 0);
		// SSZB 0 removes the zoom-in button entirely rather than hiding it.
		assertNull(view.zoomInButton);
	}

	@Test
	public void b6Dashboard() throws Exception {
		tap(view.dashboardButton);
		assertEquals(GameEngine.getText(693), GameEngine.getMessage());
		// Without a track, the dashboard shows message 693 instead of a list.
		assertFalse(popup() instanceof ListPanel);
		route();
		tap(view.dashboardButton);
		Button3 m = ((ListPanel) popup()).getRootItem();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (int i = 0; i < m.count(); i++)
			assertTrue("twice: " + m.get(i).label, seen.add(m.get(i).label));
		choose(820);
		assertTrue(view.layerPanel.isShown());
		// The layer panel's top edge plus the reserved height must equal the view's height, so the
		// panel sits on the bottom edge.
		assertEquals(view.bounds.height, view.reservedHeight + view.layerPanel.bounds.y);
		tap(view.dashboardButton);
		choose(974);
		assertFalse(view.layerPanel.isGridShown());
		TestApp.saveScreen("map-b6");
		tap(view.dashboardButton);
		choose(691);
		assertTrue(root().getTopView() instanceof app.flight.FormPanel);
	}

	@Test
	public void b7BottomBarFollowsTheState() throws Exception {
		// The default 360 dp screen gives the compact UI, whose bottom bar starts empty.
		assertTrue(GameEngine.compactUi);
		assertEquals(0, view.bottomPanel.getItemCount());
		Track t = route();
		// Every state change is followed by frame(), so the bar rebuilds before it is read.
		frame();
		assertBar(688);
		// saved, the track is shown from its file and nothing is selected
		tapBar(688);
		app.gps.TrackManagerTest.type("saved");
		frame();
		// Once saved, the track is shown from its file and nothing is selected, so the bar is
		// empty.
		assertBar();
		TestApp.saveScreen("map-b7-saved");
		t = (Track) map.findLayer("saved");
		map.selectLayer(t);
		frame();
		assertBar(606, 614, 0);
		t.edit();
		frame();
		assertBar(7, 12);
		t.setEditing(false);
		map.selectLayer(null);
		fix(31.2, 121.5);
		frame();
		assertBar(686);
		GameEngine.setOption("DTCPV", 0);
		GameEngine.getGpsManager().getGpsLayer().startRecording();
		frame();
		// With DTCPV 0, recording shows four buttons; pausing swaps 649 for 960.
		assertBar(599, 689, 649, 690);
		GameEngine.getTrackManager().pause();
		view.requestRefresh();
		frame();
		assertBar(599, 689, 960, 690);
		// action 1 stops the live track's recording and records one's own: no live session, so
		// simulate walks the selected track, and the bar holds the walk's controls meanwhile
		view.handleAction(view.ACTION_TRACK, null);
		view.handleAction(view.ACTION_TRACK, null);
		app.gps.TrackManagerTest.type("walk");
		map.selectLayer(t);
		frame();
		assertBar(598, 599, 686);
		TestApp.saveScreen("map-b7-recording");
		tapBar(598);
		frame();
		assertBar(602, 687, 601);
		tapBar(602);
		// The test expects 602 to step the walk to 21 of the route's 40 points and 601 to run it
		// to the end.
		assertEquals(21, t.series.size());
		TestApp.saveScreen("map-b7-walk");
		tapBar(601);
		assertEquals(40, t.series.size());
		tapBar(687);
		frame();
		assertBar(598, 599, 686);
		view.setActiveScreen(view);
		frame();
		// Making the map view itself active changes the bar to the single button 131.
		assertBar(131);
		TestApp.saveScreen("map-b7");
	}

	/** The bottom bar shows these buttons (label text ids, 0 for the edit label). */
	void assertBar(int... ids) {
		java.util.List<String> want = new java.util.ArrayList<String>();
		for (int id : ids)
			want.add(id == 0 ? GameEngine.gpsInfo.getEditLabel() : GameEngine.getText(id));
		assertEquals(want, texts(view.bottomPanel));
	}

	/** Taps the bottom bar's button labelled with text id. */
	void tapBar(int id) {
		// This relies on the drawn strings following the same order as the bar's children, one
		// string per child.
		tap(view.bottomPanel.children.get(texts(view.bottomPanel).indexOf(GameEngine.getText(id))));
	}

	/** The texts a view draws. */
	static java.util.List<String> texts(ui.widget.PanelView p) {
		final java.util.List<String> out = new java.util.ArrayList<String>();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888);
		// The override records non-empty strings and does not call super, so the bitmap is only a
		// drawing target.
		p.draw(new app.ui.Graphics(new android.graphics.Canvas(b)) {
			@Override
			public void drawStringEx(String s, int x, int y, int anchor, float angle, boolean shadow, int pad) {
				if (s.length() > 0)
					out.add(s);
			}
		});
		return out;
	}

	@Test
	public void b8DownloadsTheTracksAroundAPoint() throws Exception {
		// Port 0 lets the server take any free port; the app is pointed at that URL through
		// SERVER_URL.
		appserver.AppServer server = new appserver.AppServer(0);
		appserver.CloudHandler.register(server);
		appserver.MapTracksHandler.register(server);
		GameEngine.setStringOption("SERVER_URL", server.url());
		Track walk = new Track("walk");
		walk.addSeries(new Series());
		for (int i = 0; i < 3; i++)
			walk.series.add(new util.TrackPoint(3990000 + i * 300, 11640000 + i * 400, 0, 1000 + i));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url()
				+ "tracks/upload?name=walk&shared=1").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(walk.toBytes());
		// The shared track is uploaded over HTTP first, so the download choice 1528 has something
		// near the tapped point to fetch.
		assertEquals(200, c.getResponseCode());
		util.Point p = map.toScreen(MapConfig.toGeo(39.903, 116.404));
		TestApp.tap(p.x, p.y);
		choose(1528);
		// The download finishes off the test thread, so the layer is polled for up to 5 s.
		assertTrue(TestApp.waitFor(() -> map.findLayer("walk") != null, 5000));
		Track got = (Track) map.getSelectedLayer();
		assertEquals("walk", got.getName());
		// A downloaded track is expected to be selected, not editable, and complete with all 3
		// points.
		assertFalse(got.editable);
		assertEquals(3, got.series.size());
		TestApp.saveScreen("map-b8");
		server.stop();
	}

	@Test
	public void b9ServerReplies() throws Exception {
		net.JsonObject offsets = new net.JsonObject();
		offsets.parse("[0,12,-7,30]");
		view.onResponse(new net.Response(3, 0, true, offsets));
		// For reply 3, the values after the leading 0 are expected to be stored joined by "|".
		assertEquals("12|-7|30", util.PrefUtils.getString("gps_offset_table"));
		tap(view.compassButton);
		net.JsonObject where = new net.JsonObject();
		where.parse("[0,3120000,12150000]");
		// Reply 5 carries two scaled coordinates; 3120000 and 12150000 must centre the map on
		// 31.2, 121.5 and show message 711.
		view.onResponse(new net.Response(5, 0, true, where));
		assertEquals(31.2, map.centerLat, 1e-4);
		assertEquals(121.5, map.centerLon, 1e-4);
		assertEquals(GameEngine.getText(711), GameEngine.getMessage());
	}

	@Test
	public void b10FenceAtAPoint() {
		TestApp.tap(250, 350);
		choose(1527);
		fence.FenceLayer fences = (fence.FenceLayer) map.findLayer(MapConfig.FENCE_LAYER);
		assertEquals(1, fences.size());
		// The new fence must cover the same screen point that was tapped.
		assertTrue(fences.hitTest(map, 250, 350));
	}

	@Test
	public void b11FlightInfoNoticesAndBanner() throws Exception {
		fix(31.2, 121.5);
		GameEngine.resetTimer();
		frame();
		java.util.List<String> line = texts(view.flightInfo);
		// The simulated fix must appear in the line, including 18 km/h from 5 m/s and 55.0m from
		// the altitude.
		assertTrue(line.toString(), line.contains("31.20000\u00b0") && line.contains("55.0m") && line.contains("18km/h")
				&& line.contains("2*"));

		GameEngine.getGpsManager().getGpsLayer().startRecording();
		frame();
		assertTrue(view.flightInfo.isLargeLayout());
		// at full opacity the panel's background is filled opaque
		GameEngine.setOption("MCPA", 10);
		GameEngine.setOption("MCPAI", 10);
		final java.util.List<Integer> fills = new java.util.ArrayList<Integer>();
		view.flightInfo.draw(new app.ui.Graphics(new android.graphics.Canvas(frame())) {
			@Override
			public void fillRect(int x, int y, int w, int h) {
				if (w == view.flightInfo.bounds.width)
					fills.add(getColor() >>> 24);
			}
		});
		// Exactly one width-spanning fill is drawn, and it is fully opaque.
		assertEquals(java.util.Arrays.asList(0xff), fills);
		tap(view.flightInfo.children.firstElement());
		// Choice 684 from the flight info's first child stops recording.
		choose(684);
		assertFalse(GameEngine.getTrackManager().isRecording());

		view.showItem(GameEngine.getText(705), new notice.NoticeItem());
		assertTrue(view.isDialogShown(GameEngine.getText(705)));
		GameEngine.account.pendingMessage = "welcome";
		// A LOGIN event with a pending message must put a banner on top, and tapping it opens the
		// account screen.
		events.EventBus.getInstance().publish("LOGIN", null);
		Component banner = popup();
		assertTrue(banner instanceof ui.panel.BannerPanel);
		TestApp.saveScreen("map-b11");
		tap(banner);
		assertTrue(root().getTopView() instanceof tools.AccountScreen);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void b13TheStopItemOfASavedTrackStopsTheLiveSession() {
		// The 800 dp qualifiers turn the compact UI off, so stopping is done through the popup
		// menu.
		assertFalse(GameEngine.compactUi);
		route().save();
		app.gps.TrackManagerTest.type("b13");
		GameEngine.getTrackManager().startRecording("b13walk", -1);
		map.selectLayer(map.findLayer("b13"));
		view.showPopupMenu(100, 100, 4);
		// Stop (599) on a selected saved track must end both the live recording and map tracking.
		choose(599);
		assertFalse(GameEngine.getTrackManager().isRecording());
		assertFalse(map.isTracking());
	}

	@Test
	public void b12VoiceIndicator() {
		GameEngine.setOption("VOICE", 1);
		GameEngine.setOption("SSPT", 1);
		assertTrue(view.voiceIndicator.isShown());
		util.Rect r = view.voiceIndicator.bounds;
		// The voice indicator's centre pixel must change while the voice state is on and return to
		// its earlier colour once it is off.
		int before = frame().getPixel(r.centerX(), r.centerY());
		voice.VoiceManager.getInstance().setState(true, false, null);
		assertNotEquals(before, frame().getPixel(r.centerX(), r.centerY()));
		voice.VoiceManager.getInstance().setState(false, false, null);
		assertEquals(before, frame().getPixel(r.centerX(), r.centerY()));
	}
}
