package app.gps;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import game.engine.GameEngine;
import receiver.Receiver;
import testutil.TestApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExploreTest {
	@Test
	public void classic() throws Exception { run(false); }
	@Test
	public void ble() throws Exception { run(true); }
	void run(boolean ble) throws Exception {
		ShadowLog.stream = System.out;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TestApp.start();
		Receiver r = new Receiver(ble ? "MR52-1" : "MR50-1", "00:11:22:33:44:55", ble).start();
		GpsManager gps = (GpsManager) GameEngine.getAudio();
		gps.updateSource(r.address, r.name, (r.ble ? "blspp://" : "btspp://") + r.address, true, true);
		gps.startTracking();
		boolean ok = TestApp.waitFor(() -> gps.isFixAvailable() && gps.getMode() == 0, 20000);
		System.out.println("OK=" + ok + " mode=" + gps.mode + " received=" + r.received + " pos=" + gps.getCurrentFix() + " sats=" + gps.getSatelliteCount() + " " + gps.getVisibleSatellites().size());
		TestApp.idle(2000);
		System.out.println("sats=" + gps.getSatelliteCount() + " speed=" + gps.getSpeed() + " lat=" + gps.lastFix.latitude);
		System.out.println("PNG " + TestApp.saveScreen("explore").getAbsolutePath());
	}
}
