/*
 * Implements Prefs on top of SharedPreferences. Puts go into a single editor created on the first
 * write and shared until commit applies it asynchronously and discards it; the synchronized
 * methods guard that editor. Doubles are stored as their raw long bits, so they read back exactly,
 * and bytes are stored as ints.
 */
package app.prefs;

import aa.Prefs;

import android.content.SharedPreferences;

public class PrefsStore implements Prefs {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private void ensureEditor() {
        if (editor == null) {
            editor = prefs.edit();
        }
    }

    @Override
    public synchronized void putDouble(String key, double value) {
        ensureEditor();
        editor.putLong(key, Double.doubleToLongBits(value));
    }

    @Override
    public synchronized void putByte(String key, byte value) {
        ensureEditor();
        editor.putInt(key, value);
    }

    @Override
    public synchronized void commit() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    @Override
    public synchronized byte getByte(String key, byte defaultValue) {
        int v = prefs.getInt(key, defaultValue);

        // A stored int outside -128 to 127, such as 300, throws instead of wrapping.
        if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) {
            throw new IllegalStateException("byte value out of range: " + v);
        }

        return (byte) v;
    }

    @Override
    public synchronized double getDouble(String key, double defaultValue) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }
}
