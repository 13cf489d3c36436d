/*
 * Checks text lookup by id after switching LANG between 0 and 1, and the status line: a shown
 * message is drawn onto the map and read back by getMessage, while a timed one goes once its time
 * is up.
 */
package text;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameEngine;
import testutil.TestApp;

/** Texts by id for the current language, and the status line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StringsTest {

	@Test
	public void textsFollowTheLanguageSetting() {
		TestApp.start();
		GameEngine.setOption("LANG", 0);
		// Messages.format fills its argument into text 18 of the current language.
		assertEquals("退出", GameEngine.getString(211));
		assertEquals("覆盖轨迹a吗？", Messages.format(18, "a"));
		GameEngine.setOption("LANG", 1);
		assertEquals("Quit", GameEngine.getString(211));
		assertEquals("Quit", GameEngine.getText(211));
		assertEquals("Overwrite the track a?", Messages.format(18, "a"));
		// an id no table holds shows as itself
		assertEquals("#99999", GameEngine.getString(99999));
	}

	@Test
	public void statusLineShowsTheMessageForItsTime() {
		TestApp.start();
		GameEngine.showMessage("hello");
		// the status line is drawn over the lower part of the map
		android.graphics.Bitmap screen = TestApp.screen();
		boolean shown = false;
		// Any pixel of the row three quarters down that has the status colour 0xFF303030 counts as
		// the message being shown.
		for (int x = 0; x < screen.getWidth(); x++)
			shown |= screen.getPixel(x, screen.getHeight() * 3 / 4) == 0xFF303030;
		assertTrue(shown);
		assertEquals("hello", GameEngine.getMessage());
		GameEngine.showTimedMessage("brief", 1, false);
		assertEquals("brief", GameEngine.getMessage());
		// past its second the message is read once more, then it is gone
		TestApp.idle(2500);
		assertEquals("brief", GameEngine.getMessage());
		assertNull(GameEngine.getMessage());
	}
}
