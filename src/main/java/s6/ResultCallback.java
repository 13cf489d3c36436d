/*
 * Yes/no outcome of an asynchronous job.
 */
package s6;

/**
 * The outcome of an asynchronous job; called on the main thread.
 */
public interface ResultCallback {

    void onResult(boolean success);
}
