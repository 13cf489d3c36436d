/*
 * A lazily created singleton that passes get and put straight to PrefUtils, so values written
 * either way are the same setting.
 */
package prefs;

import util.PrefUtils;

/**
 * String settings by key, kept in the app's preferences (util.PrefUtils).
 */
public class PreferenceStore {
	static PreferenceStore instance = null;

	public static synchronized PreferenceStore getInstance() {
		if (instance == null)
			instance = new PreferenceStore();
		return instance;
	}

	/** Null when the key was never stored. */
	public String get(String key) {
		return PrefUtils.getString(key);
	}

	public void put(String key, String value) {
		PrefUtils.putString(key, value);
	}
}
