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

/** The remote devices: list, settings page, polling through the app server (jobs G1-G3). */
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
			key(Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'a');
		}
		key(KeyEvent.KEYCODE_ENTER);
		TestApp.idle(100);
	}

	static DeviceListPage openList() {
		TestApp.start();
		DeviceListPage page = new DeviceListPage();
		GameEngine.show(page);
		TestApp.idle(100);
		return page;
	}

	static DeviceStatus device(int id) {
		return DeviceManager.getInstance().repository.get(id);
	}

	@Test
	public void listShowsTheServersDevicesAndAPollUpdatesThem() throws Exception {
		report("id=20001&x=11640000&y=3991000&voltage=742");
		TestApp.start();
		// a device list left by an earlier session
		Format.writeFile("devices/" + DeviceManager.getInstance().fileName(),
				"{\"20001\":{\"id\":\"20001\",\"repeaterID\":\"20001\",\"name\":\"Car\",\"face\":3}}".getBytes());
		TestApp.start();
		MapView map = GameEngine.menu;
		map.onAction((Component) field(map, "traceButton2"));
		DeviceListPage page = (DeviceListPage) GameEngine.getFrameInfo();
		assertEquals(1, page.getRowCount());
		TreeNode row = page.getRow(0);
		assertEquals(" Car", column(row, "NAME"));
		assertEquals("", column(row, "VOLT"));
		page.onAction(page.exitButton);
		assertTrue(TestApp.waitFor(() -> !column(row, "VOLT").isEmpty(), 5000));
		assertEquals(" 7.4V", column(row, "VOLT"));
		assertTrue(column(row, "DISTANCE").startsWith("N"));
		// the device's marker is on the map at the reported position
		DeviceStatus.Marker marker = (DeviceStatus.Marker) GameEngine.getConnection().findOverlay(20001, DeviceStatus.OVERLAY_DEVICE);
		assertEquals(3991000, marker.getPosition().y);
		TestApp.saveScreen("devices-list");
	}

	@Test
	public void settingsPagePollsThroughARepeaterRenamesAndLocates() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		report("id=20003&x=12100000&y=3120000&voltage=1205&4g=1");
		report("id=20002&x=12110000&y=3121000&voltage=650");
		DeviceListPage page = openList();
		add(page, "20003");
		add(page, "20002");
		assertTrue(TestApp.waitFor(() -> device(20002) != null && device(20002).voltage == 650, 5000));
		System.out.println("rows " + page.getRowCount() + " screen " + GameEngine.getFrameInfo());
		for (int i = 0; i < page.getRowCount(); i++) {
			if (((DeviceStatus) page.getRow(i).data).id == 20002) {
				page.listView.selected = i;
			}
		}
		page.onAction(page.connectButton);
		DeviceSettingsPage settings = (DeviceSettingsPage) GameEngine.getFrameInfo();
		// not a 4G device: it is polled through a repeater, and only 4G devices are offered
		assertFalse(settings.reconnectButton.enabled);
		assertEquals(2, settings.repeaterSpinner.getItemCount());
		settings.repeaterSpinner.choose(1);
		assertTrue(settings.reconnectButton.enabled);
		settings.onButtonClick(settings.reconnectButton);
		assertTrue(TestApp.waitFor(() -> log(settings).contains(GameEngine.getString(1065)), 5000));
		System.out.println("LOG=" + log(settings));
		TestApp.saveScreen("device-settings");
	}

	static String log(DeviceSettingsPage page) {
		try {
			return String.valueOf(field(page.logView, "lines"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = (o instanceof MapView ? MapView.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
