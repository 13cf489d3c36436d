/*
 * Tests the remote device list against a local AppServer that runs DeviceHandler. Devices report
 * to that server over HTTP through report(). The app adds devices by typing ids into the list's
 * dialog, polls the server, and shows the reports in rows, on map markers and on a settings page.
 * The server URL is set before each test, and the device file is reset to "{}" after each one,
 * since the app's files outlive a test. Private fields of the map and of the settings log are read
 * by reflection.
 */
package app.device2;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.BaseDialog;
import app.map.DeviceStatus;
import app.map.MapView;
import app.ui2.TextLabel;
import appserver.AppServer;
import appserver.DeviceHandler;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import ra.PollingClient;
import testutil.TestApp;
import ui.widget.Component;
import ui.widget.TreeNode;
import util.Format;
import util.PrefUtils;

/** The remote devices: list, settings page, polling through the app server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceListPageTest {
	AppServer server;

	@Before
	public void startServer() throws Exception {
		server = new AppServer(0);
		DeviceHandler.register(server);
		PrefUtils.putString("SERVER_URL", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		// the app's files outlive a test: the next one starts with no devices
		Format.writeFile("devices/" + DeviceManager.getInstance().fileName(), "{}".getBytes());
	}

	@Test
	public void rowNodesDrawPastEmptySlotsAndKeepTheColour() {
		TestApp.start();
		app.ui.Graphics g = new app.ui.Graphics(new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)));
		TextLabel label = new TextLabel();
		label.setText("GPS");
		label.style.borderColor = 0xFFFF00;
		app.ui2.LayoutNode row = new app.ui2.LayoutNode();
		row.addChild(label);
		// Three child slots with only one filled, so the draw passes over empty slots.
		row.setChildCount(3);
		row.layout(200);
		g.setColor(0x123456);
		row.draw(g, 0, 0, 200, 100);
		// Drawing the bordered label must leave the caller's colour, 0x123456, set on the
		// Graphics.
		assertEquals("a boxed label without a text colour", 0x123456, g.getColor());
	}

	/** A device reports its position and voltage to the server. */
	void report(String query) throws Exception {
		PollingClient.fetch(server.url() + "device/report?" + query, null);
	}

	static String column(TreeNode row, String key) {
		return ((TextLabel) row.row.findChildById(key)).text;
	}

	static void key(int code) {
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The list's add button, the id typed into its dialog. */
	static void add(DeviceListPage page, String id) {
		page.onAction(page.addButton);
		TestApp.idle(50);
		for (char c : id.toCharArray()) {
			// Digits map from KEYCODE_0 and letters from KEYCODE_A, so '4' sends KEYCODE_0 + 4;
			// only digits and lowercase letters map this way.
			key(Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'a');
		}
		// the dialog's OK, the first button of the row under its (hidden) list
		BaseDialog.ListView list = ((BaseDialog) GameEngine.getCurrentScreen()).listView;
		// The OK button is hit at three line spacings right of the list's left edge and three
		// below its bottom.
		TestApp.tap(list.bounds.x + GameEngine.lineSpacing * 3, list.bounds.y + list.bounds.height + GameEngine.lineSpacing * 3);
	}

	/** A new user, with no devices yet, opens the list from the map's tools menu. */
	static DeviceListPage openList() throws Exception {
		TestApp.start();
		tools.MenusTest.tapButton("toolsButton2");
		tools.MenusTest.tapEntry(GameEngine.mapView.getRootPanel(), 877);
		return (DeviceListPage) GameEngine.getCurrentScreen();
	}

	static DeviceStatus device(int id) {
		// null for an id the manager does not hold, which is what the waits below test for.
		return DeviceManager.getInstance().repository.get(id);
	}

	@Test
	public void listShowsTheServersDevicesAndAPollUpdatesThem() throws Exception {
		// The server holds this report before the app starts; voltage 742 later shows as " 7.4V".
		report("id=20001&x=11640000&y=3991000&voltage=742");
		TestApp.start();
		// a device list left by an earlier session
		Format.writeFile("devices/" + DeviceManager.getInstance().fileName(),
				"{\"20001\":{\"id\":\"20001\",\"repeaterID\":\"20001\",\"name\":\"Car\",\"face\":3}}".getBytes());
		// The app is started again after the file is written, so the device list left by an
		// earlier session is in place.
		TestApp.start();
		MapView map = GameEngine.mapView;
		// the map's trace button, shown once the user has devices
		Component trace = (Component) field(map, "traceButton2");
		TestApp.tap(trace.bounds.centerX(), trace.bounds.centerY());
		DeviceListPage page = (DeviceListPage) GameEngine.getCurrentScreen();
		assertEquals(1, page.getRowCount());
		TreeNode row = page.getRow(0);
		assertEquals(" Car", column(row, "NAME"));
		assertEquals("", column(row, "VOLT"));
		page.onAction(page.reconnectButton);
		assertTrue(TestApp.waitFor(() -> !column(row, "VOLT").isEmpty(), 5000));
		// The poll fills in the voltage; before it, the column was empty.
		assertEquals(" 7.4V", column(row, "VOLT"));
		assertTrue(column(row, "DISTANCE").endsWith("km "));
		// the device's marker is on the map at the reported position
		DeviceStatus.Marker marker = (DeviceStatus.Marker) GameEngine.getMap().findOverlay(20001, DeviceStatus.OVERLAY_DEVICE);
		assertEquals(3991000, marker.getPosition().y);
		TestApp.saveScreen("devices-list");
	}

	@Test
	public void settingsPagePollsThroughARepeaterRenamesAndLocates() throws Exception {
		report("id=20003&x=12100000&y=3120000&voltage=1205&4g=1");
		report("id=20002&x=12110000&y=3121000&voltage=650");
		DeviceListPage page = openList();
		add(page, "20003");
		add(page, "20002");
		// The wait ends once 20002's reported voltage has arrived.
		assertTrue(TestApp.waitFor(() -> device(20002) != null && device(20002).voltage == 650, 5000));
		DeviceSettingsPage settings = openSettings(page, 20002);
		// not a 4G device: it is polled through a repeater, and only the 4G one is offered
		assertFalse(settings.reconnectButton.enabled);
		assertEquals(2, settings.repeaterSpinner.getItemCount());
		settings.repeaterSpinner.choose(1);
		assertTrue(settings.reconnectButton.enabled);
		assertEquals(20003, DeviceManager.getInstance().getRepeaterId(20002));
		settings.onButtonClick(settings.reconnectButton);
		assertTrue(TestApp.waitFor(() -> log(settings).contains(GameEngine.getString(1065)), 5000));
		// Log message 1700 must come before 1054.
		assertTrue(log(settings).indexOf(GameEngine.getString(1700)) < log(settings).indexOf(GameEngine.getString(1054)));
		// a new face and name, kept when the page is left
		settings.facePicker.setSelectedIndex(7);
		settings.nameField.setValue(" Boat ");
		TestApp.saveScreen("device-settings");
		// Back leaves the page and keeps the edits: the name " Boat " is trimmed, then shown as "
		// Boat" in the list, and face 7 is written to the device file.
		key(KeyEvent.KEYCODE_BACK);
		assertSame(page, GameEngine.getCurrentScreen());
		assertEquals(" Boat", column(page.findRow(device(20002)), "NAME"));
		assertEquals(7, device(20002).marker.face);
		assertTrue(new String(Format.readFile("devices/" + DeviceManager.getInstance().fileName())).contains("\"Boat\""));
		// locate: the map comes back centred on the device
		DeviceSettingsPage again = openSettings(page, 20002);
		again.onButtonClick(again.locateButton);
		assertSame(GameEngine.mapView, GameEngine.getCurrentScreen());
		GeoPoint centre = GameEngine.getMap().getCenter();
		// The centre is set to geographic units so it can be compared with the reported x and y,
		// within 2.
		centre.setZoom(GeoPoint.GEOGRAPHIC);
		assertEquals(12110000, centre.x, 2);
		assertEquals(3121000, centre.y, 2);
		TestApp.saveScreen("device-located");
	}

	static DeviceSettingsPage openSettings(DeviceListPage page, int id) {
		GameEngine.show(page);
		for (int i = 0; i < page.getRowCount(); i++) {
			if (((DeviceStatus) page.getRow(i).data).id == id) {
				// The row whose device has that id is selected; the settings button then opens its
				// page.
				page.listView.selected = i;
			}
		}
		page.onAction(page.connectButton);
		return (DeviceSettingsPage) GameEngine.getCurrentScreen();
	}

	@Test
	public void pollAsksForStaleDevicesAndThoseBehindRepeaters() throws Exception {
		// Two minutes old, so 30003's report is stale.
		long old = System.currentTimeMillis() - 120000;
		report("id=30001&x=11640000&y=3991000&voltage=700&4g=1");
		report("id=30002&x=11641000&y=3991000&voltage=700");
		report("id=30003&x=11642000&y=3991000&voltage=700&time=" + old);
		report("id=30004&x=11643000&y=3991000&voltage=700");
		DeviceListPage page = openList();
		for (String id : new String[] { "30001", "30002", "30003", "30004" }) {
			add(page, id);
		}
		assertTrue(TestApp.waitFor(() -> device(30004) != null && device(30004).voltage == 700, 5000));
		// 30002 is placed behind the 4G device 30001.
		DeviceManager.getInstance().setRepeaterId(30002, 30001);
		for (int id = 30001; id <= 30004; id++) {
			// New reports at voltage 800; a device counts as polled once its voltage reads 800.
			report("id=" + id + "&x=11650000&y=3991000&voltage=800" + (id == 30001 ? "&4g=1" : ""));
		}
		page.onAction(page.reconnectButton);
		assertTrue(TestApp.waitFor(() -> device(30001).voltage == 800 && device(30002).voltage == 800
				&& device(30003).voltage == 800, 5000));
		// Extra time, so that a poll of 30004 would have shown by now.
		TestApp.idle(300);
		// fresh, on no 4G and behind no repeater: not asked
		assertEquals(700, device(30004).voltage);
	}

	@Test
	public void deviceFileSyncsToTheServerAndImportsBack() throws Exception {
		DeviceListPage page = openList();
		// nothing kept on the server yet
		page.onAction(page.importButton);
		// An import with nothing kept on the server shows the failure text.
		assertTrue(TestApp.waitFor(() -> GameEngine.audioHost.getFailureText().equals(GameEngine.getMessage()), 5000));
		add(page, "40001");
		add(page, "40002");
		DeviceManager.getInstance().renameDevice(40002, "Tent", 5);
		// startButton sends the device file up, and the success text confirms it.
		page.onAction(page.startButton);
		assertTrue(TestApp.waitFor(() -> GameEngine.audioHost.getSuccessText().equals(GameEngine.getMessage()), 5000));
		// both are deleted here, then come back from the server's copy
		page.setEditMode(true);
		// Both rows are checked in edit mode, so one delete removes them both.
		page.getRow(0).checked = page.getRow(1).checked = true;
		page.onAction(page.deleteButton);
		assertEquals(0, page.getRowCount());
		// The message is cleared so the import starts from an empty message.
		GameEngine.showMessage(null);
		page.onAction(page.importButton);
		assertTrue(TestApp.waitFor(() -> page.getRowCount() == 2, 5000));
		assertEquals("Tent", device(40002).name);
		assertEquals(5, device(40002).marker.face);
	}

	@Test
	public void badIdsAreRefusedOrKeptWithoutCrashing() throws Exception {
		DeviceListPage page = openList();
		add(page, "abc");
		// Message 385 is shown, and no row is added.
		assertEquals(GameEngine.getString(385), GameEngine.getMessage());
		assertEquals(0, page.getRowCount());
		// a short id keeps all its digits; the server does not know it
		add(page, "42");
		assertEquals(1, page.getRowCount());
		assertEquals(" 42", column(page.getRow(0), "NAME"));
		// The row stays even though the server answers with the failure text.
		assertTrue(TestApp.waitFor(() -> GameEngine.audioHost.getFailureText().equals(GameEngine.getMessage()), 5000));
		page.listView.selected = 0;
		page.onAction(page.deleteButton);
		assertEquals(0, page.getRowCount());
	}

	static String log(DeviceSettingsPage page) {
		try {
			// The private lines of the log view, as one string.
			return String.valueOf(field(page.logView, "lines"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only the class's own fields, so a MapView is looked up on
		// MapView.class even when the instance is of a subclass.
		java.lang.reflect.Field f = (o instanceof MapView ? MapView.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
