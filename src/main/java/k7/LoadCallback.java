/*
 * Reports whether FileStore.open succeeded or failed, with the key FileStore.read takes.
 */
package k7;

/**
 * Told on the main thread whether FileStore.open got the file; source is the key for
 * FileStore.read.
 */
public interface LoadCallback {

    void onLoaded(String source);

    void onFailed(String source);
}
