/*
 * Callback for a changed preference, giving its key and new value.
 */
package runtime;

/**
 * Told when a preference changes (PrefUtils.addListener for every key, addKeyListener for one).
 */
public interface ConfigListener {
  void onSettingChanged(String key, String value);
}
