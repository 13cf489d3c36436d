/*
 * Connects simulated receivers and checks the menu the app builds for each of them. connect()
 * starts a Receiver with a fresh name and address and waits until the GPS manager has a ready
 * module with a session. It keeps both in static fields that the other device and debug tests
 * share through static imports. menu(), reopen() and tab() open that receiver's panel and its
 * pages, and kept() polls the unit's UnitMenu until a key holds a value, which is how most
 * settings are checked. The tests then cover the tabs per model and reported value, the settings a
 * page sends, the PIB codec, and the assist and nav files sent on connect. newHour() resets the
 * static download limits by reflection, so that assist tests do not depend on each other.
 */
package app.device;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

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
import appserver.AgpsHandler;
import appserver.AppServer;
import game.engine.GameEngine;
import receiver.Receiver;
import receiver.UnitMenu;
import testutil.TestApp;
import track.Track;
import util.Format;
import util.PrefUtils;

/** A connected receiver's menu: its tabs by model and the pages that set the unit and what it gets on connect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceMenuTest {
	/**
	 * Key,value pairs as the unit reports them. FW, VOL and AGV come back as firmware, voltage and
	 * assist version, and tests append fields such as ",AGPS,alp,AGV,0" to it.
	 */
	public static final String INFO = "FW,1_2,PV,1.0,VOL,8.1V,UI,0,TI,30,NAVL,0,TRE,0,DMV,0";
	/**
	 * The unit of the running test, read by other test classes through a static import; off()
	 * resets it to null.
	 */
	public static Receiver unit;
	/**
	 * Set inside connect()'s wait loop, so it is the source the manager holds once the wait
	 * succeeds.
	 */
	public static BluetoothGpsModule module;
	/**
	 * Static, so it keeps counting across tests in one JVM; each connect() gets a new name and
	 * address from it.
	 */
	static int links;

	@After
	public void off() {
		// forgotten, the receiver is not stored for the next test
		if (unit != null) {
			// The device is removed from the manager before the simulated unit stops.
			GameEngine.getGpsManager().removeDevice(unit.address);
			unit.stop();
		}
		// Cleared even when it is already null, so a later test sharing this teardown finds no
		// stale unit.
		unit = null;
	}

	/** Starts the app, connects a receiver of that model and opens its menu from the receiver list. */
	public static ModalPanel open(String model, String info) {
		ReceiverConnectTest.start();
		connect(model, info);
		return menu();
	}

	/** A receiver of that model (and info line) is switched on and connected. */
	public static void connect(String model, String info) {
		// BLE (the list takes no MR50 over BLE); each test its own address: an earlier engine's link may linger
		links++;
		// For example, the first connect of "MR52" gives the name "MR52_101" and the address
		// "00:11:22:33:44:11".
		unit = new Receiver(model + "_10" + links, "00:11:22:33:44:" + (10 + links), true);
		unit.model = model;
		unit.info = info;
		unit.start();
		// The first true switches the receiver on in the list; the assist test passes false there
		// to switch it off.
		GameEngine.getGpsManager().updateSource(unit.address, unit.name, "blspp://" + unit.address, true, true);
		// module is re-read on each poll until it is selected, ready and has a session, for up to
		// 20000.
		assertTrue(TestApp.waitFor(() -> {
			module = (BluetoothGpsModule) GameEngine.getGpsManager().getSource(unit.address);
			return module != null && module.isSelected() && module.isReady() && module.session != null;
		}, 20000));
	}

	/** Opens the receiver's menu from its row in the receiver list. */
	public static ModalPanel menu() {
		ReceiverConnectTest.gpsMenu(1);
		DeviceSettingsScreen list = (DeviceSettingsScreen) GameEngine.getCurrentScreen();
		// Drawn first so that the row's setting icon has bounds to click.
		TestApp.screen();
		// Row 0 is selected before the click on its icon.
		list.listView.selected = 0;
		LayoutNode icon = list.getItem(0).row.findChildById("setting");
		assertTrue(list.getItem(0).dispatchClick(icon.bounds.centerX(), icon.bounds.centerY()));
		TestApp.idle(500);
		return (ModalPanel) GameEngine.getCurrentScreen();
	}

	/** The unit reports as another model; its menu is opened again. */
	static ModalPanel reopen(String model) {
		unit.model = model;
		// The new model is only seen once the module asks again; the wait below holds until the
		// session reports it, so the reopened menu is built for that model.
		module.sendVersionQuery();
		assertTrue(TestApp.waitFor(() -> module.session.model.equals(model), 5000));
		return reopen();
	}

	static ModalPanel reopen() {
		((ModalPanel) GameEngine.getCurrentScreen()).cancel();
		module.showMenu();
		TestApp.idle(500);
		return (ModalPanel) GameEngine.getCurrentScreen();
	}

	public static Object tab(ModalPanel menu, int i) {
		menu.selectTab(i);
		TestApp.idle(300);
		return menu.getSelectedPage();
	}

	static List<Object> tabs(ModalPanel menu) {
		// The class of each child page, in order, to compare with a List.of classes.
		return menu.children.stream().map(Object::getClass).collect(Collectors.toList());
	}

	/** A track of the user's is navigated: it is the nav file a receiver gets. */
	static Track navigate() {
		Track route = GameEngine.getTrackManager().newLayer("route", null);
		// 20 points, each a fixed step from the last; point 19, for example, is (3995700,
		// 11647600, 50, 1190).
		for (int i = 0; i < 20; i++)
			route.series.add(new util.TrackPoint(3990000 + i * 300, 11640000 + i * 400, 50, 1000 + i * 10));
		// navigate() makes this track the nav file; its toBytes() is what the unit must receive.
		route.navigate();
		return route;
	}

	/** Text typed into a field and entered. */
	public static void enter(InputField f, String text) {
		f.setText(text);
		// The Enter key is what submits the text; setText alone sends nothing.
		f.onKey(KeyEvent.KEYCODE_ENTER);
	}

	/** Waits until the unit keeps key at value. */
	public static void kept(String key, String value) {
		// The key doubles as the failure message, so a timeout names the setting that was not
		// kept.
		assertTrue(key, TestApp.waitFor(() -> value.equals(UnitMenu.of(unit).get(key)), 5000));
	}

	@Test
	public void theMenuHasTheTabsOfTheModel() throws Exception {
		ModalPanel menu = open("MR52", INFO);
		assertEquals(List.of(DeviceSettingsPanel.class, PibListScreen.class, DeviceInfoScreen.class, GpsSettingsScreen.class,
				MainMenuScreen.class), tabs(menu));
		DeviceInfoScreen info = (DeviceInfoScreen) tab(menu, 2);
		assertEquals("MR52 1_2 " + unit.address.replace(":", "") + " 8.1V", info.modelField.getValue() + " "
				+ info.firmwareField.getValue() + " " + info.serialField.getValue() + " " + info.voltageField.getValue());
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
		// A second id field appears only after the first id is kept, and FWL then holds both ids
		// joined by '|'.
		assertTrue(TestApp.waitFor(() -> forward.idFields.size() == 2, 5000));
		enter(forward.idFields.get(1), "1003");
		kept("FWL", "1002|1003");
		TestApp.saveScreen("menu5-forward");
		// an MR6/MR7 sets its radio frequency (MHz) on the settings tab
		DeviceSettingsPanel settings = (DeviceSettingsPanel) tab(menu, 0);
		// text that is no frequency is refused like a frequency out of range
		enter(settings.frequencyField, "abc");
		// Both fields of this message come from GameEngine.getString.
		assertEquals(GameEngine.getString(301) + ":" + GameEngine.getString(1349), GameEngine.getMessage());
		enter(settings.frequencyField, "433.5");
		kept("FRQ", "6700.00");
		// The session keeps 433.5 as 4335000, that is scaled by 10000, and the reopened field
		// shows it with three decimals as "433.500".
		assertTrue(TestApp.waitFor(() -> module.session.frequencies[0] == 4335000, 5000));
		assertEquals("433.500", ((DeviceSettingsPanel) reopen().getSelectedPage()).frequencyField.getText());
	}

	@Test
	public void theSettingsTabSendsEachSettingAndShowsWhatTheUnitReports() throws Exception {
		DeviceSettingsPanel page = (DeviceSettingsPanel) open("MR52", INFO).getSelectedPage();
		assertEquals("MR52[V1.0]" + GameEngine.getString(1338) + "8.1V", page.titleField.getText());
		page.nariChoice.choose(2);
		// Choice index 2 is kept by the unit as NARI 30, and the reopened page maps 30 back to
		// index 2.
		kept("NARI", "30");
		enter(page.callsignField, "BG1ABC");
		// The callsign is checked only by the unit now holding a PIB value.
		assertTrue(TestApp.waitFor(() -> UnitMenu.of(unit).get("PIB") != null, 5000));
		TestApp.saveScreen("menu5-settings");
		// a menu opened again shows the unit's report
		assertTrue(TestApp.waitFor(() -> module.session.payload.length() > 0 && module.session.nariValue == 30, 5000));
		page = (DeviceSettingsPanel) reopen().getSelectedPage();
		assertEquals(2, page.nariChoice.getSelected());
		assertEquals("BG1ABC", page.callsignField.getText());
	}

	@Test
	public void thePibListReadsAndWritesTheUnitsSlots() throws Exception {
		PibListScreen list = (PibListScreen) tab(open("MR52", INFO), 1);
		// The three slots arrive from the unit; index 2 is labelled "3. 2".
		assertTrue(TestApp.waitFor(() -> list.itemsById.size() == 3, 5000));
		assertEquals("3. 2", list.itemsById.get(2).getLabel());
		enter(list.itemsById.get(2), "\u6551\u63f4A");
		assertTrue(TestApp.waitFor(() -> !UnitMenu.of(unit).pibs.get(2).isEmpty(), 5000));
		// the list opened again reads the slot back from the unit
		PibListScreen again = (PibListScreen) tab(reopen(), 1);
		assertTrue(TestApp.waitFor(() -> again.itemsById.size() == 3 && again.itemsById.get(2).getText().equals("\u6551\u63f4A"), 5000));
		TestApp.saveScreen("menu5-pib");
	}

	@Test
	public void tabsMadeBeforeTheUnitReportsKeepTheLocalChoices() {
		// Without a session, each choice below is stored only in local settings.
		TestApp.start();
		// a receiver not connected yet: no session, nothing reported
		BluetoothGpsModule bare = new BluetoothGpsModule("MR40_9", "00:11:22:33:44:99", false);
		new DeviceSettingsPanel(bare).gpmChoice.choose(1);
		new GpsSettingsScreen(bare).autoLoadMenu.choose(0);
		new SettingsPage(bare).gimStoreField.choose(1);
		// Expected "1 0 1": NAUN defaults to 1 here, so the 0 shows the choice was written; GPM
		// and GIM default to 0, so their 1s show the same.
		assertEquals("1 0 1", PrefUtils.getInt("GPM", 0) + " " + GameEngine.getIntSetting("NAUN", 1) + " " + PrefUtils.getInt("GIM", 0));
	}

	@Test
	public void aPibPacketCarriesCodeTypeTextAndIcon() {
		PayloadCodec p = new PayloadCodec(), q = new PayloadCodec();
		p.serial = 7;
		p.flags = 2;
		p.kind = 12;
		// at most 24 GB2312 bytes: 13 characters are cut to 12
		p.text = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8cX";
		byte[] b = util.Base64Util.decode(p.encode());
		// The 32-byte packet starts with 31, and the serial 7 is read as an int from byte 1.
		assertEquals(32, b.length);
		assertEquals(31, b[0]);
		assertEquals(7, Format.readInt(b, 1));
		// Decoding still works when '*' stands where '=' was.
		q.decode(p.encode().replace('=', '*'));
		// Text, flags and kind are compared together as one string, "<12 chars>212".
		assertEquals(p.text + 2 + 12, q.text + q.flags + q.kind);
		// icon 255 is none; a packet of code -1 is not read; no text gives no packet
		p.kind = 255;
		q.decode(p.encode());
		// Kind 255 decodes as 0.
		assertEquals(0, q.kind);
		p.serial = -1;
		p.text = "X";
		q.decode(p.encode());
		// The serial -1 packet is not read, so q keeps its earlier text.
		assertNotEquals("X", q.text);
		p.text = "";
		assertEquals("", p.encode());
	}

	@Test
	public void theGpsAndTrackingTabsSetTheUnitAndTheNavFileGoesUp() throws Exception {
		ModalPanel menu = open("MR40", INFO);
		GpsSettingsScreen gps = (GpsSettingsScreen) tab(menu, 2);
		gps.intervalMenu.choose(1);
		// Interval index 1 becomes NAT 30, and GNSS index 2 becomes GNSS 2.
		gps.gnssMenu.choose(2);
		kept("NAT", "30");
		kept("GNSS", "2");
		Track route = navigate();
		// The menu is bound to the display again before the tap by screen position.
		GameEngine.bindDisplay(menu);
		TestApp.tap(gps.sendButton.bounds.centerX(), gps.sendButton.bounds.centerY());
		kept("NAVL", String.valueOf(route.toBytes().length));
		// The nav bytes go up as file "GPSNAV,0" and the track's name as "GPSNCT,0"; NAVL holds
		// the byte count.
		assertArrayEquals(route.toBytes(), UnitMenu.of(unit).files.get("GPSNAV,0"));
		assertArrayEquals("route".getBytes(), UnitMenu.of(unit).files.get("GPSNCT,0"));
		TestApp.tap(gps.queryButton.bounds.centerX(), gps.queryButton.bounds.centerY());
		// The query button sends exactly one GPSCNAV.
		assertTrue(TestApp.waitFor(() -> unit.count("GPSCNAV") == 1, 5000));
		SettingsPage tracking = (SettingsPage) tab(menu, 3);
		tracking.rangeField.choose(4);
		tracking.channelField.choose(6);
		enter(tracking.uidField, "1234");
		// Range index 4 becomes TI 60, channel index 6 becomes TASS 5, and the typed uid becomes
		// TO.
		kept("TI", "60");
		kept("TASS", "5");
		kept("TO", "1234");
		TestApp.saveScreen("menu5-tracking");
		tracking = (SettingsPage) tab(reopen(), 3);
		assertEquals(4, tracking.rangeField.getSelectedIndex());
		assertEquals(6, tracking.channelField.getSelectedIndex());
		assertEquals("1234", tracking.uidField.getText());
		assertEquals(1, ((GpsSettingsScreen) tab(menu, 2)).intervalMenu.getSelected());
	}

	@Test
	public void aReceiverGetsTheAssistDataAndTheNavFileOnConnect() throws Exception {
		AppServer server = new AppServer(0);
		AgpsHandler.register(server);
		ReceiverConnectTest.start();
		// The assist download is pointed at the local server before connect, since it happens on
		// connect.
		GameEngine.setStringOption("SERVER_URL", server.url());
		Track route = navigate();
		connect("MR52", INFO + ",AGPS,alp,AGV,0");
		kept("NAVL", String.valueOf(route.toBytes().length));
		// Whole hours in seconds, from integer division: 18000999 ms gives 5 hours, that is 18000.
		int version = (int) (System.currentTimeMillis() / 3600000 * 3600);
		kept("AGV", String.valueOf(version));
		assertEquals(1, AgpsHandler.requests.size());
		assertEquals("MR52", AgpsHandler.requests.get(0).get("model"));
		// The version asked for is the AGV 0 from the info line.
		assertEquals("0", AgpsHandler.requests.get(0).get("version"));
		// the data as the server gave it, after its header: marker, version and length
		byte[] sent = UnitMenu.of(unit).files.get("GPSALP,0");
		assertEquals(0x414C5040, Format.readInt(sent, 0));
		assertEquals(version, Format.readInt(sent, 4));
		assertEquals(6000, Format.readInt(sent, 8));
		// After a 12-byte header (a marker int, the version, then the length 6000), the rest
		// matches the cached "alp" file exactly.
		assertArrayEquals(Format.readFile("alp"), java.util.Arrays.copyOfRange(sent, 12, sent.length));
		assertEquals(version, Format.readInt(Format.readFile("alpV"), 0));
		// connected again, the unit holds both: nothing is fetched or sent again
		int lines = unit.received.size(), syncs = unit.count("GPVOC");
		unit.drop();
		// each connect sets the unit's clock
		assertTrue(TestApp.waitFor(() -> unit.count("GPVOC") > syncs && module.isReady(), 20000));
		// This extra time lets any resend of nav or assist data arrive before the check.
		TestApp.idle(2000);
		assertEquals(1, AgpsHandler.requests.size());
		for (String line : unit.received.subList(lines, unit.received.size()))
			assertFalse(line, line.startsWith("$GPSNAV") || line.startsWith("$GPSALP"));
		server.stop();
	}

	/** The hourly limits of the assist download start afresh and no assist data is stored. */
	static void newHour() throws Exception {
		// The cached assist data and its version file are deleted.
		new java.io.File(GameEngine.getImageCacheDir(), "alp").delete();
		new java.io.File(GameEngine.getImageCacheDir(), "alpV").delete();
		// Both fields are static, hence setLong(null, ...), and private, hence setAccessible.
		java.lang.reflect.Field f = BluetoothGpsModule.class.getDeclaredField("lastDownloadTime");
		f.setAccessible(true);
		f.setLong(null, 0L);
		f = app.util.AssistService.class.getDeclaredField("lastAlp");
		f.setAccessible(true);
		f.setLong(null, 0L);
	}

	@Test
	public void assistDataArrivingAfterTheUnitWentOffIsKept() throws Exception {
		// A version a minute before now, in seconds.
		int version = (int) (System.currentTimeMillis() / 1000) - 60;
		byte[] data = new byte[6000];
		data[0] = 7;
		java.util.concurrent.CountDownLatch off = new java.util.concurrent.CountDownLatch(1);
		java.util.concurrent.atomic.AtomicBoolean asked = new java.util.concurrent.atomic.AtomicBoolean();
		// The handler records that it was asked, then holds its reply for up to 20 s until the
		// latch is released. This lets the test switch the receiver off while the data is on its
		// way.
		AppServer server = new AppServer(0).route("agps/", (path, params, body) -> {
			asked.set(true);
			off.await(20, java.util.concurrent.TimeUnit.SECONDS);
			return AppServer.Reply.json("{\"RESULT\":" + version + ",\"DATA\":\"" + java.util.Base64.getEncoder().encodeToString(data) + "\"}");
		});
		try {
			ReceiverConnectTest.start();
			newHour();
			GameEngine.setStringOption("SERVER_URL", server.url());
			connect("MR52", INFO + ",AGPS,alp,AGV,0");
			assertTrue(TestApp.waitFor(asked::get, 10000));
			// the receiver is switched off in the list while the data is on its way
			GameEngine.getGpsManager().updateSource(unit.address, unit.name, "blspp://" + unit.address, false, true);
			// Switching the receiver off in the list clears its session at once.
			assertNull(module.session);
			off.countDown();
			// The reply is stored even with no session: alpV gets the version and alp gets the
			// decoded data.
			assertTrue(TestApp.waitFor(() -> Format.readFile("alpV") != null, 10000));
			assertEquals(version, Format.readInt(Format.readFile("alpV"), 0));
			assertArrayEquals(data, Format.readFile("alp"));
		} finally {
			// Released again so a failed test leaves no server thread waiting, and newHour()
			// clears the cache for later tests.
			off.countDown();
			server.stop();
			newHour();
		}
	}
}
