package com.gpslook.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import app.Application;
import app.devices.ActivityBridge;
import app.map.MapView;
import game.engine.GameEngine;

/**
 * The Android entry: starts the engine, shows its canvas and hands the Activity's life cycle on to it.
 */
public class MainActivity extends Activity {
	public static MainActivity instance;

	private static final int REQUEST_ENABLE_BT = 1;

	public int mode;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable onBluetoothEnabled;
	private boolean enableRequested;
	private BroadcastReceiver scanReceiver;
	private ProgressDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		GameEngine engine = GameEngine.getInstance();
		GameEngine.uiManager = new ActivityBridge();
		engine.start(new Application(this));
		setContentView(GameEngine.canvasView);
		MapView map = new MapView();
		map.initialize(GameEngine.canvasView);
		GameEngine.bindMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameEngine.onResume();
		GameEngine.setActive(true);
	}

	@Override
	protected void onPause() {
		GameEngine.setActive(false);
		GameEngine.onPause();
		super.onPause();
	}

	public static int getVersionCode() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public void runOnMain(Runnable r) {
		handler.post(r);
	}

	public void runOnUi(Runnable r) {
		runOnMain(r);
	}

	public void backLightOn() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public void backLightOff() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public void requestBluetoothEnable(Runnable onEnabled) {
		// Repeated requests while one is open (the BLE watchdog asks every pass) are dropped.
		if (enableRequested) {
			return;
		}
		enableRequested = true;
		onBluetoothEnabled = onEnabled;
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	public void requestEnableBluetooth(Runnable onEnabled) {
		requestBluetoothEnable(onEnabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (GameEngine.media.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == REQUEST_ENABLE_BT) {
			enableRequested = false;
			Runnable r = onBluetoothEnabled;
			onBluetoothEnabled = null;
			if (resultCode == RESULT_OK && r != null) {
				new Thread(r).start();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void startBluetoothScan(BroadcastReceiver receiver, BluetoothAdapter.LeScanCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return;
		}
		if (receiver != null) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(receiver, filter);
			scanReceiver = receiver;
			adapter.startDiscovery();
		}
		if (callback != null) {
			adapter.startLeScan(callback);
		}
	}

	@SuppressWarnings("deprecation")
	public void stopBluetoothScan(BroadcastReceiver receiver, BluetoothAdapter.LeScanCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (receiver != null && receiver == scanReceiver) {
			scanReceiver = null;
			unregisterReceiver(receiver);
		}
		if (adapter == null) {
			return;
		}
		if (receiver != null) {
			adapter.cancelDiscovery();
		}
		if (callback != null) {
			adapter.stopLeScan(callback);
		}
	}

	@SuppressWarnings("deprecation")
	public void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = ProgressDialog.show(this, null, null, true);
		}
	}

	public void hideWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	// ---- the map and UI state ActivityBridge (GameEngine.uiManager) reads and drives

	/** 0 GPS closed, 1 open without a fix, 2 fixed. */
	public int getGpsState() {
		if (!GameEngine.getGpsManager().isOpen())
			return 0;
		return GameEngine.getGpsManager().hasFix() ? 2 : 1;
	}

	/** Display density, the factor images are scaled by. */
	public float getZoom() {
		return getResources().getDisplayMetrics().density;
	}

	public void refreshMap() {
		GameEngine.requestRepaint();
	}

	public boolean isTracking() {
		return GameEngine.getGpsManager().isOpen();
	}

	public boolean hasScale() {
		return GameEngine.getMap() != null;
	}

	/** Metres per pixel of the map. */
	public float getScale() {
		app.map.MapConfig map = GameEngine.getMap();
		return map == null ? 0 : (float) map.metersPerPixel();
	}

	public void setMapItem(map.MapOverlay item) {
		if (GameEngine.getMap() != null)
			GameEngine.getMap().addOverlay(item);
	}

	public void resetView() {
		if (GameEngine.canvasView != null)
			GameEngine.canvasView.resetView();
	}

	/** The skin (SKIN_TYPE). */
	public int getColorMode() {
		return GameEngine.getIntSetting("SKIN_TYPE", 0);
	}

	/** Accuracy of the own position in metres. */
	public int getAccuracy() {
		return GameEngine.getGpsManager().getPrecision();
	}

	public void setMapMode(int mode) {
		this.mode = mode;
	}

	public int getIconSize() {
		return GameEngine.lineSpacing * 6;
	}

	public void clearMarkers() {
		if (GameEngine.getMap() != null)
			GameEngine.getMap().setMarker(null);
	}

	/** GET url on a worker thread; the result goes to r on the main thread. */
	public void fetchUrl(final String url, final platform.ResultCallback r) {
		new Thread("fetch") {
			@Override
			public void run() {
				byte[] data = null;
				try {
					java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
					c.setConnectTimeout(20000);
					c.setReadTimeout(20000);
					if (c.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
						java.io.InputStream in = c.getInputStream();
						java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0;)
							body.write(buf, 0, n);
						in.close();
						data = body.toByteArray();
					}
					c.disconnect();
				} catch (Exception e) {
					GameEngine.logWarning("fetch " + url + " " + e);
				}
				final byte[] result = data;
				runOnMain(new Runnable() {
					@Override
					public void run() {
						r.onResult(result != null, result);
					}
				});
			}
		}.start();
	}

	public String getCurrentName() {
		return GameEngine.getMap() == null ? null : GameEngine.getMap().getTitle();
	}

	public void updateTitle(final String name) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				setTitle(name);
			}
		});
	}

	public boolean isReady() {
		return GameEngine.isStarted();
	}

	private tasks.AlertListener alertListener;

	/** Told (with the intent's data as value) when the activity is brought back by an intent. */
	public void setAlertListener(tasks.AlertListener listener) {
		alertListener = listener;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		tasks.AlertListener l = alertListener;
		if (l != null && intent != null && intent.getDataString() != null) {
			l.value = intent.getDataString();
			runOnMain(l);
		}
	}

	/** Points of the navigated track. */
	public int getPointCount() {
		app.session.Session s = app.session.Session.current();
		return s.track == null || s.track.series == null ? 0 : s.track.series.size();
	}

	public void reloadData() {
		if (GameEngine.getMap() != null)
			GameEngine.getMap().load();
	}

	public void reloadTiles() {
		GameEngine.requestRepaint();
	}

	public void saveState() {
		if (GameEngine.getMap() != null)
			GameEngine.getMap().saveState();
	}
}
