/*
 * Holds one place note and writes or reads it as a fixed sequence of fields on a data stream.
 * write and read must keep the same field order, since the store file is just these records back
 * to back. Position is saved as its GEOGRAPHIC-zoom coordinates, and read rebuilds it at that
 * zoom.
 */
package notes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.engine.GeoPoint;

/**
 * A note at a place: title, text, an optional photo file, position and altitude. Category 1 is a
 * waypoint note. id 0 means not yet stored.
 */
public class Note {
	public long id = 0L;
	public int type = 0;
	public int category = 0;
	public String title = "";
	public String text = "";
	public String fileName = null;
	public GeoPoint location = null;
	/**
	 * Seconds since the epoch, held in an int.
	 */
	public int createdAt = (int) (System.currentTimeMillis() / 1000L);
	public int owner = 0;
	public boolean hasAltitude = false;
	public int altitude = 0;
	/** Set once the server has the note. */
	public boolean uploaded = false;

	public Note() {
	}

	void write(DataOutputStream out) throws IOException {
		out.writeLong(id);
		out.writeInt(type);
		out.writeInt(category);
		// Nulls are written as empty strings; read turns an empty file name back into null, while
		// title and text stay empty strings.
		out.writeUTF(title != null ? title : "");
		out.writeUTF(text != null ? text : "");
		out.writeUTF(fileName != null ? fileName : "");
		out.writeBoolean(location != null);
		if (location != null) {
			GeoPoint g = location.clone();
			// The x and y written are those at GEOGRAPHIC zoom, whatever zoom the note's point
			// holds.
			g.setZoom(GeoPoint.GEOGRAPHIC);
			out.writeInt(g.x);
			out.writeInt(g.y);
		}
		out.writeInt(createdAt);
		out.writeInt(owner);
		out.writeBoolean(hasAltitude);
		out.writeInt(altitude);
		out.writeBoolean(uploaded);
	}

	static Note read(DataInputStream in) throws IOException {
		Note n = new Note();
		n.id = in.readLong();
		n.type = in.readInt();
		n.category = in.readInt();
		n.title = in.readUTF();
		n.text = in.readUTF();
		n.fileName = in.readUTF();
		if (n.fileName.length() == 0)
			n.fileName = null;
		if (in.readBoolean())
			n.location = new GeoPoint(in.readInt(), in.readInt(), GeoPoint.GEOGRAPHIC);
		n.createdAt = in.readInt();
		n.owner = in.readInt();
		n.hasAltitude = in.readBoolean();
		n.altitude = in.readInt();
		n.uploaded = in.readBoolean();
		return n;
	}
}
