/*
 * Builds a test screen for one MR unit. Fields show its name, version, voltage, radio and GPS
 * readings, LTE values and team codes. Buttons send configuration commands, print its label on a
 * serial printer, pair it, put it to sleep or drop it. Readings arrive as listener callbacks from
 * the connection, while bus topics subscribed in onResume carry disconnects and printer text.
 * Dropping a unit, by Close or by disconnect, clears the fields and starts a BLE scan for the next
 * nearby unit. The scan filters share volatile flags and connection fields with onButton, which
 * ends a scan by setting its flag.
 */
package app.debug;

import app.device.AutoLoadTask;
import app.device.BaseMenuScreen;
import app.device.DeviceInfo;
import app.device.DeviceService;

import events.EventBus;

import app.devices.BluetoothScreen;
import app.flight.ActionButton;
import app.flight.ButtonRow;
import app.flight.InfoField;
import app.flight.SelectField;
import app.gps.BluetoothGpsModule;
import app.gps.SerialLink;

import game.engine.GameEngine;

import java.util.HashSet;

import ui.widget.Button3;
import ui.widget.Component;

import dialog.Dialog;

public class MrTestPage extends BaseMenuScreen implements EventBus.Listener {
	Button3 connectPrinterButton = new Button3("Connect Printer");
	Button3 rxOnButton = new Button3("Rx on");
	Button3 rxOffButton = new Button3("Rx off");
	Button3 txOnButton = new Button3("Tx on");
	Button3 txOffButton = new Button3("Tx off");
	Button3 blScanButton = new Button3("BL Scan");
	/**
	 * Names dropped with the Close button. The BLE scan filter skips these names, so the same unit
	 * is not picked again by later scans on this page.
	 */
	HashSet<String> ignoredDevices=new HashSet<String>();
	/**
	 * Volatile because scan filter callbacks replace it while button and bus handlers read it.
	 * Null means no unit is connected, which blocks the unit buttons.
	 */
	volatile BluetoothGpsModule connection = null;
	volatile SerialLink printerConnection = null;
	AutoLoadTask connectTask=null;
	InfoField nameField = new InfoField("Name", "", 0,32);
	InfoField versionField = new InfoField("version", "", 0,32);
	InfoField voltageField = new InfoField("Voltage", "", 0,32);
	InfoField signalField = new InfoField("signal", "", 0,32);
	InfoField gpsField = new InfoField("GPS", "", 0,32);
	InfoField lteField = new InfoField("LTE", "", 0,32);
	/**
	 * Each choice carries its band number as data, and onChange sends that number to the unit.
	 */
	SelectField bandField = new SelectField("Band", 1);
	InfoField teamRxField = new InfoField("TeamRx", "", 0,32);
	InfoField teamTxField = new InfoField("TeamTx", "", 0,32);
	ActionButton txButton = new ActionButton("  Tx  ", false);
	ActionButton printButton = new ActionButton(" Print ", false);
	ActionButton closeButton = new ActionButton(" Close ", false);
	ActionButton pairButton = new ActionButton(GameEngine.getString(1166), false);
	ActionButton sleepButton =new ActionButton(" Sleep ", false);
	SelectField printerStatusField = new SelectField("Printer", 1);
	SelectField switchField = new SelectField("Switch", 1);
	InfoField statusField = new InfoField("", "", 0,32);
	/**
	 * Set once noise power reads 70 and never cleared in this class, so the signal field stays red
	 * from then on.
	 */
	boolean noiseHigh=false;
	long scanStartTime = 0;
	/**
	 * True when no MR scan is wanted. onButton ends a scan by setting it, after which the next
	 * filter callback returns true without acting.
	 */
	volatile boolean scanFinished = true;
	long printerScanStart = 0;
	volatile boolean printerScanFinished = true;
	public MrTestPage(BluetoothGpsModule connection) {
		super("MR Test",null);
		addControl(nameField);
		addControl(versionField);
		addControl(voltageField);
		addControl(signalField);
		addControl(gpsField);
		addControl(lteField);
		addControl(bandField);
		addControl(teamRxField);
		addControl(teamTxField);
		addControl(printerStatusField);
		addControl(statusField);
		addButton(rxOnButton);
		rxOnButton.setListener(this);
		addButton(rxOffButton);
		rxOffButton.setListener(this);
		addButton(txOnButton);
		txOnButton.setListener(this);
		addButton(txOffButton);
		txOffButton.setListener(this);
		addButton(blScanButton);
		blScanButton.setListener(this);
		addButton(connectPrinterButton);
		connectPrinterButton.setListener(this);
		bandField.addChoice("0", null, 0);
		bandField.addChoice("3", null, 3);
		bandField.addChoice("8", null, 8);
		bandField.addChoice("34", null, 34);
		bandField.addChoice("39", null, 39);
		bandField.addChoice("41", null, 41);
		bandField.setOnChange(new Dialog() {
			@Override
			public void onSelect(int index) {
			}

			@Override
			public boolean onChange(int act, int cmp, Object data) {
				// The chosen band is sent only when a unit is connected. Otherwise the selection
				// changes on screen alone.
				if (MrTestPage.this.connection != null)
					MrTestPage.this.connection.sendBand((Integer) data);
				return true;
			}
		}, 0);
		// Option 1 marks the printer as connected and is set by the printer scan. Option 0 marks
		// it as disconnected and is set by onMessage.
		printerStatusField.addOption(GameEngine.getString(422), null);
		printerStatusField.addOption(GameEngine.getString(423), null);
		switchField.addOption(GameEngine.getString(422), null);
		switchField.addOption(GameEngine.getString(423), null);
		addSpacing(GameEngine.lineSpacing*4);
		ButtonRow bottomButtons=new ButtonRow();
		bottomButtons.addItem(txButton);
		bottomButtons.addItem(printButton);
		bottomButtons.addItem(closeButton);
		addControl(bottomButtons);
		addSpacing(GameEngine.lineSpacing*4);
		ButtonRow bottomButtons2=new ButtonRow();
		bottomButtons2.addItem(pairButton);
		bottomButtons2.addItem(sleepButton);
		addControl(bottomButtons2);
		this.connection=connection;
		// The connection passed in must not be null, because it is used right away to register for
		// readings and show its name.
		this.connection.addListener(this);
		nameField.setDefaultValue(this.connection.name);
		// If the unit already has session info, voltage and version are filled in now instead of
		// waiting for a callback.
		if(this.connection.session!=null)
			onDeviceInfo(this.connection, this.connection.session);
	}
	@Override
	public void onDestroy() {
		if(connection!=null)
			EventBus.getInstance().unsubscribe(connection.getKey(),this);
		EventBus.getInstance().unsubscribe("BT_DEBUG",this);
		EventBus.getInstance().unsubscribe("BTP",this);
		// Marking both scans finished makes any later filter callback return true without acting,
		// on top of the isDestroyed check.
		scanFinished = true;
		printerScanFinished = true;
		if (printerConnection != null) {
			printerConnection.close();
			printerConnection = null;
		}
		if(connection!=null)
			connection.removeListener(this);
		super.onDestroy();
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Bus subscriptions are made on every resume and removed only in onDestroy.
		EventBus.getInstance().subscribe("BT_DEBUG", this);
		if(connection!=null)
			EventBus.getInstance().subscribe(connection.getKey(),this);
		EventBus.getInstance().subscribe("BTP",this);
	}

	/**
	 * Drops any current unit before scanning. The field is nulled first so onButton sees no unit.
	 * The old connection is then unsubscribed, unregistered as a listener, closed, and its GPS
	 * source disabled.
	 */
	void startBleScan() {
		clear();
		scanStartTime = System.currentTimeMillis();
		scanFinished = false;
		if(connection!=null) {
			String address=connection.address;
			BluetoothGpsModule connection=this.connection;
			this.connection=null;
			EventBus.getInstance().unsubscribe(connection.getKey(),this);
			connection.removeListener(this);
			connection.close();
			GameEngine.getGpsManager().disableSource(address);
		}
		BluetoothScreen.startScan(new BluetoothScreen.ScanFilter() {
			@Override
			public boolean matches(String name, String address, int rssi) {
				GameEngine.logWarning("BLE MR Scan " + name + " " + address + " " + rssi);
				// The flag is set again so that a scan on a destroyed page also ends up marked
				// finished.
				if (isDestroyed()||scanFinished) {
					scanFinished=true;
					return true;
				}
				// NB- or BT_ECB devices finish this scan and, after 1000 ms, press blScanButton.
				// With both flags true, that press restarts the BLE scan.
				if(name!=null && (name.startsWith("NB-")||name.startsWith("BT_ECB"))) {
					GameEngine.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							onButton(blScanButton);
						}
					}, 1000);
				} else if(ignoredDevices.contains(name)) {
					GameEngine.logWarning("Ignor "+name);
					return false;
				}
				else if (name != null &&
						(name.startsWith("MR60_")
								|| name.startsWith("MR61_")
								|| name.startsWith("MR62_")
								|| name.startsWith("MR70_")
						)) {
					// Weak units are skipped: an RSSI of -58 or lower returns false and the filter
					// keeps looking. A unit at -50 is taken, while one at -60 is not.
					if(rssi<=-58)
						return false;
					// The address becomes a blspp source. The device the GPS manager returns
					// becomes the new connection and is registered both as a listener and as a bus
					// subscriber.
					GameEngine.getGpsManager().updateSource(address, name, "blspp://" + address, true, true);
					connection=(BluetoothGpsModule)GameEngine.getGpsManager().getDevice(address);
					connection.addListener(MrTestPage.this);
					EventBus.getInstance().subscribe(connection.getKey(),MrTestPage.this);
					nameField.setValue(name);
				}
				else
					return false;
				// Only the NB-/BT_ECB branch and an accepted unit reach this point, because the
				// other branches already returned false.
				scanFinished=true;
				return true;
			}
		});
	}

	void startPrinterScan() {
		if (!printerScanFinished) {
			return;
		}
		if (printerConnection != null) {
			printerConnection.close();
			printerConnection = null;
		}
		printerScanStart = System.currentTimeMillis();
		printerScanFinished = false;
		BluetoothScreen.startScan(new BluetoothScreen.ScanFilter() {
			@Override
			public boolean matches(String name, String address, int rssi) {
				GameEngine.logWarning("BLE Printer Scan " + name + " " + address + " " + rssi);
				if (isDestroyed()||printerScanFinished)
					return true;
				if (name!=null && name.startsWith("RS232")) {
					// Only the first RS232 device opens a link. The printer field then switches to
					// its connected option.
					if(printerConnection==null) {
						printerConnection=new SerialLink("blspp://" + address+";autoSendAlive=0", name);
						printerConnection.open();
						printerStatusField.setSelected(1);
					}
					printerScanFinished=true;
					return true;
				}
				return false;
			}
		});
	}
	void openPairing() {
		// Pairing runs in an AutoLoadTask started on the current connection. onButton checks that
		// the device service is idle before calling this.
		connectTask=new AutoLoadTask();
		connectTask.start(connection);
	};
	@Override
	public void onMessage(String key, Object value) {
		if (value.equals("disconnected")) {
			// A disconnect is told apart by comparing the key with the unit's address or the
			// printer's address. The unit case repeats the Close teardown without adding the name
			// to the ignore list.
			if(connection!=null && key.equals(connection.address)) {
				GameEngine.getGpsManager().removeDevice(connection.address);
				connection.close();
				EventBus.getInstance().unsubscribe(connection.getKey(),this);
				clear();
				connection.removeListener(this);
				connection=null;
				nameField.setDefaultValue("");
				startBleScan();
			} else if(printerConnection!=null && key.equals(printerConnection.address)) {
				printerStatusField.setSelected(0);
			}
		} else if (key.equals("BTP")) {
			String msg=(String)value;
			// Printer text on the BTP topic replaces the status line instead of being appended to
			// it.
			statusField.setValue(msg);
		}
	}

	@Override
	public void onGpsStatus(int gps, int bd, int beidou, int gli) {
	}

	@Override
	public void onMeasurement(int rfLevel, int noisePower, int gpsFlag, int hdop, int satellites, int fixTime,
			int signal, int lte0, int lte1, int lte2) {
		GameEngine.logWarning("onMRRSI rssi:" + signal + " noise:" + noisePower + " fixTime:" + fixTime);
		signalField.setValue(rfLevel + " " + noisePower);
		if(noisePower==70)
			noiseHigh=true;
		if(noiseHigh)
			signalField.setColor(0xFF0000);
		// When gpsFlag is 1, the field shows fix time, satellites and HDOP in tenths, so an hdop
		// of 15 shows as 1.5. Otherwise it shows only the satellite count.
		gpsField.setValue(gpsFlag==1 ? fixTime + " " + satellites + " " + (hdop / 10.0) : "Not Fixed, "+satellites);
		// signal packs four bytes. Bits 16-23 and 24-31 go to team Rx, and bits 0-7 and 8-15 go to
		// team Tx, so 0x04030201 gives Rx "3 4" and Tx "1 2". A zero leaves both fields as they
		// were.
		if(signal!=0) {
			teamRxField.setValue(((signal>>16)&0xFF)+" "+((signal>>24)&0xFF));
			teamTxField.setValue((signal&0xFF)+" "+((signal>>8)&0xFF));
		}
		lteField.setValue(lte0+","+lte1+","+lte2);
	}
	/**
	 * Compares dotted versions part by part as numbers, so "3.10" is above "3.2"; non-digits are
	 * skipped.
	 */
	public static boolean isVersionBelow(String version, String min) {
		// Missing parts count as 0, so "3.2" against "3.2.0" is not below. For "3.1.5" against
		// "3.2", 3 equals 3, then 1 is less than 2, giving true.
		String[] a=version.split("\\."), b=min.split("\\.");
		for(int i=0;i<Math.max(a.length, b.length);i++) {
			int x=i<a.length?versionPart(a[i]):0, y=i<b.length?versionPart(b[i]):0;
			if(x!=y)
				return x<y;
		}
		return false;
	}
	static int versionPart(String part) {
		// A part with no digits counts as 0, and "7b" reads as 7.
		String digits=part.replaceAll("[^0-9]", "");
		return digits.length()==0?0:Integer.parseInt(digits);
	}
	/**
	 * Empties the name and the reading fields. Version, voltage, LTE and band keep their values.
	 */
	void clear() {
		signalField.setValue("");
		nameField.setValue("");
		gpsField.setValue("");
		teamRxField.setValue("");
		teamTxField.setValue("");
	}

	@Override
	public void onDeviceInfo(BluetoothGpsModule connection,DeviceInfo info) {
		voltageField.setValue(info.voltage);
		versionField.setValue(info.version);
	}
	@Override
	public void onButton(Component b) {
		// the unit commands need a unit
		if(connection==null && (b==printButton||b==rxOnButton||b==rxOffButton||b==txOnButton||b==txOffButton
				||b==txButton||b==sleepButton||b==pairButton)) {
			GameEngine.showMessage("No MR is connected");
			return;
		}
		// connectPrinterButton and blScanButton share one three-way toggle. A running MR scan is
		// ended. Otherwise, with no printer scan running, the button's own scan starts. Otherwise
		// the printer scan is ended.
		if(b==connectPrinterButton) {
			if(!scanFinished) {
				scanFinished=true;
				GameEngine.showMessage("MR ScanLe Close");
				return;
			}
			else if(printerScanFinished){
				BluetoothScreen.stopScan();
				startPrinterScan();
				return;
			}
			printerScanFinished=true;
			GameEngine.showMessage("Printer ScanLe Close");
		}
		else if(b==printButton) {
			String msg;
			if (printerConnection != null) {
				// Names starting "MR6" whose version is below 3.2 get a message and no print.
				if(nameField.getValue().startsWith("MR6") && isVersionBelow(versionField.getValue(), "3.2"))
					msg="固件版本太低";
				else if(nameField.getValue().equals(connection.name)) {
					printerConnection.send(nameField.getValue().substring(6));
					return;
				} else {
					printerConnection.send(nameField.getValue().substring(6));
					msg="BT Address is not same "+ nameField.getValue()+"!="+connection.name;
				}
			}else {
				msg="No Printer is online";
			}
			GameEngine.showMessage(msg);
		}
		else if(b==rxOnButton) {
			connection.sendNcfg("RFD,1",false);
		}
		else if(b==rxOffButton) {
			connection.sendNcfg("RFD,-2147483647",false);
		}
		else if(b==txOnButton) {
			connection.sendNcfg("RFD,2",false);
		}
		else if(b==txOffButton) {
			connection.sendNcfg("RFD,-2147483646",false);
		}
		else if(b==txButton) {
			// The team fields are emptied before the RFD,4 command, so old values do not stay on
			// screen. Only a later measurement with a non-zero signal fills them again.
			teamRxField.setValue("");
			teamTxField.setValue("");
			connection.sendNcfg("RFD,4",false);
		}
		else if(closeButton==b) {
			// Close adds the current name to the ignore list, then does the same teardown as a
			// disconnect, so the next scan passes over this unit.
			if(connection==null)
				return;
			ignoredDevices.add(nameField.getValue());
			GameEngine.getGpsManager().removeDevice(connection.address);
			connection.close();
			EventBus.getInstance().unsubscribe(connection.getKey(),this);
			clear();
			connection.removeListener(this);
			connection=null;
			nameField.setDefaultValue("");
			startBleScan();
		}
		else if(sleepButton==b) {
			connection.sendLowPowerStop();
		}
		else if(pairButton==b) {
			// Pairing stops GPS tracking and starts only when the device service for this unit
			// reports it is not busy. Otherwise a message is shown.
			if(!DeviceService.forDevice(connection).isBusy()) {
				GameEngine.getGpsManager().stopTracking();
				openPairing();
			} else {
				String msg=GameEngine.getString(333);
				GameEngine.showMessage(msg);
			}
		}
		else if(b==blScanButton) {
			if(!scanFinished) {
				scanFinished=true;
				GameEngine.showMessage("MR ScanLe Close");
				return;
			}
			else if(printerScanFinished){
				BluetoothScreen.stopScan();
				startBleScan();
				return;
			}
			printerScanFinished=true;
			GameEngine.showMessage("Printer ScanLe Close");
		}
		else
			super.onButton(b);
	}
}
