/*
 * Wraps the main activity so the engine can end the app and share text. exit() hands
 * finishAffinity to runOnMain, and dispatch acts only on "share:" commands, ignoring every other
 * command.
 */
package app;

import android.content.Intent;

import com.gpslook.android.MainActivity;

import app.activity.ActivityCompat;

/**
 * The host handed to GameEngine.start: it ends the program and carries out the commands the engine
 * dispatches to the platform ("share:" + url).
 */
public class Application {
	private final MainActivity activity;

	public Application(MainActivity activity) {
		this.activity = activity;
	}

	public void exit() {
		activity.runOnMain(new Runnable() {
			@Override
			public void run() {
				ActivityCompat.finishAffinity(activity);
			}
		});
	}

	public void dispatch(String command) {
		if (command.startsWith("share:")) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			// The text after the six-character "share:" prefix is what gets shared, so "share:abc"
			// sends "abc". The chooser has no title.
			send.putExtra(Intent.EXTRA_TEXT, command.substring(6));
			activity.startActivity(Intent.createChooser(send, null));
		}
	}
}
