/*
 * Renders the visible map into an offscreen image when the save item is clicked, and writes it as
 * a PNG to a file named by the time. A missing map or an empty view does nothing. Any failure is
 * reported and shows an error text in the result field; otherwise the field shows the file name.
 */
package print;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import app.flight.CheckField;
import app.flight.FormPanel;
import app.flight.InfoField;
import app.map.MapConfig;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;
import storage.ExternalStorage;
import ui.widget.Component;
import util.Rect;
import util.StorageFile;
import util.TimeFormat;

/**
 * Prints the map to a picture: the map area as it is shown, with its layers, saved as a PNG file
 * on the shared storage.
 */
public class PrintScreen extends FormPanel {
	final CheckField saveButton = new CheckField(GameEngine.getText(1558), true);
	final InfoField result = new InfoField(null, "", 0, 0);

	public PrintScreen() {
		super(GameEngine.getText(1506));
		append(saveButton);
		append(result);
	}

	@Override
	public void onItemClick(Component c) {
		if (c != saveButton)
			return;
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return;
		Rect r = map.getViewBounds();
		if (r.width <= 0 || r.height <= 0)
			return;
		try {
			Image img = Image.createImage(r.width, r.height);
			Graphics g = img.getGraphics();
			// Shifting by the view's origin puts its top-left corner at 0,0 of the image, so an
			// image of the view's size holds the whole view.
			g.getCanvas().translate(-r.x, -r.y);
			map.paint(g, true);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 has no effect.
			img.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
			byte[] data = png.toByteArray();
			// Names differ only by the second, so two saves in the same second share a name, and
			// truncate(0) makes the second save overwrite the first.
			String name = "map-" + TimeFormat.format(System.currentTimeMillis(), "YmdHis") + ".png";
			StorageFile f = ExternalStorage.getFile();
			f.open(name);
			f.truncate(0);
			f.write(data, 0, data.length);
			f.close();
			result.setValue(name);
		} catch (Exception e) {
			GameEngine.reportError(-2070, e);
			result.setValue(GameEngine.getText(1525));
		}
	}
}
