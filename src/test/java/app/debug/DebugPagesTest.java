/*
 * Checks the developer pages reached from an MR52's menu tab. Each test connects the shared unit
 * through DeviceMenuTest, sets developer mode, opens the menu tab and picks each page by its
 * caption through MainMenuScreenTest.pick. The first test drives the pages against a live unit,
 * with a second receiver nearby, and checks what the unit keeps or receives. The second rescans so
 * that no unit is left, then checks the message the buttons give and that a page still closes.
 * Both rely on DeviceMenuTest's static unit, so teardown goes through its off().
 */
package app.debug;

import static app.device.DeviceMenuTest.kept;
import static app.device.DeviceMenuTest.unit;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.device.DeviceMenuTest;
import app.device.MainMenuScreenTest;
import app.flight.BaseDialog;
import app.gps.ReceiverConnectTest;
import app.ui2.LayoutNode;
import game.engine.GameEngine;
import receiver.Receiver;
import testutil.TestApp;
import ui.widget.Button3;

/** In developer mode the MR menu offers the BT debug, MR test and Tx debug pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugPagesTest {
	/**
	 * A second receiver, set only by the first test. It is never connected, so it is the one unit
	 * the Tx debug scan can list; its name carries the 1005 that the share request must name.
	 */
	Receiver other;

	@After
	public void off() {
		// Removes and stops the static unit that DeviceMenuTest.connect made.
		new DeviceMenuTest().off();
		if (other != null)
			other.stop();
	}

	@Test
	public void theDebugPagesDriveTheUnitAndThoseAround() throws Exception {
		other = new Receiver("MR60_A1005", "00:11:22:33:45:01", true).start();
		ReceiverConnectTest.start();
		// Mode 1 is developer mode, which the debug rows of the menu need.
		GameEngine.settings.mode = 1;
		DeviceMenuTest.connect("MR52", DeviceMenuTest.INFO);
		// For an MR52, tab 4 is the MainMenuScreen.
		BaseDialog menu = (BaseDialog) DeviceMenuTest.tab(DeviceMenuTest.menu(), 4);
		// BT debug: the unit's debug lines and its radio switches
		BtDebugPage bt = (BtDebugPage) MainMenuScreenTest.pick(menu, "BT DEBUG");
		MainMenuScreenTest.tap("Rx on");
		kept("RFD", "1");
		MainMenuScreenTest.tap("Tx off");
		// Switching Tx off changes the same RFD key that Rx on set.
		kept("RFD", "-2147483646");
		unit.send("$GPDBG,radio ready");
		// One $GPDBG line from the unit becomes exactly one row on the page.
		assertTrue(TestApp.waitFor(() -> bt.getItemCount() == 1, 5000));
		TestApp.saveScreen("menu5-bt-debug");
		bt.cancel();
		// MR test: the unit's report and its commands
		MrTestPage mr = (MrTestPage) MainMenuScreenTest.pick(menu, "MR6 TEST");
		// The voltage comes from the VOL field of DeviceMenuTest.INFO.
		assertTrue(TestApp.waitFor(() -> "8.1V".equals(mr.voltageField.getValue()), 5000));
		assertEquals(unit.name, mr.nameField.getValue());
		mr.bandField.choose(4);
		TestApp.tap(mr.sleepButton.bounds.centerX(), mr.sleepButton.bounds.centerY());
		// Both the band choice and the sleep tap are checked only by the lines the unit received.
		assertTrue(TestApp.waitFor(() -> unit.received.contains("$GPBAND,39") && unit.received.contains("$GPSLP,1"), 5000));
		TestApp.saveScreen("menu5-mr-test");
		mr.cancel();
		// Tx debug lists the units around; a row's share icon asks the unit for that one's place
		TxDebugPage tx = (TxDebugPage) MainMenuScreenTest.pick(menu, "TX DEBUG");
		tx.onButton(tx.blScanButton);
		assertTrue(TestApp.waitFor(() -> tx.getItemCount() == 1, 5000));
		// The screen is drawn first, as DeviceMenuTest.menu() does, so the row's share node has
		// bounds to click.
		TestApp.screen();
		LayoutNode share = tx.getItem(0).row.findChildById("share");
		assertTrue(tx.getItem(0).dispatchClick(share.bounds.centerX(), share.bounds.centerY()));
		assertTrue(TestApp.waitFor(() -> unit.received.contains("$GPSQLOC,1005,"), 5000));
		TestApp.saveScreen("menu5-tx-debug");
	}

	@Test
	public void withNoUnitAfterARescanTheUnitButtonsSaySoAndThePagesClose() throws Exception {
		ReceiverConnectTest.start();
		GameEngine.settings.mode = 1;
		DeviceMenuTest.connect("MR52", DeviceMenuTest.INFO);
		BaseDialog menu = (BaseDialog) DeviceMenuTest.tab(DeviceMenuTest.menu(), 4);
		// the rescan drops the unit and finds no MR6x around
		BtDebugPage bt = (BtDebugPage) MainMenuScreenTest.pick(menu, "BT DEBUG");
		// The rescan is what drops the connected unit.
		bt.onButton(bt.blScanButton);
		for (Button3 b : new Button3[] { bt.printButton, bt.rxOnButton }) {
			// The message is cleared first, so each assertion reads the message that this button
			// gave.
			GameEngine.showMessage("");
			bt.onButton(b);
			assertEquals("No MR is connected", GameEngine.getMessage());
		}
		bt.cancel();
		MrTestPage mr = (MrTestPage) MainMenuScreenTest.pick(menu, "MR6 TEST");
		mr.onButton(mr.blScanButton);
		mr.bandField.choose(4);
		GameEngine.showMessage("");
		mr.onButton(mr.sleepButton);
		assertEquals("No MR is connected", GameEngine.getMessage());
		// A resume with no unit must not keep the page from closing: the cancel still leads to
		// isDestroyed.
		mr.onResume();
		mr.cancel();
		assertTrue(TestApp.waitFor(() -> mr.isDestroyed(), 5000));
	}
}
