package app.devices;

import java.io.File;

/**
 * A text for the speech engine: spoken, or written as audio to file when file is set. The worker
 * sets done (and failed) when the engine has finished with it.
 */
public class FileRequest {
	public final String url;
	public final File file;
	public final Object extra;
	public volatile boolean done = false;
	public volatile boolean failed = false;

	public FileRequest(String url, File file, Object extra) {
		this.url = url;
		this.file = file;
		this.extra = extra;
	}
}
