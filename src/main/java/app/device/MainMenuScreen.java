/*
 * Top-level device menu that lists actions for a BluetoothGpsModule and opens the matching screen
 * or confirmation dialog. Each item carries an Integer code as its data, and onItemSelected
 * switches on that code rather than on the row index, because the three debug entries appear only
 * when settings.mode is 1 and shift the rows. Choices that open a screen bind it to the display;
 * the calibrate item and the item labelled by string 1151 run a dialog instead.
 */
package app.device;

import app.debug.BtDebugPage;
import app.debug.MrTestPage;
import app.debug.TxDebugPage;
import app.flight.DialogBox;
import app.flight.Screen;
import app.gps.BluetoothGpsModule;
import app.gps.DeviceTestPage;
import game.engine.GameEngine;
import ui.dialog.Dialogs;
import ui.prompt.DialogListener;

public class MainMenuScreen extends DialogBox {
	/**
	 * Item codes stored with each entry; as final int constants they can serve as the switch's
	 * case labels.
	 */
	final int itemConnect = 0;
	final int itemSettings = 1;
	final int itemFirmwareUpdate = 2;
	final int itemCalibrate = 3;
	final int itemDiagnostics = 4;
	final int itemLogs = 26;
	final int itemBtDebug = 27;
	final int itemTxDebug = 28;
	final int itemMr6Test = 29;
	BluetoothGpsModule device;

	public MainMenuScreen(BluetoothGpsModule device) {
		super(GameEngine.getString(274));
		this.device = device;
		addItem(GameEngine.getString(394), new Integer(itemConnect));
		if (GameEngine.settings.mode == 1) {
			addItem("BT DEBUG", new Integer(itemBtDebug));
			addItem("MR6 TEST", new Integer(itemMr6Test));
			addItem("TX DEBUG", new Integer(itemTxDebug));
		}
		addItem(GameEngine.getString(1148), new Integer(itemSettings));
		addItem(GameEngine.getString(1149), new Integer(itemLogs));
		addItem(GameEngine.getString(1150), new Integer(itemCalibrate));
		addItem(GameEngine.getString(1151), new Integer(itemFirmwareUpdate));
		addItem(GameEngine.getString(1354), new Integer(itemDiagnostics));
	}

	@Override
	public void onItemSelected(int index, int code) {
		super.onItemSelected(index, code);
		Screen screen = null;

		// The code comes from the selected item's data and is unboxed for the switch.
		Integer key = (Integer)getSelectedItem().data;

		switch (key) {
		case itemConnect:
			screen = new DeviceTestPage(true);
			break;
		case itemCalibrate:
			// On confirmation this calls sendTimeVoc, records a nominal voltage of 8.4V on the
			// device session and shows message 275; cancel shows the audio host's message.
			Dialogs.show(GameEngine.getString(43), GameEngine.getString(1153), 0, 5000, new DialogListener() {
				@Override
				public void onOpen() {
				}
				@Override
				public void onConfirm() {
					device.sendTimeVoc();
					device.session.nominalVoltage = "8.4V";
					GameEngine.showMessage(GameEngine.getString(275));
				}
				@Override
				public void onCancel() {
					GameEngine.showMessage(GameEngine.audioHost.getMessage());
				} 
			}, GameEngine.getString(115));

			break;
		case itemFirmwareUpdate:
			// Same dialog pattern as calibrate, but confirmation calls sendReset.
			Dialogs.show(GameEngine.getString(43), GameEngine.getString(1152), 0, 5000, new DialogListener() {
				@Override
				public void onOpen() {
				}
				@Override
				public void onConfirm() {
					device.sendReset();
					GameEngine.showMessage(GameEngine.getString(275));
				}
				@Override
				public void onCancel() {
					GameEngine.showMessage(GameEngine.audioHost.getMessage());
				} 
			}, GameEngine.getString(115));
			break;
		case itemSettings:
			screen = new RescueSettingsPanel(device);
			break;
		case itemDiagnostics:
			screen = new DiagnosticsPage(null, device);
			break;
		case itemLogs:
			screen = new LogDownloadScreen(device);
			break;
		case itemBtDebug:
			screen = new BtDebugPage(device);
			break;
		case itemTxDebug:
			screen = new TxDebugPage(device);
			break;
		case itemMr6Test:
			screen = new MrTestPage(device);
			break;
		}

		// The dialog cases leave screen null, so nothing is bound for them.
		if (screen != null)
			GameEngine.bindDisplay(screen);
	}
}
