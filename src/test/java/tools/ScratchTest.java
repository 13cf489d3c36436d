package tools;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.map.MapView;
import game.engine.GameEngine;
import testutil.TestApp;
import ui.widget.Button2;
import ui.widget.ListPanel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchTest {
	static Button2 button(String name) throws Exception {
		Field f = MapView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Button2) f.get(GameEngine.menu);
	}

	static void tapRow(ListPanel p, int i) {
		int n = p.getRootItem().count();
		int rh = p.bounds.height / n;
		TestApp.tap(p.bounds.centerX(), p.bounds.y + i * rh + rh / 2);
	}

	static void back() {
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle(300);
	}

	@Test
	public void run2() throws Exception {
		ShadowLog.stream = System.out;
		TestApp.start();
		TestApp.idle(1000);
		MapView mv = (MapView) GameEngine.menu;
		for (String b : new String[] { "chatButton2", "traceButton2" }) {
			Button2 bt = button(b);
			TestApp.tap(bt.bounds.centerX(), bt.bounds.centerY());
			TestApp.idle(800);
			System.out.println("SCREEN " + GameEngine.getFrameInfo() + " msg " + GameEngine.getMessage());
			TestApp.saveScreen("menus-btn-" + b);
			back();
			System.out.println("AFTER BACK " + GameEngine.getFrameInfo());
		}
		mv.onAction(mv.iconLoader.find(59));
		TestApp.idle(800);
		System.out.println("GPS open " + GameEngine.getAudio().isOpen());
		TestApp.saveScreen("menus-gps");
		Button2 bt = button("toolsButton2");
		TestApp.tap(bt.bounds.centerX(), bt.bounds.centerY());
		ListPanel p = mv.getRootPanel();
		tapRow(p, p.getRootItem().count() - 1);
		TestApp.idle(3000);
		System.out.println("QUIT finishing " + TestApp.controller.get().isFinishing() + " started " + GameEngine.isStarted());
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		TestApp.start();
		TestApp.idle(1000);
		MapView mv = (MapView) GameEngine.menu;
		for (int i = 0; i < 4; i++) {
			GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			TestApp.idle(300);
			ListPanel p = mv.getRootPanel();
			System.out.println("ROOT items " + p.getRootItem().count() + " item " + p.getRootItem().get(i).label);
			tapRow(p, i);
			TestApp.idle(800);
			System.out.println("SCREEN " + GameEngine.getFrameInfo() + " msg " + GameEngine.getMessage());
			TestApp.saveScreen("menus-root-" + i);
			back();
			System.out.println("AFTER BACK " + GameEngine.getFrameInfo());
		}
		String[] btns = { "settingButton", "layersButton2", "searchButton2", "chatButton2", "traceButton2", "toolsButton2", "weatherButton2" };
		for (String b : btns) {
			Button2 bt = button(b);
			System.out.println("BTN " + b + " " + bt.bounds + " showing " + bt.isShowing());
			TestApp.tap(bt.bounds.centerX(), bt.bounds.centerY());
			TestApp.idle(800);
			System.out.println("SCREEN " + GameEngine.getFrameInfo() + " msg " + GameEngine.getMessage());
			TestApp.saveScreen("menus-btn-" + b);
			if (!b.equals("toolsButton2")) back();
			else {
				ListPanel p = mv.getRootPanel();
				for (int i = 0; i < p.getRootItem().count(); i++) System.out.println("TOOL " + p.getRootItem().get(i).label);
			}
		}
	}
}
