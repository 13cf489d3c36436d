/*
 * Checks the track store through the running program: recording with the phone's GPS, the live
 * track that collects positions outside a recording, names, refusals and checksums, and a rename
 * on a local track server. start() empties the tracks folder because stored tracks survive between
 * test methods. The public helpers read and drive the dialog on top: shown() gives its row texts,
 * press() taps a button by label and type() replaces an input dialog's text and confirms; other
 * tests may use them. phoneGps() must run before start() so the GPS provider is ready, and fix()
 * spaces positions so each reaches the GPS service's tick.
 */
package app.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Vector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.BaseDialog;
import app.flight.Screen;
import app.map.MapView;
import app.ui2.LayoutNode;
import app.ui2.TextLabel;
import game.engine.GameEngine;
import testutil.TestApp;
import trackio.TrackConverter;
import ui.dialog.InputDialog;
import ui.widget.Button3;
import ui.widget.Component;
import util.Hash;
import util.Point;
import util.StorageFile;
import util.TrackPoint;

/** The track store as the program creates it (GameEngine.getTrackManager()). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackManagerTest {

	/** Starts the program on an empty track store: the store outlives a test method. */
	public static void start() {
		TestApp.start();
		// The storage file is obtained before the tracks folder under the image cache is removed.
		GameEngine.getStorageFile();
		delete(new java.io.File(GameEngine.getImageCacheDir(), "tracks"));
	}

	/**
	 * Children are deleted before their folder, because a folder with contents cannot be deleted;
	 * listFiles returns null for a plain file or missing path, which ends the recursion.
	 */
	static void delete(java.io.File f) {
		java.io.File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}

	public static Screen top() {
		return GameEngine.getInstance().getActionHandler().getCurrentScreen();
	}

	/** The texts of the rows of the dialog on top. */
	public static String shown() {
		StringBuilder sb = new StringBuilder();
		BaseDialog d = (BaseDialog) top();
		for (int i = 0; i < d.getItemCount(); i++)
			for (LayoutNode n : d.getItem(i).row.children)
				if (n instanceof TextLabel)
					sb.append(((TextLabel) n).text).append('\n');
		return sb.toString();
	}

	/** Taps the button labelled label on the dialog on top. */
	public static void press(int label) {
		BaseDialog d = (BaseDialog) top();
		// Scans the screen in 6-pixel steps from the bottom row up, so the buttons along a
		// dialog's foot are found first; the first match is tapped.
		for (int y = GameEngine.canvasView.getHeight() - 1; y >= 0; y -= 6)
			for (int x = 2; x < GameEngine.canvasView.getWidth(); x += 6) {
				Component c = d.findTarget(x, y);
				if (c instanceof Button3 && GameEngine.getString(label).equals(((Button3) c).getText())) {
					TestApp.tap(x, y);
					return;
				}
			}
		fail("no button " + GameEngine.getString(label));
	}

	/** Types text over the text of the input dialog on top (null keeps it) and taps OK. */
	public static void type(String text) {
		if (text != null) {
			// One delete key per character clears the existing text.
			for (int i = ((InputDialog) top()).getText().length(); i > 0; i--)
				GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			// The virtual keyboard map turns the text into key events; only key-downs are
			// dispatched, as key presses are handled on key-down.
			for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
				if (e.getAction() == KeyEvent.ACTION_DOWN)
					GameEngine.canvasView.dispatchKeyEvent(e);
		}
		// 115 is the OK label.
		press(115);
	}

	static LocationManager phoneGps() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/** The phone reports a position; the GPS service hands it on at its next tick. */
	static void fix(LocationManager lm, double lat, double lon) {
		// Advancing the clock first keeps each position at least 1.1 s after the previous one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(50);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// Taken from the advanced clock, so every report is newer than the last.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		TestApp.idle(1100);
	}

	@Test
	public void recordStopContinueRestoreAndReadBack() throws Exception {
		LocationManager lm = phoneGps();
		start();
		TrackManager tm = GameEngine.getTrackManager();
		MapView map = GameEngine.mapView;
		map.handleAction(map.ACTION_TRACK, null);
		// With GPS closed the track action shows only message 1243; OK dismisses it.
		assertEquals(GameEngine.getString(1243) + "\n", shown());
		press(115);
		map.handleAction(map.ACTION_CONNECT, null);
		TestApp.idle(1500);
		map.handleAction(map.ACTION_TRACK, null);
		type("walk");
		assertTrue(tm.isRecordingTrack("walk"));
		// Two positions are recorded; the one sent during the pause is not, so the track ends with
		// 3 points.
		fix(lm, 39.900, 116.400);
		fix(lm, 39.903, 116.403);
		tm.pause();
		fix(lm, 39.906, 116.406);
		tm.continueRecording();
		// The first connect closes GPS and the second opens it again; the recorder must still be
		// active afterwards.
		map.handleAction(map.ACTION_CONNECT, null);
		assertFalse(GameEngine.getGpsManager().isOpen());
		map.handleAction(map.ACTION_CONNECT, null);
		TestApp.idle(1500);
		assertTrue(tm.isRecorderActive());
		fix(lm, 39.909, 116.409);
		// A track action during a recording stops it and shows message 401.
		map.handleAction(map.ACTION_TRACK, null);
		assertFalse(tm.isRecording());
		assertEquals(GameEngine.getString(401), GameEngine.getMessage());

		Vector<TrackPoint> points = new TrackConverter("tracks/walk.ltt").getPoints();
		assertEquals(3, points.size());
		// The third point is the 39.909 position: stored as 3990900, divided by 100 gives 39909.
		assertEquals(39909, points.get(2).latitude / 100);
		assertEquals(116409, points.get(2).longitude / 100);
		StorageFile f = GameEngine.getStorageFile();
		f.open("tracks/walk.ltt");
		assertEquals(1, f.readInt());
		f.close();

		// shown on the map: the line between the first two points is drawn in the track's blue
		GameEngine.getMap().stopFollowing();
		// 11640150 and 3990150 are 116.4015 and 39.9015 times 1e5, the midpoint of the first two
		// positions.
		GameEngine.getMap().moveTo(new game.engine.GeoPoint(11640150, 3990150, (byte) 1));
		GameEngine.getMap().setZoom(GameEngine.getMap().getZoom() + 4);
		TestApp.idle(300);
		Bitmap png = BitmapFactory.decodeStream(new java.io.FileInputStream(TestApp.saveScreen("tracks-recorded-map")));
		Point mid = GameEngine.getMap().toScreen(39.9015, 116.4015);
		boolean line = false;
		for (int dx = -3; dx <= 3; dx++)
			for (int dy = -3; dy <= 3; dy++)
				line |= Color.blue(png.getPixel(mid.x + dx, mid.y + dy)) - Color.red(png.getPixel(mid.x + dx, mid.y + dy)) > 60;
		assertTrue(line);

		// and listed in the track list the map opens, marked as shown
		map.onAction(map.iconLoader.find(map.ACTION_TRACKS));
		// The recorded track is in row 1 of the list.
		assertEquals("walk", ((BaseDialog) top()).getItem(1).getCaption());
		TestApp.saveScreen("tracks-recorded-list");
	}

	@Test
	public void fixesOutsideARecordingGoToTheLiveTrackWhichIsRestoredAtStart() throws Exception {
		LocationManager lm = phoneGps();
		start();
		// GPS opens without a recording, so positions go to LiveTrack.
		GameEngine.mapView.handleAction(GameEngine.mapView.ACTION_CONNECT, null);
		TestApp.idle(1500);
		fix(lm, 39.91, 116.41);
		fix(lm, 39.92, 116.42);
		java.util.Vector<util.TrackPoint> live = new TrackConverter("tracks/LiveTrack.ltt").getPoints();
		assertTrue(live.size() >= 2);
		// 39.92 stored times 1e5 is 3992000.
		assertEquals(3992000, live.lastElement().latitude);
		// A restart drops the in-memory state; only the file remains.
		TestApp.start();
		// what the map's start-up does when the live track exists
		GameEngine.getTrackManager().restoreRecording();
		assertTrue(GameEngine.getTrackManager().isRecordingTrack("LiveTrack"));
		TestApp.idle(1500);
		fix(lm, 39.93, 116.43);
		java.util.Vector<util.TrackPoint> after = new TrackConverter("tracks/LiveTrack.ltt").getPoints();
		// The restored track grows by the new position, 39.93 stored as 3993000.
		assertTrue(after.size() > live.size());
		assertEquals(3993000, after.lastElement().latitude);
	}

	@Test
	public void namesRefusalsAndChecksum() throws Exception {
		start();
		TrackManager tm = GameEngine.getTrackManager();
		// A KML coordinates list of lon,lat,alt triples gives a two-point track.
		byte[] ltt = TrackConverter.importText("<coordinates>116.4,39.9,10 116.41,39.91,12</coordinates>");
		// A name climbing out of the tracks folder is refused and nothing is written outside.
		assertFalse(tm.writeTrack("../outside", ltt, true));
		assertFalse(GameEngine.getStorageFile().exists("outside.ltt"));
		assertTrue(tm.createTrack("a", ltt));
		assertFalse(tm.createTrack("a", ltt));
		// A second track with the same name is refused with message 1244.
		assertEquals(GameEngine.getString(1244), GameEngine.getMessage());

		// the checksum covers the data without checksum sections, however often they are rewritten
		String sum = Hash.md5(ltt);
		assertEquals(sum, tm.readChecksum("a"));
		byte[] stored = tm.readTrackFile("a");
		// Saving the stored bytes as b must keep the same checksum and bytes.
		assertTrue(tm.saveFile(stored, "tracks/b.ltt"));
		assertEquals(sum, tm.readChecksum("b"));
		assertArrayEquals(stored, tm.readTrackFile("b"));
		// data shorter than its header is refused and the stored track stays
		assertFalse(tm.writeTrack("b", new byte[2], true));
		assertArrayEquals(stored, tm.readTrackFile("b"));
		tm.appendSection("c", 4, null);
		// After appendSection the stored checksum equals the MD5 of the whole file read back.
		assertEquals(Hash.md5(tm.readTrackFile("c")), tm.readChecksum("c"));

		// refusals: another recording, a track being downloaded, deleting what is in use
		tm.startRecording("a", -1);
		// While a is recording, a second recording is refused with a dialog showing 1236, and a
		// cannot be deleted.
		assertFalse(tm.beginRecording("b", -1));
		assertTrue(shown().contains(GameEngine.getString(1236)));
		assertFalse(tm.deleteTrack("a"));
		tm.stopRecording();
		assertTrue(tm.isShown("a"));
		// After the recording stops, a is still shown on the map, which also blocks deletion.
		assertFalse(tm.deleteTrack("a"));
		tm.hideTrack("a");
		tm.lockedName = "a";
		assertFalse(tm.deleteTrack("a"));
		tm.processTrack("b", TrackBatch.DELETE, false);
		// With a locked, a batch delete of b is refused with message 19 naming a, and b is kept.
		assertTrue(shown().contains(text.Messages.format(19, "a")));
		assertTrue(tm.exists("b"));
		tm.lockedName = null;
		tm.downloadTrack(7, "b");
		assertFalse(tm.beginRecording("b", -1));
		// While b is being downloaded, recording it is refused with 1235 and it cannot be deleted;
		// a, now neither shown nor locked, can be.
		assertTrue(shown().contains(GameEngine.getString(1235)));
		assertFalse(tm.deleteTrack("b"));
		assertTrue(tm.deleteTrack("a"));
		assertFalse(tm.exists("a"));

		// a recording stopped while the GPS is off does not start again when the GPS comes back
		tm.startRecording("c", -1);
		GameEngine.getGpsManager().stopTracking();
		tm.stopRecording();
		GameEngine.getGpsManager().startTracking();
		// Stopping the recording while GPS tracking is off must keep it stopped when tracking
		// starts again.
		assertFalse(tm.isRecording());
	}

	@Test
	public void aTrackRenamedOnTheServerIsFoundUnderItsNewName() throws Exception {
		appserver.AppServer server = new appserver.AppServer(0);
		appserver.CloudHandler.register(server);
		try {
			start();
			GameEngine.setStringOption("SERVER_URL", server.url());
			TrackManager tm = GameEngine.getTrackManager();
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "tracks/upload?name=hill").openConnection();
			c.setDoOutput(true);
			// The track is put on the server directly under the name hill, as if from another
			// device.
			c.getOutputStream().write(TrackConverter.importText("<coordinates>116.4,39.9,10 116.41,39.91,12</coordinates>"));
			assertEquals(200, c.getResponseCode());
			tm.syncCloud("hill");
			assertTrue(TestApp.waitFor(() -> tm.getInfo("hill") != null, 5000));
			// The server renames the uploaded track, id 1, to peak; syncing then finds it under
			// peak and no longer under hill.
			assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(server.url() + "tracks/rename?id=1&name=peak").openConnection()).getResponseCode());
			tm.syncCloud("peak");
			assertTrue(TestApp.waitFor(() -> tm.getInfo("peak") != null, 5000));
			assertNull(tm.getInfo("hill"));
		} finally {
			// The server stops in finally even when an assertion fails.
			server.stop();
		}
	}
}
