/*
 * Checks PrefsStore, which holds puts of doubles and bytes over a SharedPreferences until commit.
 * Before commit, reads return the defaults; after commit, the values read back exactly, and a
 * second store on the same prefs sees them too. A stored int outside the byte range makes getByte
 * throw IllegalStateException. MainThreads.isMainThread is true on Robolectric's test thread and
 * false on a freshly started thread.
 */
package app.prefs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Batched puts of doubles and bytes over SharedPreferences; the main-thread check. */
@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

	@Test
	public void putsShowAfterCommitAndReadBackExactly() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
		PrefsStore store = new PrefsStore(sp);
		store.putDouble("lat", 39.912345678901);
		store.putByte("level", (byte) -2);
		// Reads before commit still return the defaults, which shows that the puts are held back.
		assertEquals(1.5, store.getDouble("lat", 1.5), 0);
		assertEquals(7, store.getByte("level", (byte) 7));
		store.commit();
		// A delta of 0 requires the double to survive the round trip with all its digits.
		assertEquals(39.912345678901, store.getDouble("lat", 0), 0);
		assertEquals(-2, store.getByte("level", (byte) 7));
		// another store on the same prefs sees the values
		assertEquals(-2, new PrefsStore(sp).getByte("level", (byte) 0));
	}

	@Test(expected = IllegalStateException.class)
	public void anIntOutsideTheByteRangeIsRefused() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
		// 200 is above the byte maximum of 127, so reading it as a byte must be refused.
		sp.edit().putInt("level", 200).commit();
		new PrefsStore(sp).getByte("level", (byte) 0);
	}

	@Test
	public void onlyTheLooperThreadIsTheMainThread() throws Exception {
		assertTrue(MainThreads.isMainThread());
		// A one-element array lets the lambda pass its result out of the other thread; join makes
		// that write visible before the assertion.
		final boolean[] other = { true };
		Thread t = new Thread(() -> other[0] = MainThreads.isMainThread());
		t.start();
		t.join();
		assertFalse(other[0]);
	}
}
