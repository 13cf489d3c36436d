/*
 * Splits a version reply into three fixed fields followed by alternating key/value pairs, then
 * copies each known key into a typed field. A field keeps its initial value when its key is absent
 * or not an integer. The raw pairs stay in the table, so the supports and has checks can test for
 * a key's presence whatever its value.
 */
package app.device;

import java.util.Hashtable;

import game.engine.GameEngine;

/**
 * The connected unit's record (BluetoothGpsModule.session), parsed from its reply to $GPSQVER:
 * "tag,model,version,serial[,KEY,value]...". The keys are those $GPSNCFG sets (ART, NARI, TOP,
 * TRE, FRQ, DMV, PIB, UI, NAT, GNSS, TI, TO, ...) plus the read-only ones listed below. A key the
 * unit leaves out keeps its default; some features are known only by their key being present.
 */
public class DeviceInfo {
	public String model = "";
	public String version = "";
	public String serial = "";
	/** "A_B" (FW) and "C.D" (PV), packed by GpsManager.getFixType. */
	public String firmwareVersion = "0_0";
	public String protocolVersion = "0.0";
	/** Battery voltage text (VOL), e.g. "8.2V". */
	public String voltage = null;
	/** The voltage the unit is rated at, set by the clock sync (MainMenuScreen); the measured one stays in voltage. */
	public String nominalVoltage = null;

	/** [0] is the radio frequency in MHz x 10000; the unit reports FRQ in steps of 50 above 400 MHz. */
	public int[] frequencies = new int[1];
	public int dmvValue = 0;
	public boolean powerOn = false;
	/** PIB text packet, Base64 with '*' for '='. */
	public String payload = "";
	public int artValue = 0;
	public int nariValue = 0;
	public int topValue = 0;
	/** User id the unit is bound to (UI). */
	public int value = 0;

	public int interval = 0;
	public int gnssMask = 0;
	/**
	 * Stays -1 when the reply has no NAVL; AutoLoadTask also sets it after sending nav data.
	 */
	public int navDataLength = -1;

	public int rangeTime = 0;
	public int mode = 0;
	public String uid = "0";
	public int distanceClass = 0;
	public int wakeUpTime = 0;
	public int dwellEnabled = 0;
	/**
	 * Stays 65535 when TASS is absent.
	 */
	public int channel = 65535;
	public int tripsPeriod = 0;
	public int utPeriod = 0;
	public int retryTimes = 0;
	public int attemptsCount = 0;
	public int trackingTimeout = 0;

	/**
	 * Stays -1 when AGV is absent.
	 */
	public int assistVersion = -1;
	public boolean agpsEnabled = false;
	public int linkType = 0;
	public int trackMode = 0;
	public boolean autoConnect = false;
	public int oipMode = 0;
	public int state = 0;
	/** Bit 0: local (base) corrections, bit 1: remote corrections received. */
	public int differentialMode = 0;
	public int differentialAge = 0;
	public boolean waas = false;

	/**
	 * Raw key-to-value pairs; a repeated key keeps its last value.
	 */
	Hashtable<String, String> values = new Hashtable<String, String>();

	public DeviceInfo(String[] parts) {
		// parts[0] is the reply tag.
		int i = 1;
		// A short reply leaves the later fixed fields empty, so a reply with only a tag and "MR70"
		// sets just the model.
		if (parts.length > i)
			model = parts[i++].trim();
		if (parts.length > i)
			version = parts[i++].trim();
		if (parts.length > i)
			serial = parts[i++].trim();
		// Pairs start after the serial, and a trailing key without a value is dropped. With seven
		// parts, parts 4 and 5 form a pair and part 6 is ignored.
		for (; i + 1 < parts.length; i += 2) {
			values.put(parts[i].trim(), parts[i + 1].trim());
		}
		firmwareVersion = get("FW", firmwareVersion);
		protocolVersion = get("PV", protocolVersion);
		voltage = get("VOL", null);
		String frq = get("FRQ", null);
		if (frq != null) {
			// The inverse of what DeviceSettingsPanel sends: "6700.00" is 433.5 MHz, 4335000.
			try {
				// Adding 0.5 rounds to the nearest value before truncation. On a bad value,
				// frequencies[0] keeps 0.
				frequencies[0] = (int) (Double.parseDouble(frq) * 50.0 + 4000000.5);
			} catch (NumberFormatException e) {
				GameEngine.logWarning("FRQ " + frq);
			}
		}
		dmvValue = getInt("DMV", dmvValue);
		// TRE, AGE, AC and WAAS count as true only when exactly 1, so 2 or a non-number reads as
		// false.
		powerOn = getInt("TRE", 0) == 1;
		payload = get("PIB", payload);
		artValue = getInt("ART", artValue);
		nariValue = getInt("NARI", nariValue);
		topValue = getInt("TOP", topValue);
		value = getInt("UI", value);

		interval = getInt("NAT", interval);
		gnssMask = getInt("GNSS", gnssMask);
		navDataLength = getInt("NAVL", navDataLength);

		rangeTime = getInt("TI", rangeTime);
		mode = getInt("MODE", mode);
		// TO is kept as text, not parsed.
		uid = get("TO", uid);
		distanceClass = getInt("AR", distanceClass);
		wakeUpTime = getInt("AT", wakeUpTime);
		dwellEnabled = getInt("RTT", dwellEnabled);
		channel = getInt("TASS", channel);
		tripsPeriod = getInt("TRF", tripsPeriod);
		utPeriod = getInt("TUT", utPeriod);
		retryTimes = getInt("TSP", retryTimes);
		attemptsCount = getInt("TAT", attemptsCount);
		trackingTimeout = getInt("TSD", trackingTimeout);

		assistVersion = getInt("AGV", assistVersion);
		agpsEnabled = getInt("AGE", 0) == 1;
		linkType = getInt("LNK", linkType);
		trackMode = getInt("TM", trackMode);
		autoConnect = getInt("AC", 0) == 1;
		oipMode = getInt("OIP", oipMode);
		state = getInt("ST", state);
		differentialMode = getInt("DM", differentialMode);
		differentialAge = getInt("DA", differentialAge);
		waas = getInt("WAAS", 0) == 1;
	}

	String get(String key, String def) {
		String s = values.get(key);
		return s == null ? def : s;
	}

	int getInt(String key, int def) {
		String s = values.get(key);
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			GameEngine.logWarning("Bad " + key + "=" + s);
			return def;
		}
	}

	/** Names of units the app talks to over BLE. */
	public static boolean isSupported(String name) {
		// A prefix match only; every "MR" name that isReserved accepts is also supported.
		return name.startsWith("MR") || name.startsWith("M2") || name.startsWith("M3")
				|| name.startsWith("GPSLOOK");
	}

	/** MR units keep their place at the top of the scan list. */
	public static boolean isReserved(String name) {
		return name != null && name.startsWith("MR");
	}

	/** "alp" or "ano" (AGPS), null when the unit takes no assistance data. */
	public String assistType() {
		// Any other AGPS value, including an empty one, means no assistance.
		String s = get("AGPS", null);
		return "alp".equals(s) || "ano".equals(s) ? s : null;
	}

	public boolean supportsAssist() {
		return assistType() != null;
	}

	public boolean supportsTrace() {
		// These checks test only for presence, so "TRE,0" still counts as supported.
		return values.containsKey("TRE");
	}

	public boolean supportsNav() {
		return values.containsKey("NAVL");
	}

	public boolean hasSettings() {
		return values.containsKey("TI");
	}

	public boolean hasVersionInfo() {
		return values.containsKey("FW");
	}

	public boolean isDmvSupported() {
		return values.containsKey("DMV");
	}

	/** Units without a UI key predate user binding. */
	public boolean isLegacy() {
		return !values.containsKey("UI");
	}

	/** Bound to the signed-in user, or not bindable at all. */
	public boolean isCurrent() {
		// Compares the UI value with the signed-in user's id from the engine settings.
		return isLegacy() || value == GameEngine.settings.userId;
	}

	public boolean isDifferentialReady() {
		return differentialMode != 0;
	}

	public boolean isLocalReady() {
		return (differentialMode & 1) != 0;
	}

	/**
	 * DM=3 makes both local and remote ready, while DM=2 makes only remote ready.
	 */
	public boolean isRemoteReady() {
		return (differentialMode & 2) != 0;
	}
}
