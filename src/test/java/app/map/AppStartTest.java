/*
 * Starts MainActivity through TestApp under Robolectric and checks what the engine's static fields
 * hold afterwards: the map view as current screen, the canvas view as the content view's first
 * child, and the managers and map. Each test starts the app afresh, then advances time with
 * TestApp.idle. A rise in GameEngine.startMillis over an idle is taken as proof that the engine
 * loop ticks. The quit test opens the root menu by key, taps its last row, and then waits for the
 * Activity to finish.
 */
package app.map;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.gpslook.android.MainActivity;
import game.engine.GameEngine;
import testutil.TestApp;
import ui.widget.Button3;

/** The start, the Activity's life cycle and quit (jobs A1, A2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	@Test
	public void startShowsTheMapScreenWithItsButtons() throws Exception {
		TestApp.start();
		MapView map = GameEngine.mapView;
		assertNotNull(map);
		assertSame(map, GameEngine.getCurrentScreen());
		assertSame(GameEngine.canvasView, MainActivity.instance.findViewById(android.R.id.content) == null ? null
				: ((android.view.ViewGroup) MainActivity.instance.findViewById(android.R.id.content)).getChildAt(0));
		assertNotNull(GameEngine.getGpsManager());
		assertNotNull(GameEngine.getTrackManager());
		assertNotNull(GameEngine.getMap());
		// The engine reports the running VM's name, so the expected value is read from the same
		// property rather than written out.
		assertEquals("the platform property", System.getProperty("java.vm.name"), GameEngine.getPlatform());
		// the main loop keeps the engine's clock
		long before = GameEngine.startMillis;
		TestApp.idle(300);
		assertTrue(GameEngine.startMillis > before);
		// the zoom-in button is drawn where it stands
		Bitmap screen = TestApp.screen();
		// The sample point is a quarter of the way down the button, inside its bounds but off its
		// centre; the map's middle a third of the way down serves as the background colour.
		int x = map.zoomInButton.bounds.centerX(), y = map.zoomInButton.bounds.y + map.zoomInButton.bounds.height / 4;
		int background = screen.getPixel(map.getWidth() / 2, map.getHeight() / 3);
		assertNotEquals(background, screen.getPixel(x, y));
	}

	@Test
	public void pauseAndResumeReachTheEngine() {
		TestApp.start();
		// Pause must both set GameEngine.paused and make isActive false, and resume must undo
		// both.
		TestApp.controller.pause();
		assertTrue(GameEngine.paused);
		assertFalse(GameEngine.isActive());
		TestApp.controller.resume();
		assertFalse(GameEngine.paused);
		assertTrue(GameEngine.isActive());
		// After resume the loop must run again, which shows as the clock moving during the idle.
		long before = GameEngine.startMillis;
		TestApp.idle(300);
		assertTrue(GameEngine.startMillis > before);
	}

	@Test
	public void quitFromTheRootMenuEndsTheApp() {
		MainActivity activity = TestApp.start();
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The idle lets the menu open and lay out before its items and bounds are read.
		TestApp.idle(200);
		Button3 root = GameEngine.mapView.getRootPanel().getRootItem();
		// The test expects the root menu's last item to carry text 211.
		Button3 quit = root.get(root.size() - 1);
		assertEquals(GameEngine.getString(211), quit.label);
		// quit is the menu's last row
		ui.widget.ListPanel menu = GameEngine.mapView.getRootPanel();
		// One font height above the menu's bottom edge lands inside the last row, as long as rows
		// are at least fontHeight tall.
		TestApp.tap(menu.bounds.centerX(), menu.bounds.y + menu.bounds.height - GameEngine.fontHeight);
		// The engine instance is gone at once after the tap, but the Activity may finish later, so
		// that is polled for up to 4 s.
		assertFalse(GameEngine.isInstanceCreated());
		assertTrue(TestApp.waitFor(() -> activity.isFinishing(), 4000));
	}
}
