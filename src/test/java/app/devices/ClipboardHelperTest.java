/*
 * Checks that the Copy entry of the map's point menu puts the tapped point's longitude and
 * latitude on the system clipboard. The map is moved to a known place, the expected point is read
 * from the screen position, and a tap at that position opens the menu. The Copy row is found by
 * its label and tapped, and the clip's label and comma-separated text are checked against the
 * point.
 */
package app.devices;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.map.MapConfig;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import testutil.TestApp;
import ui.widget.Button3;
import ui.widget.ListPanel;

/** The map point menu's Copy puts the point's position on the clipboard (ClipboardHelper). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipboardHelperTest {

	@Test
	public void copyInTheMapPointMenuPutsLonLatOnTheClipboard() throws Exception {
		TestApp.start();
		MapConfig map = GameEngine.getMap();
		map.moveTo(MapConfig.toGeo(39.9, 116.4));
		TestApp.idle(200);
		int x = 300, y = 500;
		// Read before the tap, so the expected position is exactly where the finger lands.
		GeoPoint point = map.fromScreen(x, y);
		TestApp.tap(x, y);
		// The menu the tap opens is the last child added to the map view.
		ListPanel menu = (ListPanel) GameEngine.mapView.children.lastElement();
		Button3 items = menu.getRootItem();
		for (int i = 0; i < items.count(); i++) {
			if (items.get(i).label.equals(GameEngine.getText(2402))) {
				// Taps the middle of row i of the n equal rows: with n = 4 and i = 1 that is y +
				// height * 3 / 8, halfway down the second quarter.
				TestApp.tap(menu.bounds.centerX(), menu.bounds.y + menu.bounds.height * (2 * i + 1) / (2 * items.count()));
			}
		}
		ClipboardManager cm = (ClipboardManager) TestApp.controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		assertNotNull(clip);
		assertEquals("lonlat", clip.getDescription().getLabel());
		// The clip text is "lon,lat", so index 0 is longitude and index 1 latitude; each is
		// checked to 0.00001.
		String[] lonlat = clip.getItemAt(0).getText().toString().split(",");
		assertEquals(MapConfig.lonOf(point), Double.parseDouble(lonlat[0]), 0.00001);
		assertEquals(MapConfig.latOf(point), Double.parseDouble(lonlat[1]), 0.00001);
	}
}
