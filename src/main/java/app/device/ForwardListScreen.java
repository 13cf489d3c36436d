/*
 * Edits the device's forward list as a column of input fields. The constructor fills the fields
 * from the current session, if there is one. It then registers as a device listener, so each later
 * device-info reply rebuilds the fields; onClose and dispose unregister it. An action on any field
 * gathers the non-blank ids, sends them and asks for the version, so the fields end up showing
 * what the device reports back.
 */
package app.device;

import java.util.Vector;

import app.flight.InputField;
import app.gps.BluetoothGpsModule;
import dialogs.MenuItemListener;
import game.engine.GameEngine;
import util.Format;

/**
 * The units an MR61/MR7 relays: FWL of its version reply, ids joined by '|'. One field per id and
 * an empty one to add another; an edit sends the list as $GPSNCFG,FWL,id|id... (a cleared field
 * drops its id) and asks for the version again, whose reply rebuilds the list.
 */
public class ForwardListScreen extends BaseMenuScreen implements MenuItemListener {
	/**
	 * One field per listed id plus a trailing blank one, in display order; numbering and the sent
	 * list both follow this order.
	 */
	Vector<InputField> idFields = new Vector<InputField>();
	BluetoothGpsModule device;

	public ForwardListScreen(BluetoothGpsModule device) {
		super("\u8f6c\u53d1\u5217\u8868", null);
		this.device = device;
		// With a session already present the fields are filled now; otherwise the first
		// device-info callback fills them.
		if (device.session != null)
			onDeviceInfo(device, device.session);
		device.addListener(this);
	}

	@Override
	public boolean onClose() {
		device.removeListener(this);
		return super.onClose();
	}

	@Override
	public boolean dispose() {
		device.removeListener(this);
		return super.dispose();
	}

	@Override
	public void onDeviceInfo(BluetoothGpsModule device, DeviceInfo s) {
		// Each field is taken off the page before the vector is emptied, so no stale field stays
		// on screen.
		for (int i = 0; i < idFields.size(); i++)
			removeField(idFields.get(i));
		idFields.removeAllElements();
		String[] ids = Format.split(s.get("FWL", ""), '|');
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].trim().length() > 0)
				addIdField(ids[i].trim());
		}
		// The trailing empty field is where a new id is typed.
		addIdField("");
		invalidate();
	}

	void addIdField(String id) {
		// The label numbers the field by its position, e.g. the third field added gets "3.".
		InputField f = new InputField((idFields.size() + 1) + ".", id, 0, 8);
		f.setListener((MenuItemListener) this);
		idFields.add(f);
		addField(f);
	}

	@Override
	public boolean onItemAction(int code, String text, Object context) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < idFields.size(); i++) {
			String id = idFields.get(i).getText().trim();
			if (id.length() > 0) {
				// The separator goes only between kept ids, e.g. fields "A", "", "B" give "A|B",
				// with no leading or doubled bar.
				if (sb.length() > 0)
					sb.append('|');
				sb.append(id);
			}
		}
		device.sendNcfg("FWL," + sb, true);
		device.sendVersionQuery();
		GameEngine.showMessage(GameEngine.getString(299));
		return true;
	}
}
