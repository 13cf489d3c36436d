package audio;

import game.engine.GameEngine;
import util.PrefUtils;

/**
 * Whether sound is on: the sound_enable setting.
 */
public class AudioState {

	public static boolean isEnabled() {
		return PrefUtils.getInt("sound_enable", 1) == 1;
	}

	public static void setEnabled(boolean enabled) {
		GameEngine.setOption("sound_enable", enabled ? 1 : 0);
	}
}
