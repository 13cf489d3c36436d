/*
 * Drives a Bluetooth GPS receiver over a text line protocol: each request is a "$GP..." or
 * "$GPS..." string written through writeRaw, and bulk data such as navigation files and assist
 * data goes through DeviceService. The handshake is a state machine in which setState only queues
 * a code and tick applies at most one queued code per call. The usual path is UNKNOWN, then QOK
 * (sends the OK query), then ROK (marks syncing, queues QVERSION), then VERSION_OK through
 * handleStateSync, then SYN or SYN_OK, or FORWARD when the module is not idle. The class also
 * holds the latest fix, guarded by its own lock, and a satellite table that its update methods
 * write. A fix reaches the GPS manager only while tracking is on and canPublish holds.
 */
package app.gps;

import app.util.AssistService;
import util.Format;
import util.PrefUtils;
import base.Task;
import app.base.BaseModule;
import location.FlightData;
import location.GpsService;
import location.Satellite;
import app.device.DeviceEventListener;
import app.device.DeviceInfo;
import app.device.DeviceService;
import app.device.DeviceState;
import app.device.DeviceSettingsPanel;
import app.device.GpsSettingsScreen;
import app.device.DeviceInfoScreen;
import app.device.ForwardListScreen;
import app.device.MagicSyncTask;
import app.device.MainMenuScreen;
import app.device.PayloadCodec;
import app.device.PibListScreen;
import app.device.SettingsPage;
import app.debug.MrTestPage;
import app.flight.ModalPanel;
import app.map.Series;
import app.net.HttpCallback;
import app.net.HttpResponse;
import net.JsonObject;
import app.nav.NavConfig;
import app.session.Session;
import track.Track;
import game.engine.GameEngine;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GPS模块
 * 
 * 状态机握手：GPS_STATUS_UNKNOWN = 0, GPS_STATUS_QOK = 1, GPS_STATUS_ROK = 2,
 * GPS_STATUS_QVERSION = 3 // 查询版本, GPS_STATUS_VERSION_OK = 4,
 * GPS_STATUS_SYN = 10 // 发送同步, GPS_STATUS_SYN_OK = 11,
 * GPS_STATUS_SYN_FAILD = 12, GPS_STATUS_FORWARD = 100
 * 
 */
public class BluetoothGpsModule extends BaseModule implements Task, GpsService.FixSource {
	/**
	 * workMode takes modeIdle, modeInvalid or WORK_MODE_ENABLED, and the last has the same value
	 * as modeOn; isReady is true only for 1.
	 */
	final int modeIdle = 0, modeOn = 1, modeInvalid = -1;

	/**
	 * 工作模式 0：默认状态 1：模块可用
	 */
	int workMode = modeInvalid;
	/** 是否有未完成的命令 */
	volatile boolean sendingNav = false;
	/**
	 * sendingNav, pendingPoll and pendingReset are each cleared by tick, which sends one version
	 * query once DeviceService for this module is not busy.
	 */
	volatile boolean pendingPoll = false;
	volatile boolean pendingReset = false;
	/** 是否已查询过版本 */
	volatile boolean versionQueried = false;
	boolean flagA = false;
	/**
	 * onOpened replaces this thread after flagging the old one to stop, and onStopped clears it;
	 * isReaderStopped reports only whether it is null.
	 */
	volatile ReaderThread readerThread;
	/**
	 * Every writer and copyFix lock on this object, so readers see the fields of one update
	 * together.
	 */
	volatile FlightData fix = new FlightData(FlightData.KIND_RECEIVER);

	/**
	 * Set when ROK is applied in tick and cleared by onStart; the device menu and onStopped both
	 * check it.
	 */
	volatile boolean syncing = false;
	/** 状态机状态 */
	private volatile int handshake = 0;
	/** Link state for the map's Bluetooth button; null while closed. */
	public volatile DeviceState state = null;
	/**
	 * Created on the first SYN, restarted on later ones, and dropped by handleModeOk.
	 */
	volatile MagicSyncTask magicSync = null;
	/**
	 * Keyed by (system << 16) | prn, so system 2 with prn 5 gives 131077; findSatellite and
	 * removeStaleSatellites build the same key.
	 */
	public Hashtable<Integer, Satellite> satellitesById = new Hashtable<Integer, Satellite>();
	public Vector<Satellite> satelliteList = new Vector<Satellite>();

	public Vector<DeviceEventListener> listeners = new Vector<DeviceEventListener>();
	/**
	 * Replaced by parseSession and cleared by onClosed; handleStateSync reads session.oipMode
	 * without a null check.
	 */
	public volatile DeviceInfo session = null;
	/**
	 * Time of the last sendDestAndTrace; both tick and checkSyncTimeout limit that call to once
	 * per 10 s.
	 */
	volatile long lastAssistCheck = 0L;

	/**
	 * Stamped by startWorking and by enabling the work mode while tracking; isRecent allows 3 s
	 * and the QOK fallback in tick allows 2 s.
	 */
	public volatile long lastActivity = 0;

	public volatile long startTime = System.currentTimeMillis();
	/**
	 * Runs of consecutive valid and invalid fixes; each resets the other, and canPublish needs
	 * more than 10 in a row.
	 */
	public int okCount = 0;
	public int failCount = 0;

	public long lastFixTime = 0;
	/** When the altitude was last set (ms), for the climb rate. */
	long altitudeTime = 0;
	public int fixCount = 0;
	/**
	 * Start of the window that checkSyncTimeout measures while the handshake is still UNKNOWN or
	 * QOK.
	 */
	volatile long lastUpdateTime = System.currentTimeMillis();
	public volatile Hashtable<Integer, PayloadCodec> pendingPackets = new Hashtable<Integer, PayloadCodec>();

	/**
	 * Chooses between SYN and SYN_OK after the version reply, and decides whether handleModeOk
	 * runs onConnected.
	 */
	boolean assistEnabled = true;
	volatile boolean tracking = false;
	boolean okFlag = true;
	boolean autoSwitch = true;
	/**
	 * A concurrent queue, so setState may be called from any thread while tick drains it on the
	 * task tick.
	 */
	Queue<Integer> commandQueue = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Time the last queued state was taken from the queue; the QOK fallback in tick waits 5 s
	 * after it.
	 */
	long lastTickTime = System.currentTimeMillis();
	/**
	 * navIds lists constellation systems in the order addSatellite first meets them, navIndex is
	 * its last used slot, and navCount is the slot used to resolve constellation 78 in
	 * markSatelliteSeen.
	 */
	int navCount = 0;
	int navIndex = 0;
	int navIds[] = new int[8];

	/**
	 * 构建模块
	 * 
	 * @param name
	 *            名字
	 * @param address
	 *            地址
	 */
	public BluetoothGpsModule(String name, String address, boolean enableAgps) {
		super(name, address);
		assistEnabled = enableAgps;
	}

	public void sendLowPowerStop() {
		sendCommand("$GPSLP,1\r\n"); // 低功耗结束包
	}

	public void sendQueryLocation(int flag) {
		sendCommand("$GPSQLOC," + flag + ",\r\n");
	}

	@Override
	public void writeRaw(byte[] buffer, int offset, int length) {
		super.writeRaw(buffer, offset, length);
	}

	/**
	 * Converts the string parts with Format.toByteArrays and then follows the same path as
	 * sendNavData.
	 */
	public void sendNavDataWithCt(final byte[] data, int edpType, String[] parts) {
		sendNavData(data, edpType, Format.toByteArrays(parts));
	}

	/**
	 * 添加监听者
	 * 
	 * @param listener
	 */
	public void addListener(DeviceEventListener listener) {
		// A listener is added only once, so repeat registration does not double its callbacks.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * 发送导航数据
	 * 
	 * @param data
	 * @param edpType
	 * @param content
	 */
	public void sendNavData(final byte[] data, int edpType, byte[][] content) {
		// Data at or over 65528 bytes only shows a message, and sendingNav is left untouched in
		// that case.
		if (data.length >= 65528) {
			GameEngine.showMessage(GameEngine.getString(1158));
			return;
		}
		// The flag makes tick send a version query once the DeviceService transfers finish.
		sendingNav = true;
		DeviceService service = DeviceService.forDevice(this);
		if (edpType == 0)
			service.send("GPSNAV", null, data, GameEngine.getString(1339), false);
		else
			service.send("GPSNAB", null, data, GameEngine.getString(1340), false);

		if (content != null)
			for (int i = 0; i < content.length; i++) {
				if (content[i] == null)
					continue;

				// Each part's index carries the type in bit 7, so type 1 with part 2 gives 130; a
				// null part is skipped but keeps its index.
				service.send("GPSNCT", (edpType << 7) | i, content[i], GameEngine.getString(396), false);
			}

	}

	public void addSatellite(final Satellite satellite) {
		// After resetNavIndex, satellites of systems A, A, B fill navIds[0] = A and navIds[1] = B,
		// leaving navIndex at 1; a change of system is the only thing that opens a new slot.
		if (this.navIndex == -1) {
			this.navIds[++this.navIndex] = satellite.system;
		} else if (this.navIds[this.navIndex] != satellite.system) {
			this.navIds[++this.navIndex] = satellite.system;
		}
		// The map entry is replaced on every call, while the list gains the satellite only when it
		// does not already contain it.
		this.satellitesById.put((satellite.system << 16) | satellite.prn, satellite);
		synchronized (this.satelliteList) {
			if (!this.satelliteList.contains(satellite)) {
				this.satelliteList.add(satellite);
				// Sorted ascending by the same (system << 16) | prn key that the map uses, so the
				// list groups satellites by system.
				Collections.sort(this.satelliteList, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Satellite a = (Satellite) o1;
						Satellite b = (Satellite) o2;
						int k1 = (a.system << 16) | a.prn;
						int k2 = (b.system << 16) | b.prn;
						return k1 - k2;
					}
				});
			}
		}
	}

	public void sendAssistData(int key, byte[] data) {
		if (data.length >= 65536)
			return;
		// A 12-byte header holds a fixed marker, the key and the payload length, so 6000 bytes of
		// data become a 6012-byte packet; data of 65536 bytes or more is dropped without a
		// message.
		byte[] newData = new byte[data.length + 12];
		// 添加头
		Format.putInt(newData, 0, 0x414C5040);
		// 添加key
		Format.putInt(newData, 4, key);
		// 长度
		Format.putInt(newData, 8, data.length);
		// copy数据
		System.arraycopy(data, 0, newData, 12, data.length);
		DeviceService service = DeviceService.forDevice(this);

		// A GPSALP transfer already known to DeviceService blocks a new one, and index 0 picks a
		// different message from a later position.
		int index = service.indexOf("GPSALP");
		if (index == -1)
			service.send("GPSALP", null, newData, "AGPS", false);
		else
			GameEngine.showMessage(GameEngine.getString(1230)
					+ GameEngine.getString(index == 0 ? 932 : 933));
	}

	public void markSatelliteSeen(int constellationId, int svid) {
		// Constellation 78 is resolved through navIds at slot navCount, which the caller moves
		// with incrementCounter and resetCounter.
		if (constellationId == 78) {
			constellationId = this.navIds[this.navCount];
		}
		Satellite satellite = this.findSatellite(constellationId, svid);
		if (satellite != null) {
			satellite.seenAt = System.currentTimeMillis();
		}
	}

	/**
	 * 同步GPS时钟
	 */
	public void sendTimeVoc() {
		sendCommand("$GPVOC," + (System.currentTimeMillis() / 1000) + ",\r\n");
	}

	/**
	 * Called from tick when FORWARD is queued, and its result decides whether handshake moves to
	 * FORWARD.
	 */
	boolean checkSyncTimeout() {
		switch (handshake) {
		case GPS_STATUS_UNKNOWN:
		case GPS_STATUS_QOK:
			// A zero start is stamped and then followed by an OK query.
			if (lastUpdateTime == 0)
				lastUpdateTime = System.currentTimeMillis();
			else {
				// More than 10 s since lastUpdateTime gives true; up to 5 s or from 9 s on gives
				// false with nothing sent; between 5 and 9 s, for example at 7 s, one OK query
				// goes out and the result is false.
				if (System.currentTimeMillis() - lastUpdateTime > 10000) {
					return true;
				} else if (System.currentTimeMillis() - lastUpdateTime <= 5000
						|| System.currentTimeMillis() - lastUpdateTime >= 9000)
					return false;
			}
			sendOkQuery();
			break;

		case GPS_STATUS_VERSION_OK:
			return workMode == WORK_MODE_ENABLED;

		case GPS_STATUS_SYN_OK:
			return true;

		}

		// Reached from the other states; only an already forwarding handshake can send the
		// destination and trace here, at most every 10 s.
		if (handshake == GPS_STATUS_FORWARD && session != null && session.supportsTrace()
				&& System.currentTimeMillis() - lastAssistCheck > 10000
				&& (GameEngine.getTrackManager().isTracking() || GameEngine.getMap()
						.hasDestination())) {
			lastAssistCheck = System.currentTimeMillis();
			sendDestAndTrace();
		}

		return false;
	}

	public void resetCounter() {
		this.navCount = 0;
	}

	/**
	 * Its result is not read by tick, so a queued SYN_OK always becomes the current state.
	 */
	boolean handleModeOk() {
		setWorkMode(WORK_MODE_ENABLED);
		magicSync = null;
		if (assistEnabled)
			onConnected();

		// Names starting with MR6 or MR7 have their output turned straight back off after the link
		// is enabled.
		if (name.startsWith("MR6") || name.startsWith("MR7"))
			this.stopWorking();
		return true;
	}

	public void resetNavIndex() {
		this.navIndex = -1;
	}

	/**
	 * Runs when VERSION_OK is applied; a false result leaves handshake where it was.
	 */
	boolean handleStateSync() {
		GameEngine.getGpsManager().notifySourceChanged(this);
		versionQueried = false;
		for (int i = 0; i < listeners.size(); i++) {
			(listeners.get(i)).onDeviceInfo(this,
					this.session);
		}
		if (workMode == modeIdle) {

			// While idle, session must already be set, since its oipMode decides whether the OIP
			// command goes out.
			if (this.session.oipMode != 0)
				sendOip();

			// From UNKNOWN, ROK or QVERSION the next step is queued, SYN when assist is on and
			// SYN_OK otherwise; an idle module in any other state returns false.
			if (this.handshake == GPS_STATUS_UNKNOWN || this.handshake == GPS_STATUS_ROK
					|| handshake == GPS_STATUS_QVERSION) {
				setState(assistEnabled ? GPS_STATUS_SYN : GPS_STATUS_SYN_OK);
				return true;
			}
		}

		else {
			// A module that is not idle skips synchronisation and goes straight to forwarding.
			setState(GPS_STATUS_FORWARD);
			return true;
		}
		return false;
	}

	public void sendStatus(String status) {
		sendCommand("$GPSTAT," + status + ",R,ADCG\r\n");
	}

	/**
	 * Mirrors the mode into the map's DeviceState, which is a no-op before open and after close.
	 */
	void setWorkMode(int mode) {
		this.workMode = mode;
		updateDeviceState();
		if (mode == WORK_MODE_ENABLED && this.tracking)
			this.lastActivity = System.currentTimeMillis();
		GameEngine.logWarning("changeWorkMode to " + mode);
	}

	public void sendVdData(byte[] data, int offset, int length) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write("$GPTVD,".getBytes("UTF-8"));
			int i = 0;
			for (i = 0; i < length; i++) {
				// Backslash, CR and LF each get a backslash in front, so bytes 'a','\n' become
				// 'a','\\','\n', and only the final CRLF ends the line.
				byte b = data[i + offset];
				if (b == '\\' || b == '\r' || b == '\n')
					stream.write('\\');
				stream.write(b);
			}
			stream.write('\r');
			stream.write('\n');
			byte[] newData = stream.toByteArray();
			stream.close();
			writeRaw(newData, 0, newData.length);
		} catch (Exception e) {
			GameEngine.showMessage(GameEngine.audioHost.describe());
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onConnected; it returns early without a session, without assist support or type,
	 * with a negative device version, or when the GAM preference is not 1.
	 */
	void checkAssistData() {
		if (session == null)
			return;

		if (!session.supportsAssist() || session.assistType() == null)
			return;
		if (session.assistVersion < 0)
			return;

		if (PrefUtils.getInt("GAM", 1) != 1)
			return;

		String keyName = session.assistType();
		String keyTime = session.assistType() + "V";
		byte[] versionData = Format.readFile(keyTime);
		int localVersion = 0;
		if (versionData != null)
			localVersion = Format.readInt(versionData, 0);

		// lastDownloadTime is static, so across every module one download per hour is allowed,
		// measured against GameEngine.startMillis; otherwise the cached file is used.
		if (GameEngine.isStarted()
				&& GameEngine.startMillis - BluetoothGpsModule.lastDownloadTime > 3600000) {

			// The session is kept for the reply: a close meanwhile clears the field. The data is
			// then stored, and sent only while the module is open.
			final DeviceInfo session = this.session;
			HttpCallback callback = new HttpCallback() {

				@Override
				public void onResponse(HttpResponse object) {
					String keyName = session.assistType();
					String keyTime = keyName + "V";
					byte[] versionData = Format.readFile(keyTime);
					int localVersion = 0;
					if (versionData != null)
						localVersion = Format.readInt(versionData, 0);

					// On a good reply with a positive version different from the stored one, the
					// version file is written before the data file.
					if (object.ok) {
						BluetoothGpsModule.lastDownloadTime = GameEngine.startMillis;
						JsonObject json = object.getJson();
						int version = json.getInt("RESULT");
						// 同步版本号
						if (version > 0 && version != localVersion) {
							byte[] assistData = json.getBytes("DATA");
							byte[] timeData = new byte[4];
							Format.putInt(timeData, 0, version);
							Format.writeFile(keyTime, timeData);
							Format.writeFile(keyName, assistData);

						}
					}

					// The stored version is read again, since the reply may just have replaced it.
					// It counts as a time in seconds: "alp" data expires 24 h after it and other
					// types after 7 days, so version 1000000 of "alp" is sent only before second
					// 1086400.
					localVersion = 0;
					versionData = Format.readFile(keyTime);
					if (versionData != null)
						localVersion = Format.readInt(versionData, 0);
					if (localVersion <= 0 || BluetoothGpsModule.this.session == null || session.assistVersion == localVersion)
						return;
					// 有效期判断
					if (System.currentTimeMillis() / 1000 >= (keyName.equals("alp") ? 24 : 24 * 7)
							* 3600 + localVersion)
						return;

					// 读取ref
					byte[] assistData = Format.readFile(keyName);
					if (assistData != null && assistData.length > 5000)
						sendAssistData(localVersion, assistData);
				}
			};
			// "ano" and every other type use two download calls, both given the device model,
			// serial and stored version.
			if (session.assistType().equals("ano"))
				AssistService.downloadAno(0L, session.model, session.serial, localVersion, callback);
			else
				AssistService.downloadAlp(0L, session.model, session.serial, localVersion, callback);

		} else {

			// 有效期判断
			if (localVersion <= 0 || session.assistVersion == localVersion)
				return;
			// 有效期判断
			if (System.currentTimeMillis() / 1000 >= (keyName.equals("alp") ? 24 : 24 * 7) * 3600
					+ localVersion)
				return;

			// 读取ref
			byte[] assistData = Format.readFile(keyName);
			// The cached data is sent only if it is newer than the device's, not expired, and over
			// 5000 bytes.
			if (assistData != null && assistData.length > 5000)
				sendAssistData(localVersion, assistData);

		}

	}

	public void sendRvdData(byte[] data, int offset, int length) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write("$GPRVD,".getBytes("UTF-8"));
			int i = 0;
			for (i = 0; i < length; i++) {
				byte b = data[i + offset];
				if (b == '\\' || b == '\r' || b == '\n')
					stream.write('\\');
				stream.write(b);
			}
			stream.write('\r');
			stream.write('\n');
			byte[] newData = stream.toByteArray();
			stream.close();
			writeRaw(newData, 0, newData.length);
		} catch (Exception e) {
			GameEngine.showMessage(GameEngine.audioHost.describe());
			e.printStackTrace();
		}
	}

	public void onSessionChanged() {
		// Sessions with linkType 3 are ignored here; trackMode 1 or autoConnect restores recording
		// when not tracking and stops it when recording.
		if (this.session != null && this.session.linkType != 3) {
			if (this.session.trackMode == 1 || this.session.autoConnect) {
				if (!GameEngine.getTrackManager().isTracking()) {
					GameEngine.getTrackManager().restoreRecording();
				} else if (GameEngine.getTrackManager().isRecording()) {
					GameEngine.getTrackManager().stopRecording();
				}
			}
			for (int i = 0; i < listeners.size(); i++) {
				(listeners.get(i)).onDeviceInfo(this, this.session);
			}
			if (GameEngine.mapView != null) {
				GameEngine.mapView.setAutoConnect(this.session.autoConnect);
				GameEngine.mapView.refresh();
			}
		}
	}

	/**
	 * Only raises the flag; tick answers it with one version query once DeviceService is idle.
	 */
	public void requestReset(boolean autoConnect) {
		pendingReset = true;
	}

	public void removeStaleSatellites() {
		int i;
		// This walks backwards so that removing an entry does not shift entries not yet visited.
		// Staleness uses the satellite's time with a 4 s limit.
		for (i = this.satelliteList.size() - 1; i >= 0; --i) {
			Satellite satellite = this.satelliteList.get(i);
			if (System.currentTimeMillis() - satellite.time > 4000) {
				synchronized (this.satelliteList) {
					this.satelliteList.remove(i);
				}
				this.satellitesById.remove(Integer.valueOf((satellite.system << 16) | satellite.prn));
				GameEngine.logWarning("Remove Satellite " + (char) satellite.system + " "
						+ satellite.prn);
			}
		}
	}

	/**
	 * Sets the three values under the fix lock, so copyFix never sees a mix of old and new ones.
	 */
	public void updateFix(int fixQuality, double hdop, int satellites) {
		synchronized (this.fix) {
			this.fix.fixQuality = fixQuality;
			this.fix.hdop = hdop;
			this.fix.satellites = satellites;
		}
	}

	void sendBufferQuery() {
		sendCommand("$GPSBUF,\r\n");
	}

	public void updateCounters(int visibleCount, int viewCount, int usedCount) {
		synchronized (this.fix) {
			this.fix.visibleCount = visibleCount;
			this.fix.viewCount = viewCount;
			this.fix.usedCount = usedCount;
		}
	}

	/**
	 * Unknown codes fall back to a localized string, which keeps log lines readable.
	 */
	String stateName(int state) {
		switch (state) {
		case GPS_STATUS_UNKNOWN:
			return "GPS_STATUS_UNKNOWN";
		case GPS_STATUS_QOK:
			return "GPS_STATUS_QOK";
		case GPS_STATUS_ROK:
			return "GPS_STATUS_ROK";
		case GPS_STATUS_QVERSION:
			return "GPS_STATUS_QVERSION";
		case GPS_STATUS_VERSION_OK:
			return "GPS_STATUS_VERSION_OK";
		case GPS_STATUS_SYN:
			return "GPS_STATUS_SYN";
		case GPS_STATUS_SYN_OK:
			return "GPS_STATUS_SYN_OK";
		case GPS_STATUS_SYN_FAILD:
			return "GPS_STATUS_SYN_FAILD";
		case GPS_STATUS_FORWARD:
			return "GPS_STATUS_FORWARD";
		}

		return GameEngine.getString(56);
	}

	/**
	 * This does not change state directly. It queues the request, and tick applies it later. handshake
	 * keeps its old value until then, even when handlers call this during a tick.
	 */
	public void setState(int newState) {
		GameEngine.logWarning(" GPS newState=" + newState + " old=" + handshake);
		this.commandQueue.add(newState);
	}

	public long getLastUpdate() {
		return this.lastUpdateTime;
	}

	/**
	 * Splits the message on commas into a new DeviceInfo, then refreshes DeviceState and runs
	 * onSessionChanged before returning it.
	 */
	public DeviceInfo parseSession(final String msg) {
		String[] parts = Format.split(msg, ',');
		session = new DeviceInfo(parts);
		updateDeviceState();
		onSessionChanged();
		return session;

	}

	public Satellite findSatellite(int system, int prn) {
		return this.satellitesById.get(((system << 16) | prn));
	}

	public void updateLocation(boolean valid, long timestamp, double latitude, double longitude,
			double speed, int heading, double accuracy) {
		synchronized (this.fix) {
			// A heading of -1 (no course) keeps the last one.
			fix.valid = valid;
			fix.timestamp = timestamp;
			fix.receivedAt = GameEngine.startMillis;
			fix.latitude = latitude;
			fix.longitude = longitude;
			fix.speed = speed;
			if (heading != -1)
				this.fix.heading = heading;
			fix.accuracy = accuracy;
			fix.precision = (int) accuracy;
			fix.updateVelocity();
		}
		// A valid fix lengthens the run and stamps lastFixTime; an invalid one zeroes okCount, so
		// publishing needs a new run of more than 10.
		if (valid) {
			this.okCount += 1;
			this.failCount = 0;
			this.lastFixTime = GameEngine.startMillis;
			++this.fixCount;
		} else {
			++this.failCount;
			okCount = 0;
		}
		// Published outside the fix lock; with tracking on, the 11th valid fix in a row is the
		// first one forwarded if it is still fresh.
		if (this.tracking && canPublish()) {
			GameEngine.getGpsManager().onFix(this.fix, this);
		}
	}

	/**
	 * Copies under the list lock, so the caller gets a snapshot it can use without locking.
	 */
	public void copySatellites(Vector<Satellite> list) {
		synchronized (satelliteList) {
			list.addAll(satelliteList);
		}
	}

	public void updateTime(long timestamp) {
		synchronized (fix) {
			fix.timestamp = timestamp;
		}
		if (this.tracking) {
			GameEngine.getGpsManager().onTimeSync(timestamp, true, false, this);
		}
	}

	public boolean isRecent() {
		return System.currentTimeMillis() - lastActivity < 3000;

	}

	/**
	 * The previous altitude time is passed in before it is replaced, so FlightData can relate the
	 * change to elapsed time.
	 */
	public void setAltitude(double altitude) {
		synchronized (fix) {
			long now = System.currentTimeMillis();
			this.fix.updateAltitude(altitude, now, altitudeTime);
			altitudeTime = now;
		}
	}

	public void incrementCounter() {
		navCount += 1;
	}

	public void showMenu() {
		if (!isReady()) {
			GameEngine.showMessage(GameEngine.getString(387));
			return;
		}
		ModalPanel menu = new ModalPanel(GameEngine.getString(388));
		// Without syncing or a session, the menu offers only the test page.
		if (!this.isSyncing() || this.session == null) {
			menu.addPanel(GameEngine.getString(394), new DeviceTestPage(true), true);
			GameEngine.bindDisplay(menu);
			return;
		}

		menu.addPanel(GameEngine.getString(389), new DeviceSettingsPanel(this), true);

		// Names starting with MR6 or MR7 get the test page, a debug page when settings.mode is 1,
		// and a forward list for MR61 and MR7; the others get pages by the session's features.
		if (!session.model.startsWith("MR6") && !session.model.startsWith("MR7")) {
			if (session.hasSettings() || session.supportsNav()) {
				if (session.model.startsWith("MR5"))
					menu.addPanel(GameEngine.getString(929), new PibListScreen(this),
							false);
				if (session.hasVersionInfo())
					menu.addPanel(GameEngine.getString(390), new DeviceInfoScreen(this),
							false);
				if (session.supportsNav())
					menu.addPanel(GameEngine.getString(391), new GpsSettingsScreen(this),
							false);

				if (session.model.startsWith("MR4")) {
					menu.addPanel(GameEngine.getString(392), new SettingsPage(this), false);
				}

				if (session.model.startsWith("MR"))
					menu.addPanel(GameEngine.getString(393), new MainMenuScreen(this), false);
				else
					menu.addPanel(GameEngine.getString(394), new DeviceTestPage(true), false);
			} else {
				menu.addPanel(GameEngine.getString(394), new DeviceTestPage(true), false);
			}
		} else {
			menu.addPanel(GameEngine.getString(394), new DeviceTestPage(true), false);
			if (GameEngine.settings.mode == 1)
				menu.addPanel("MR Test", new MrTestPage(this), false);
			if (session.model.startsWith("MR61") || session.model.startsWith("MR7"))
				menu.addPanel("转发列表", new ForwardListScreen(this), false); // 转发列表
		}

		GameEngine.bindDisplay(menu);
		// The version query asks the device for fresh details while the menu is shown.
		sendVersionQuery();

	}

	public boolean isSyncing() {
		return this.syncing;
	}

	void startMagicSync() {
		GameEngine.logWarning("start magic syn");
		if (magicSync == null)
			magicSync = new MagicSyncTask(this);
		else
			magicSync.restart();
	}

	public boolean isReaderStopped() {
		return readerThread == null;
	}

	/**
	 * Counters are reset, so publishing resumes only after more than 10 new valid fixes.
	 */
	public void startWorking() {
		this.tracking = true;
		this.startTime = System.currentTimeMillis();
		this.lastActivity = System.currentTimeMillis();
		this.okCount = 0;

		this.failCount = 0;
		sendCommand("$GPOUT,1,ADCG\r\n");

	}

	/**
	 * A fix counts as fresh only while valid and received within the last 2 s.
	 */
	public boolean isFixFresh() {
		return this.fix.valid && System.currentTimeMillis() - this.fix.receivedAt < 2000;
	}

	/**
	 * Runs from handleModeOk when assist is enabled; it turns on trace while recording, uploads
	 * navigation data, then checks assist data.
	 */
	void onConnected() {

		if (GameEngine.getTrackManager().isTracking() && session != null)
			enableTrace();
		if (GameEngine.getIntSetting("NAUN", 1) == 1 && session != null && session.supportsNav()) {
			byte[] data = Session.current().getData();
			// Only a length different from the one the device reports starts an upload, and the
			// new length is recorded so the next connect skips it.
			if (data != null && session.navDataLength != data.length) {

				if (data.length >= 65528) {
					GameEngine.showMessage(GameEngine.getString(1158));
				} else {
					sendNavDataWithCt(data, 0, Session.current().fileParts);
					this.session.navDataLength = data.length;
				}
			}
		}
		checkAssistData();
	}

	public boolean canPublish() {
		return this.isFixFresh() && this.okCount > 10;
	}

	public void stopWorking() {
		this.okCount = 0;
		this.failCount = 0;
		this.tracking = false;
		sendCommand("$GPOUT,0,ADCG\r\n");
	}

	public boolean isAgpsEnabled() {
		return this.session != null && this.session.agpsEnabled && session.linkType != 3;

	}

	public boolean isInCommand() {
		return this.handshake == GPS_STATUS_SYN;
	}

	/**
	 * Uses the platform default charset, and a write failure shows a message instead of reaching
	 * the caller.
	 */
	public void sendCommand(String command) {
		try {
			byte[] data = command.getBytes();
			writeRaw(data, 0, data.length);
		} catch (Exception e) {
			GameEngine.showMessage(GameEngine.audioHost.describe());
			e.printStackTrace();
		}
	}

	@Override
	public boolean isReady() {
		return this.workMode == WORK_MODE_ENABLED;
	}

	public void sendBytes(byte[] bytes) {
		sendBytesSafe(bytes, 0, bytes.length);
	}

	public void sendBytesSafe(byte[] bytes, int offset, int length) {
		try {
			writeRaw(bytes, offset, length);
		} catch (Exception e) {
			GameEngine.showMessage(GameEngine.audioHost.describe());
			e.printStackTrace();
		}
	}

	public FlightData copyFix(FlightData dest) {
		synchronized (this.fix) {
			dest.copyFrom(this.fix);
		}
		return dest;
	}

	public void removeListener(DeviceEventListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Latitude and longitude are scaled by 100000 and truncated, so 31.234567 becomes 3123456, and
	 * speed is scaled by 10.
	 */
	public void sendLocation(FlightData loc) {
		sendCommand("$GPLOC," + loc.timestamp + "," + ((int) (loc.latitude * 100000)) + ","
				+ (int) (loc.longitude * 100000) + "," + loc.fixQuality + "," + (int) (loc.speed * 10) + ","
				+ (int) loc.heading + "," + loc.satellites + "," + (int) loc.accuracy + ",OK\r\n");
	}

	public void sendNavQuery(int flag) {
		sendCommand(flag == 0 ? "$GPSCNAV,\r\n" : "$GPSCNAB,\r\n");
	}

	public void sendAlmanacQuery() {
		sendCommand("$GPALV\r\n");

	}

	public void sendBand(int band) {
		sendCommand("$GPBAND," + band + "\r\n");
	}

	/**
	 * Removes the task, invalidates the mode, releases DeviceService and then tells every
	 * listener.
	 */
	@Override
	protected void onStop() {
		GameEngine.removeTask(this);
		setWorkMode(modeInvalid);
		DeviceService.release(this);
		for (int i = 0; i < listeners.size(); i++) {
			(listeners.get(i)).onDisconnected();
		}
	}

	public void clearTrace() {
		sendCommand("$TRCLR,ADCG\r\n");
	}

	/**
	 * Does nothing unless runState is 1.
	 */
	@Override
	public void tick() {
		if (this.runState != 1) {
			return;
		}
		// Transitions queued by setState take effect here, on the task tick. handshake changes only
		// when the handler leaves success true and the value differs from the current one.
		Integer newState = this.commandQueue.poll();
		// Only one queued state is handled per tick, so ROK queueing QVERSION takes effect on a
		// later tick.
		if (newState != null) {
			boolean success = true;
			this.lastTickTime = System.currentTimeMillis();
			switch (newState) {
			case GPS_STATUS_QOK:
				// QOK is accepted only from UNKNOWN, and ROK only from UNKNOWN or QOK; a rejected
				// code leaves handshake unchanged.
				if (this.handshake != GPS_STATUS_UNKNOWN) {
					success = false;
					break;
				}
				sendCommand("$GPSQOK,\r\n");
				break;
			case GPS_STATUS_ROK:
				if (this.handshake == GPS_STATUS_UNKNOWN || this.handshake == GPS_STATUS_QOK) {
					this.syncing = true;
					this.setState(GPS_STATUS_QVERSION);
				} else {
					success = false;
				}
				break;
			case GPS_STATUS_QVERSION:
				this.sendVersionQuery();
				break;
			case GPS_STATUS_VERSION_OK:
				success = this.handleStateSync();
				break;
			case GPS_STATUS_FORWARD:
				success = this.checkSyncTimeout();
				break;
			case GPS_STATUS_SYN:
				this.startMagicSync();
				break;
			case GPS_STATUS_SYN_OK:
				this.handleModeOk();
				break;
			case GPS_STATUS_SYN_FAILD:
				break;
			default:
				success = false;
				break;
			}

			// Codes outside the known set hit the default branch and are dropped.
			if (success && newState != this.handshake) {
				GameEngine.logWarning("Bluetooth(" + this.name + ") State : "
						+ this.stateName(this.handshake) + " ->  " + this.stateName(newState));
				this.handshake = newState;
			}

		}
		// When stuck in QOK for over 5 s while the device was active in the last 2 s, the
		// handshake jumps straight to FORWARD and the link is enabled.
		if (this.handshake == GPS_STATUS_QOK
				&& System.currentTimeMillis() - this.lastTickTime > 5000
				&& System.currentTimeMillis() - this.lastActivity < 2000) {
			this.lastTickTime = System.currentTimeMillis();
			this.handshake = GPS_STATUS_FORWARD;
			this.setWorkMode(WORK_MODE_ENABLED);
		}

		// All three flags are answered by one version query and cleared together.
		if ((sendingNav || pendingPoll || pendingReset)
				&& !DeviceService.forDevice(this).isBusy()) {
			sendVersionQuery();
			sendingNav = false;
			pendingReset = false;
			pendingPoll = false;
		}

		// Destination and trace are re-sent every 10 s while recording or while the map has a
		// destination.
		if (session != null && session.supportsTrace()
				&& System.currentTimeMillis() - lastAssistCheck > 10000
				&& (GameEngine.getTrackManager().isTracking() || GameEngine.getMap()
						.hasDestination())) {
			lastAssistCheck = System.currentTimeMillis();
			sendDestAndTrace();
		}

	}

	public void sendQpib(int pib, int offset) {
		sendCommand("$GPQPIB," + pib + "," + offset + ",\r\n");
	}

	public void sendQml() {
		sendCommand("$GPQML," + (System.currentTimeMillis() / 1000) + " \r\n");
	}

	public void sendHotLoad() {
		sendCommand("$GPSHL," + (System.currentTimeMillis() / 1000) + ",\r\n");
	}

	@Override
	public void onStart() {
		// Every link-up, a reconnect too, starts the handshake from the beginning.
		this.handshake = GPS_STATUS_UNKNOWN;
		this.syncing = false;
		setWorkMode(modeIdle);
		// The OK query goes out on the next tick, when QOK leaves the queue.
		setState(GPS_STATUS_QOK);
	}

	public void sendOkQuery() {
		sendCommand("$GPSQOK,*\r\n");
	}

	public void sendOip() {
		sendCommand("$GPOIP,"
				+ ((NavConfig.getInstance().isEnabled()) ? ("1,ABCD") : "0,0") + "\r\n");
	}

	public void enableTrace() {
		sendNcfg("TRE,1", false);
	}

	public void disableTrace() {
		sendNcfg("TRE,0", false);
	}

	@Override
	protected void onStopped() {
		try {
			// While syncing, a buffer query goes out and 100 ms pass before the reader thread is
			// flagged to stop.
			if (syncing) {
				try {
					sendBufferQuery();
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (readerThread != null) {
				readerThread.stopRequested = true;
				readerThread = null;
			}
			GameEngine.getGpsManager().removeDevice(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * TRL carries the track total times 1000, TRT a slice of the whole series, and DEST the number
	 * of points after the destination.
	 */
	public void sendDestAndTrace() {
		String status = "";
		if (GameEngine.getTrackManager().isTracking()) {
			Series series = GameEngine.getTrackManager().getRecorder().series;
			status = "TRL," + (int) (series.getTotal() * 1000) + ",TRT,"
					+ series.getSlice(0, series.size() - 1);
		}
		if (GameEngine.getMap().hasDestination()) {
			Track track = Session.current().track;
			int offset = 65535;
			// With 200 points and destIndex 150 the offset is 49; no destination index leaves
			// 65535, and the 16-bit mask holds the value in that range.
			if (track.destIndex != Integer.MAX_VALUE)
				offset = 0xffff & (track.series.size() - 1 - track.destIndex);
			if (!status.equals(""))
				status += ",";
			status += "DEST," + offset;
		}

		if (!status.equals(""))
			sendStatus(status);
	}

	@Override
	protected void onOpened(boolean success) {
		if (success) {
			// The old reader is only flagged, and a new one starts at once.
			if (this.readerThread != null)
				this.readerThread.stopRequested = true;
			this.state = new DeviceState();
			this.readerThread = new ReaderThread(this);
			this.readerThread.start();
			DeviceService.release(this);
			// handshake is reset directly here, bypassing the queue in tick.
			this.handshake = GPS_STATUS_UNKNOWN;
		}
		// setWorkMode runs after DeviceState is created, so the new state gets the link and mode
		// at once.
		setWorkMode(success ? modeIdle : modeInvalid);
	}

	public void sendVersionQuery() {
		versionQueried = true;
		sendCommand("$GPSQVER," + (System.currentTimeMillis() / 1000) + ",\r\n");
	}

	/**
	 * Zeroing okCount makes publishing wait for a new run of valid fixes, and the task is posted
	 * back to the engine.
	 */
	@Override
	public void onReset() {
		okCount = 0;
		GameEngine.post(this);
	}

	public void sendUpgradeQuery() {
		sendCommand("$GPSQUPG,\r\n");
	}

	public void sendReset() {
		sendCommand("$GPRST," + (System.currentTimeMillis() / 1000) + ",\r\n");
	}

	public void sendConfig(int mode, int rangeTime, int uid, int distanceClass, int wakeUpTime, int dwellEnabled) {
		// The settings mode goes first and rangeTime comes before mode, which is not the parameter
		// order.
		sendCommand("$GPSCFG," + GameEngine.settings.mode + "," + rangeTime + "," + mode
				+ "," + uid + "," + distanceClass + "," + wakeUpTime + "," + dwellEnabled + ",R,ADCG\r\n");
	}

	@Override
	public void onClosed() {
		super.onClosed();
		// setWorkMode still sees DeviceState here, so the map gets the invalid mode before the
		// state is dropped.
		this.handshake = GPS_STATUS_UNKNOWN;
		setWorkMode(modeInvalid);
		this.session = null;
		this.state = null;
		GameEngine.getGpsManager().notifySourceChanged(this);
	}

	/** connected: the link works; mode: the work mode; status: the unit's reported state. */
	void updateDeviceState() {
		DeviceState s = this.state;
		if (s == null)
			return;
		s.connected = this.linkUp;
		s.mode = this.workMode;
		s.status = this.session == null ? 0 : this.session.state;
	}

	public void sendNcfg(String params, boolean resetAfter) {
		sendCommand("$GPSNCFG," + params + ",R,ADCG\r\n");
	}

	public void sendRsc(String params) {

		sendCommand("$GPRSC," + params + ",Northwind\r\n");
	}

	/**
	 * Handshake codes; values between them, such as 5 or 50, are rejected by the default branch in
	 * tick.
	 */
	final static int WORK_MODE_ENABLED = 1;
	final static int GPS_STATUS_UNKNOWN = 0;
	final static int GPS_STATUS_QOK = 1;
	final static int GPS_STATUS_ROK = 2;
	final static int GPS_STATUS_QVERSION = 3;
	final static int GPS_STATUS_VERSION_OK = 4;

	final static int GPS_STATUS_SYN = 10;
	final static int GPS_STATUS_SYN_OK = 11;
	final static int GPS_STATUS_SYN_FAILD = 12;
	final static int GPS_STATUS_FORWARD = 100;

	/**
	 * Shared by every module and set only on a successful reply, so failed downloads may be
	 * retried on the next connect.
	 */
	static volatile long lastDownloadTime = 0;
}
