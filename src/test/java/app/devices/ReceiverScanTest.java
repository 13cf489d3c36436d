/*
 * Drives the receiver list and the Bluetooth scan screen against two simulated units, one classic
 * and one BLE. The first test scans, finds both units, switches the classic one on and checks what
 * is stored under the BTD setting and that the unit receives the handshake. The second test stores
 * both units, then uses each row's switch, close and setting icons. It checks that only one unit
 * is enabled at a time, that forgetting a unit removes it from the setting, and that the settings
 * icon opens a modal panel. start() must run before any test body, and off() releases the GPS
 * manager before stopping the units.
 */
package app.devices;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.BaseDialog;
import app.flight.ModalPanel;
import app.gps.ReceiverConnectTest;
import app.ui2.LayoutNode;
import game.engine.GameEngine;
import receiver.Receiver;
import testutil.TestApp;

/** Receivers are found and added (pref BTD), then listed, switched and forgotten. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiverScanTest {
	/**
	 * Simulated units that answer the app's commands and count what they receive; both are started
	 * by start().
	 */
	Receiver classic, le;

	@After
	public void off() {
		// The app's links are dropped before the units stop, so no reconnect reaches a unit of the
		// next test.
		GameEngine.getGpsManager().destroy();
		classic.stop();
		le.stop();
	}

	void start() {
		ReceiverConnectTest.start();
		// The third argument marks the unit as BLE: false here for the classic unit, true for the
		// other.
		classic = new Receiver("MR50-1", "00:11:22:33:44:01", false).start();
		le = new Receiver("MR52-2", "00:11:22:33:44:02", true).start();
	}

	/** Taps the icon key of a list row, as a finger on it does; drawing lays the rows out. */
	static void tapIcon(BaseDialog d, int row, String key) {
		TestApp.screen();
		// The row must be the selected one before the click reaches it.
		d.listView.selected = row;
		LayoutNode icon = d.getItem(row).row.findChildById(key);
		// dispatchClick returns true only when the click landed on something that handled it; the
		// icon's centre is used as the touch point.
		assertTrue(d.getItem(row).dispatchClick(icon.bounds.centerX(), icon.bounds.centerY()));
		TestApp.idle(300);
	}

	@Test
	public void theScanFindsBothReceiversAndTheSwitchAddsOne() {
		start();
		ReceiverConnectTest.gpsMenu(1);
		DeviceSettingsScreen list = (DeviceSettingsScreen) GameEngine.getCurrentScreen();
		// No receiver is stored yet, so the list starts empty.
		assertEquals(0, list.getItemCount());
		TestApp.tap(list.scanButton.bounds.centerX(), list.scanButton.bounds.centerY());
		BluetoothScreen scan = (BluetoothScreen) GameEngine.getCurrentScreen();
		assertTrue(TestApp.waitFor(() -> scan.getItemCount() == 2, 5000));
		// The scan may list the units in either order, so the classic unit's row is picked by its
		// isLe flag.
		int row = ((BluetoothScreen.BtDevice) scan.getItem(0).data).isLe ? 1 : 0;
		assertEquals("MR50-1", ((BluetoothScreen.BtDevice) scan.getItem(row).data).name);
		tapIcon(scan, row, "switch");
		// The switch leaves the scan screen.
		assertNotSame(scan, GameEngine.getCurrentScreen());
		String stored = GameEngine.getStringSetting("BTD", "");
		// The stored JSON must hold the address, the btspp URL built from it, the name and the
		// enabled flag set to 1.
		assertTrue(stored, stored.contains("\"addr\":\"00:11:22:33:44:01\"") && stored.contains("\"url\":\"btspp://00:11:22:33:44:01\"")
				&& stored.contains("\"name\":\"MR50-1\"") && stored.contains("\"isEnable\":1"));
		assertTrue(GameEngine.getGpsManager().getSource(classic.address).isEnabled());
		// The first handshake command reaching the unit shows the app connected to it.
		assertTrue(TestApp.waitFor(() -> classic.count("GPSQOK") > 0, 5000));
	}

	@Test
	public void theListSwitchesForgetsAndOpensTheMenu() {
		start();
		// The classic unit is stored with its fourth argument true and the BLE unit with false,
		// which the list shows as switched on and off.
		GameEngine.getGpsManager().updateSource(classic.address, classic.name, "btspp://" + classic.address, true, true);
		GameEngine.getGpsManager().updateSource(le.address, le.name, "blspp://" + le.address, false, true);
		// Selected means the classic unit is through its handshake; up to 10 s is allowed.
		assertTrue(TestApp.waitFor(() -> GameEngine.getGpsManager().getSource(classic.address).isSelected(), 10000));
		ReceiverConnectTest.gpsMenu(1);
		DeviceSettingsScreen list = (DeviceSettingsScreen) GameEngine.getCurrentScreen();
		assertEquals(2, list.getItemCount());
		assertSame(list.switchOn, list.getItem(0).getItemIcon("switch"));
		assertSame(list.settingIconRaw, list.getItem(0).getItemIcon("setting"));
		assertSame(list.switchOff, list.getItem(1).getItemIcon("switch"));
		// one receiver per role: switching the BLE one on switches the classic one off
		tapIcon(list, 1, "switch");
		assertFalse(GameEngine.getGpsManager().getSource(classic.address).isEnabled());
		assertTrue(GameEngine.getStringSetting("BTD", "").matches(".*\"MR52-2\"[^}]*\"isEnable\":1.*"));
		assertSame(list.switchOn, list.getItem(1).getItemIcon("switch"));
		assertTrue(TestApp.waitFor(() -> le.count("GPSQOK") > 0, 10000));
		// Row 0 is the classic unit; its close icon removes it from the list, the manager and the
		// stored setting.
		tapIcon(list, 0, "close");
		assertEquals(1, list.getItemCount());
		assertNull(GameEngine.getGpsManager().getSource(classic.address));
		assertFalse(GameEngine.getStringSetting("BTD", "").contains("MR50-1"));
		// the settings icon opens the receiver's menu once it is through its handshake
		assertTrue(TestApp.waitFor(() -> GameEngine.getGpsManager().getSource(le.address).isSelected(), 15000));
		tapIcon(list, 0, "setting");
		assertTrue(GameEngine.getCurrentScreen() instanceof ModalPanel);
	}
}
