/*
 * Opens the settings screen with the map's settings button and checks that changing an option
 * there takes effect at once. The effects checked are the on-map buttons, the loaded texts, the
 * GPS status label, the zoom factor, the clock's time zone and the window's keep-screen-on flag.
 * choose maps an option key to its position in SettingsScreen.KEYS, which is also the index of its
 * control in choices. Taps, keys and button lookups use MenusTest's helpers.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TimeZone;

import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameEngine;
import testutil.TestApp;
import text.TextUtil;
import ui.widget.Button2;
import util.TimeFormat;
import zoom.Zoom;

/** The settings screen: each group of options, changed there, changes what the program does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreenTest {
	static SettingsScreen open() throws Exception {
		TestApp.start();
		MenusTest.tapButton("settingButton");
		return (SettingsScreen) MenusTest.screen();
	}

	static void choose(SettingsScreen s, String key, int option) {
		// KEYS and choices are parallel arrays, so a key's index in one picks its control in the
		// other. An unknown key gives -1 and an array index exception. The idle lets the option
		// apply before the caller checks it.
		s.choices[Arrays.asList(SettingsScreen.KEYS).indexOf(key)].choose(option);
		TestApp.idle(200);
	}

	@Test
	public void buttonOptionsChangeWhatTheMapShows() throws Exception {
		SettingsScreen s = open();
		TestApp.saveScreen("settings");
		choose(s, "SSZB", 0);
		choose(s, "SSSB", 0);
		choose(s, "SSC", 0);
		choose(s, "SSCB", 1);
		MenusTest.key(KeyEvent.KEYCODE_BACK);
		// With SSZB at 0, the zoom-in field is left null and zoom-out is no longer a child of the
		// map. With SSCB at 1, both the settings and chat buttons are hidden.
		assertNull(MenusTest.button("zoomInButton"));
		assertFalse(GameEngine.mapView.children.contains(MenusTest.button("zoomOutButton")));
		assertTrue(MenusTest.button("cleanButton").isShowing());
		assertFalse(MenusTest.button("settingButton").isVisible() || MenusTest.button("chatButton2").isVisible());
		TestApp.saveScreen("settings-buttons");
		MenusTest.tapButton("toolsButton2");
		assertTrue(MenusTest.labels(GameEngine.mapView.getRootPanel()).contains(GameEngine.getText(180)));
		// With the settings button hidden, the tools menu lists text 180, and entry 274 reopens
		// the settings screen. The reverse choices are then checked without leaving the screen,
		// which shows they also take effect at once.
		MenusTest.tapEntry(GameEngine.mapView.getRootPanel(), 274);
		s = (SettingsScreen) MenusTest.screen();
		choose(s, "SSZB", 1);
		choose(s, "SSSB", 1);
		choose(s, "SSC", 1);
		choose(s, "SSCB", 0);
		assertTrue(MenusTest.button("zoomInButton") != null && MenusTest.button("zoomInButton").isVisible());
		assertFalse(MenusTest.button("cleanButton").isVisible());
		assertTrue(MenusTest.button("settingButton").isVisible() && MenusTest.button("chatButton2").isVisible());
	}

	@Test
	public void languageOptionsReloadTheTexts() throws Exception {
		SettingsScreen s = open();
		// LANG and TTLA switch two separate text sources, GameEngine.getText and
		// TextUtil.getChars, so both are changed and both are checked.
		choose(s, "LANG", 1);
		choose(s, "TTLA", 1);
		assertEquals("Weather", GameEngine.getText(802));
		assertEquals("GPS resumed", TextUtil.getChars(34));
		MenusTest.key(KeyEvent.KEYCODE_BACK);
		// The screen is opened again so that its labels are built from the newly loaded texts.
		MenusTest.tapButton("settingButton");
		s = (SettingsScreen) MenusTest.screen();
		TestApp.saveScreen("settings-english");
		assertEquals("Zoom buttons", s.choices[4].label);
		choose(s, "LANG", 0);
		choose(s, "TTLA", 0);
		assertEquals("天气", GameEngine.getText(802));
	}

	@Test
	public void gpsStatusLabelFollowsDgsAndOpensTheRootMenu() throws Exception {
		app.gps.ReceiverConnectTest.start();
		Button2 status = GameEngine.mapView.statusButton;
		assertTrue(status.isShowing() && GameEngine.mapView.children.contains(status));
		// Before any receiver is set up, the status button, read through label, shows text 1511.
		assertEquals(GameEngine.getText(1511), label(status));
		// with a receiver, DGS 1 shows that GPS is ready
		app.device.DeviceMenuTest.connect("MR52", app.device.DeviceMenuTest.INFO);
		app.gps.ReceiverConnectTest.gpsMenu(0);
		// Configuration is polled for up to 20 s. Only after that does DGS decide the label: 0
		// keeps text 1511 and 1 shows text 1510.
		assertTrue(TestApp.waitFor(GameEngine::isGpsConfigured, 20000));
		MenusTest.tapButton("settingButton");
		SettingsScreen s = (SettingsScreen) MenusTest.screen();
		choose(s, "DGS", 0);
		assertEquals(GameEngine.getText(1511), label(status));
		choose(s, "DGS", 1);
		assertEquals(GameEngine.getText(1510), label(status));
		MenusTest.key(KeyEvent.KEYCODE_BACK);
		TestApp.saveScreen("settings-gps-status");
		// Tapping the status label opens the root panel on the map, recognised by its entry 211.
		MenusTest.tap(status);
		assertTrue(GameEngine.mapView.children.contains(GameEngine.mapView.getRootPanel()));
		assertTrue(MenusTest.labels(GameEngine.mapView.getRootPanel()).contains(GameEngine.getText(211)));
		new app.device.DeviceMenuTest().off();
	}

	static String label(Button2 b) throws Exception {
		java.lang.reflect.Field f = Button2.class.getDeclaredField("label");
		f.setAccessible(true);
		return (String) f.get(b);
	}

	@Test
	public void zoomFactorTimeZoneAndBacklightOptionsTakeEffect() throws Exception {
		SettingsScreen s = open();
		choose(s, "NADA", 0);
		// NADA picks the zoom factor: option 0 gives 0.01 and option 5 gives 0.5. It is left at
		// option 3 afterwards.
		assertEquals(0.01, Zoom.factor, 1e-9);
		choose(s, "NADA", 5);
		assertEquals(0.5, Zoom.factor, 1e-9);
		choose(s, "NADA", 3);

		// The default zone is set to UTC so the formatted time depends only on the option. Option
		// 12 leaves 22:13 as it is, and option 4 shows 06:13, eight hours on.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		long t = 1700000000000L; // 22:13 UTC
		choose(s, "TIME_ZONE", 12);
		assertEquals("22:13", TimeFormat.format(t, "H:i"));
		choose(s, "TIME_ZONE", 4);
		assertEquals("06:13", TimeFormat.format(t, "H:i"));

		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		choose(s, "BACK_LIGHT_BRIGHT", 0);
		// Only the keep-screen-on bit is masked out of the window flags, so other flags cannot
		// affect the check.
		assertEquals(0, TestApp.controller.get().getWindow().getAttributes().flags & keepOn);
		choose(s, "BACK_LIGHT_BRIGHT", 1);
		assertEquals(keepOn, TestApp.controller.get().getWindow().getAttributes().flags & keepOn);
	}
}
