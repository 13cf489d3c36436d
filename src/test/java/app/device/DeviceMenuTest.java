package app.device;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.debug.MrTestPage;
import app.devices.DeviceSettingsScreen;
import app.flight.InputField;
import app.flight.ModalPanel;
import app.gps.BluetoothGpsModule;
import app.gps.DeviceTestPage;
import app.gps.ReceiverConnectTest;
import app.ui2.LayoutNode;
import game.engine.GameEngine;
import receiver.Receiver;
import receiver.UnitMenu;
import testutil.TestApp;
import ui.widget.Component;

/** A connected receiver's menu: its tabs by model and the pages that set the unit (jobs D1-D4, D6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMenuTest {
	public static final String INFO = "FW,1_2,PV,1.0,VOL,8.1V,UI,0,TI,30,NAVL,0,TRE,0,DMV,0";
	public static Receiver unit;
	public static BluetoothGpsModule module;

	@After
	public void off() {
		unit.stop();
	}

	/** Starts the app, connects a receiver of that model and opens its menu from the receiver list. */
	public static ModalPanel open(String model, String info) {
		ReceiverConnectTest.start();
		// MR50 units are classic serial ones, the others BLE (the receiver list's rule)
		unit = new Receiver(model + "_1001", "00:11:22:33:44:07", !model.startsWith("MR50"));
		unit.model = model;
		unit.info = info;
		unit.start();
		GameEngine.getAudio().updateSource(unit.address, unit.name, (unit.ble ? "blspp://" : "btspp://") + unit.address, true, true);
		assertTrue(TestApp.waitFor(() -> {
			module = (BluetoothGpsModule) GameEngine.getAudio().getSource(unit.address);
			return module != null && module.isSelected() && module.isReady() && module.session != null;
		}, 20000));
		ReceiverConnectTest.gpsMenu(1);
		DeviceSettingsScreen list = (DeviceSettingsScreen) GameEngine.getFrameInfo();
		TestApp.screen();
		list.listView.selected = 0;
		LayoutNode icon = list.getItem(0).row.findChildById("setting");
		assertTrue(list.getItem(0).dispatchClick(icon.bounds.centerX(), icon.bounds.centerY()));
		TestApp.idle(500);
		return (ModalPanel) GameEngine.getFrameInfo();
	}

	/** The unit reports as another model; its menu is opened again. */
	static ModalPanel reopen(String model) {
		unit.model = model;
		module.sendVersionQuery();
		assertTrue(TestApp.waitFor(() -> module.session.model.equals(model), 5000));
		return reopen();
	}

	public static ModalPanel reopen() {
		((ModalPanel) GameEngine.getFrameInfo()).cancel();
		module.showMenu();
		TestApp.idle(500);
		return (ModalPanel) GameEngine.getFrameInfo();
	}

	public static Object tab(ModalPanel menu, int i) {
		menu.selectTab(i);
		TestApp.idle(300);
		return menu.getSelectedPage();
	}

	static List<Class<?>> tabs(ModalPanel menu) {
		List<Class<?>> l = new ArrayList<Class<?>>();
		for (Component c : menu.children)
			l.add(c.getClass());
		return l;
	}

	/** Text typed into a field and entered. */
	public static void enter(InputField f, String text) {
		f.setText(text);
		f.onKey(KeyEvent.KEYCODE_ENTER);
	}

	/** Waits until the unit keeps key at value. */
	public static void kept(String key, String value) {
		assertTrue(key, TestApp.waitFor(() -> value.equals(UnitMenu.of(unit).get(key)), 5000));
	}

	@Test
	public void theMenuHasTheTabsOfTheModel() throws Exception {
		ModalPanel menu = open("MR50", INFO);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		System.out.println("XX opened " + unit.count("GPSQOK") + " " + module.output);
		TestApp.idle(2000);
		System.out.println("XX idled " + unit.count("GPSQOK") + " " + module.output + unit.received);
		assertEquals(List.of(DeviceSettingsPanel.class, PibListScreen.class, DeviceInfoScreen.class, GpsSettingsScreen.class,
				MainMenuScreen.class), tabs(menu));
		DeviceInfoScreen info = (DeviceInfoScreen) tab(menu, 2);
		assertEquals("MR50", info.modelField.getValue());
		assertEquals("1_2", info.firmwareField.getValue());
		assertEquals("001122334407", info.serialField.getValue());
		assertEquals("8.1V", info.voltageField.getValue());
		TestApp.saveScreen("menu5-device-info");
		assertEquals(List.of(DeviceSettingsPanel.class, DeviceInfoScreen.class, GpsSettingsScreen.class, SettingsPage.class,
				MainMenuScreen.class), tabs(reopen("MR40")));
		assertEquals(List.of(DeviceSettingsPanel.class, DeviceInfoScreen.class, GpsSettingsScreen.class, DeviceTestPage.class),
				tabs(reopen("M3")));
		// in developer mode an MR61 has the MR test page and the forward list
		GameEngine.settings.mode = 1;
		menu = reopen("MR61");
		assertEquals(List.of(DeviceSettingsPanel.class, DeviceTestPage.class, MrTestPage.class, ForwardListScreen.class), tabs(menu));
		ForwardListScreen forward = (ForwardListScreen) tab(menu, 3);
		enter(forward.idFields.get(0), "1002");
		kept("FWL", "1002");
		assertTrue(TestApp.waitFor(() -> forward.idFields.size() == 2, 5000));
		enter(forward.idFields.get(1), "1003");
		kept("FWL", "1002|1003");
		TestApp.saveScreen("menu5-forward");
		// an MR6/MR7 sets its radio frequency (MHz) on the settings tab
		DeviceSettingsPanel settings = (DeviceSettingsPanel) tab(menu, 0);
		enter(settings.frequencyField, "433.5");
		kept("FRQ", "6700.00");
		assertTrue(TestApp.waitFor(() -> module.session.frequencies[0] == 4335000, 5000));
		assertEquals("433.500", ((DeviceSettingsPanel) reopen().getSelectedPage()).frequencyField.getText());
	}

	@Test
	public void theSettingsTabSendsEachSettingAndShowsWhatTheUnitReports() throws Exception {
		DeviceSettingsPanel page = (DeviceSettingsPanel) open("MR50", INFO).getSelectedPage();
		assertEquals("MR50[V1.0]" + GameEngine.getString(1338) + "8.1V", page.titleField.getText());
		page.nariChoice.choose(2);
		kept("NARI", "30");
		enter(page.callsignField, "BG1ABC");
		assertTrue(TestApp.waitFor(() -> UnitMenu.of(unit).get("PIB") != null, 5000));
		page.powerToggle.choose(1);
		kept("TRE", "1");
		TestApp.saveScreen("menu5-settings");
		// a menu opened again shows the unit's report
		assertTrue(TestApp.waitFor(() -> module.session.powerOn && module.session.nariValue == 30, 5000));
		page = (DeviceSettingsPanel) reopen().getSelectedPage();
		assertEquals(2, page.nariChoice.getSelected());
		assertEquals(1, page.powerToggle.getSelected());
		assertEquals("BG1ABC", page.callsignField.getText());
	}
}
