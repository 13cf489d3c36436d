/*
 * Shows GNSS, logging interval and auto-load choices for a BluetoothGpsModule and sends changes
 * back to it. The constructor builds the menus and registers the screen as a device listener.
 * onDeviceInfo then fills the menus from the reported DeviceInfo, and any menu change goes through
 * one shared Dialog to sendSettings, which sends only the fields that differ. The query and send
 * buttons move navigation data between the current Session and the device. Close and dispose both
 * remove the listener.
 */
package app.device;

import util.Format;
import app.flight.ActionButton;
import app.flight.ButtonRow;
import app.flight.ChoiceField;
import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;
import app.session.Session;
import ui.widget.Component;
import dialogs.Dialog;

public class GpsSettingsScreen extends BaseMenuScreen {
	boolean changed = false;

	ChoiceField gnssMenu = new ChoiceField(GameEngine.getString(276), 1);
	ChoiceField intervalMenu = new ChoiceField(GameEngine.getString(277), 1);
	ChoiceField autoLoadMenu = new ChoiceField(GameEngine.getString(278), 1);

	ButtonRow topRow = new ButtonRow();
	ActionButton sendButton = new ActionButton(GameEngine.getString(142), false);
	ActionButton queryButton = new ActionButton(GameEngine.getString(279), false);

	ButtonRow bottomRow = new ButtonRow();
	ActionButton uploadButton = new ActionButton(GameEngine.getString(280), false);
	ActionButton downloadButton = new ActionButton(GameEngine.getString(281), false);

	int[] natValues = {256, 15, 30, 60, 0};

	String natLabels[] = {
			GameEngine.getString(1154),
			GameEngine.getString(1155),
			GameEngine.getString(1156),
			GameEngine.getString(1157),
			GameEngine.getString(263),
	};

	/**
	 * The intervalMenu option index picks the seconds value here, so the order must match
	 * intervalLabels; for example, option 2 sends 50.
	 */
	int[] intervalSeconds = { 15, 30, 50, 100 };
	String[] intervalLabels = { GameEngine.getString(1309), GameEngine.getString(1310), GameEngine.getString(1311), GameEngine.getString(1312)};

	/**
	 * Holds the last DeviceInfo the module reported; sendSettings compares the menu values against
	 * it.
	 */
	DeviceInfo lastStatus = null;

	BluetoothGpsModule device;
	String requestKey = "";

	public GpsSettingsScreen(BluetoothGpsModule parent) {
		super(GameEngine.getString(282), null);
		device = parent;
		attach(this);

		gnssMenu.addOption("GPS", null);
		gnssMenu.addOption(GameEngine.getString(1313), null);
		gnssMenu.addOption(GameEngine.getString(1314), null);
		gnssMenu.addOption(GameEngine.getString(1315), null);
		addWidget(gnssMenu);
		gnssMenu.select(0);

		for (int i=0; i<intervalLabels.length; i++)
			intervalMenu.addOption(intervalLabels[i], null);

		addWidget(intervalMenu);

		autoLoadMenu.addOption(GameEngine.getString(263), null);
		autoLoadMenu.addOption(GameEngine.getString(264), null);
		addWidget(autoLoadMenu);
		// The auto-load option index comes from the saved NAUN setting, which defaults to 1, the
		// second option.
		autoLoadMenu.select(GameEngine.getIntSetting("NAUN", 1));

		setRowHeight(GameEngine.lineSpacing*4);

		topRow.addButton(queryButton);
		topRow.addButton(sendButton);
		addWidget(topRow);

		// From here on the module calls this screen's handlers; onClose and dispose remove the
		// screen again.
		device.addListener(this);

		// One Dialog serves all three menus. Whichever code (1, 2 or 3) a menu sets, onAction
		// calls sendSettings, so any menu change is applied at once; onSelect does nothing.
		Dialog dialog = new Dialog() {
			@Override
			public void onSelect(int value) {
			}
			@Override
			public boolean onAction(int code, int value, Object context) {
				sendSettings();
				return true;
			}
		};

		autoLoadMenu.setListener(dialog, 1);
		gnssMenu.setListener(dialog, 2);
		intervalMenu.setListener(dialog, 3);
	};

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

	/**
	 * Linear search that returns the first matching position, or 0 when the value is absent; for
	 * example, a reported interval of 45 selects index 0 (15 seconds).
	 */
	int indexOfValue(int[] table, int value) {
		for (int i=0; i<table.length; i++) {
			if (value == table[i])
				return i;
		}
		return 0;
	};

	/**
	 * Only NAUN is stored until onDeviceInfo sets lastStatus; then each field is compared with the last
	 * reported device value. Changing the interval to 30 and GNSS to 2 sends "NAT,30,GNSS,2". With
	 * no changes, nothing is sent and no version query follows.
	 */
	void sendSettings() {
		if (autoLoadMenu.getSelected() != GameEngine.getIntSetting("NAUN", 1)) {
			GameEngine.setOption("NAUN", autoLoadMenu.getSelected());
		}
		if (lastStatus == null)
			return;

		StringBuffer buffer = new StringBuffer();

		int s = intervalSeconds[intervalMenu.getSelected()];
		if (s != lastStatus.interval)
			buffer.append("NAT," + s);

		// The option index and gnssMask are treated as the same number, so a reported mask of 3
		// selects the fourth option.
		int gnss = gnssMenu.getSelected();
		if (gnss != lastStatus.gnssMask) {
			if (buffer.length() > 0)
				buffer.append(',');
			buffer.append("GNSS," + gnss);
		}

		if (buffer.length() > 0) {
			device.sendNcfg(buffer.toString(), true);
			device.sendVersionQuery();
		}
	}
	
	@Override
	public void onDeviceInfo(BluetoothGpsModule device, DeviceInfo s) {
		lastStatus = s;

		// The GNSS menu stays only when the model starts with "MR40"; for any other model it is
		// removed and the layout is recomputed.
		if (!lastStatus.model.startsWith("M2") && !lastStatus.model.startsWith("M3") && lastStatus.model.startsWith("MR40")) {
			// MR40 models keep the GNSS selection
		} else {
			removeWidget(gnssMenu);
			relayout();
		}

		intervalMenu.select(indexOfValue(intervalSeconds, lastStatus.interval));
		// gnssMenu is still selected after removal, which keeps its value equal to the device mask
		// when sendSettings compares them.
		gnssMenu.select(lastStatus.gnssMask);
	}

	@Override
	public void onButton(Component item) {
		if (sendButton == item) {
			Session s = Session.current();

			if (s.hasData()) {
				byte[] payload = s.getData();

				// A missing payload, or one of 65528 bytes or more, shows message 1158 and is not sent.
				if (payload == null || payload.length >= 65528)
					GameEngine.showMessage( GameEngine.getString(1158));
				else {
					// The send path uses transfer mode 0; the upload path below uses mode 1 for
					// the same kind of payload.
					device.sendNavDataWithCt(payload, 0, s.fileParts);
					device.session.navDataLength = payload.length;
				}
			} else
				GameEngine.showMessage(GameEngine.getString(1159));

		} else if (queryButton == item) {
			// The query button asks for mode 0 and the download button for mode 1, matching send
			// and upload.
			device.sendNavQuery(0);
		} else if (uploadButton == item) {
			// Upload checks the map session's file instead of Session.hasData before it reads the
			// current session's data.
			if (GameEngine.getMap().getSession().getFile() != null) {
				Session s = Session.current();
				byte[] payload = s.getData();

				if (payload == null || payload.length >= 65528)
					GameEngine.showMessage(GameEngine.getString(1158));
				else
					device.sendNavDataWithCt(payload, 1, s.fileParts);
			} else
				GameEngine.showMessage(GameEngine.getString(1159));
		} else if (downloadButton == item) {
			device.sendNavQuery(1);
		}else
			super.onButton(item);
	}

	@Override
	public void onConfig(String s[]) {
		// No download is asked from this screen; the $TRQRY reply belongs to LogDownloadScreen.
		if (requestKey.length() == 0)
			return;
		// s[1] becomes the transfer length and s[2] its size; a token that is not a number throws
		// NumberFormatException out of this handler.
		int length = Integer.parseInt(s[1]);
		int size = Integer.parseInt(s[2]);

		if (size==0) {
			GameEngine.showMessage(GameEngine.getString(272));
			return;
		} else {
			// Before the transfer starts, an empty track is written under requestKey, and a 4-byte
			// section of type 14 holding the GPS time stamp is appended to it.
			GameEngine.getTrackManager().writeTrack(requestKey, null, true);
			byte[] b = new byte[4];
			Format.writeInt(b, 0, GameEngine.getGpsManager().getTimeStamp());
			GameEngine.getTrackManager().appendSection(requestKey, 14, b);
		}

		final FileTransfer w = new FileTransfer(device);
		try {
			// The callback cancels the transfer on status "100" with message 1145 and on "-4" with
			// message 1146; other statuses are ignored.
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
		}
	}
}
