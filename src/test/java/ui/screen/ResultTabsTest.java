package ui.screen;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.ModalPanel;
import app.map.Series;
import appserver.AppServer;
import appserver.SearchHandler;
import game.engine.GameEngine;
import testutil.TestApp;
import track.Track;
import ui.widget.Button3;
import ui.widget.ListPanel;
import util.TrackPoint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResultTabsTest {
	AppServer server;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = new AppServer(0);
		SearchHandler.register(server);
		TestApp.start();
		GameEngine.setStringOption("SERVER_URL", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void searchAlongTrackFillsTheResultTabs() throws Exception {
		Series s = new Series();
		s.add(new TrackPoint(3990500, 11638000, 0, 0));
		s.add(new TrackPoint(3999500, 11641000, 0, 60));
		Track t = new Track("骑行");
		t.addSeries(s);
		GameEngine.getMap().addTrack(t);
		ListPanel p = new ListPanel();
		GameEngine.menu.addContextItems(p.getRootItem());
		Button3 item = null;
		for (int i = 0; i < p.getRootItem().count(); i++)
			if (p.getRootItem().get(i).getText().equals(GameEngine.getText(934)))
				item = p.getRootItem().get(i);
		item.listener.onAction(item);
		TestApp.idle(1500);
		ModalPanel tabs = (ModalPanel) GameEngine.getFrameInfo();
		TestApp.saveScreen("search-track");
		for (int i = 0; i < 4; i++) {
			tabs.selectTab(i);
			TestApp.idle(200);
			TestApp.saveScreen("search-track" + i);
		}
	}
}
