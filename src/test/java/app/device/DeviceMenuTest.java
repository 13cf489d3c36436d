package app.device;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.devices.DeviceSettingsScreen;
import app.flight.ModalPanel;
import app.gps.BluetoothGpsModule;
import app.gps.ReceiverConnectTest;
import app.ui2.LayoutNode;
import game.engine.GameEngine;
import receiver.Receiver;
import receiver.UnitMenu;
import testutil.TestApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMenuTest {
	static Receiver unit;
	static BluetoothGpsModule module;

	@After
	public void off() {
		unit.stop();
	}

	static ModalPanel open(String model, String info) {
		ReceiverConnectTest.start();
		unit = new Receiver(model + "_1234", "00:11:22:33:44:07", true);
		unit.model = model;
		unit.info = info;
		unit.start();
		GameEngine.getAudio().updateSource(unit.address, unit.name, "blspp://" + unit.address, true, true);
		assertTrue(TestApp.waitFor(() -> {
			module = (BluetoothGpsModule) GameEngine.getAudio().getSource(unit.address);
			return module != null && module.isSelected() && module.isReady() && module.isSyncing() && module.session != null;
		}, 20000));
		ReceiverConnectTest.gpsMenu(1);
		DeviceSettingsScreen list = (DeviceSettingsScreen) GameEngine.getFrameInfo();
		TestApp.screen();
		System.out.println("LIST " + list.getItemCount() + " " + GameEngine.getAudio().getSourceList());
		try { TestApp.saveScreen("menu5-list"); } catch (Exception e) {}
		list.listView.selected = 0;
		LayoutNode icon = list.getItem(0).row.findChildById("setting");
		assertTrue(list.getItem(0).dispatchClick(icon.bounds.centerX(), icon.bounds.centerY()));
		TestApp.idle(1000);
		return (ModalPanel) GameEngine.getFrameInfo();
	}

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ModalPanel menu = open("MR50", "FW,1_2,PV,1.0,TI,30,NAVL,0,TRE,0,DMV,0,UI,0,VOL,8.1V");
		TestApp.saveScreen("menu5-explore");
		System.out.println("RECEIVED " + unit.received);
	}
}
