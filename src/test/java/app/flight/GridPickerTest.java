/*
 * Exercises GridPicker, the face picker opened from a device's settings page, and ImageView. The
 * first test writes a device file with face 3, restarts so it is loaded, and opens the page
 * through the map's device button. It then moves the selection by keys and by a tap, checks the
 * chosen index is written back to the page's picker field, and that saving puts the face on the
 * device's map marker. The other tests check the grid's layout and key limits on a part-filled
 * last row, and an ImageView's size with and without its picture.
 */
package app.flight;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.device2.DeviceListPage;
import app.device2.DeviceManager;
import app.device2.DeviceSettingsPage;
import app.map.DeviceStatus;
import app.map.MapView;
import app.ui.Image;
import game.engine.GameEngine;
import testutil.TestApp;
import util.Format;

/** The face picker of a device's settings (GridPicker), and a plain picture panel (ImageView). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GridPickerTest {

	/**
	 * Reads a private field by reflection; getDeclaredField only finds fields declared on c
	 * itself, so the declaring class is passed rather than taken from o.
	 */
	static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void key(int code) {
		// Only the key-down event is dispatched; a 50 ms idle lets the screen handle it.
		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		TestApp.idle(50);
	}

	@Test
	public void aDevicesFaceIsPickedByKeysAndByTapAndSaved() throws Exception {
		TestApp.start();
		// The device file name comes from a private method, so the file written is the one
		// DeviceManager reads.
		java.lang.reflect.Method file = DeviceManager.class.getDeclaredMethod("fileName");
		file.setAccessible(true);
		Format.writeFile("devices/" + file.invoke(DeviceManager.getInstance()),
				"{\"20001\":{\"id\":\"20001\",\"repeaterID\":\"20001\",\"name\":\"Car\",\"face\":3}}".getBytes());
		// A second start loads the device file written above.
		TestApp.start();
		GameEngine.mapView.onAction((ui.widget.Component) field(GameEngine.mapView, MapView.class, "traceButton2"));
		DeviceListPage list = (DeviceListPage) GameEngine.getCurrentScreen();
		list.listView.selected = 0;
		list.onAction(((BaseDialog) list).primaryButton);
		DeviceSettingsPage page = (DeviceSettingsPage) GameEngine.getCurrentScreen();
		FileRequest faces = (FileRequest) field(page, DeviceSettingsPage.class, "facePicker");
		// Lets the page lay out, so the picker field's bounds are set before the tap.
		TestApp.idle(100);
		TestApp.tap(faces.bounds.centerX(), faces.bounds.centerY());
		GridPicker p = (GridPicker) GameEngine.getCurrentScreen();
		assertEquals(3, p.selectedIndex);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// From index 3 one step right gives 4 and one row down adds a full row, 4 + columns.
		assertEquals(4 + p.columns, p.selectedIndex);
		key(util.KeyCodes.SELECT);
		assertSame(page, GameEngine.getCurrentScreen());
		// SELECT closes the grid and writes the index into the page's picker field.
		assertEquals(4 + p.columns, faces.getSelectedIndex());
		// a tap on the first cell picks it and closes
		TestApp.tap(faces.bounds.centerX(), faces.bounds.centerY());
		p = (GridPicker) GameEngine.getCurrentScreen();
		// The centre of cell 0 is half a column and half a row past the content origin.
		TestApp.tap(p.contentBounds.x + p.colStride / 2, p.contentBounds.y + p.rowStride / 2);
		assertEquals(0, faces.getSelectedIndex());
		page.onSave();
		DeviceStatus.Marker marker = (DeviceStatus.Marker) GameEngine.getMap().findOverlay(20001, DeviceStatus.OVERLAY_DEVICE);
		// Saving carries the picked index to the marker of device 20001.
		assertEquals(0, marker.face);
	}

	@Test
	public void arrowsStopAtTheLastImageOfAPartRow() {
		TestApp.start();
		Image face = GameEngine.getFaceByName("1");
		Image[] images = { face, face, face, face, face, face, face };
		// The callback fails the test if called, so no key press here may pick an image.
		GridPicker p = new GridPicker(5, "", 9, images, 44, 30, (index, code) -> fail());
		assertEquals(-1, p.selectedIndex);
		// Three cells of 44 plus padding on both sides, with 5 spare pixels too few for a fourth,
		// give exactly 3 columns.
		p.setBounds(0, 0, 3 * (44 + GameEngine.cellPadding * 2) + 5, 400);
		assertEquals(3, p.columns);
		assertEquals(30 + GameEngine.cellPadding * 2, p.rowStride);
		p.selectedIndex = 5;
		p.onKeyPress(util.KeyCodes.DOWN);
		// Seven images in three columns fill rows 0-2, 3-5 and 6; down from 5 would be 8, which
		// does not exist, so the selection goes to 6, the last image.
		assertEquals(6, p.selectedIndex);
		p.onKeyPress(util.KeyCodes.RIGHT);
		// 6 is the last image, so right has nowhere to go.
		assertEquals(6, p.selectedIndex);
	}

	@Test
	public void anImageViewTakesTheScaledImagesSize() {
		TestApp.start();
		ImageView v = new ImageView("/res/face/1.PNG", 40, 30);
		// The view takes the 40 by 30 size the picture was scaled to.
		assertEquals(40, v.bounds.width);
		assertEquals(30, v.bounds.height);
		// a missing picture leaves the view empty
		ImageView none = new ImageView("/res/face/none.PNG", 40, 30);
		assertNull(none.image);
		assertEquals(0, none.bounds.width);
	}
}
