package receiver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stands in for the settings side of a receiver (an MRxx unit): what its menu pages send.
 * <ul>
 * <li>$GPSNCFG,KEY,value...,R,ADCG, $GPSCFG (TI, MODE, TO, AR, AT, RTT) and $GPRSC (RSC,
 * uid|interval|duration|notify) are kept in the KEY,value pairs of its info line, so the next
 * $GPSVER reports them; PIBN packets fill its PIB slots instead;</li>
 * <li>$GPQML -> $GPRML,code...; $GPQPIB,code -> $GPPIB,code,packet (PayloadCodec's Base64, '*'
 * for '=');</li>
 * <li>$TRQRY,from,to,CD -> $TRQRY,blockLength,size of its log for that time span: the points it
 * passed on its route, one each 10 s over the last 10 minutes (a points section of int lat, lon
 * in 1e-5 degrees, altitude, time s, then a segment end); $TRDWN,offset,count,CD ->
 * $TRDWN,offset,base64;</li>
 * <li>uploads $KIND,key,S,length then $KIND,key,D,offset,base64 (GPSNAV, GPSNAB, GPSNCT,
 * GPSALP), each answered $KIND,key,next offset; a whole upload goes to files, a nav file sets
 * NAVL (its length, asked by $GPSCNAV/$GPSCNAB) and assist data AGV (the version in its
 * header).</li>
 * </ul>
 */
public class UnitMenu {
	static final Map<Receiver, UnitMenu> units = new ConcurrentHashMap<Receiver, UnitMenu>();
	static final int BLOCK = 256;

	final Receiver unit;
	/** The PIB slots: code -> packet ("" while empty). */
	public final Map<Integer, String> pibs = new TreeMap<Integer, String>();
	/** Whole uploads by "KIND,key". */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Map<String, ByteArrayOutputStream> uploads = new LinkedHashMap<String, ByteArrayOutputStream>();
	final Map<String, Integer> lengths = new LinkedHashMap<String, Integer>();
	byte[] log = new byte[0];

	UnitMenu(Receiver unit) {
		this.unit = unit;
		for (int code = 1; code <= 3; code++)
			pibs.put(code, "");
	}

	public static UnitMenu of(Receiver unit) {
		return units.computeIfAbsent(unit, UnitMenu::new);
	}

	/** The info line's value of key, null when it has none. */
	public String get(String key) {
		return info().get(key);
	}

	Map<String, String> info() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String[] f = unit.info.split(",", -1);
		for (int i = 0; i + 1 < f.length; i += 2)
			m.put(f[i], f[i + 1]);
		return m;
	}

	void put(String... pairs) {
		Map<String, String> m = info();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet())
			sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append(',').append(e.getValue());
		unit.info = sb.toString();
	}

	/** Answers a command the unit itself leaves to its menu side; false when it is not one. */
	boolean answer(String name, String[] f) {
		switch (name) {
		case "GPSNCFG":
			for (int i = 1; i + 1 < f.length - 2; i += 2) {
				if (f[i].equals("PIBN")) {
					byte[] b = Base64.getDecoder().decode(f[i + 1].replace('*', '='));
					if (b.length > 7)
						pibs.put(ByteBuffer.wrap(b, 1, 4).getInt(), f[i + 1]);
				} else {
					put(f[i], f[i + 1]);
				}
			}
			return false;
		case "GPSCFG":
			put("TI", f[2], "MODE", f[3], "TO", f[4], "AR", f[5], "AT", f[6], "RTT", f[7]);
			return false;
		case "GPRSC":
			put("RSC", f[1] + "|" + f[2] + "|" + f[3] + "|" + f[4]);
			return false;
		case "GPQML":
			unit.send("$GPRML," + pibs.keySet().stream().map(String::valueOf).collect(Collectors.joining(",")));
			return true;
		case "GPQPIB":
			unit.send("$GPPIB," + f[1] + "," + pibs.getOrDefault(Integer.valueOf(f[1]), ""));
			return true;
		case "TRQRY":
			log = route(Long.parseLong(f[1]), Long.parseLong(f[2]));
			unit.send("$TRQRY," + BLOCK + "," + log.length);
			return true;
		case "TRDWN":
			int from = Integer.parseInt(f[1]), to = Math.min(log.length, from + Integer.parseInt(f[2]));
			unit.send("$TRDWN," + from + "," + Base64.getEncoder().encodeToString(Arrays.copyOfRange(log, from, to)));
			return true;
		case "GPSCNAV":
		case "GPSCNAB":
			unit.send("$" + name + "," + (get("NAVL") == null ? 0 : get("NAVL")));
			return true;
		case "GPSNAV":
		case "GPSNAB":
		case "GPSNCT":
		case "GPSALP":
			unit.send("$" + name + "," + f[1] + "," + upload(name, f));
			return true;
		}
		return false;
	}

	/** Takes a step of an upload and gives the offset it wants next. */
	int upload(String kind, String[] f) {
		String id = kind + "," + f[1];
		if (f[2].equals("S")) {
			uploads.put(id, new ByteArrayOutputStream());
			lengths.put(id, Integer.valueOf(f[3]));
			return 0;
		}
		ByteArrayOutputStream data = uploads.get(id);
		if (data == null)
			return -1;
		if (Integer.parseInt(f[3]) == data.size()) {
			byte[] b = Base64.getDecoder().decode(f[4]);
			data.write(b, 0, b.length);
		}
		if (data.size() == lengths.get(id)) {
			byte[] whole = data.toByteArray();
			files.put(id, whole);
			if (kind.equals("GPSNAV"))
				put("NAVL", String.valueOf(whole.length));
			else if (kind.equals("GPSALP"))
				put("AGV", String.valueOf(ByteBuffer.wrap(whole, 4, 4).getInt()));
		}
		return data.size();
	}

	/** Its log between two times (unix s): walks back along its route from where it is now. */
	byte[] route(long from, long to) {
		ByteBuffer points = ByteBuffer.allocate(6 + 60 * 16 + 6);
		points.putShort((short) 2).putInt(0);
		long now = System.currentTimeMillis() / 1000;
		double c = Math.toRadians(unit.course);
		for (int i = 59; i >= 0; i--) {
			long t = now - i * 10;
			if (t < from || t >= to)
				continue;
			double d = unit.speed / 3.6 * i * 10;
			double lat = unit.lat - d * Math.cos(c) / 111320;
			double lon = unit.lon - d * Math.sin(c) / (111320 * Math.cos(Math.toRadians(lat)));
			points.putInt((int) Math.round(lat * 1e5)).putInt((int) Math.round(lon * 1e5)).putInt((int) unit.alt).putInt((int) t);
		}
		int n = points.position() - 6;
		points.putInt(2, n).putShort((short) 4).putInt(0);
		return Arrays.copyOf(points.array(), points.position());
	}
}
