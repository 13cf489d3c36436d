/*
 * A single success-or-failure callback for asynchronous work.
 */
package media;

/**
 * Told whether an asynchronous job (photo capture, saving) succeeded.
 */
public interface ResultCallback {
	void onResult(boolean ok);
}
