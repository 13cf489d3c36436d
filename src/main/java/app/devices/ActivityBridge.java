/*
 * Implements LocationModule on Android, mostly by forwarding each call to the running
 * MainActivity.instance, which must therefore exist before any method is used. Calls that change
 * the UI, such as clearMarkers, reloadData, reloadTiles and the wait dialog, are posted to the
 * main thread rather than run on the caller's thread. Besides forwarding, the class keeps three
 * pieces of state of its own: a lazily started RequestWorker thread that drains queued speech
 * requests into SpeechEngine, an accelerometer listener whose movement timestamps feed
 * getFixCount, and an ambient-temperature listener read by readTemperature.
 */
package app.devices;

import tasks.AlertListener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import map.MapOverlay;

import location.LocationModule;
import platform.ResultCallback;

import util.PrefUtils;

public class ActivityBridge implements LocationModule
{

	@Override
	public int getGpsState()
	{
		return MainActivity.instance.getGpsState();
	}

	/**
	 * Last value read from the BACK_LIGHT_BRIGHT preference by applyBackLight; it stays -1 until
	 * that read first succeeds.
	 */
	int backLightState = -1;

	@Override
	public float getZoom()
	{
		return MainActivity.instance.getZoom();
	}

	@Override
	public void refreshMap()
	{
		MainActivity.instance.refreshMap();
	}

	@Override
	public boolean isTracking()
	{
		return MainActivity.instance.isTracking();
	}

	@Override
	public int getMode()
	{
		return MainActivity.instance.mode;
	}

	@Override
	public boolean supportsBackLight()
	{
		return true;
	}

	@Override
	public void applyBackLight()
	{
		try
		{
			// The preference defaults to 1, so with nothing stored the backlight goes on; only a
			// stored 0 turns it off.
			backLightState = PrefUtils.getInt("BACK_LIGHT_BRIGHT", 1);
			if (backLightState == 0)
				MainActivity.instance.backLightOff();
			else
			{
				MainActivity.instance.backLightOn();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null MainActivity.instance, is logged here and never
			// reaches the caller.
			GameEngine.logWarning("showBackLight  "+e.toString());
		}
	}

	@Override
	public Set<Locale> getLocales()
	{
		return SpeechEngine.getInstance(MainActivity.instance).getAvailableLocales();
	}

	public float getScale()
	{
		return MainActivity.instance.getScale();
	}

	public void postToMain(Runnable r)
	{
		MainActivity.instance.runOnMain(r);
	}

	@Override
	public void setMapItem(MapOverlay item)
	{
		MainActivity.instance.setMapItem(item);
	}

	@Override
	public void resetView()
	{
		MainActivity.instance.resetView();
	}

	@Override
	public int getColorMode()
	{
		return MainActivity.instance.getColorMode();
	}

	@Override
	public int getDetailLevel()
	{
		// Maps the map scale to three detail levels: below 8 gives 0, from 8 to below 64 gives 1,
		// and 64 or more gives 2, so a scale of 20 yields 1. While the activity has no scale yet,
		// the highest level, 2, is returned.
		if (!MainActivity.instance.hasScale())
			return 2;
		else
		{
			if (getScale() < 8)
				return 0;
			else if (getScale() < 64)
				return 1;
			else
				return 2;
		}
	}

	@Override
	public int getAccuracy()
	{
		return MainActivity.instance.getAccuracy();
	}

	@Override
	public void setMapMode(int mode)
	{
		MainActivity.instance.setMapMode(mode);
	}

	@Override
	public long getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	@Override
	public int getIconSize()
	{
		return MainActivity.instance.getIconSize();
	}

	@Override
	public void clearMarkers()
	{
		// Marker clearing is handed to the main thread, so it may run after this method has
		// returned.
		MainActivity.instance.runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.instance.clearMarkers();
			}
		});
	}

	@Override
	public void fetchUrl(String url, ResultCallback r)
	{
		MainActivity.instance.fetchUrl(url, r);
	}

	@Override
	public String getCurrentName()
	{
		return MainActivity.instance.getCurrentName();
	}

	@Override
	public void setTitle(String name)
	{
		MainActivity.instance.updateTitle(name);
	}

	@Override
	public void saveSetting(String name)
	{
		SpeechEngine.getInstance(MainActivity.instance).setLanguage(name);
	}

	/** The speech language follows the chosen language (pref TTLA). */
	@Override
	public void setLanguage(String language)
	{
		saveSetting(language);
	}

	@Override
	public double getScaleFactor()
	{
		// GameEngine.canvas divided by 200, so a canvas value of 400 gives 2.0 and 100 gives 0.5.
		return GameEngine.canvas / 200.0;
	}

	@Override
	public int getVersionCode()
	{
		return MainActivity.getVersionCode();
	}

	@Override
	public boolean isReady()
	{
		return MainActivity.instance.isReady();
	}

	@Override
	public void setAlertListener(AlertListener listener)
	{
		 MainActivity.instance.setAlertListener(listener) ;
		
	}
	@Override
	public int getPointCount()
	{
		return MainActivity.instance.getPointCount(); 
	}

	@Override
	public void reloadData()
	{
		MainActivity.instance.runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.instance.reloadData();
			}
		});

	}

	@Override
	public void reloadTiles()
	{
		MainActivity.instance.runOnMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.instance.reloadTiles();
			}
		});
	}

	@Override
	public void saveState()
	{
		MainActivity.instance.saveState();
	}

	@Override
	public void showWaitDialog()
	{
		postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.instance.showWaitDialog();
			}
		});
	}

	@Override
	public void setBackLight(boolean on)
	{
		// Unlike applyBackLight, this switches the light directly and neither reads the preference
		// nor updates backLightState.
		if (on)
			MainActivity.instance.backLightOn();
		else
		{
			MainActivity.instance.backLightOff();
		}
	}

	@Override
	public void hideWaitDialog()
	{
		postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.instance.hideWaitDialog();
			}
		});
	}

	int lightLevel = 0;
	int lastLevel = -1;
	/**
	 * Created and started by the first enqueueCommand or sendFileRequest and reused for every
	 * later request.
	 */
	RequestWorker worker = null;

	/**
	 * Consumer thread for speech requests. Each pass of run takes at most one file request and
	 * then at most one text request before sleeping 200 ms, so a waiting file request is handled
	 * ahead of a text request queued at the same time.
	 */
	class RequestWorker extends Thread
	{
		Vector<SpeechRequest> normalQueue = new Vector<SpeechRequest>();
		Vector<SpeechRequest> fileQueue = new Vector<SpeechRequest>();

		volatile long lastActivity = System.currentTimeMillis();

		public void enqueueFile(SpeechRequest f)
		{
			(f.file != null ? fileQueue : normalQueue).add(f);
		}

		public void enqueueText(String text)
		{
			normalQueue.add(new SpeechRequest(text, null, null));
		}

		@Override
		public void run()
		{
			SpeechEngine speech = SpeechEngine.getInstance(MainActivity.instance);
			// Waits at most about 10 seconds (100 × 100 ms) for speech to become ready, then
			// carries on either way.
			for (int i = 0; i < 100; ++i)
			{
				if (!SpeechEngine.getInstance(MainActivity.instance).ready)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			while (GameEngine.isInstanceCreated())
			{
				try
				{
					// Only this thread removes entries, so a queue that is seen as non-empty here
					// is still non-empty inside the lock.
					if (fileQueue.size() > 0)
					{
						SpeechRequest r = null;
						synchronized (fileQueue)
						{
							r = fileQueue.firstElement();
							fileQueue.remove(0);
						}
						// While speech is disabled, requests are still removed from the queue
						// but dropped.
						if (speech.enabled)
						{
							speech.processFile(r);
						}
						lastActivity = System.currentTimeMillis();
					}
					if (normalQueue.size() > 0)
					{
						SpeechRequest r = null;
						synchronized (normalQueue)
						{
							r = normalQueue.firstElement();
							normalQueue.remove(0);
						}
						if (speech.enabled)
						{
							speech.process(r);
						}
						lastActivity = System.currentTimeMillis();
					}
					try
					{
						Thread.sleep(200);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 执行一个命令
	 */
	@Override
	public void enqueueCommand(String text)
	{
		if (worker == null)
		{
			worker = new RequestWorker();
			worker.start();
		}
		// The two-character prefix is queued as a request of its own, ahead of the rest of the
		// text. For example, prefix + "abc" queues the prefix and then "abc". text must not be null.
		if (text.startsWith("\u53ee\u549a"))
		{
			worker.enqueueText("\u53ee\u549a");
			text = text.substring(2);
		}
		worker.enqueueText(text);
	}

	@Override
	public boolean sendFileRequest(String text, File f)
	{
		if (worker == null)
		{
			worker = new RequestWorker();
			worker.start();
		}
		SpeechRequest r = new SpeechRequest(text, f, null);
		worker.enqueueFile(r);
		long startTime = System.currentTimeMillis();
		// wait up to 10 seconds for the request to finish
		while (!r.done && (System.currentTimeMillis() - startTime) < 10000)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// True only when the worker marked the request done without failure. On timeout the result
		// is false, even though the request may still be queued or running, because it is not
		// withdrawn.
		return !r.failed && r.done;
	}

	interface Action
	{
		void perform();
	}

	/** Movements counted over this window (ms). */
	static final long MOTION_WINDOW = 10000;
	/** Acceleration beyond gravity that counts as a movement (m/s2). */
	static final float MOTION_THRESHOLD = 1.5f;
	/** A temperature reading older than this is no reading (ms). */
	static final long TEMPERATURE_TIMEOUT = 60000;

	SensorEventListener motionListener = null;
	/**
	 * Timestamps of detected movements, oldest first. The list is guarded by its own monitor
	 * because the sensor callback adds to it while getFixCount and stop remove from it.
	 */
	final LinkedList<Long> movements = new LinkedList<Long>();
	SensorEventListener temperatureListener = null;
	volatile float temperature = 0;
	volatile long temperatureTime = 0;

	SensorManager getSensors()
	{
		return (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public synchronized void start()
	{
		if (motionListener != null)
			return;
		SensorManager sensors = getSensors();
		Sensor accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null)
		{
			GameEngine.logWarning("no accelerometer");
			return;
		}
		motionListener = new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				float x = event.values[0], y = event.values[1], z = event.values[2];
				// Magnitude of the acceleration, which is close to gravity (about 9.81 m/s²) at
				// rest. A reading of (0, 0, 12) is off by about 2.19 and counts as a movement; (0,
				// 0, 10.5) is off by about 0.69 and does not.
				double a = Math.sqrt(x * x + y * y + z * z);
				if (Math.abs(a - SensorManager.GRAVITY_EARTH) > MOTION_THRESHOLD)
				{
					synchronized (movements)
					{
						movements.addLast(System.currentTimeMillis());
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};
		sensors.registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public synchronized void stop()
	{
		if (motionListener == null)
			return;
		SensorManager sensors = getSensors();
		if (sensors != null)
			sensors.unregisterListener(motionListener);
		motionListener = null;
		synchronized (movements)
		{
			movements.clear();
		}
	}

	@Override
	public boolean isRunning()
	{
		return motionListener != null;
	}

	/** Movements in the last 10 s. */
	@Override
	public int getFixCount()
	{
		long limit = System.currentTimeMillis() - MOTION_WINDOW;
		synchronized (movements)
		{
			// Timestamps arrive in time order, so dropping from the head until one falls inside
			// the window removes every expired entry. With now at 50000 the limit is 40000: an
			// entry of 39999 goes and 40000 stays.
			while (!movements.isEmpty() && movements.getFirst() < limit)
				movements.removeFirst();
			return movements.size();
		}
	}

	/** The ambient temperature sensor's reading in whole degrees Celsius; 100 without one. */
	@Override
	public synchronized int readTemperature()
	{
		if (temperatureListener == null)
		{
			SensorManager sensors = getSensors();
			Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (sensor == null)
				return 100;
			temperatureListener = new SensorEventListener()
			{
				@Override
				public void onSensorChanged(SensorEvent event)
				{
					temperature = event.values[0];
					temperatureTime = System.currentTimeMillis();
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy)
				{
				}
			};
			sensors.registerListener(temperatureListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		// temperatureTime starts at 0, so right after registration, before the first event, the
		// age is huge and 100 is returned; the same happens once readings stop for more than 60 s.
		if (System.currentTimeMillis() - temperatureTime > TEMPERATURE_TIMEOUT)
			return 100;
		return Math.round(temperature);
	}
}
