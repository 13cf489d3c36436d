/*
 * Drives the menu tab (tab 4) of a connected MR52 through its rows. The unit reports 7.6V here, so
 * that values it reports can be told from the default 8.1V. pick() chooses a row by caption the
 * way a tap does and returns the screen shown, and tap() finds a dialog button by hit-testing. The
 * tests check what each page sends to the unit, what it shows back, and that the confirm dialogs
 * send only when confirmed. Teardown reuses DeviceMenuTest.off() because the unit is
 * DeviceMenuTest's static one.
 */
package app.device;

import static app.device.DeviceMenuTest.kept;
import static app.device.DeviceMenuTest.unit;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.BaseDialog;
import app.flight.ModalPanel;
import app.flight.Screen;
import app.gps.DeviceTestPage;
import game.engine.GameEngine;
import testutil.TestApp;
import trackio.TrackConverter;
import ui.widget.Button3;
import ui.widget.Component;
import util.TimeFormat;
import util.TrackPoint;

/** The menu tab of an MR unit and the pages and commands it offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuScreenTest {
	/**
	 * Set by open(); pick(int) reads it, so it is reassigned whenever the menu is opened again.
	 */
	MainMenuScreen menu;

	@After
	public void off() {
		new DeviceMenuTest().off();
	}

	void open() {
		menu = (MainMenuScreen) DeviceMenuTest.tab(DeviceMenuTest.open("MR52", DeviceMenuTest.INFO.replace("8.1V", "7.6V")), 4);
	}

	/** Chooses the row of the menu with that text, as a tap on it does; gives the screen then shown. */
	public static Screen pick(BaseDialog menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (text.equals(menu.getItem(i).getCaption())) {
				menu.listView.selected = i;
				// selected is set before onItemSelected, as a tap on the row would leave it.
				menu.onItemSelected(i, 0);
				TestApp.idle(300);
				return GameEngine.getCurrentScreen();
			}
		}
		// No row with that caption: the caption is the failure message.
		throw new AssertionError(text);
	}

	Screen pick(int text) {
		return pick(menu, GameEngine.getString(text));
	}

	/** Taps the button with that text of the dialog shown. */
	public static void tap(String text) {
		BaseDialog d = (BaseDialog) GameEngine.getCurrentScreen();
		TestApp.screen();
		// The dialog is swept from its bottom edge upward, every 4 px in height and 8 px in width,
		// and the first matching Button3 hit is tapped.
		for (int y = d.bounds.y + d.bounds.height - 1; y > d.bounds.y; y -= 4) {
			for (int x = d.bounds.x; x < d.bounds.x + d.bounds.width; x += 8) {
				Component c = d.findTarget(x, y);
				if (c instanceof Button3 && ((Button3) c).label.equals(text)) {
					TestApp.tap(x, y);
					return;
				}
			}
		}
		throw new AssertionError(text);
	}

	@Test
	public void theLogIsDownloadedAndSavedAsATrack() throws Exception {
		open();
		LogDownloadScreen logs = (LogDownloadScreen) pick(1149);
		TestApp.tap(logs.queryItem.bounds.centerX(), logs.queryItem.bounds.centerY());
		assertTrue(TestApp.waitFor(() -> GameEngine.getString(1145).equals(GameEngine.getMessage()), 10000));
		assertEquals(1, unit.count("TRQRY"));
		// One query, then more than one download request.
		assertTrue(unit.count("TRDWN") > 1);
		TestApp.saveScreen("menu5-log");
		String today = TimeFormat.format(System.currentTimeMillis(), "Ymd");
		// The file name joins the session serial with today's date twice, encoded by the track
		// manager.
		String name = GameEngine.getTrackManager().encode(DeviceMenuTest.module.session.serial + "_" + today + "_" + today);
		Vector<TrackPoint> points = new TrackConverter("tracks/" + name + ".ltt").getPoints();
		// the unit's log of today: a point each 10 s along its route up to where it is
		assertTrue(points.size() > 1);
		TrackPoint last = points.lastElement(), before = points.get(points.size() - 2);
		// Stored coordinates are 1e5 times the degrees.
		assertEquals(unit.lat, last.latitude / 1e5, 1e-3);
		assertEquals(unit.lon, last.longitude / 1e5, 1e-3);
		assertEquals(10, last.time - before.time);
		// The last point lies within 15 s of now.
		assertEquals(System.currentTimeMillis() / 1000, last.time, 15);
	}

	@Test
	public void theMenuOpensItsPagesAndAsksBeforeClockSyncAndReset() throws Exception {
		open();
		assertTrue(pick(394) instanceof DeviceTestPage);
		GameEngine.getCurrentScreen().cancel();
		RescueSettingsPanel rescue = (RescueSettingsPanel) pick(1148);
		rescue.uidField.setText("1234");
		rescue.intervalChoice.choose(2);
		TestApp.tap(rescue.saveButton.bounds.centerX(), rescue.saveButton.bounds.centerY());
		// The saved form is kept as its fields joined by '|'.
		kept("RSC", "1234|15|60|0");
		TestApp.saveScreen("menu5-rescue");
		rescue.cancel();
		rescue = (RescueSettingsPanel) pick(1148);
		assertEquals("1234", rescue.uidField.getText());
		assertEquals(2, rescue.intervalChoice.getSelected());
		rescue.cancel();
		DiagnosticsPage diagnostics = (DiagnosticsPage) pick(1354);
		// From this report, 2350 is shown as 23.5 C and 8100 as 8.1 V.
		unit.send("$GPMRS,5,100,160,60,2,3,2350,8100,1,2");
		assertTrue(TestApp.waitFor(() -> diagnostics.voltageField.getValue().equals("8.1 V"), 5000));
		assertEquals("23.5 C", diagnostics.temperatureField.getValue());
		diagnostics.cancel();
		// clock sync and reset ask first; cancelled, nothing is sent
		int syncs = unit.count("GPVOC");
		pick(1150);
		TestApp.saveScreen("menu5-confirm");
		tap(GameEngine.getString(115));
		assertTrue(TestApp.waitFor(() -> unit.count("GPVOC") == syncs + 1, 5000));
		// the voltage the unit reported stays, on the device info tab too
		TestApp.idle(300);
		// The clock sync leaves the voltage the unit reported at connect, 7.6V, on the session.
		assertEquals("7.6V", DeviceMenuTest.module.session.voltage);
		assertEquals("7.6V", ((DeviceInfoScreen) DeviceMenuTest.tab((ModalPanel) GameEngine.getCurrentScreen(), 2)).voltageField.getValue());
		// Reassigned because the field is what pick(int) reads.
		menu = (MainMenuScreen) DeviceMenuTest.tab((ModalPanel) GameEngine.getCurrentScreen(), 4);
		pick(1151);
		// The first reset is cancelled; GPRST is then counted exactly once, after the confirmed
		// one.
		tap(GameEngine.getString(10));
		pick(1151);
		tap(GameEngine.getString(115));
		assertTrue(TestApp.waitFor(() -> unit.count("GPRST") == 1, 5000));
		assertEquals(GameEngine.getString(275), GameEngine.getMessage());
	}

	@Test
	public void theChannelFormChecksWhatItSubmits() {
		TestApp.start();
		// The form is built with no unit, and the listener joins what it submits.
		RescueFormPanel form = new RescueFormPanel("1");
		String[] got = { null };
		form.setListener((name, frequency, start, end, step) -> got[0] = name + "|" + frequency + "|" + start + "|" + end + "|" + step);
		// the name is cut to 8 GB2312 bytes, whole characters only
		form.setValues("\u6551\u63f4\u961f\u4e00\u961f", "433.5", 3, 151, "0.0125");
		GameEngine.bindDisplay(form);
		form.onItemClick(form.applyButton);
		// The name is cut to four characters (8 bytes), and the frequency is formatted to four
		// decimals.
		assertEquals("\u6551\u63f4\u961f\u4e00|433.5000|3|151|0.0125", got[0]);
		got[0] = null;
		form.frequencyField.setText("399.9");
		form.onItemClick(form.applyButton);
		form.frequencyField.setText("433.5");
		form.stepField.setText("70");
		form.onItemClick(form.applyButton);
		// Neither 399.9 nor step 70 reached the listener, and the last refusal left message 1173.
		assertNull(got[0]);
		assertEquals(GameEngine.getString(1173), GameEngine.getMessage());
		// a step that is no number is not submitted either
		form.stepField.setText("x");
		form.onItemClick(form.applyButton);
		assertNull(got[0]);
	}
}
