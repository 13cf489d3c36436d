/*
 * Lists nearby and paired Bluetooth devices so the user can pick one as a GPS source. The scan
 * button leads to startDiscovery, which checks that Bluetooth is on and then, on a new thread,
 * runs toggleDiscovery: this reloads paired devices and starts both a classic discovery receiver
 * and an LE scan through MainActivity. Every found device ends in addDevice, which filters it,
 * updates rows already listed and skips devices the GPS manager already holds. The static
 * startScan, stopScan and leScanCallback form a separate LE scan that does not use this screen.
 */
package app.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.flight.DialogBox;

import app.ui.Image;

import app.ui2.ClickListener;

import com.gpslook.android.MainActivity;

import app.device.DeviceInfo;

import game.engine.GameEngine;

import java.util.Set;
import java.util.Vector;

import popup.Dialog;

import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.TreeNode;

import util.Format;

public class BluetoothScreen extends DialogBox
{
	ListPanel listPanel = new ListPanel();
	Image iconBase;
	Image iconScan;
	Image iconSwitchOn;
	Image iconSwitchOff;
	Button3 scanButton = new Button3("");
	Button3 titleLabel = new Button3(GameEngine.getString(142));
	boolean visible = true;
	Dialog dialog = null;
	BroadcastReceiver receiver = null;

	public BluetoothScreen()
	{
		super(GameEngine.getString(143), null);
		iconBase = Format.scale(GameEngine.loadImage(GameEngine.audioHost.getIconPath()),
				GameEngine.lineSpacing * 4, GameEngine.lineSpacing * 4);
		iconScan = Format.dim(iconBase);
		iconSwitchOn = Format.scale(
				GameEngine.loadImage("skin/switch_on.png"),
				GameEngine.lineSpacing * 8, GameEngine.lineSpacing * 4);
		iconSwitchOff = Format.scale(
				GameEngine.loadImage("skin/switch_off.png"),
				GameEngine.lineSpacing * 8, GameEngine.lineSpacing * 4);
		setStatus(GameEngine.getString(144));
		initList();
		addButton(scanButton);
	}

	final private LeScanCallback scanCallback = new LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord)
		{
			addDevice(device.getName(), device.getAddress(), true, false, rssi);
		}
	};

	/**
	 * Stops the shared LE scan at the first device that passes scanFilter, or at any device when
	 * no filter is set; scanFilter itself is left unchanged.
	 */
	static final LeScanCallback leScanCallback = new LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord)
		{
			if (scanFilter == null
					|| scanFilter.matches(device.getName(),
							device.getAddress(), rssi))
			{
				MainActivity.instance.stopBluetoothScan(null, this);
				scanning = false;
			}
		}
	};
	public static boolean scanning = false;

	public static interface ScanFilter
	{
		/**
		 * 是否选择此设备
		 */
		public boolean matches(String name, String address, int rssi);
	}

	// 正在使用的扫描器
	volatile static ScanFilter scanFilter;

	public static void stopScan()
	{
		if (scanFilter != null)
		{
			MainActivity.instance.stopBluetoothScan(null, leScanCallback);
			scanFilter = null;
			scanning = false;
		}
	}

	public static void startScan(ScanFilter f)
	{
		scanFilter = f;
		MainActivity.instance.startBluetoothScan(null, leScanCallback);
		scanning = true;
	}

	/**
	 * 确保蓝牙模块是活动的，不活动将会提醒用户，并且提供激活功能
	 */
	public static boolean ensureBluetoothEnabled(Runnable success)
	{
		// Returns true only when an adapter exists and is on. With no adapter it shows string
		// 1057. With Bluetooth off it asks MainActivity to enable it, handing over success, shows
		// string 1056 and returns false, so the caller must not proceed by itself.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		int message = 0;
		if (adapter == null)
		{
			message = 1057;
		}
		else if (!adapter.isEnabled())
		{
			MainActivity.instance.requestEnableBluetooth(success);
			message = 1056;
		}
		else
			return true;
		GameEngine.showMessage(GameEngine.getString(message));
		return false;
	}

	@Override
	public void onStop()
	{
		clearStatus();
		// Discovery starts from here only while the list is empty, so a screen that already shows
		// devices is not scanned again.
		if (getItemCount() == 0)
			startDiscovery();
		super.onStop();
	}

	class BtDevice
	{
		String address;
		String name;
		boolean isLe;
		boolean isPaired;
		int rssi;

		BtDevice(String address, String name, boolean isLe, boolean isPaired,
				int rssi)
		{
			super();
			this.address = address;
			this.name = name;
			this.isLe = isLe;
			this.isPaired = isPaired;
			this.rssi = rssi;
		}

		String getUrl()
		{
			return (isLe ? "blspp://" : "btspp://") + address;
		}
	}

	String describeDevice(BtDevice item)
	{
		// For example, an LE device X seen at rssi -60 reads X[BLE:-60]. A classic device with
		// rssi 0 gets no bracket, and a paired device gets string 1302 in parentheses.
		return item.name
				+ (item.isLe ? "[BLE:" + item.rssi + "]" : item.rssi == 0 ? ""
						: "[" + item.rssi + "]")
				+ (item.isPaired ? ("(" + GameEngine.getString(1302) + ")")
						: "");
	}

	Vector<String> knownAddresses = new Vector<String>();
	boolean discoveryActive = false;

	void startDiscovery()
	{
		// Does nothing while a receiver is registered, so the scan button cannot start a second
		// discovery.
		if (receiver == null)
		{
			final Runnable start = new Runnable()
			{
				@Override
				public void run()
				{
					toggleDiscovery();
				}
			};
			if (ensureBluetoothEnabled(start))
			{
				new Thread(start).start();
			}
		}
	}

	void stopReceiver()
	{
		if (receiver != null)
		{
			MainActivity.instance.stopBluetoothScan(receiver, scanCallback);
			receiver = null;
		}
	}

	@Override
	public void onInit()
	{
		super.onInit();
	}

	@Override
	public void onScrollTo(int index)
	{
		super.onScrollTo(index);
	}

	@Override
	public boolean isClosable()
	{
		// Closing stops a running discovery first, so the receiver and the LE callback do not
		// outlive the screen.
		stopReceiver();
		return super.isClosable();
	}

	@Override
	public void onButtonClick(Component b)
	{
		if (scanButton == b)
		{
			startDiscovery();
		}
		else
			super.onButtonClick(b);
		invalidate();
	}

	synchronized public void addDevice(String name, String address,
			boolean isLE, boolean isPaired, int rssi)
	{
		if (name == null || name.equals(""))
		{
			return;
		}
		// Names starting MR40, MR51 to MR53, MR6 or MR7 are accepted only over LE, and MR50 only
		// over classic Bluetooth. Every LE name must also pass DeviceInfo.isSupported. So MR50A
		// from the LE scan is dropped, while the same name from classic discovery is kept.
		if (name.startsWith("MR53") || name.startsWith("MR52")
				|| name.startsWith("MR6") || name.startsWith("MR7")
				|| name.startsWith("MR51") || name.startsWith("MR40"))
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
		BtDevice item = new BtDevice(address, name, isLE, isPaired, rssi);
		Vector<TreeNode> sub = getItems();
		for (int i = 0; i < sub.size(); ++i)
		{
			BtDevice d = (BtDevice) sub.get(i).data;
			// A row with the same address and transport is refreshed in place, keeping its switch;
			// the same address over the other transport gets its own row.
			if (d != null && d.address.equals(address)
					&& d.isLe == isLE)
			{
				sub.get(i).data = item;
				sub.get(i).setCaption(describeDevice(item));
				return;
			}
		}
		boolean exists = GameEngine.getGpsManager().findDevice(address) != null;
		if (exists)
			return;// 如果已经绑定过，不要显示了
		TreeNode node = null;
		// The new row goes before the first row whose device is not reserved and whose switch is
		// off, or at the end if there is no such row.
		for (int i = 0; i < getItemCount(); ++i)
		{
			if (DeviceInfo.isReserved(((BtDevice) getItem(i).data).name))
			{
				continue;
			}
			if (getItem(i).getItemIcon("switch") == iconSwitchOn)
				continue;
			{
				node = insertItem(i, describeDevice(item), item);
				break;
			}
		}

		if (node == null)
			node = addItem(describeDevice(item), item);
		Image iconSwitch = exists ? iconSwitchOn : iconSwitchOff;
		node.addIconItem("switch", 0,
				2, iconSwitch, 5, false, GameEngine.lineSpacing * 5 * 2,
				GameEngine.lineSpacing * 6).setOnClick(new ClickListener()
		{
			@Override
			public boolean onClick(int x, int y)
			{
				// Acts on the selected row, not on the row the handler was built for. The chosen
				// state goes to the device: on connects it and closes the screen, while off
				// removes it from the GPS manager.
				TreeNode node = getSelectedItem();
				Image icon = node.getItemIcon("switch");
				boolean open = icon == iconSwitchOff;
				for (int i = 0; i < getItemCount(); ++i)
				{
					getItem(i).setIconByName("switch", iconSwitchOff);
				}
				node.setIconByName("switch", open ? iconSwitchOn
						: iconSwitchOff);
				BtDevice d = (BtDevice) node.data;
				if (open)
				{
					connectDevice(d);
				}
				else
				{
					disconnectDevice(d);
				}
				return true;
			}
		});
	}

	void connectDevice(BtDevice d)
	{
		GameEngine
				.getGpsManager()
				.updateSource(d.address, d.name, d.getUrl(), true, true);
		close();
	}
	void disconnectDevice(BtDevice d)
	{
		GameEngine.getGpsManager().removeDevice(d.address);
	}

	void toggleDiscovery()
	{
		if (receiver == null)
		{
			loadBondedDevices();
			receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (BluetoothDevice.ACTION_FOUND.equals(action))
					{
						final BluetoothDevice d = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if (!GameEngine.isInstanceCreated()
								|| GameEngine.mainThread == null)
						{
							MainActivity.instance
									.stopBluetoothScan(receiver, scanCallback);
							return;
						}
						GameEngine.mainThread.post(new Runnable()
						{
							@Override
							public void run()
							{
								addDevice(
										d.getName(),
										d.getAddress(),
										false,
										d.getBondState() == BluetoothDevice.BOND_BONDED,
										0);
							}
						});
					}
					else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
							.equals(action))
					{
						if (receiver != null)
						{
							BluetoothScreen.this
									.setHeading(GameEngine.getString(143));
							BluetoothScreen.this
									.setStatus(GameEngine.getString(144));
							BluetoothScreen.this.refresh();
							MainActivity.instance.stopBluetoothScan(receiver, scanCallback);
							receiver = null;
						}
					}
				}
			};
			MainActivity.instance.startBluetoothScan(receiver, scanCallback);
			setHeading(GameEngine.getString(143) + " - "
					+ GameEngine.getString(311));
			refresh();
		}
		else
		{
			MainActivity.instance.stopBluetoothScan(receiver, scanCallback);
			setHeading(GameEngine.getString(143));
			setStatus(GameEngine.getString(144));
			refresh();
			receiver = null;
		}
	}

	void loadBondedDevices()
	{
		clearItems();
		clearStatus();
		setStatus(GameEngine.getString(1055));
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
			Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
			if (set != null && set.size() > 0)
			{

				// paired units are listed even when they are not discoverable now
				for (final BluetoothDevice d : set)
				{
					knownAddresses.add(d.getAddress());
					GameEngine.mainThread.post(new Runnable()
					{
						@Override
						public void run()
						{
							addDevice(d.getName(), d.getAddress(), false, true, 0);
						}
					});
				}
			}
		}
	}

}
