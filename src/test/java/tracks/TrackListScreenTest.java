package tracks;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.gps.TrackManager;
import app.map.MapView;
import game.engine.GameEngine;
import testutil.TestApp;
import trackio.TrackConverter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackListScreenTest {
	static byte[] gpx(double lat) {
		StringBuilder sb = new StringBuilder("<gpx><trk><trkseg>");
		for (int i = 0; i < 4; i++)
			sb.append("<trkpt lat=\"").append(lat + i * 0.01).append("\" lon=\"").append(116.4 + i * 0.01).append("\"><ele>").append(40 + i).append("</ele></trkpt>");
		return TrackConverter.importText(sb.append("</trkseg></trk></gpx>").toString());
	}

	@Test
	public void listAndRename() throws Exception {
		ShadowLog.stream = System.out;
		TestApp.start();
		TrackManager tm = GameEngine.getMusicPlayer();
		tm.createTrack("alpha", gpx(39.9));
		tm.createTrack("beta", gpx(39.95));
		MapView map = GameEngine.menu;
		map.onAction(map.iconLoader.find(map.ACTION_703));
		TestApp.idle(500);
		System.out.println("TOP " + GameEngine.getInstance().getActionHandler().getCurrentScreen());
		System.out.println("PNG " + TestApp.saveScreen("tracks-list").getAbsolutePath());
	}
}
