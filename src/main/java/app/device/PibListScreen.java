/*
 * Lists the device's numbered text entries and lets the user edit and send each one. The
 * constructor subscribes to two EventBus keys and calls sendQml. A list message creates one input
 * field per code and asks for its contents with sendQpib, and each status message copies the text
 * cached in device.pendingPackets into the matching field. Editing a field encodes a PayloadCodec
 * and sends it as a PIBN configuration. Close and dispose remove the device listener and both
 * subscriptions.
 */
package app.device;

import java.util.Hashtable;
import java.util.Vector;

import events.EventBus;
import app.flight.InputField;
import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;
import dialogs.MenuItemListener;

public class PibListScreen extends BaseMenuScreen implements EventBus.Listener {
	DeviceInfo status = null;

	String pibListKey = "GPRML";
	String pibStatusKey = "GPPIB";
	Hashtable<Integer,InputField> itemsById = new Hashtable<>();

	BluetoothGpsModule device;

	public PibListScreen(BluetoothGpsModule device) {
		super(GameEngine.getString(282), null);
		this.device = device;
		attach(this);
		this.device.addListener(this);
		EventBus.getInstance().subscribe(pibListKey, this);
		EventBus.getInstance().subscribe(pibStatusKey, this);
		device.sendQml();
	}

	@Override
	public boolean onClose() {
		device.removeListener(this);
		EventBus.getInstance().unsubscribe(pibListKey, this);
		EventBus.getInstance().unsubscribe(pibStatusKey, this);
		return super.onClose();
	}

	@Override
	public boolean dispose() {
		device.removeListener(this);
		EventBus.getInstance().unsubscribe(pibListKey, this);
		EventBus.getInstance().unsubscribe(pibStatusKey, this);
		return super.onClose();
	}



	@Override
	public void onMessage(String key, Object message) {
		if (key.equals(pibListKey)) {
			Vector v = (Vector)message;
			for (int i=0; i<v.size(); i++) {
				// Each entry is a decimal code string; a cached packet supplies the initial text
				// and the flags passed to sendQpib, otherwise the text is empty and the type is 0.
				Integer pibCode = Integer.parseInt((String)v.get(i));

				String text = "";
				int type = 0;

				PayloadCodec pi = device.pendingPackets.get(pibCode);
				if (pi != null) {
					type = pi.flags;
					text = pi.text;
				}

				device.sendQpib(pibCode, type);
				// Labels are numbered from 2, so the first code 1042 becomes "2. 1042"; the action
				// handler parses the code back out of this label.
				InputField item = new InputField((i + 2) + ". " + pibCode, text, 20, 8);
				item.setListener(new MenuItemListener () {
					@Override
					public boolean onItemAction(int code, String param, Object context) {
						try {
							InputField item = (InputField) context;
							String s = item.getLabel();

							// This skips the dot and the space after it: for "2. 1042", indexOf
							// gives 1 and substring(3) yields "1042".
							s = s.substring(s.indexOf('.') + 2).trim();

							boolean change = false;

							PayloadCodec pi = device.pendingPackets.get(Integer.parseInt(s));
							if (pi != null) {
								// Only a blank field whose cached text is null or that same blank
								// string counts as unchanged; any non-blank text is sent, even
								// when it equals the cached text.
								if ((pi.text == null || pi.text.equals(item.getText())) && item.getText().trim().equals(""))
									change = false;
								else change = true;
							} else if (item.getText().trim().equals(""))
								change = false;
							else change = true;

							if (change) {
								PayloadCodec packet = new PayloadCodec();
								packet.serial = Integer.parseInt(s);
								packet.flags = 0;
								packet.text = item.getText().trim();
								if (pi != null)
									packet.kind = pi.kind;
								else packet.kind = 0;
								packet.page = 0;

								// Each '=' in the encoded packet becomes '*' before it is sent
								// after the PIBN prefix; kind comes from the cached packet, or 0
								// if there is none.
								String str = packet.encode().replace('=', '*');
								device.sendNcfg("PIBN," + str, true);
							}

						} catch (Exception xc) {
							// A label or text that fails to parse is logged, and the action still
							// reports itself as handled.
							GameEngine.logError(xc);
						}
						return true;
					}
				});

				itemsById.put(pibCode, item);
				addWidget(item);
			}

		} else if (key.equals(pibStatusKey)) {
			// A status message carries one code string; only a cached packet with non-null text
			// updates the field stored for that code.
			Integer pibCode = Integer.parseInt((String)message);

			PayloadCodec pi = device.pendingPackets.get(pibCode);
			if (pi != null) {
				if (pi.text != null) {
					InputField item = itemsById.get(pibCode);
					item.setText(pi.text);
				}
			}
		}
	}
	
	@Override
	public void onDeviceInfo(BluetoothGpsModule device, DeviceInfo s) {
		status = s;
	}
	
	@Override
	public void onConfig(String[] tok) {
	}

}
