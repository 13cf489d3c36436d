/*
 * Interface for a stored GPS receiver. It covers the receiver's name, address, url, enable flag,
 * role flags, readiness, and the open and close calls on its connection.
 */
package receivers;

/**
 * One stored GPS receiver as GpsManager keeps it (pref BTD): identity, url, the enable flag, its
 * role and its connection.
 */
public interface GpsSource {
	String getName();

	void setName(String name);

	String getAddress();

	String getUrl();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	/** A radio unit: the backup source that takes assistance and relays. */
	boolean isPrimary();

	/** Delivers positions, so it may be the current source. */
	boolean isSecondary();

	/** Connected and through its handshake, so its menu can be opened. */
	boolean isSelected();

	/**
	 * Only whether a connection is usable; open and close below change the connection itself.
	 */
	boolean isReady();

	void open();

	void close();
}
