/*
 * Shows the GPS sources saved in the GPS manager, one row each, with icons to remove a source,
 * switch it on or off, and open its settings menu. The close and switch icons change the manager
 * first and then rebuild all rows through reloadList, so the list follows getSourceList rather
 * than state of its own. refreshItems also drops rows whose source has vanished and brings the
 * icons in line with the sources. The scan button opens BluetoothScreen so new devices can be
 * added.
 */
package app.devices;

import app.flight.DialogBox;

import app.gps.BluetoothGpsModule;

import app.ui.Image;

import app.ui2.ClickListener;

import receivers.GpsSource;

import app.device.DeviceInfo;

import game.engine.GameEngine;

import java.util.ArrayList;
import java.util.Vector;

import popup.Dialog;

import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.PanelView;
import ui.widget.TreeNode;

import util.Format;

public class DeviceSettingsScreen extends DialogBox
{
	ListPanel listPanel = new ListPanel();
	Image settingIcon;
	Image settingIconRaw;
	Image switchOn;
	Image switchOff;
	Image closeIcon;
	Button3 scanButton = new Button3("");
	boolean visible = true;
	Dialog dialog = null;
	Vector<String> knownAddresses;
	boolean discoveryActive;

	public DeviceSettingsScreen()
	{
		super(GameEngine.getString(143), null);
		settingIconRaw = Format.scale(
				GameEngine.loadImage(GameEngine.audioHost.getIconPath()),
				GameEngine.lineSpacing * 4, GameEngine.lineSpacing * 4);
		settingIcon = Format.dim(settingIconRaw);
		switchOn = Format.scale(GameEngine.loadImage("skin/switch_on.png"),
				GameEngine.lineSpacing * 8, GameEngine.lineSpacing * 4);
		switchOff = Format.scale(
				GameEngine.loadImage("skin/switch_off.png"),
				GameEngine.lineSpacing * 8, GameEngine.lineSpacing * 4);
		closeIcon = PanelView.closeIcon;
		knownAddresses = new Vector<String>();
		discoveryActive = false;
		setStatus(GameEngine.getString(144));
		initViews();
		addButton(scanButton);
	}

	class DeviceEntry
	{
		String address;
		String name;
		boolean isLe;
		boolean isPaired;
		int rssi;

		DeviceEntry(String address, String name, boolean isLe,
				boolean isPaired, int rssi)
		{
			super();
			this.address = address;
			this.name = name;
			this.isLe = isLe;
			this.isPaired = isPaired;
			this.rssi = rssi;
		}
	}

	@Override
	public void onStop()
	{
		reloadList();
		super.onStop();
	}

	@Override
	public void onInit()
	{
		super.onInit();
	}

	@Override
	public void refreshItems()
	{
		// 蓝牙关闭了的话，将此设备去除
		for (int i = 0; i < getItemCount(); ++i)
		{
			// A row stays only while the manager still finds its address. Its setting icon is
			// shown at full brightness when the source is selected and dimmed otherwise, its
			// switch follows isEnabled, and icons are replaced only when they differ.
			TreeNode node = getItem(i);
			DeviceEntry e = (DeviceEntry) node.data;
			GpsSource module = GameEngine.getGpsManager().findDevice(e.address);
			if (module == null)
			{
				removeItem(i);
				// Stepping i back means the row that moved into position i is checked next instead
				// of being skipped.
				--i;
				continue;
			}
			else
			{
				Image icon = node.getItemIcon("setting");
				Image iconReal = module.isSelected() ? settingIconRaw
						: settingIcon;
				if (icon != iconReal)
				{
					node.setIconByName("setting", iconReal);
				}
				icon = node.getItemIcon("switch");
				iconReal = module.isEnabled() ? switchOn :
						switchOff;
				if (icon != iconReal)
				{
					node.setIconByName("switch", iconReal);
				}
			}
		}
		super.refreshItems();
	}

	@Override
	public void onButtonClick(Component b)
	{
		if (scanButton == b)
		{
			openBluetoothScreen();
		}
		else
			super.onButtonClick(b);
		invalidate();
	}

	synchronized public void addDevice(String name, String address,
			boolean isLE, boolean isPaired, int rssi, boolean enabled,
			boolean selected)
	{
		if (name == null || name.equals(""))
		{
			return;
		}
		// Same name and transport filter as BluetoothScreen.addDevice, so a saved source that
		// fails it gets no row.
		if (name.startsWith("MR7") || name.startsWith("MR6")
				|| name.startsWith("MR51") || name.startsWith("MR52")
				|| name.startsWith("MR53") || name.startsWith("MR40"))
			if (!isLE)
				return;
		if (name.startsWith("MR50"))
		{
			if (isLE)
				return;
		}
		if (isLE)
		{
			if (!DeviceInfo.isSupported(name))
			{
				return;
			}
		}
		DeviceEntry item = new DeviceEntry(address, name, isLE,
				isPaired, rssi);
		// Rows are appended with no duplicate check; reloadList clears the list before adding,
		// which keeps a rebuild from stacking rows.
		TreeNode node = addItem(describeDevice(item), item);
		Image iconSwitch = closeIcon;
		node.addIconItem("close", 0, 2, iconSwitch,
				5, false,
				GameEngine.lineSpacing * 6, GameEngine.lineSpacing * 6).setOnClick(
				new ClickListener()
				{
					@Override
					public boolean onClick(int x, int y)
					{
						TreeNode node = getSelectedItem();
						GameEngine.getGpsManager().removeDevice(
								((DeviceEntry) node.data).address);
						// Removal is followed by a rebuild from the manager, which also takes this
						// row away.
						reloadList();
						return true;
					}
				});
		iconSwitch = enabled ? switchOn : switchOff;
		node.addIconItem("switch", 0, 2, iconSwitch,
				5, false,
				GameEngine.lineSpacing * 5 * 2, GameEngine.lineSpacing * 6)
				.setOnClick(new ClickListener()
				{
					@Override
					public boolean onClick(int x, int y)
					{
						TreeNode node = getSelectedItem();
						Image icon = node.getItemIcon("switch");
						boolean open = icon == switchOff;
						// Radio behaviour: all switches go off, then the selected one toggles.
						// Turning on calls enableDevice, turning off calls disableDevice. The rebuild
						// then shows the audio host's real state.
						for (int i = 0; i < getItemCount(); ++i)
						{
							getItem(i).setIconByName("switch", switchOff);
						}
						node.setIconByName("switch", open ? switchOn
								: switchOff);
						DeviceEntry d = (DeviceEntry) node.data;
						if (open)
						{
							enableDevice(d);
						}
						else
						{
							disableDevice(d);
						}
						reloadList();
						return true;
					}
				});
		iconSwitch = selected ? settingIconRaw : settingIcon;
		node.addIconItem("setting", 0, 2, iconSwitch,
				5, false,
				GameEngine.lineSpacing * 6, GameEngine.lineSpacing * 6).setOnClick(
				new ClickListener()
				{
					@Override
					public boolean onClick(int x, int y)
					{
						TreeNode node = getSelectedItem();
						DeviceEntry e = (DeviceEntry) node.data;
						// The source found must be a BluetoothGpsModule; when the address is no
						// longer known, string 146 is shown instead of the menu.
						BluetoothGpsModule module = (BluetoothGpsModule) GameEngine
								.getGpsManager().findDevice(e.address);
						if (module != null)
							module.showMenu();
						else
							GameEngine.showMessage(GameEngine
									.getString(146));
						return true;
					}
				});
	}

	void addSavedDevice(GpsSource c)
	{
		addDevice(c.getName(), c.getAddress(), c.getUrl().startsWith("bl"),
				false, 0, c.isEnabled(), c.isSelected());
	}

	void disableDevice(DeviceEntry d)
	{
		GameEngine.getGpsManager().disableSource(d.address);
	}

	void reloadList()
	{
		clearItems();
		loadDevices();
	}

	void loadDevices()
	{
		ArrayList<GpsSource> selectedDevices = GameEngine
				.getGpsManager().getSourceList();
		for (int i = 0; i < selectedDevices.size(); ++i)
		{
			addSavedDevice(selectedDevices.get(i));
		}
	}

	String describeDevice(DeviceEntry item)
	{
		return item.name
				+ (item.rssi == 0 ? "" : ("[" + item.rssi + "]"))
				+ (item.isPaired ? ("(" + GameEngine.getString(1302) + ")")
						: "");
	}

	void enableDevice(DeviceEntry e)
	{
		GameEngine.getGpsManager().switchSource(e.address);
	}

	void openBluetoothScreen()
	{
		BluetoothScreen dialog = new BluetoothScreen();
		// The Bluetooth screen is shown through GameEngine.bindDisplay; a device connected there
		// reaches this list through the GPS manager on the next reloadList.
		GameEngine.bindDisplay(dialog);
	}

}
