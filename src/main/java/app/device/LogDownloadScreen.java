/*
 * Asks a BluetoothGpsModule for its stored track logs between two dates and downloads the reply
 * into the track manager. The query button builds a track key from the device serial and the
 * dates, then sends a $TRQRY command. The module's answer arrives as onConfig, which opens the
 * track under that key and starts a FileTransfer. onConfig therefore depends on a query having set
 * requestKey first.
 */
package app.device;

import util.Format;
import util.TimeFormat;
import app.flight.ActionButton;
import app.flight.InputField;
import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;
import ui.widget.Component;

public class LogDownloadScreen extends BaseMenuScreen {
	InputField startDate = new InputField(GameEngine.getString(187), "", 0, 8);
	InputField endDate = new InputField(GameEngine.getString(188), "", 0, 8);
	ActionButton queryItem = new ActionButton(GameEngine.getString(1149), false);
	String requestKey = "";
	BluetoothGpsModule device;
	
	public LogDownloadScreen(BluetoothGpsModule device) {
		super(GameEngine.getString(271), null);
		this.device = device;
		attach(this);
		// Both fields start at today's date in the Ymd pattern, the same pattern used to parse
		// them when the query is sent.
		startDate.setText(TimeFormat.format(System.currentTimeMillis(), "Ymd"));
		endDate.setText(TimeFormat.format(System.currentTimeMillis(), "Ymd"));
		addWidget(startDate);
		addWidget(endDate);
		addWidget(queryItem);
		this.device.addListener(this);
	}
	@Override
	public boolean onClose() {
		device.removeListener(this);
		return super.onClose();
	}
	@Override
	public boolean dispose() {
		device.removeListener(this);
		return super.onClose();
	}
	@Override
	public void onDeviceInfo(BluetoothGpsModule device, DeviceInfo s) {
	}
	@Override
	public void onButton(Component item) {
		if (queryItem==item) {
			try {
				// The key is the serial, start text and end text joined by underscores, then
				// passed through the track manager's encode.
				requestKey = device.session.serial + "_" + startDate.getText().trim() + "_" + endDate.getText().trim();
				requestKey = GameEngine.getTrackManager().encode(requestKey);

				long s1 = TimeFormat.parse(startDate.getText().trim(), "Ymd");
				long s2 = TimeFormat.parse(endDate.getText().trim(), "Ymd");

				s2+=86400; // end date is inclusive

				// Any parse or send exception in this block shows message 1147 instead, though
				// requestKey has already been replaced by then.
				device.sendBytes(("$TRQRY," + s1 + "," + s2 + ",CD\r\n").getBytes());
			} catch (Exception xc) {
				GameEngine.showMessage(GameEngine.getString(1147));
			}
		} else {
			super.onButton(item);
		}
	}
	@Override
	public void onConfig(String s[]) {
		// Unlike the settings screen, this handler has no guard and runs for any onConfig; a
		// failure to start the transfer also shows message 1146.
		int length = Integer.parseInt(s[1]);
		int size = Integer.parseInt(s[2]);

		if (size==0) {
			GameEngine.showMessage(GameEngine.getString(272));
			return;
		} else {
			GameEngine.getTrackManager().writeTrack(requestKey, null, true);
			byte[] b = new byte[4];
			Format.writeInt(b, 0, GameEngine.getGpsManager().getTimeStamp());
			GameEngine.getTrackManager().appendSection(requestKey, 14, b);
		}

		final FileTransfer w = new FileTransfer(device);
		try {
			w.start("TRDWN", 0, requestKey, length, size, GameEngine.getString(273), true, new StringCallback(){
				@Override
				public void accept(String t) {
					if (t.equals("100")) {
						try {
							w.cancel();
							GameEngine.showMessage(GameEngine.getString(1145));
						} catch (Exception xc) {
							xc.printStackTrace();
						}
					} else if (t.equals("-4")) {
						w.cancel();
						GameEngine.showMessage(GameEngine.getString(1146));
					}
				}}, false);
		} catch (Exception xc) {
			xc.printStackTrace();
			GameEngine.showMessage(GameEngine.getString(1146));
		}
	}
}
