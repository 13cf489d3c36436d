/*
 * A single callback naming the receiver module concerned and what happened to it.
 */
package location;

import app.gps.BluetoothGpsModule;

/**
 * Told when the receiver that feeds positions changes: kind 1 = it became the current source,
 * 0 = it was lost or its state changed.
 */
public interface SourceCallback {
	void onSourceChanged(int kind, BluetoothGpsModule source);
}
