/*
 * Carries one speech job from its creator to SpeechEngine and back; the creator polls done, then
 * reads failed.
 */
package app.devices;

import java.io.File;

/**
 * A text for the speech engine: spoken, or written as audio to file when file is set. The worker
 * sets done (and failed) when the engine has finished with it.
 */
public class SpeechRequest {
	public final String text;
	public final File file;
	public final Object extra;
	public volatile boolean done = false;
	public volatile boolean failed = false;

	public SpeechRequest(String text, File file, Object extra) {
		this.text = text;
		this.file = file;
		this.extra = extra;
	}
}
