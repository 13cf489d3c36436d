/*
 * Opens the track list through the map's tracks action and drives its commands against the track
 * manager and the stored files. The commands cover show, rename, copy, merge, delete, export,
 * import, saving edited layers and sync with a local cloud server. Tracks are created from one
 * two-point GPX text. The list is brought up to date by idling past a second and drawing the
 * canvas, which on, tap and rows each do before they read rows. start, top, type, press and shown
 * come from the static import of TrackManagerTest, and open sets tm and list for the rest of each
 * test.
 */
package tracks;

import static app.gps.TrackManagerTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.gps.TrackManager;
import app.map.MapView;
import game.engine.GameEngine;
import storage.ExternalStorage;
import testutil.TestApp;
import trackio.TrackConverter;
import ui.SelectionForm;
import ui.widget.Button3;
import ui.widget.Component;
import util.Format;
import util.StorageFile;
import util.TrackPoint;

/** The track list screen as the map opens it, and the jobs it reaches in the track store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackListScreenTest {
	/**
	 * The track has two points. The export and import checks read back the second one: lat 39.91,
	 * lon 116.42, ele 45.
	 */
	static final String GPX = "<gpx><trk><trkseg><trkpt lat=\"39.9\" lon=\"116.4\"><ele>40</ele><time>2024-05-01T08:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"39.91\" lon=\"116.42\"><ele>45</ele><time>2024-05-01T08:10:00Z</time></trkpt></trkseg></trk></gpx>";

	TrackManager tm;
	TrackListScreen list;

	void open(String... gpxTracks) {
		start();
		tm = GameEngine.getTrackManager();
		for (String name : gpxTracks)
			tm.createTrack(name, TrackConverter.importText(GPX));
		MapView map = GameEngine.mapView;
		// The tracks are created before the list opens, so its first build already holds them.
		map.onAction(map.iconLoader.find(map.ACTION_TRACKS));
		list = (TrackListScreen) top();
	}

	/** Lets a second pass and draws the screen, which brings the list up to date. */
	static void later() {
		// The canvas is drawn into a 720 × 1280 bitmap, the pixel size of the 360 × 640 dp xhdpi
		// screen at 2 px per dp.
		TestApp.idle(1050);
		GameEngine.canvasView.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
	}

	/** Selects the row of the named track and runs a command of the list on it. */
	void on(String name, Button3 command) {
		later();
		// The loop does not stop at a match, so when a name has two rows, as a shown track does,
		// the last row is selected. A null command runs the row's own action, which shows or hides
		// the track.
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItem(i).data instanceof TrackListScreen.Entry && name.equals(((TrackListScreen.Entry) list.getItem(i).data).name))
				list.listView.selected = i;
		if (command == null)
			list.onItemSelected(list.listView.selected, 0);
		else
			list.onButton(command);
		TestApp.idle(100);
	}

	/** Taps the row of the named track. */
	void tap(String name) {
		later();
		// Rows are laid out top-down from the list's top minus its scroll. Each row is its
		// laid-out text height, at least one font line, plus pad above and below, where pad is two
		// line spacings. The tap goes at the left padding, half-way down the matching row.
		int pad = GameEngine.lineSpacing * 2, y = list.listView.bounds.y - list.listView.scroll, h = 0;
		for (int i = 0; i < list.getItemCount(); i++, y += h) {
			h = Math.max(list.getItem(i).layout(list.listView.bounds.width - pad * 2), Component.font().getHeight()) + pad * 2;
			if (name.equals(((TrackListScreen.Entry) list.getItem(i).data).name)) {
				TestApp.tap(list.listView.bounds.x + pad, y + h / 2);
				return;
			}
		}
		fail(name);
	}

	/** The rows' captions, sorted: the store lists its files in no fixed order. */
	Vector<String> rows() {
		later();
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < list.getItemCount(); i++)
			v.add(list.getItem(i).getCaption());
		v.sort(null);
		return v;
	}

	static void check(String caption) {
		SelectionForm form = (SelectionForm) top();
		for (int i = 0; i < form.getItemCount(); i++)
			form.getItem(i).checked = caption.equals(form.getItem(i).getCaption());
		press(115);
	}

	@Test
	public void listShowRenameCopyMergeDeleteAndRecent() throws Exception {
		open("alpha", "beta");
		tm.createFolder("trips");
		tm.createTrack("trips/gamma", null);
		// Sync brings in the folder and its track, both created after the screen opened. The
		// folder shows as "[trips]" and its track by its path.
		list.onButton(list.syncItem);
		assertEquals(Arrays.asList("[trips]", "alpha", "beta", "trips/gamma"), rows());
		on("alpha", null);
		assertTrue(tm.isShown("alpha"));
		// A shown track gets a second row with its name and a trailing row with string 2401.
		// Selecting it again hides it.
		assertEquals(Arrays.asList("[trips]", "alpha", "alpha", "beta", "trips/gamma", GameEngine.getString(2401)), rows());
		TestApp.saveScreen("tracks-list");
		on("alpha", null);
		assertFalse(tm.isShown("alpha"));

		on("beta", list.renameItem);
		type("beta2");
		assertTrue(tm.exists("beta2") && !tm.exists("beta"));
		on("alpha", list.copyItem);
		type(null);
		// type(null) takes the offered name, so the copy becomes "alpha(1)" with the same checksum
		// as its source.
		assertEquals(tm.readChecksum("alpha"), tm.readChecksum("alpha(1)"));
		on("alpha", list.mergeItem);
		check("beta2");
		// Merging alpha into beta2 keeps two segments, with 2 + 2 = 4 points.
		assertEquals(2, new TrackConverter("tracks/beta2.ltt").segments.size());
		assertEquals(4, new TrackConverter("tracks/beta2.ltt").getPoints().size());
		on("alpha(1)", list.deleteItem);
		press(7);
		on("trips", list.deleteItem);
		press(7);
		// Deleting the folder ends with message 2415 and leaves the folder and its track listed,
		// while alpha(1) is gone.
		assertEquals(GameEngine.getString(2415), GameEngine.getMessage());
		assertEquals(Arrays.asList("[trips]", "alpha", "alpha", "beta2", "trips/gamma", GameEngine.getString(2401)), rows());

		// the recent list keeps the last five shown, newest last
		for (String name : new String[] { "t1", "t2", "t3", "t4", "alpha", "t5" }) {
			tm.createTrack(name, null);
			tm.showTrack(name);
		}
		// Six names are shown in turn, and the oldest, t1, falls out. alpha, which was also shown
		// earlier, appears once, at its latest place.
		assertEquals("t2|t3|t4|alpha|t5", Format.readText("tracks/recently.log"));
	}

	@Test
	public void exportKmlAndGpx() throws Exception {
		open("alpha");
		on("alpha", list.kmlItem);
		// Exports go to a folder under tracks named by string 1685, and the message names the file
		// written.
		String dir = "tracks/" + GameEngine.getString(1685) + "/";
		assertEquals(GameEngine.getString(1149) + ":" + dir + "alpha.kml", GameEngine.getMessage());
		on("alpha", list.gpxItem);
		Document kml = parse(dir + "alpha.kml");
		// KML writes each point as lon,lat,ele separated by whitespace, so the split gives one
		// string per point in track order.
		String[] coords = kml.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
		assertEquals(Arrays.asList("116.4,39.9,40", "116.42,39.91,45"), Arrays.asList(coords));
		Document gpx = parse(dir + "alpha.gpx");
		Element pt = (Element) gpx.getElementsByTagName("trkpt").item(1);
		assertEquals(2, gpx.getElementsByTagName("trkpt").getLength());
		assertEquals("39.91", pt.getAttribute("lat"));
		assertEquals("116.42", pt.getAttribute("lon"));
		assertEquals("45", pt.getElementsByTagName("ele").item(0).getTextContent());
		assertEquals("2024-05-01T08:10:00Z", pt.getElementsByTagName("time").item(0).getTextContent());
	}

	static Document parse(String path) throws Exception {
		StorageFile f = ExternalStorage.getFile();
		assertTrue(f.open(path));
		// The buffer is sized to the whole file and filled in one read before parsing.
		byte[] b = new byte[(int) f.length()];
		f.read(b, 0, b.length);
		f.close();
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b));
	}

	@Test
	public void importNewTrackAndSaveAnEditedLayer() throws Exception {
		open();
		StorageFile f = ExternalStorage.getFile();
		f.open("tracks/" + GameEngine.getString(1685) + "/walk.gpx");
		// The GPX is written into the export folder, where the import command's selection form
		// lists it as walk.gpx.
		f.write(GPX.getBytes("UTF-8"), 0, GPX.length());
		f.close();
		list.onButton(list.importItem);
		check("walk.gpx");
		type(null);
		Vector<TrackPoint> pts = new TrackConverter("tracks/walk.ltt").getPoints();
		assertEquals(2, pts.size());
		// Latitude is kept as an integer in 1/100000 degree, so 39.91 becomes 3991000.
		assertEquals(3991000, pts.get(1).latitude);

		list.onButton(list.newItem);
		type("plan");
		assertTrue(tm.exists("plan") && tm.isShown("plan"));
		assertTrue(tm.getLayer("plan").isEditing());

		// an edited layer is saved under a name asked for, and an existing name is overwritten only when confirmed
		track.Track route = tm.newLayer("route", new game.engine.GeoPoint(11640000, 3990000, (byte) 1));
		route.series.add(null, new game.engine.GeoPoint(11641000, 3991000, (byte) 1));
		route.save();
		// type(null) takes the offered name, and the file written is route_.ltt with two points.
		// The layer is then found under that name.
		type(null);
		assertEquals(2, new TrackConverter("tracks/route_.ltt").getPoints().size());
		route = tm.getLayer("route_");
		route.series.add(null, new game.engine.GeoPoint(11642000, 3992000, (byte) 1));
		route.save();
		type("route_");
		// Saving again under an existing name shows message 18 with the name. The file is written
		// only after press(115), and then it has three points.
		assertEquals(text.Messages.format(18, "route_") + "\n", shown());
		press(115);
		assertEquals(3, new TrackConverter("tracks/route_.ltt").getPoints().size());

		// a name the tracks folder refuses keeps the unsaved layer and the name dialog
		route = tm.newLayer("walk2", new game.engine.GeoPoint(11640000, 3990000, (byte) 1));
		route.save();
		// A name that leaves the tracks folder keeps the name dialog on top, and the layer stays
		// under its old name.
		type("../walk2");
		assertTrue(top() instanceof ui.dialog.InputDialog);
		assertSame(route, GameEngine.getMap().findLayer("walk2"));
	}

	static String http(String url, byte[] body) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		// With a body, the request sends it as raw bytes through the output stream; without one it
		// is a plain request. The whole reply is read as UTF-8.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.getOutputStream().write(body);
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void cloudListDownloadOpenRenameDeleteAndCleanup() throws Exception {
		appserver.AppServer server = new appserver.AppServer(0);
		appserver.CloudHandler.register(server);
		StringBuilder sb = new StringBuilder("<coordinates>");
		// hill has 80 points that start at 116.4, 39.9 at elevation 50, each 0.001 degrees further
		// on in both coordinates.
		for (int i = 0; i < 80; i++)
			sb.append(116.4 + i * 0.001).append(',').append(39.9 + i * 0.001).append(",50 ");
		byte[] hill = TrackConverter.importText(sb.append("</coordinates>").toString());
		// The second number in the reply is the new track's id. It is 1 here, checked as track_id
		// after the rename, and 3 for the stub below.
		assertEquals("[0,1]", http(server.url() + "tracks/upload?name=hill&uid=0", hill));
		// lake is uploaded into group trips with shared=1, and the list shows it as "trips/lake".
		http(server.url() + "tracks/upload?name=lake&group=trips&uid=5&shared=1", TrackConverter.importText(GPX));
		open();
		GameEngine.setStringOption("SERVER_URL", server.url());
		list.onButton(list.syncItem);
		assertTrue(TestApp.waitFor(() -> tm.isSynced(), 5000));
		assertEquals(Arrays.asList("hill", "trips/lake"), rows());

		// a first tap selects a cloud track, a second one downloads it
		tap("hill");
		tap("hill");
		assertTrue(TestApp.waitFor(() -> tm.exists("hill"), 5000));
		assertEquals(GameEngine.getString(406) + "\n", shown());
		press(115);
		// The downloaded hill is stored locally with access 1. press(19) on lake opens it on the
		// map as a cloud layer without writing a local file.
		assertEquals(1, tm.getInfo("hill").getAccess());
		tap("trips/lake");
		press(19);
		assertTrue(TestApp.waitFor(() -> GameEngine.getMap().findLayer("trips/lake") != null, 5000));
		assertTrue(((trackio.TrackLayer) GameEngine.getMap().findLayer("trips/lake")).fromCloud);
		assertFalse(tm.exists("trips/lake"));

		on("hill", list.renameItem);
		type("peak");
		assertTrue(TestApp.waitFor(() -> tm.getInfo("peak") != null, 5000));
		// Renaming the downloaded track also renames it on the server, whose list for "peak" now
		// has track id 1.
		assertTrue(http(server.url() + "tracks/list?name=peak", null).contains("\"track_id\":1,"));
		tap("trips/lake");
		// the menu button ends the button row; delete is the menu's second entry
		TestApp.tap(list.closeButton.bounds.x + list.closeButton.bounds.width + GameEngine.lineSpacing * 3, list.closeButton.bounds.y + 5);
		// Menu rows are one font line plus four line spacings high, so 1.5 rows below the bar's
		// top is the middle of the second entry. press(7) confirms the delete.
		TestApp.tap(list.menuBar.bounds.x + 20, list.menuBar.bounds.y + (Component.font().getHeight() + GameEngine.lineSpacing * 4) * 3 / 2);
		press(7);
		assertTrue(TestApp.waitFor(() -> !tm.getCloudNames().contains("trips/lake"), 5000));
		assertEquals(GameEngine.audioHost.getSuccessText() + "\n", shown());
		press(115);
		assertFalse(http(server.url() + "tracks/list", null).contains("lake"));

		// a full listing offers to remove local tracks the cloud holds unchanged, until declined
		list.onButton(list.syncItem);
		assertTrue(TestApp.waitFor(() -> shown().equals(text.Messages.format(3, 1) + "\n"), 5000));
		// Sync offers message 3 formatted with 1. press(10) declines and sets TAU to 0, so TAU is
		// set back to 1 before the next sync offers it again.
		press(10);
		assertEquals(0, GameEngine.getIntSetting("TAU", 1));
		GameEngine.setOption("TAU", 1);
		list.onButton(list.syncItem);
		assertTrue(TestApp.waitFor(() -> shown().equals(text.Messages.format(3, 1) + "\n"), 5000));
		// press(935) opens a selection of the tracks to remove, listing peak. Confirming deletes
		// the local file, and only the cloud row stays.
		press(935);
		assertEquals("peak", ((SelectionForm) top()).getItem(0).getCaption());
		press(115);
		assertFalse(tm.exists("peak"));
		assertEquals(Arrays.asList("peak"), rows());

		// data too short to hold a track header is not saved, and the download is reported as failed
		assertEquals("[0,3]", http(server.url() + "tracks/upload?name=stub", new byte[] { 0, 0, 0, 1, 0 }));
		// The five-byte stub uploaded as track 3 ends its download with message 1246, and no local
		// file is left.
		tm.downloadTrack(3, "");
		assertTrue(TestApp.waitFor(() -> shown().equals(GameEngine.getString(1246) + "\n"), 5000));
		assertFalse(tm.exists("stub"));
		server.stop();
	}
}
