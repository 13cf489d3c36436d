/*
 * Holds the link flags and the speaker in a lazily created singleton and tells the registered
 * listeners on every setState. isEnabled reads the VOICE setting afresh on each call, so only a
 * stored value of exactly 1 enables the link.
 */
package voice;

import java.util.Vector;

import util.PrefUtils;

/**
 * State of the push-to-talk voice link: whether it is enabled (setting VOICE), recording or
 * playing and who speaks. Listeners are asked to repaint when the state changes.
 */
public class VoiceManager {
	static VoiceManager instance = null;

	/**
	 * Asked to repaint when the voice state changes; key tells what changed (0 recording, 1
	 * playing).
	 */
	public interface Listener {
		void onRepaintRequest(int key);
	}

	boolean recording = false;
	boolean playing = false;
	public String speaker = "";
	final Vector<Listener> listeners = new Vector<Listener>();

	public static synchronized VoiceManager getInstance() {
		if (instance == null)
			instance = new VoiceManager();
		return instance;
	}

	public boolean isEnabled() {
		return PrefUtils.getInt("VOICE", 0) == 1;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void addListener(Listener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public void removeListener(Listener l) {
		listeners.removeElement(l);
	}

	/** Records the link state and asks the listeners to repaint. */
	public void setState(boolean recording, boolean playing, String speaker) {
		// The change is computed before the field is overwritten; it picks key 0 when recording
		// flipped, and 1 otherwise, even if nothing changed.
		boolean recChanged = this.recording != recording;
		this.recording = recording;
		this.playing = playing;
		// A null speaker is stored as "", so readers never see null.
		this.speaker = speaker != null ? speaker : "";
		// Every listener is called on each setState, whether or not the state changed.
		for (int i = 0; i < listeners.size(); i++)
			listeners.elementAt(i).onRepaintRequest(recChanged ? 0 : 1);
	}
}
