/*
 * Lazily created process-wide table of service objects by name.
 */
package services;

import java.util.Hashtable;

/**
 * Registry of background services by short name (e.g. "ATS").
 */
public class Services {
	static Services instance = null;
	final Hashtable<String, Object> services = new Hashtable<String, Object>();

	public static synchronized Services getInstance() {
		if (instance == null)
			instance = new Services();
		return instance;
	}

	/**
	 * Registering a name again replaces the earlier object; Hashtable refuses a null name or
	 * service with an exception.
	 */
	public void register(String name, Object service) {
		services.put(name, service);
	}

	/**
	 * Returns null for a name never registered.
	 */
	public Object get(String name) {
		return services.get(name);
	}
}
