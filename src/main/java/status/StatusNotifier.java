/*
 * Logs a port's link state and publishes it on the EventBus with the device address as the topic;
 * getInstance creates the single notifier lazily under the class lock.
 */
package status;

import events.EventBus;
import game.engine.GameEngine;

/**
 * Announces the link state of a Bluetooth port ("connecting", "connected", "failed",
 * "disconnected", "stop") on the EventBus, keyed by the device address.
 */
public class StatusNotifier {
	static StatusNotifier instance = null;

	public static synchronized StatusNotifier getInstance() {
		if (instance == null)
			instance = new StatusNotifier();
		return instance;
	}

	public void setStatus(String address, String status) {
		GameEngine.logInfo("Bluetooth " + address + " " + status);
		EventBus.getInstance().publish(address, status);
	}
}
