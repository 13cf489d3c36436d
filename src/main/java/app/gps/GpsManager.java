/*
 * Keeps a table of GPS sources keyed by address, stores it as JSON in the BTD string setting, and
 * decides whether positions come from an external receiver (mode 2) or the phone location provider
 * (mode 1). Source callbacks onFix and onTimeSync filter incoming data by the GDDS search-mode
 * setting and write accepted data into lastFix under its lock, raising fixChanged. tick runs as a
 * posted engine task after startTracking. At most once a second it calls checkGpsState, which
 * re-picks the current and backup receivers and switches mode. It then hands any changed fix to
 * position and status listeners and to the tracker. updateSource, switchSource, disableSource and
 * removeSource each end with saveSources then loadSources, so the live table is rebuilt from what
 * was just stored.
 */
package app.gps;

import app.devices.PhoneLocationProvider;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import events.Source;
import net.JsonObject;
import location.FixCallback;
import location.FlightData;
import location.GpsService;
import location.Satellite;
import location.SourceCallback;
import location.StateCallback;
import location.LocationModule;
import receivers.GpsSource;
import receivers.GpsSourceFactory;
import layers.GpsLayer;
import text.TextUtil;
import app.map.MapConfig;
import util.Format;
import base.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class GpsManager implements
		GpsService,
		Task,
		Source.Listener
{
	/**
	 * Sources keyed by address. loadSources, saveSources and selectSources lock this table while
	 * they walk it; the other methods rely on Hashtable's per-call synchronization.
	 */
	Hashtable<String, GpsSource> sources = new Hashtable<String, GpsSource>();
	/**
	 * currentSource is the receiver whose fixes count in mode 2, and it also gets trace, nav and
	 * binary commands. backupSource gets assistance data such as forwarded fixes and Vd/Rvd
	 * blocks. selectSources picks both, and they may be the same module.
	 */
	BluetoothGpsModule currentSource, backupSource;
	PhoneLocationProvider locationProvider;
	boolean started;
	/**
	 * While true, openLocationProvider gives up at once. It is set when the provider failed to
	 * open but a receiver exists, and startTracking clears it.
	 */
	volatile boolean opening;
	/**
	 * These hold FixCallback objects, one vector per type (0 status, 1 position). Each is null
	 * whenever it is empty, because removeFixListener and destroy null them, so tick tests for
	 * null before dispatching.
	 */
	Vector statusListeners, positionListeners;
	Vector<StateCallback> stateListeners = new Vector<StateCallback>();
	Vector<SourceCallback> sourceListeners;
	boolean autoSwitch;

	long lastCheckTime;
	long pendingTime;
	/**
	 * 0 after stopTracking; 1 when fixes come from locationProvider; 2 when they come from
	 * currentSource. startTracking sets the first value and checkGpsState flips between 1 and 2.
	 */
	int mode;
	public Tracker recorder;
	boolean resumed;
	long lastAttemptTime;
	long lastFixTime;
	/**
	 * Consecutive valid (goodFixCount) or invalid (badFixCount) local fixes. Each valid fix zeroes
	 * the other counter. openLocationProvider resets both.
	 */
	int goodFixCount;
	int badFixCount;
	FlightData lastFix;
	FlightData previousFix;
	/**
	 * Written by the source callbacks and cleared by tick, which then takes one snapshot of
	 * lastFix per change burst.
	 */
	volatile boolean fixChanged;

	/**
	 * Set and cleared only by tick's threshold logic. pauseStartTime holds when the current below-
	 * or above-threshold run began, and 0 means no run is being timed.
	 */
	boolean paused;
	long pauseStartTime;
	long lastTickTime;
	boolean destroyed;
	int pendingMode;

	public GpsManager()
	{
		lastFix = new FlightData();
		lastTickTime = System.currentTimeMillis();
		autoSwitch = true;

		// The source table is first filled on the engine's main thread, not inside the
		// constructor.
		GameEngine.mainThread.execute(new Runnable() {
			@Override
			public void run()
			{
				loadSources();
			}
		});
	}

	@Override
	public int getSatelliteCount()
	{
		return lastFix.satellites;
	}

	@Override
	public void restartReceiver()
	{
		if(currentSource != null)
			currentSource.enableTrace();
	}

	@Override
	public int getAltitude()
	{
		return (int)lastFix.altitude;
	}

	@Override
	public boolean isSearching()
	{
		return false;
	}

	void closeLocationProvider()
	{
		GameEngine.logWarning("closeLocationGPS ---------------------------------------");
		if(locationProvider != null)
		{
			locationProvider.close();
		}
		locationProvider = null;
	}

	@Override
	public FlightData fillFix(FlightData fill)
	{
		if(fill == null)
			fill = new FlightData();
		// In mode 2 the caller reads straight from the receiver. If there is no receiver, the fill
		// object comes back unchanged, or freshly allocated when null was passed. Other modes copy
		// the lastFix snapshot.
		if(mode == 2)
		{
			if(currentSource != null)
				currentSource.copyFix(fill);
		}else
		{
			synchronized(lastFix)
			{
				fill.copyFrom(lastFix);
			}
		}
		return fill;
	}

	@Override
	public FlightData fillLastFix(FlightData fill)
	{
		if(fill == null)
			fill = new FlightData();
		if(currentSource != null)
			currentSource.copyFix(fill);
		return fill;
	}

	@Override
	public boolean hasDifferentialSource()
	{
		return backupSource != null && backupSource.session != null && backupSource.session.isDifferentialReady();
	}

	@Override
	public void onSourceOpened(GpsSource src)
	{
		if(GameEngine.mapView != null)
			GameEngine.mapView.refreshStatus();
	}

	@Override
	public Vector<Satellite> getSatellites()
	{
		Vector<Satellite> vector = new Vector<Satellite>();
		if(currentSource != null)
			currentSource.copySatellites(vector);
		// Drops satellites last seen more than 10 s ago. The loop runs backwards so a removal does
		// not shift entries it has not yet checked.
		for(int i=vector.size()-1;i>=0;i--)
		{
			if(System.currentTimeMillis() - vector.get(i).time > 10000)
			{
				vector.remove(i);
			}
		}
		return vector;
	}

	@Override
	public void switchSource(String address)
	{
		// The address is expected to be a key of sources.
		GpsSource source = sources.get(address);

		for(GpsSource src : sources.values())
		{
			if(src.isEnabled())
			{
				// && binds tighter than ||. An enabled source is closed when both are primary, or
				// when both are secondary-only. Example: a new source that is both primary and
				// secondary closes other primaries but leaves secondary-only ones running.
				if(src.isPrimary() && source.isPrimary() || source.isSecondary() && !source.isPrimary() && src.isSecondary() && !src.isPrimary())
				{
					src.setEnabled(false);
					src.close();
				}
			}
		}

		source.setEnabled(true);

		source.open();
		// Saving first and then reloading makes the table match the stored JSON. The reload opens
		// or closes any source whose stored enabled flag differs from its live state.
		saveSources();
		loadSources();
	}

	@Override
	public Tracker getRecorder()
	{
		return recorder;
	}

	@Override
	public int getSpeed()
	{
		return (int)lastFix.speed;
	}

	@Override
	public synchronized void addStateListener(StateCallback listener)
	{
		// The vector is recreated if a caller nulled it. A listener already present (by equals) is
		// not added twice.
		if(stateListeners == null)
		{
			stateListeners = new Vector<StateCallback>();
		}else if(stateListeners.contains(listener))
			return;
		stateListeners.addElement(listener);
	}


	public void removeDevice(String address) { removeSource(address); }

	/**
	 * A receiver whose port stopped: it no longer feeds fixes or takes the backup's commands. It
	 * stays stored; the next source check chooses again.
	 */
	public void removeDevice(BluetoothGpsModule module)
	{
		if(currentSource == module)
		{
			currentSource = null;
			// The field is read once into a local so the loop keeps a stable list even if
			// removeSourceListener nulls the field meanwhile.
			Vector<SourceCallback> temp = sourceListeners;
			if(temp != null)
			{
				for(SourceCallback callback : temp)
				{
					callback.onSourceChanged(0, module);
				}
			}
		}
		if(backupSource == module)
			backupSource = null;
	}

	@Override
	public void removeSource(String gps)
	{
		GpsSource source = sources.get(gps);
		if(source != null)
		{
			source.close();
			// The source is closed before the references are dropped. The next selectSources pass
			// can then choose a replacement.
			if(backupSource == source)
			{
				backupSource = null;
			}
			if(currentSource == source)
			{
				currentSource = null;
			}
			sources.remove(gps);
		}
		saveSources();
		loadSources();
	}

	@Override
	public void resetResumed()
	{
		resumed = false;
	}


	public GpsSource findDevice(String address) { return getSource(address); }

	public GpsSource getDevice(String address) { return getSource(address); }

	@Override
	public GpsSource getSource(String address)
	{
		if(address == null)
		{
			return currentSource;
		}else
		{
			return sources.get(address);
		}
	}


	@Override
	public void onTimeSync(long time, boolean canSetSpeed, boolean canSetAlt, FixSource source)
	{
		// The source gate is the same one onFix applies. Only the fix timestamp is updated here.
		int searchMode = getSearchMode();
		if(searchMode == 0)
		{
			if(source != currentSource && currentSource != null)
			{
				return;
			}
		}else if(searchMode == 1)
		{
			if(source == currentSource)
			{
				if(!currentSource.canPublish())
					return;
			}else if(source != locationProvider || currentSource != null && currentSource.canPublish())
			{
				return;
			}
		}else if(source == currentSource && locationProvider != null && locationProvider.isAvailable())
		{
			return;
		}
		// Read as (started, not paused, speed allowed, mode 2) or (altitude allowed, mode 1). In
		// mode 1 the pause flag is not consulted.
		if(started && !paused && canSetSpeed && mode == 2 || canSetAlt && mode == 1)
		{
			synchronized(lastFix)
			{
				lastFix.timestamp = time;
				fixChanged = true;
			}
		}
	}


	@Override
	public void notifySourceChanged(BluetoothGpsModule gpsSource)
	{
		Vector<SourceCallback> temp = sourceListeners;
		if(temp != null)
		{
			for(SourceCallback callback : temp)
			{
				callback.onSourceChanged(0, gpsSource);
			}
		}
		if(GameEngine.mapView != null)
			GameEngine.mapView.refreshSatellites();
	}

	@Override
	public void setReceiverMode(int mode)
	{
		if(currentSource != null)
			currentSource.sendNavQuery(mode);
	}


	@Override
	public void onEvent(String event, Object obj)
	{
		if(event.equals("BLUE_DEVICE_CHANGED"))
			loadSources();
	}


	@Override
	public int getMode()
	{
		// Modes 0 and 2 both report 0.
		return mode == 1 ? 1 : 0;
	}

	@Override
	public synchronized void addSourceListener(SourceCallback listener)
	{
		if(sourceListeners == null)
		{
			sourceListeners = new Vector<SourceCallback>();
		}else if(sourceListeners.contains(listener))
			return;
		sourceListeners.addElement(listener);
	}

	@Override
	public void onFix(FlightData flightInfo, FixSource source)
	{
		// Search mode 0: while a receiver is current, only its fixes pass; with none, any source
		// passes. Mode 1: receiver fixes pass only if it canPublish, and other fixes pass only
		// from the provider while the receiver is not publishing. Other values: everything passes
		// except receiver fixes while the provider is available. Example: GDDS=1 with a silent
		// receiver and a provider fix gives acceptance.
		int searchMode = getSearchMode();
		if(searchMode == 0)
		{
			if(source != currentSource && currentSource != null) {
				return;
			}
		}else if(searchMode == 1)
		{
			if(source == currentSource)
			{
				if(!currentSource.canPublish()) {
					return;
				}
			}else if(source != locationProvider || currentSource != null && currentSource.canPublish()) {
				return;
			}
		}else if(source == currentSource && locationProvider != null && locationProvider.isAvailable())
		{
			return;
		}
		// Accepted fixes are passed to a separate backup receiver as assistance. This happens only
		// if it is ready, its session is absent or not in state 3, AGPS is on, and its own fix is
		// stale.
		BluetoothGpsModule gps = backupSource;
		if(gps != null) {
			if ((currentSource != gps) && gps.isReady() && (backupSource.session == null || backupSource.session.state != 3) && backupSource.isAgpsEnabled() && !backupSource.isFixFresh()) {
				backupSource.sendLocation(flightInfo);
			}
		}
		// Provider fixes are counted for the switch between the provider and the receiver.
		if(flightInfo.isLocal())
		{
			// An invalid fix writes 0 into lastFixTime, so hasRecentFix turns false at once.
			lastAttemptTime = System.currentTimeMillis();
			long lastFixTimestamp = 0;
			if(flightInfo.valid)
			{
				lastFixTimestamp = System.currentTimeMillis();
				badFixCount = 0;
				goodFixCount++;
			}else
			{
				badFixCount++;
				goodFixCount = 0;
			}
			lastFixTime = lastFixTimestamp;
		}

		// Receiver fixes need started, not paused, valid and mode 2. Local fixes in mode 1 are
		// stored even when invalid or paused.
		if(started && !paused && flightInfo.isValid() && mode == 2 || flightInfo.isLocal() && mode == 1)
		{
			synchronized(lastFix)
			{
				lastFix.copyFrom(flightInfo);
				fixChanged = true;
			}
		}
	}

	@Override
	public boolean isFixStable()
	{
		if(mode == 1)
		{
			// In provider mode the fix counts as stable after more than 5 consecutive valid local
			// fixes with provider accuracy above 20. In other modes it counts as stable when there
			// is no receiver or the receiver is ready.
			return goodFixCount > 5 && locationProvider != null && locationProvider.getAccuracy() > 20;
		}else
		{
			return currentSource == null || currentSource.isReady();
		}
	}

	@Override
	public boolean hasLocalSource()
	{
		return backupSource != null && backupSource.session != null && backupSource.session.isLocalReady();
	}

	@Override
	public boolean hasRemoteSource()
	{
		return currentSource != null && currentSource.session != null && currentSource.session.isRemoteReady();
	}

	@Override
	public void startReceiver()
	{
		if(currentSource != null)
			currentSource.disableTrace();
	}

	@Override
	public void initSettings()
	{
		loadSources();
	}

	@Override
	public ArrayList<GpsSource> getSourceList()
	{
		// Returns a copy sorted by name, since Hashtable iteration order is undefined.
		ArrayList<GpsSource> list = new ArrayList<GpsSource>();
		list.addAll(sources.values());
		list.sort(new Comparator<GpsSource>() {
			@Override
			public int compare(GpsSource o1, GpsSource o2)
			{
				return o1.getName().compareTo(o2.getName());
			}
		});
		return list;
	}

	@Override
	public void updateSource(String addr, String name, String url, boolean enable, boolean isThrough)
	{
		GpsSource source;
		// An existing source is updated in place and taken out of the table, so the conflict loop
		// below cannot disable it. It is put back afterwards. The casts require stored sources to
		// be BluetoothGpsModule instances.
		if(sources.containsKey(addr))
		{
			source = sources.get(addr);
			source.setName(name);
			// The port is closed only on an enabled-to-disabled change.
			if(!enable && source.isEnabled())
				source.close();
			source.setEnabled(enable);
			((BluetoothGpsModule) source).assistEnabled = isThrough;
			((BluetoothGpsModule) source).setUrl(url);
			sources.remove(addr);
		}else
		{
			source = GpsSourceFactory.create(addr, name, url, enable, isThrough);
		}
		if(enable)
		{
			for(GpsSource g : sources.values())
			{
				if(g.isEnabled())
				{
					if(g.isPrimary() && source.isPrimary() || source.isSecondary() && !source.isPrimary() && g.isSecondary() && !g.isPrimary())
					{
						g.setEnabled(false);
						g.close();
					}
				}
			}
		}
		sources.put(addr, source);
		if(enable)
		{
			source.open();
		}
		saveSources();
		loadSources();
	}

	@Override
	public void destroy()
	{
		destroyed = true;
		stopTracking();

		for(GpsSource source : sources.values())
		{
			source.close();
		}
		if(statusListeners != null)
		{
			statusListeners.removeAllElements();
			statusListeners = null;
		}
		if(positionListeners != null)
		{
			positionListeners.removeAllElements();
			positionListeners = null;
		}
	}

	public GeoPoint getPosition() { return getCurrentFix(); }

	@Override
	public GeoPoint getCurrentFix()
	{
		if(isFixAvailable())
		{
			synchronized(lastFix)
			{
				// Coordinates become integers in units of 1e-5 degree, truncated toward zero,
				// longitude first. Example: latitude 48.85837 gives 4885837.
				GeoPoint ptr = new GeoPoint((int)(lastFix.longitude * 100000D), (int)(lastFix.latitude * 100000D), GeoPoint.GEOGRAPHIC);
				ptr.precision = lastFix.precision;
				return ptr;
			}
		}else
		{
			return null;
		}
	}

	@Override
	public int getDifferentialAge()
	{
		// 0 unless the current receiver has a session reporting remote-ready.
		return currentSource == null || currentSource.session == null || !currentSource.session.isRemoteReady() ? 0 : currentSource.session.differentialAge;
	}

	@Override
	public synchronized void removeFixListener(FixCallback onFixListener, int type)
	{
		// Only types 0 (status) and 1 (position) are recognised, and other values are ignored. An
		// emptied vector is set back to null.
		if(type == 0)
		{
			if(statusListeners != null)
			{
				statusListeners.removeElement(onFixListener);
				if(statusListeners.size() == 0)
					statusListeners = null;
			}
		}else if(type == 1)
		{
			if(positionListeners != null)
			{
				positionListeners.removeElement(onFixListener);
				if(positionListeners.size() == 0)
					positionListeners = null;
			}
		}
	}

	public boolean isDifferentialActive()
	{
		return backupSource != null && backupSource.session != null && backupSource.session.differentialMode != 0;
	}

	@Override
	public int getFixType()
	{
		if(getMode() == 1)
			return 1;
		else if(currentSource == null)
			return 0;
		else if(currentSource.session == null)
			return 2;
		else
		{
			// Packs firmware "a_b" and protocol "c.d" into four bytes. Example: "3_1" and "2.0"
			// give 3<<24 | 1<<16 | 2<<8 | 0 = 50397696. A part above 255 spills into the next
			// byte, and a non-numeric or missing part throws.
			String s[] = Format.split(currentSource.session.firmwareVersion, '_');
			String s1[] = Format.split(currentSource.session.protocolVersion, '.');
			return Integer.parseInt(s[0]) << 24 | Integer.parseInt(s[1]) << 16 | Integer.parseInt(s1[0]) << 8 | Integer.parseInt(s1[1]);
		}
	}

	public boolean hasFix() { return isFixAvailable(); }

	@Override
	public boolean isFixAvailable()
	{
		if(started)
		{
			switch(mode)
			{
				case 1:
					return locationProvider != null && locationProvider.isAvailable();

				case 2:
					// In mode 2 only the receiver's freshness counts; the provider is ignored.
					if(currentSource != null)
						return currentSource.isFixFresh();
					else
						return false;

				case 0:
				default:
					return false;
			}
		}else
		{
			return false;
		}
	}

	@Override
	public boolean isOpen()
	{
		return started;
	}

	/** The fixes come from an external receiver. */
	public boolean isBluetooth()
	{
		return currentSource != null;
	}

	/** The unit time of the last fix (unix seconds). */
	public int getTimeStamp()
	{
		synchronized(lastFix)
		{
			return (int)lastFix.timestamp;
		}
	}

	/** The map's own-position layer. */
	public GpsLayer getGpsLayer()
	{
		MapConfig map = GameEngine.getMap();
		return map == null ? null : map.getGpsLayer();
	}

	/** Tells the source listeners and the map that the current receiver's data changed. */
	public void notifyChanged()
	{
		notifySourceChanged(currentSource);
	}

	/** Starts tracking afresh: the sources and the provider are chosen again. */
	public void startReplay()
	{
		stopTracking();
		startTracking();
	}

	/** The app went to the background: fixes keep coming, the next resume re-checks sources. */
	public void pause()
	{
		resumed = false;
	}

	/** Back in the foreground: the sources are checked on the next tick. */
	public void resume()
	{
		resumed = true;
		// A zero makes tick's elapsed-time test exceed 1000 ms immediately.
		lastTickTime = 0;
	}

	@Override
	public void disableSource(String addr)
	{
		GpsSource source;
		// A null address disables and closes every enabled source.
		if(addr == null)
		{
			for(GpsSource o : sources.values())
			{
				source = o;
				if(source.isEnabled())
				{
					source.setEnabled(false);
					source.close();
				}
			}
		}else
		{
			source = sources.get(addr);
			if(source != null && source.isEnabled())
			{
				source.setEnabled(false);
				source.close();
			}
		}

		saveSources();
		loadSources();
	}

	@Override
	public Vector<Satellite> getVisibleSatellites()
	{
		Vector<Satellite> vector = new Vector<Satellite>();
		if(mode == 1)
		{
			if(locationProvider != null)
				locationProvider.fillSatellites(vector);
		}else if(mode == 2 && currentSource != null)
			currentSource.copySatellites(vector);
		long now = System.currentTimeMillis();
		for(int i=vector.size()-1;i>=0;i--)
		{
			Satellite sat = vector.get(i);
			if(now - sat.time > 10000)
			{
				// The log line gives the system as a character, then the PRN and the age in ms.
				GameEngine.logWarning("Remove Satellite for timeout, " + (char)sat.system + sat.prn + " " + (now - sat.time));
				vector.remove(i);
			}
		}
		return vector;
	}

	@Override
	public void tick()
	{
		if(destroyed)
			return;
		if(isLocationModuleOn())
		{
			// Pausing works only when the GBAE threshold is positive. While paused, the fix count
			// must stay at or above the threshold for over 2 s to resume. While running, it must
			// stay below for over 30 s to pause. A tick that crosses back resets the timer.
			int threshold = GameEngine.getIntSetting("GBAE", 0);
			if(threshold > 0)
			{
				int fixCount = GameEngine.uiManager.getFixCount();
				if(paused)
				{
					if(fixCount < threshold) {
						pauseStartTime = 0;
						return;
					}
					// The first tick at or above the threshold only starts the 2 s timer.
					if(pauseStartTime == 0) {
						pauseStartTime = System.currentTimeMillis();
						return;
					}
					if(System.currentTimeMillis() - pauseStartTime > 2000) {
						// resume
						GameEngine.logWarning("Gps is resumed");
						paused = false;
						GameEngine.showMessage(GameEngine.getString(1599));
						GameEngine.logDebug("\u53ee\u549a " + TextUtil.getChars(34));
						pauseStartTime = 0;
					}
				} else {
					if(fixCount < threshold) {
						if(pauseStartTime == 0) {
							pauseStartTime = System.currentTimeMillis();
						} else if(System.currentTimeMillis() - pauseStartTime > 30000)  {
							// pause
							GameEngine.showMessage(GameEngine.getString(1598));
							GameEngine.logWarning("Gps is paused");
							paused = true;
							GameEngine.logDebug("\u53ee\u549a " + TextUtil.getChars(33));
							pauseStartTime = 0;
						}
					} else {
						pauseStartTime = 0;
					}
				}
			}
		}
		else
		{
			// With the location module off, any pause is lifted and timing stops.
			pauseStartTime = 0;
			paused = false;
		}

		// Source selection and mode switching run at most once per second, however often tick is
		// called.
		if(System.currentTimeMillis() - lastTickTime > 1000)
		{
			lastTickTime = System.currentTimeMillis();
			checkGpsState();
		}

		boolean positionChanged = false;
		boolean statusChanged = false;
		if(fixChanged)
		{
			fixChanged = false;
			// A snapshot is taken under the lock, so listeners read consistent values while
			// callback threads keep writing lastFix.
			FlightData flightInfo = new FlightData();
			synchronized(lastFix)
			{
				flightInfo.copyFrom(lastFix);
			}
			if(flightInfo.valid)
				lastCheckTime = GameEngine.startMillis;
			// Status listeners fire on the first snapshot, or when hdop, vdop or precision differ
			// from the previous one.
			if(statusListeners != null && (previousFix == null || previousFix.hdop != flightInfo.hdop || previousFix.vdop != flightInfo.vdop || previousFix.precision != flightInfo.precision))
				statusChanged = true;
			// A snapshot with latitude or longitude exactly 0 is not dispatched as a position.
			if(positionListeners != null && flightInfo.latitude != 0.0D && flightInfo.longitude != 0.0D)
				positionChanged = true;
			previousFix = flightInfo;
		}
		if(positionChanged)
		{
			// Listeners get the position only in provider mode or with a ready receiver. The
			// tracker records every dispatched position either way.
			if(mode == 1 || currentSource != null && currentSource.isReady())
			{
				for(int i = 0; i < positionListeners.size(); i++)
				{
					FixCallback callback = (FixCallback) positionListeners.elementAt(i);
					// Units: coordinates ×1e5 truncated, and heading in thousandths rounded half
					// up (e.g. 90.0004 gives 90000). vdop and pdop are ×10 truncated, and hdop is
					// passed as is.
					callback.onFixDetails(mode, previousFix.satellites, (int)(previousFix.latitude * 100000D), (int)(previousFix.longitude * 100000D), previousFix.precision, (int)((previousFix.heading * 1000D) + 0.5D), (int)previousFix.altitude, previousFix.hdop, (int)(previousFix.vdop * 10D), (int)(previousFix.pdop * 10D), previousFix.diffAge, previousFix.fixStatus, previousFix.fixQuality);
				}

			}
			if(recorder != null)
				recorder.onLocation(new GeoPoint((int)(previousFix.longitude * 100000D), (int)(previousFix.latitude * 100000D), GeoPoint.GEOGRAPHIC));
		}
		if(statusChanged)
		{
			for(int i = 0; i < statusListeners.size(); i++)
			{
				FixCallback callback = (FixCallback) statusListeners.elementAt(i);
				callback.onDopChanged(previousFix.hdop, previousFix.vdop, previousFix.precision);
			}
		}
	}

	@Override
	public void deleteSource(String source)
	{
		// Unlike removeSource it neither saves nor reloads. The stored JSON still lists the
		// address, so the next loadSources call recreates the source.
		if(sources.containsKey(source))
		{
			sources.get(source).close();
			sources.remove(source);
		}
	}

	@Override
	public void stopTracking()
	{
		// Listeners get state 0 first. Then the receiver stops and the provider closes, and mode 0
		// makes isFixAvailable false. The tracker is detached and dropped, so the next
		// startTracking builds a new one on a new map session.
		started = false;
		if(stateListeners != null)
		{
			for(int i = 0; i < stateListeners.size(); i++)
			{
				StateCallback stateCallback = stateListeners.elementAt(i);
				stateCallback.onStateChanged(0);
			}

		}
		if(currentSource != null)
		{
			currentSource.stopWorking();
		}
		closeLocationProvider();
		mode = 0;
		MapConfig map = GameEngine.getMap();
		if(map != null)
		{
			map.removeTracker(recorder);
			map.setTracking(false);
		}
		recorder = null;
		GameEngine.requestRepaint();
	}

	int getSearchMode()
	{
		// Defaults to 1. checkGpsState and the fix gates treat 0, 1 and any other value as three
		// strategies.
		return GameEngine.getIntSetting("GDDS",1);
	}

	@Override
	public boolean isWaas()
	{
		return currentSource == null || currentSource.session == null ? false : currentSource.session.waas;
	}

	boolean isLocationModuleOn()
	{
		LocationModule locationModule = GameEngine.uiManager;
		if(locationModule != null)
			return locationModule.isRunning();
		else
			return false;
	}

	boolean isUsable(BluetoothGpsModule source)
	{
		return isSourceActive(source) && source.canPublish();
	}

	@Override
	public void sendBinary(byte buff[], int type, String msgs[])
	{
		if(currentSource != null)
			currentSource.sendNavDataWithCt(buff, type, msgs);
	}

	boolean isSourceActive(GpsSource source)
	{
		return source != null && source.isReady();
	}

	boolean hasRecentFix()
	{
		// True only with a provider open, the last valid local fix under 2 s old, and more than 10
		// consecutive valid fixes.
		return locationProvider != null && System.currentTimeMillis() - lastFixTime < 2000 && goodFixCount > 10;
	}

	public void loadSources()
	{
		// An empty setting means no stored entries. A parse exception is printed and loading
		// continues with whatever root holds.
		String stored = GameEngine.getStringSetting("BTD", "");
		JsonObject root = JsonObject.newInstance();
		if(!stored.equals(""))
		{
			try
			{
				root.parse(stored);
			}catch(Exception ignore)
			{
				ignore.printStackTrace();
			}
		}
		synchronized(sources)
		{
			HashSet<String> addrset = new HashSet<String>();
			for(int i = 0; i < root.size(); i++)
			{
				JsonObject node = root.get(i);
				String addr = node.getString("addr");
				addrset.add(addr);
				String name = node.getString("name");
				String url = node.getString("url");
				int enabled = node.getInt("isEnable");
				GpsSource source = sources.get(addr);
				if(source == null)
				{
					// New entries are created with the assist flag true, because saveSources does
					// not store it. They are opened if stored enabled.
					source = GpsSourceFactory.create(addr, name, url, enabled == 1, true);
					sources.put(addr, source);
					if(enabled == 1)
						source.open();
				}else
				{
					source.setName(name);
					// A port is opened or closed only when the stored flag differs from the live
					// one, so repeated loads do not reopen running sources.
					if(enabled == 1 != source.isEnabled())
					{
						if(enabled == 1)
							source.open();
						else
							source.close();
					}
					source.setEnabled(enabled == 1);
				}
			}

			// Sources missing from the stored list are closed and then removed after the loop.
			// Removing inside the loop would break the fail-fast iteration over the Hashtable's
			// values.
			Vector<GpsSource> removes = new Vector<GpsSource>();
			for(GpsSource tempSource : sources.values())
			{
				if(!addrset.contains(tempSource.getAddress()))
				{
					removes.add(tempSource);
					if(tempSource.isEnabled())
					{
						tempSource.close();
					}
				}
			}
			for(GpsSource removed : removes)
			{
				sources.remove(removed.getAddress());
			}
		}
	}

	public void connect() { startTracking(); }

	@Override
	public void startTracking()
	{
		// Compat mode starts on the provider, otherwise on the receiver. Posting this object makes
		// tick run. The tracker is created only when none exists and is then attached to the map.
		opening = false;
		started = true;
		if(GameEngine.isCompatMode())
		{
			mode = 1;
		}else
		{
			mode = 2;
		}
		GameEngine.post(this);
		if(recorder == null)
			recorder = new Tracker(GameEngine.getMap().createSession());
		if(stateListeners != null)
		{
			for(int i = 0; i < stateListeners.size(); i++)
			{
				StateCallback f = stateListeners.elementAt(i);
				f.onStateChanged(1);
			}
		}
		GameEngine.getMap().addTracker(recorder);
	}

	public boolean isConnected() { return hasAnySource(); }

	@Override
	public boolean hasAnySource()
	{
		// True while either the current or the backup receiver still has a running reader.
		return currentSource != null && !currentSource.isReaderStopped() || backupSource != null && !backupSource.isReaderStopped();
	}

	boolean openLocationProvider()
	{
		// Only compat mode uses the provider. The counters are reset on every call, even when the
		// provider is already open, so hasRecentFix needs a new run of good fixes.
		if(!GameEngine.isCompatMode())
		{
			return false;
		}else if(opening)
		{
			return false;
		}else
		{
			badFixCount = 0;
			goodFixCount = 0;
			lastFixTime = 0;
			lastAttemptTime = 0;
			GameEngine.logWarning("openLocationGPS  ---------------------------------------");
			try
			{
				if(locationProvider == null)
				{
					// the provider class is loaded by name
					locationProvider = (PhoneLocationProvider) Class.forName("d7.h").newInstance();
					// The instance is kept only if open succeeds. On failure, tracking stops when
					// no receiver exists; otherwise opening blocks retries until the next
					// startTracking.
					if(!locationProvider.open())
					{
						closeLocationProvider();
						if(currentSource == null)
							stopTracking();
						else
							opening = true;
						return false;
					}else
					{
						GameEngine.showTimedMessage(GameEngine.getString(1134), 5, false);
						return true;
					}
				}else
				{
					return true;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				Format.showError(GameEngine.getString(1135));
			}
		}
		return false;
	}

	@Override
	public void setTimeout(int timeout)
	{
		if(backupSource != null)
		{
			backupSource.sendQueryLocation(timeout);
			GameEngine.showMessage(GameEngine.getString(874));
		}
	}

	public void flushSource()
	{
		if(backupSource != null)
		{
			backupSource.sendOip();
		}
	}

	public void saveSources()
	{
		// Writes addr, name, url and isEnable as 1 or 0, which are the keys loadSources reads
		// back.
		JsonObject root = JsonObject.newInstance();
		synchronized(sources)
		{
			for(GpsSource source : sources.values())
			{
				JsonObject node = JsonObject.newInstance();
				root.add(node);
				node.put("addr", source.getAddress());
				node.put("name", source.getName());
				node.put("url", source.getUrl());
				node.putLong("isEnable", source.isEnabled() ? 1L : 0L);
			}
		}
		GameEngine.setStringOption("BTD", root.toString());
	}

	@Override
	public void refreshSource()
	{
		if(currentSource != null)
			currentSource.clearTrace();
	}

	public void writeBytes(byte buff[], int off, int len)
	{
		if(backupSource != null)
			backupSource.sendVdData(buff, off, len);
	}


	/**
	 * The PGA setting names a preferred entry if it is non-empty, does not end in "0", and is
	 * stored. An enabled, ready secondary source replaces it when it is unset or is primary while
	 * the candidate is not. The first enabled, ready primary source becomes the backup. The order
	 * among several depends on Hashtable iteration.
	 */
	void selectSources()
	{
		GpsSource primary = null, secondary = null;
		String primaryGps = GameEngine.getStringSetting("PGA", "");
		synchronized(sources)
		{
			if(!primaryGps.equals("") && !primaryGps.endsWith("0") && sources.containsKey(primaryGps))
				primary = sources.get(primaryGps);

			for(GpsSource source : sources.values())
			{
				if(source.isEnabled() && source.isReady())
				{
					if(source.isSecondary() && (primary == null || primary.isPrimary() && !source.isPrimary()))
					{
						primary = source;
					}
					if(source.isPrimary() && secondary == null)
					{
						secondary = source;
					}
				}
			}
			// On a change, listeners get 1 with the new receiver, or 0 with the old one when none
			// is left.
			if(primary != currentSource)
			{
				if(primary == null)
				{
					BluetoothGpsModule tmpSource = currentSource;
					currentSource = null;
					Vector<SourceCallback> temp = sourceListeners;
					if(temp != null)
					{
						for(SourceCallback callback : temp)
						{
							callback.onSourceChanged(0, tmpSource);
						}
					}
				}
				else
				{
					currentSource = (BluetoothGpsModule)primary;
					Vector<SourceCallback> temp = sourceListeners;
					if(temp != null)
					{
						for(SourceCallback callback : temp)
						{
							callback.onSourceChanged(1, currentSource);
						}
					}
				}
				// The new current receiver inherits autoSwitch and starts working. A distinct
				// backup is stopped with autoSwitch cleared, so only the current receiver drives
				// switching.
				if(currentSource != null)
				{
					currentSource.autoSwitch = autoSwitch;
					currentSource.startWorking();
					if(backupSource != null && backupSource != currentSource)
					{
						backupSource.stopWorking();
						backupSource.autoSwitch = false;
					}
				}
			}
			// A newly chosen backup that is not also current is stopped and loses autoSwitch.
			if(backupSource != secondary)
			{
				backupSource = (BluetoothGpsModule)secondary;
				if(backupSource != null && backupSource != currentSource)
				{
					backupSource.stopWorking();
					backupSource.autoSwitch = false;
				}
			}
		}
	}

	@Override
	public boolean isPaused()
	{
		return paused;
	}

	public void writeBinaryBlock(byte buff[], int off, int len)
	{
		if(backupSource != null)
			backupSource.sendRvdData(buff, off, len);
	}

	@Override
	public synchronized void removeSourceListener(SourceCallback f)
	{
		if(sourceListeners != null)
		{
			sourceListeners.removeElement(f);
			if(sourceListeners.size() == 0)
				sourceListeners = null;
		}
	}

	@Override
	public synchronized void addFixListener(FixCallback onFixListener, int type)
	{
		if(type == 0)
		{
			if(statusListeners == null)
			{
				// Duplicates are checked by identity here, not by equals.
				statusListeners = new Vector();
			}else
			{
				for(int i = 0; i < statusListeners.size(); i++)
					if(statusListeners.elementAt(i) == onFixListener)
						return;
			}
			statusListeners.addElement(onFixListener);
		}else if(type == 1)
		{
			if(positionListeners == null)
			{
				positionListeners = new Vector();
			}else
			{
				for(int i = 0; i < positionListeners.size(); i++)
					if(positionListeners.elementAt(i) == onFixListener)
						return;
			}
			positionListeners.addElement(onFixListener);
		}
	}

	@Override
	public int getPrecision() {
		return lastFix.precision;
	}

	/**
	 * selectSources runs even when tracking is stopped, so current and backup stay in sync with
	 * the table. Each mode switch broadcasts state 10 and shows a message.
	 */
	void checkGpsState()
	{
		selectSources();
		if(started == false)
			return;
		int searchMode = getSearchMode();
		boolean noSource = currentSource == null;
		boolean recentFix = hasRecentFix();
		boolean sourceActive = isSourceActive(currentSource);
		boolean sourceUsable = isUsable(currentSource);
		if(searchMode != 0)
		{
			// Other search modes: the provider is always opened. Mode 2 moves to the provider once
			// it has a recent fix. In mode 1 a recent provider fix stops an active, recent
			// receiver. With no valid provider fix for over 10 s and a usable receiver, mode
			// returns to 2.
			if(searchMode != 1)
			{
				if(locationProvider == null)
					openLocationProvider();
				if(mode == 2)
				{
					if(!recentFix)
						return;
					mode = 1;
					for(int i = 0; i < stateListeners.size(); i++)
					{
						StateCallback f = stateListeners.elementAt(i);
						f.onStateChanged(10);
					}

					GameEngine.showMessage(GameEngine.getString(1137));
					if(currentSource == null)
						return;
					currentSource.stopWorking();
					return;
				} else if(recentFix)
				{
					if(!sourceActive)
						return;
					if(currentSource == null || !currentSource.isRecent())
						return;
					currentSource.stopWorking();
					return;
				}
				else if(sourceActive && System.currentTimeMillis() - lastFixTime > 10000)
				{
					if(currentSource == null || currentSource.isRecent())
					{
						if(!sourceUsable)
							return;
						mode = 2;
						for(int i = 0; i < stateListeners.size(); i++)
						{
							StateCallback f = stateListeners.elementAt(i);
							f.onStateChanged(10);
						}

						GameEngine.showMessage(GameEngine.getString(1136));
						return;
					}
				} else
				{
					return;
				}
			} else
			{
				// Search mode 1: an inactive receiver means provider mode. A usable one means
				// receiver mode with the provider closed. A receiver that is active but not
				// publishing keeps mode 2 while its last fix is within 60 s or it is in command.
				if(!sourceActive)
				{
					if(mode != 2)
					{
						if(locationProvider == null)
							openLocationProvider();
						return;
					}
					mode = 1;
					if(locationProvider == null)
						openLocationProvider();
					for(int i = 0; i < stateListeners.size(); i++)
					{
						StateCallback f = stateListeners.elementAt(i);
						f.onStateChanged(10);
					}
					GameEngine.showMessage(GameEngine.getString(1137));
					return;
				}
				if(sourceUsable)
				{
					if(mode != 2)
					{
						mode = 2;
						GameEngine.showMessage(GameEngine.getString(1136));
						for(int j = 0; j < stateListeners.size(); j++)
						{
							StateCallback f = stateListeners.elementAt(j);
							f.onStateChanged(10);
						}
					}
					if(locationProvider == null)
						return;
					closeLocationProvider();
					return;
				} else if(currentSource == null || currentSource.isRecent())
				{
					if(mode == 2)
					{
						if(currentSource != null && (System.currentTimeMillis() - currentSource.lastFixTime <= 60000L || currentSource.isInCommand()))
							return;
						mode = 1;
						if(locationProvider == null)
							openLocationProvider();
						GameEngine.showMessage(GameEngine.getString(1137));
						for(int i = 0; i < stateListeners.size(); i++)
						{
							StateCallback f = stateListeners.elementAt(i);
							f.onStateChanged(10);
						}
					}
					return;
				}
			}
		} else
		{
			// Search mode 0: with no receiver, provider mode is entered only if no provider is
			// open yet. An active receiver forces mode 2 and closes the provider.
			if(noSource)
			{
				if(locationProvider == null)
				{
					mode = 1;
					if(locationProvider == null)
						openLocationProvider();
					GameEngine.showMessage(GameEngine.getString(1137));
					for(int i = 0; i < stateListeners.size(); i++)
					{
						StateCallback f = stateListeners.elementAt(i);
						f.onStateChanged(10);
					}

				}
				return;
			}
			if(!sourceActive)
				return;
			if(mode != 2)
			{
				mode = 2;
				GameEngine.showMessage(GameEngine.getString(1136));
				for(int i = 0; i < stateListeners.size(); i++)
				{
					StateCallback f = stateListeners.elementAt(i);
					f.onStateChanged(10);
				}
				if(locationProvider == null)
					return;
				closeLocationProvider();
				return;
			}
			if(currentSource.isRecent())
				return;
		}
		// This is reached only with an active current receiver whose isRecent is false, which
		// restarts its work.
		currentSource.startWorking();
	}

	@Override
	public int getHeading() {
		return (int)lastFix.heading;
	}

}
