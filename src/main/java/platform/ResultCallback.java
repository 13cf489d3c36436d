/*
 * Implemented by callers that want the outcome of a background fetch delivered to them.
 */
package platform;

/**
 * Gets the outcome of an asynchronous fetch: ok and the bytes read (null on failure).
 */
public interface ResultCallback {
	void onResult(boolean ok, byte[] data);
}
