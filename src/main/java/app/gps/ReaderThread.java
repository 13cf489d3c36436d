/*
 * Runs as a daemon thread that reads the module's input stream and splits it into lines. Bytes
 * escaped with a backslash are taken literally, so binary payloads cannot end a line early. Each
 * complete line goes to handle, which verifies an optional checksum and splits the fields.
 * Standard position sentences then update the module's fix, time and satellite state through nmea.
 * Unit-specific sentences go through dispatch to session and handshake state, the EventBus or the
 * device listeners. Epoch state (newEpoch, lastHdop) lives on this thread, so GGA and RMC must
 * arrive before the GSV and RMC data that depend on them.
 */
package app.gps;

import app.device.DeviceEventListener;
import app.device.PayloadCodec;
import events.EventBus;
import game.engine.GameEngine;
import location.FlightData;
import location.Satellite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads the unit's CRLF lines and hands them to the module. A backslash makes the next byte
 * literal, so lines may carry binary payloads ($GPTVD, $GPRVD, $GPALP). An NMEA "*hh" checksum is
 * checked when present.
 * <ul>
 * <li>NMEA GGA, RMC, GSA, GSV, ZDA of any talker: fix, satellites and time;</li>
 * <li>$GPSROK: reply to $GPSQOK; $GPSVER,model,version,serial[,KEY,value]...: the info line, the
 * reply to $GPSQVER (parsed into the module's session);</li>
 * <li>the other unit sentences go to the device listeners (table in dispatch) and are posted on
 * the EventBus under their name without '$', with the fields as String[] (field 0 is the
 * name).</li>
 * </ul>
 */
public class ReaderThread extends Thread {
	final BluetoothGpsModule module;
	/**
	 * Set from another thread; it is checked on every read and every byte.
	 */
	public volatile boolean stopRequested = false;

	/** The next GSV starts a new epoch's constellation order. */
	boolean newEpoch = true;
	/**
	 * Stored from GGA and used by the next RMC for its accuracy estimate.
	 */
	double lastHdop = 0;

	public ReaderThread(BluetoothGpsModule module) {
		super("reader " + module.address);
		this.module = module;
		// As a daemon, the reader does not keep the process alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		InputStream in = module.input;
		if (in == null)
			return;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		boolean escape = false;
		try {
			while (!stopRequested) {
				// A negative count means end of stream and ends the thread.
				int n = in.read(buffer, 0, buffer.length);
				if (n < 0)
					break;
				if (n == 0)
					continue;
				// Any bytes count as activity, even when they do not complete a line.
				module.lastActivity = System.currentTimeMillis();
				for (int i = 0; i < n && !stopRequested; i++) {
					byte b = buffer[i];
					// The escape flag lives outside the read loop, so an escape split across two
					// reads still works. An escaped '\n' or '\\' is stored as data.
					if (escape) {
						line.write(b);
						escape = false;
					} else if (b == '\\') {
						escape = true;
					} else if (b == '\n') {
						// ISO-8859-1 maps each byte to exactly one char of value 0 to 255, so
						// binary payloads can be turned back into the same bytes later with
						// getBytes.
						handle(new String(line.toByteArray(), StandardCharsets.ISO_8859_1));
						line.reset();
					} else if (b != '\r') {
						line.write(b);
					}
				}
				// a line that never ends is dropped
				if (line.size() > 65536 * 2)
					line.reset();
			}
		} catch (Exception e) {
			// Errors that arrive after a stop request are not logged.
			if (!stopRequested)
				GameEngine.logWarning("reader " + module.address + " " + e);
		}
	}

	void handle(String line) {
		// Anything before the first '$' is dropped, and lines without one are ignored.
		int start = line.indexOf('$');
		if (start < 0)
			return;
		line = line.substring(start);
		// The checksum "*hh" would occupy the last three characters.
		int star = line.length() - 3;
		// binary payloads may end in anything, so they carry no checksum
		boolean binary = line.startsWith("$GPTVD,") || line.startsWith("$GPRVD,")
				|| line.startsWith("$GPALP,");
		// The sum is the XOR of every character between '$' and '*'. For example, in "$AB*03", 'A'
		// (0x41) XOR 'B' (0x42) gives 0x03, which matches. Sentences without a checksum are
		// accepted unchecked.
		if (!binary && star > 0 && line.charAt(star) == '*' && isHex(line.charAt(star + 1))
				&& isHex(line.charAt(star + 2))) {
			int sum = 0;
			for (int i = 1; i < star; i++)
				sum ^= line.charAt(i);
			if (sum != Integer.parseInt(line.substring(star + 1), 16)) {
				GameEngine.logWarning("NMEA checksum " + line);
				return;
			}
			// The checksum is stripped so the last field parses cleanly.
			line = line.substring(0, star);
		}
		// The -1 limit keeps empty trailing fields, so field positions stay fixed.
		String[] tok = line.split(",", -1);
		String name = tok[0].substring(1);
		try {
			// Only five-character names with a known type count as NMEA, for example "GNGSA".
			// Names like "GPSROK" or "GPTP" go to dispatch.
			if (name.length() == 5 && isNmea(name))
				nmea(name, tok);
			else
				dispatch(name, tok, line);
		} catch (Exception e) {
			// Short or malformed sentences throw here, for example an index out of bounds, and are
			// only logged, so the thread keeps reading.
			GameEngine.logWarning("bad sentence " + line + " " + e);
		}
	}

	static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	static boolean isNmea(String name) {
		String type = name.substring(2);
		return Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))
				&& (type.equals("GGA") || type.equals("RMC") || type.equals("GSA")
						|| type.equals("GSV") || type.equals("ZDA"));
	}

	/** Constellation letter of a talker: GP 'P', GL 'L', GA 'A', GB/BD 'B', GQ/QZ 'Q', GN 'N'. */
	static int systemOf(String talker) {
		if (talker.equals("BD") || talker.equals("GB"))
			return 'B';
		if (talker.equals("QZ"))
			return 'Q';
		// Otherwise the second letter is used: GP gives 'P', GL 'L', GA 'A', GQ 'Q', GN 'N'.
		return talker.charAt(1);
	}

	/** NMEA 4.1 system id of a GSA sentence to the constellation letter; 0 if unknown. */
	static int systemOfId(String id) {
		if (id.equals("1"))
			return 'P';
		if (id.equals("2"))
			return 'L';
		if (id.equals("3"))
			return 'A';
		if (id.equals("4"))
			return 'B';
		if (id.equals("5"))
			return 'Q';
		return 0;
	}

	void nmea(String name, String[] tok) {
		String talker = name.substring(0, 2);
		String type = name.substring(2);
		int system = systemOf(talker);
		if (type.equals("GGA")) {
			// GGA opens an epoch
			newEpoch = true;
			module.resetCounter();
			int quality = parseInt(tok[6], 0);
			lastHdop = parseDouble(tok[8], 0);
			module.updateFix(quality, lastHdop, parseInt(tok[7], 0));
			// An empty altitude leaves the previous value in place.
			if (tok[9].length() > 0)
				module.setAltitude(parseDouble(tok[9], 0));
		} else if (type.equals("RMC")) {
			newEpoch = true;
			boolean valid = tok[2].equals("A");
			long time = utcSeconds(tok[1], tok[9]);
			double lat = coordinate(tok[3], tok[4]);
			double lon = coordinate(tok[5], tok[6]);
			// Converts knots to km/h, so 10 knots gives 18.52 km/h.
			double speed = parseDouble(tok[7], 0) * 1.852;
			// -1 marks an empty course.
			int course = tok[8].length() > 0 ? (int) parseDouble(tok[8], 0) : -1;
			// accuracy from the dilution: about 5 m per unit of hdop
			module.updateLocation(valid, time, lat, lon, speed, course, lastHdop * 5);
			module.removeStaleSatellites();
		} else if (type.equals("GSA")) {
			// A missing fix type counts as 1.
			int fixType = parseInt(tok[2], 1);
			// A combined GN sentence names its constellation in field 18; unknown or missing ids
			// fall back to 'N'.
			if (talker.equals("GN") && tok.length > 18)
				system = systemOfId(tok[18]);
			if (system == 0)
				system = 'N';
			// Fields 3 to 14 hold up to 12 PRNs used in the fix; empty slots are skipped.
			for (int i = 3; i < 15 && i < tok.length; i++) {
				if (tok[i].length() > 0)
					module.markSatelliteSeen(system, parseInt(tok[i], 0));
			}
			// The shared fix is locked while pdop and vdop are written. Field 16 is left alone
			// because HDOP comes from GGA.
			synchronized (module.fix) {
				FlightData f = module.fix;
				f.fixStatus = fixType;
				if (tok.length > 17) {
					f.pdop = parseDouble(tok[15], 0);
					f.vdop = parseDouble(tok[17], 0);
				}
			}
			module.incrementCounter();
			updateCounters();
		} else if (type.equals("GSV")) {
			// Only the first GSV after a GGA or RMC resets the nav index; later GSV parts of the
			// same epoch append.
			if (newEpoch) {
				module.resetNavIndex();
				newEpoch = false;
			}
			long now = System.currentTimeMillis();
			// Satellites come in groups of four fields from field 4: PRN, elevation, azimuth and
			// SNR. The loop condition skips an incomplete last group, and only the PRN and SNR are
			// kept.
			for (int i = 4; i + 3 < tok.length; i += 4) {
				if (tok[i].length() == 0)
					continue;
				int prn = parseInt(tok[i], 0);
				// An existing satellite of the same system and PRN is reused, so the SNR and time
				// update in place.
				Satellite s = module.findSatellite(system, prn);
				if (s == null)
					s = new Satellite(system, prn);
				s.snr = parseInt(tok[i + 3], 0);
				s.time = now;
				module.addSatellite(s);
			}
		} else if (type.equals("ZDA")) {
			if (tok.length > 4 && tok[2].length() > 0) {
				// Fields 2 to 4 are day, month and year. A four-digit year keeps its last two
				// digits, giving the ddmmyy that utcSeconds expects.
				String date = tok[2] + tok[3]
						+ (tok[4].length() == 4 ? tok[4].substring(2) : tok[4]);
				module.updateTime(utcSeconds(tok[1], date));
			}
		}
	}

	/** In view, heard (snr above 0) and used in the fix within the last 2 s. */
	void updateCounters() {
		int visible = 0, heard = 0, used = 0;
		long now = System.currentTimeMillis();
		// The list is locked while counting so it is not iterated during a change.
		synchronized (module.satelliteList) {
			for (Satellite s : module.satelliteList) {
				visible++;
				if (s.snr > 0)
					heard++;
				// Counts as used if seenAt lies within the last 2000 ms.
				if (now - s.seenAt < 2000)
					used++;
			}
		}
		module.updateCounters(visible, heard, used);
	}

	/**
	 * Sentences of the unit. Field 0 is the name; the listener gets all fields.
	 * <pre>
	 * $GPSROK            reply to $GPSQOK            -> handshake ROK
	 * $GPSVER,...        reply to $GPSQVER           -> session, handshake VERSION_OK
	 * $GPRML,code,...    reply to $GPQML             -> EventBus "GPRML" (Vector of codes)
	 * $GPPIB,code,data   reply to $GPQPIB            -> pendingPackets, EventBus "GPPIB" (code)
	 * $GPDBG,text        debug line                  -> EventBus "BT_DEBUG" (whole line)
	 * $GPTPA,id,team / $GPTP,id,team                 -> EventBus "TPA" / "TP" ("id|team")
	 * $GPTVD,data / $GPRVD,data  from the current source -> relayed to the backup source
	 * $GPMRS,10 ints     radio/fix measurement       -> onMeasurement
	 * $GPSTS,fix,lat,lng,alt                         -> onGpsStatus
	 * $TRQRY,length,size reply to $TRQRY             -> onConfig
	 * $GPSNCFG,...       reply to $GPSNCFG           -> onNcfg
	 * $GPSTAT,...        unit status                 -> onStatus
	 * $GPSQLOC,...       reply to $GPSQLOC           -> onQuery
	 * $GPSCNAV / $GPSCNAB  reply to the nav query    -> onNavResult
	 * $GPRST             reset done                  -> onResetDone
	 * $GPINF,...         information                 -> onInfo
	 * $GPTRC,...         trace                       -> onTrace
	 * $GPSSES,...        session data                -> onSessionData
	 * $GPSSAT,...        satellite report            -> onSatellites
	 * $GPSVRS,...        version report              -> onVersion
	 * $GPALP,rev,data    assistance data             -> onAssistData
	 * any other $TAG,... reply (e.g. $GPVOC echo, $GPSNAV/$GPSALP offsets, $TRDWN blocks) -> onReply
	 * </pre>
	 */
	void dispatch(String name, String[] tok, String line) {
		EventBus bus = EventBus.getInstance();
		if (name.equals("GPSROK")) {
			module.setState(BluetoothGpsModule.GPS_STATUS_ROK);
		} else if (name.equals("GPSVER")) {
			module.parseSession(line);
			module.setState(BluetoothGpsModule.GPS_STATUS_VERSION_OK);
		} else if (name.equals("GPRML")) {
			Vector<String> codes = new Vector<String>();
			for (int i = 1; i < tok.length; i++) {
				if (tok[i].trim().length() > 0)
					codes.add(tok[i].trim());
			}
			bus.publish("GPRML", codes);
			// Returning here skips the generic publish, so GPRML is posted only with the Vector of
			// codes.
			return;
		} else if (name.equals("GPPIB")) {
			PayloadCodec packet = new PayloadCodec();
			packet.decode(tok[2]);
			// A non-numeric code throws; handle catches it and logs the line.
			module.pendingPackets.put(Integer.parseInt(tok[1].trim()), packet);
			bus.publish("GPPIB", tok[1].trim());
			return;
		} else if (name.equals("GPDBG")) {
			bus.publish("BT_DEBUG", line);
		} else if (name.equals("GPTPA") || name.equals("GPTP")) {
			// "GPTPA" is published as "TPA" and "GPTP" as "TP".
			bus.publish(name.substring(2), tok[1] + "|" + tok[2]);
		} else if (name.equals("GPTVD") || name.equals("GPRVD")) {
			// Payloads are relayed only when this module is the manager's current source.
			if (GameEngine.getGpsManager().getSource(null) == module) {
				// Skips the seven characters "$GPTVD," (or "$GPRVD,") and turns the rest back into
				// raw bytes.
				byte[] data = line.substring(7).getBytes(StandardCharsets.ISO_8859_1);
				if (name.equals("GPTVD"))
					GameEngine.getGpsManager().writeBytes(data, 0, data.length);
				else
					GameEngine.getGpsManager().writeBinaryBlock(data, 0, data.length);
			}
		} else {
			// Listeners are notified from a snapshot of the list, so it can change during
			// notification.
			Vector<DeviceEventListener> targets = new Vector<DeviceEventListener>(module.listeners);
			for (DeviceEventListener l : targets)
				notify(l, name, tok, line);
		}
		// All names that did not return above are also published with their fields.
		bus.publish(name, tok);
	}

	void notify(DeviceEventListener l, String name, String[] tok, String line) {
		if (name.equals("GPMRS")) {
			int[] v = new int[10];
			// Missing trailing fields read as 0.
			for (int i = 0; i < 10; i++)
				v[i] = i + 1 < tok.length ? parseInt(tok[i + 1], 0) : 0;
			l.onMeasurement(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
		} else if (name.equals("GPSTS")) {
			l.onGpsStatus(parseInt(tok[1], 0), parseInt(tok[2], 0), parseInt(tok[3], 0),
					parseInt(tok[4], 0));
		} else if (name.equals("TRQRY")) {
			l.onConfig(tok);
		} else if (name.equals("GPSNCFG")) {
			l.onNcfg(tok);
		} else if (name.equals("GPSTAT")) {
			l.onStatus(tok);
		} else if (name.equals("GPSQLOC")) {
			l.onQuery(tok);
		} else if (name.equals("GPSCNAV") || name.equals("GPSCNAB")) {
			l.onNavResult(tok);
		} else if (name.equals("GPRST")) {
			l.onResetDone();
		} else if (name.equals("GPINF")) {
			l.onInfo(tok);
		} else if (name.equals("GPTRC")) {
			l.onTrace(tok);
		} else if (name.equals("GPSSES")) {
			l.onSessionData(tok);
		} else if (name.equals("GPSSAT")) {
			l.onSatellites(tok);
		} else if (name.equals("GPSVRS")) {
			l.onVersion(tok);
		} else if (name.equals("GPALP")) {
			// The payload starts after the second comma, so commas inside the data stay in it; for
			// example, "$GPALP,3,ab,c" gives the data "ab,c".
			int cut = line.indexOf(',', line.indexOf(',') + 1);
			byte[] data = cut < 0 ? new byte[0]
					: line.substring(cut + 1).getBytes(StandardCharsets.ISO_8859_1);
			l.onAssistData(parseInt(tok[1], 0), data);
		} else {
			l.onReply(tok);
		}
	}

	/** ddmm.mmmm with its hemisphere to signed degrees. */
	static double coordinate(String value, String hemisphere) {
		// An empty value gives 0. For example, "4807.038" with "N" gives 48 + 7.038/60, which is
		// about 48.1173.
		if (value.length() == 0)
			return 0;
		double v = Double.parseDouble(value);
		int degrees = (int) (v / 100);
		double result = degrees + (v - degrees * 100) / 60.0;
		return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
	}

	/** hhmmss(.ss) and ddmmyy (UTC) to unix seconds; the clock's time when either is missing. */
	static long utcSeconds(String time, String date) {
		if (time.length() < 6 || date.length() < 6)
			return System.currentTimeMillis() / 1000;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Clearing first zeroes the milliseconds; fractional seconds in the time are ignored.
		c.clear();
		// Years are taken as 2000 plus yy; the month is zero-based in Calendar.
		c.set(2000 + Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(2, 4)) - 1,
				Integer.parseInt(date.substring(0, 2)), Integer.parseInt(time.substring(0, 2)),
				Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
		return c.getTimeInMillis() / 1000;
	}

	static int parseInt(String s, int def) {
		try {
			// Parsing through double truncates, so "12.7" gives 12. A value of only spaces trims
			// to empty, fails to parse and returns def.
			return s.length() == 0 ? def : (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static double parseDouble(String s, double def) {
		try {
			return s.length() == 0 ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
