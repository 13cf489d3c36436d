/*
 * Keeps per-device data for a repository, plus a MapOverlay subclass that draws the device's
 * position history as a polyline with its face icon and name at the newest point. Positions arrive
 * through addPoint and are drawn by the map's paint pass. addPoint and paint are synchronized on
 * the marker, so painting never sees the two lists half updated. Each setter requests a repaint so
 * the change shows at once.
 */
package app.map;

import app.ui.Graphics;
import app.ui.Image;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import java.util.Vector;

import la.DeviceRepository;

import map.MapOverlay;

import util.Point;

/**
 * One remote device as the repository knows it: name, last voltage, time of the newest packet and
 * its marker on the map.
 */
public class DeviceStatus {

    /** Overlay type of the device markers on the map. */
    public static final int OVERLAY_DEVICE = 5;

    public int id;
    public String name;
    /** In 1/100 V; 0 means no reading yet. */
    public int voltage = 0;
    /** Time of the newest packet in ms; 0 before the first one. */
    public long lastTime = 0;
    public DeviceStatus.Marker marker;

    public DeviceStatus(int id, String name, int face) {
        this.id = id;
        this.name = name;
        // The marker carries the device id, which onTap later uses to look the device up again.
        this.marker = new DeviceStatus.Marker(id, name, face);
    }

    /**
     * The device's mark on the map: its face icon and name at the newest reported position, over
     * the track of the earlier ones.
     */
    public static class Marker extends MapOverlay {

        public String name;
        public int face;
        /** False for devices that are not in the user's list; drawn greyed. */
        public boolean active = true;
        public boolean visible = true;
        /** Reported positions in time order. */
        public Vector<GeoPoint> points = new Vector<GeoPoint>();
        /**
         * Runs parallel to points: entry i of times is the timestamp of entry i of points.
         */
        public Vector<Long> times = new Vector<Long>();

        public Marker(int id, String name, int face) {
            super(id, OVERLAY_DEVICE, null);
            // Priority 1 decides where the marker sits among the map's overlays, which paint in
            // ascending priority.
            this.priority = 1;
            this.name = name;
            this.face = face;
        }

        public void setActive(boolean active) {
            this.active = active;
            GameEngine.requestRepaint();
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            GameEngine.requestRepaint();
        }

        public void setName(String name) {
            this.name = name;
            GameEngine.requestRepaint();
        }

        public void setFace(int face) {
            this.face = face;
            GameEngine.requestRepaint();
        }

        public Image getIcon() {
            return GameEngine.getFace(this.face);
        }

        /**
         * Keeps the track in time order, so a late packet lands before newer points.
         */
        public synchronized void addPoint(long time, GeoPoint point) {
            // Scans back from the end, so packets that arrive in order cost one comparison. A
            // packet with an equal time lands after the existing ones. E.g. times 10, 20, 30 and a
            // packet at 25 give index 2 and the list 10, 20, 25, 30.
            int index = this.times.size();
            while (index > 0 && this.times.get(index - 1) > time) {
                --index;
            }
            this.times.insertElementAt(time, index);
            this.points.insertElementAt(point, index);
            // position is the newest point by time, which is not necessarily the one just added.
            this.position = this.points.lastElement();
        }

        public boolean hasPosition() {
            return this.position != null;
        }

        @Override
        public synchronized void paint(Graphics g, MapConfig map) {
            if (!this.visible || this.position == null) {
                return;
            }
            // The track colour depends on active, matching the greyed drawing of inactive devices.
            int color = this.active ? 0x3070d0 : 0x909090;
            g.setColor(color);
            Point last = null;
            // Consecutive points are joined in time order; a single point draws no line.
            for (int index = 0; index < this.points.size(); ++index) {
                Point p = map.toScreen(this.points.get(index));
                if (last != null) {
                    g.drawLine(last.x, last.y, p.x, p.y);
                }
                last = p;
            }
            Point p = map.toScreen(this.position);
            Image icon = this.getIcon();
            // The name sits above the icon's top edge, or at the point itself when no icon is
            // returned.
            int top = p.y;
            if (icon != null) {
                g.drawImage(icon, p.x, p.y, Graphics.HCENTER | Graphics.VCENTER);
                top = p.y - icon.getHeight() / 2;
            }
            g.setShadowColor(0xffffffff);
            g.setColor(this.active ? 0x202020 : 0x707070);
            g.drawStringEx(this.name, p.x, top, Graphics.HCENTER | Graphics.BOTTOM, 0f, true, 2);
        }

        /**
         * A tap focuses the device and names it.
         */
        @Override
        public void onTap() {
            DeviceRepository repository = (DeviceRepository) GameEngine.getDisplayHelper().get(DeviceRepository.class);
            // The overlay id is narrowed to the int device id given at construction.
            DeviceStatus status = repository.get((int) this.id);
            if (status != null) {
                repository.focus(status);
            }
            // The name is shown even when the repository no longer knows the device.
            GameEngine.toast(this.name);
        }
    }
}
