/*
 * Map layer that paints the user's position on every frame from the GPS manager, falling back to
 * the last network position passed in. The symbol, its colour and the accuracy circle depend on
 * whether a receiver fix exists. hasFix is the single test that paint and the popup menu share.
 * The popup offers following, saving a waypoint, and starting or stopping the recording through
 * the track manager.
 */
package layers;

import app.map.MapConfig;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import util.Point;

/**
 * The own position on the map: an arrow turned to the heading and, when the map shows it, the
 * accuracy circle. Without a receiver fix a network position is shown in grey.
 */
public class GpsLayer extends Layer {
	/**
	 * Set only by setPosition and kept until that is called again, null included; paint uses it
	 * whenever the receiver gives no position.
	 */
	GeoPoint networkPosition = null;

	public GpsLayer() {
		super("`GPS`", TYPE_GPS);
	}

	/** A position from another source (network), shown while the receiver has no fix. */
	public void setPosition(GeoPoint p) {
		networkPosition = p;
		GameEngine.requestRepaint();
	}

	boolean hasFix() {
		// Any exception from the GPS manager counts as no fix, so paint and showMenu never fail on
		// it.
		try {
			return GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts recording the live track.
	 */
	public void startRecording() {
		GameEngine.getTrackManager().startRecording(GameEngine.audioHost.getTrackName(), -1);
		// The map view is refreshed so that the new recording state shows.
		if (GameEngine.mapView != null)
			GameEngine.mapView.requestRefresh();
	}

	/**
	 * Popup at (x, y) for the own position: follow it, save it as waypoint, start or stop
	 * recording.
	 */
	public void showMenu(int x, int y, int anchor) {
		// The popup is shown on mapView and the save and stop actions call it, so without it there
		// is no menu.
		if (GameEngine.mapView == null)
			return;
		ListPanel menu = new ListPanel();
		menu.setLayout(1);
		Button3 root = menu.getRootItem();
		// The map is captured once: the follow item acts on the map current when the menu opened
		// and shows as checked when that map already follows.
		final MapConfig map = GameEngine.getMap();
		root.addItem(-1, GameEngine.getText(1259), new ActionListener() {
			@Override
			public void onAction(Component c) {
				if (map != null)
					map.setFollowing(true);
			}
		}).setChecked(map != null && map.isFollowing());
		// Saving a waypoint is offered only with a fix; the action reads the position again at the
		// moment it is chosen.
		if (hasFix()) {
			root.addItem(-1, GameEngine.getText(688), new ActionListener() {
				@Override
				public void onAction(Component c) {
					GameEngine.mapView.handleAction(GameEngine.mapView.ACTION_SAVE_WAYPOINT, GameEngine.getGpsManager().getPosition());
				}
			});
		}
		// At most one of stop and start is offered; start also needs GameEngine.canRecord, so with
		// neither condition the menu has no recording item.
		if (GameEngine.getTrackManager().isRecording()) {
			root.addItem(-1, GameEngine.getText(599), new ActionListener() {
				@Override
				public void onAction(Component c) {
					GameEngine.getTrackManager().stopRecording();
					GameEngine.mapView.requestRefresh();
				}
			});
		} else if (GameEngine.canRecord) {
			root.addItem(-1, GameEngine.getText(686), new ActionListener() {
				@Override
				public void onAction(Component c) {
					startRecording();
				}
			});
		}
		menu.setOrigin(x, y);
		menu.setAnchor(anchor);
		menu.show(GameEngine.mapView);
	}

	@Override
	public void paint(Graphics g, MapConfig map) {
		GeoPoint pos = null;
		boolean fix = hasFix();
		if (fix)
			pos = GameEngine.getGpsManager().getPosition();
		// A fix that yields no position is handled like no fix: the network position is used,
		// drawn grey, with the 500 m accuracy guess.
		if (pos == null) {
			fix = false;
			pos = networkPosition;
		}
		if (pos == null)
			return;
		Point p = map.toScreen(pos);
		// Marker radius is two line spacings; for example lineSpacing 10 gives r = 20 px.
		int r = GameEngine.lineSpacing * 2;
		if (map.isShowAccuracy()) {
			int meters = fix ? GameEngine.getGpsManager().getPrecision() : 500;
			// Accuracy radius in pixels: 500 m at 10 m per pixel is 50 px and is drawn because it
			// exceeds r = 20, while at 50 m per pixel it would be 10 px and stays hidden under the
			// marker.
			int ar = (int) (meters / map.metersPerPixel());
			if (ar > r) {
				g.setColor(0x404080FF);
				g.fillArc(p.x - ar, p.y - ar, ar * 2, ar * 2, 0, 360);
			}
		}
		int color = fix ? 0x2060E0 : 0x808080;
		if (fix) {
			// arrow along the heading, relative to the map's rotation
			double a = Math.toRadians(GameEngine.getGpsManager().getHeading() - map.getRotation());
			// Screen y grows downward, hence minus cos: heading 90 with rotation 0 puts the tip
			// 1.5r to the right. The two back corners sit r away at plus and minus 2.5 rad from
			// the heading, and the two triangles meeting at the centre form a notched arrowhead.
			int tx = p.x + (int) (Math.sin(a) * r * 1.5), ty = p.y - (int) (Math.cos(a) * r * 1.5);
			int lx = p.x + (int) (Math.sin(a + 2.5) * r), ly = p.y - (int) (Math.cos(a + 2.5) * r);
			int rx = p.x + (int) (Math.sin(a - 2.5) * r), ry = p.y - (int) (Math.cos(a - 2.5) * r);
			g.setColor(0xFFFFFF);
			g.fillArc(p.x - r, p.y - r, r * 2, r * 2, 0, 360);
			g.setColor(color);
			g.fillTriangle(tx, ty, lx, ly, p.x, p.y);
			g.fillTriangle(tx, ty, rx, ry, p.x, p.y);
		} else {
			g.setColor(0xFFFFFF);
			g.fillArc(p.x - r, p.y - r, r * 2, r * 2, 0, 360);
			g.setColor(color);
			// Without a fix there is a grey dot of two thirds the radius inside the white disc,
			// leaving a white ring; r = 20 gives an inner radius of 13.
			g.fillArc(p.x - r * 2 / 3, p.y - r * 2 / 3, r * 4 / 3, r * 4 / 3, 0, 360);
		}
	}
}
