/*
 * Bridges Android to the engine's widget tree: every paint and input event goes to the RootView
 * that the action handler holds, fetched anew on each call. Painting draws that root and then the
 * engine's status message on top. Touches, the wheel and hover are turned into whole-pixel
 * coordinates, and each handled event ends with postInvalidate so the result shows. As a Screen it
 * cannot be dismissed and only records that it was destroyed.
 */
package map;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.flight.Screen;
import app.ui.Graphics;
import com.gpslook.android.MainActivity;
import game.engine.GameEngine;
import ui.input.ZoomListener;
import ui.widget.RootView;

/**
 * The Android view that shows the engine's screens: it paints the root view and hands touches,
 * keys, the wheel and pinches on to it. It is also the first screen bound, shown until the map.
 */
public class MapCanvas extends View implements Screen {
	/**
	 * Only set by destroy and reported by isDestroyed; painting and input go on regardless.
	 */
	private boolean destroyed;
	private final ScaleGestureDetector scaleDetector;

	public MapCanvas() {
		super(MainActivity.instance);
		// Focusable, also in touch mode, so that key events reach onKeyDown.
		setFocusable(true);
		setFocusableInTouchMode(true);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Each scale step passes the factor since the previous step (for example 1.05 as
				// the fingers spread) straight to the root.
				root().pinch(detector.getScaleFactor());
				postInvalidate();
				return true;
			}
		});
	}

	RootView root() {
		// Looked up on every call, so once the action handler swaps its view, all later events and
		// paints go to the new one.
		return GameEngine.getInstance().getActionHandler().getView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		root().setBounds(0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RootView root = root();
		// Bounds are checked again at paint time because a root obtained after the last size
		// change has had no setBounds yet.
		if (root.bounds.width != getWidth() || root.bounds.height != getHeight()) {
			root.setBounds(0, 0, getWidth(), getHeight());
		}
		Graphics g = new Graphics(canvas);
		root.paintScreen(g);
		paintStatus(g);
	}

	/** The engine's status line: a box over the lower part of the screens while a message stands. */
	void paintStatus(Graphics g) {
		String msg = GameEngine.getMessage();
		if (msg == null || GameEngine.fontSecondaryAlt == null) {
			return;
		}
		// Example: lineSpacing 6 and a 100 px message give pad 12 and width 124, capped at the
		// view width; the box is the font height plus 6 tall, centred three quarters down the
		// view, with corners of half its height.
		int pad = GameEngine.lineSpacing * 2;
		int h = GameEngine.fontSecondaryAlt.getHeight() + GameEngine.lineSpacing;
		int w = Math.min(getWidth(), GameEngine.fontSecondaryAlt.stringWidth(msg) + pad * 2);
		int y = getHeight() * 3 / 4;
		g.setColor(0x303030);
		g.fillRoundRect((getWidth() - w) / 2, y - h / 2, w, h, h / 2, h / 2);
		g.setFont(GameEngine.fontSecondaryAlt);
		g.setColor(0xFFFFFF);
		g.drawString(msg, getWidth() / 2, y, Graphics.HCENTER | Graphics.VCENTER);
		// redrawn until the message runs out
		GameEngine.needsRedraw = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The scale detector sees every event, single-finger ones included, so it can follow the
		// gesture from its start.
		scaleDetector.onTouchEvent(e);
		if (e.getPointerCount() > 1) {
			// A second finger makes the gesture a pinch (by 1 until the fingers spread), which
			// the root ends as no tap.
			if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				root().pinch(1f);
			}
			return true;
		}
		int x = (int) e.getX();
		int y = (int) e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			root().touchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			root().touchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture ends like a lift at the last reported position.
		case MotionEvent.ACTION_CANCEL:
			root().touchUp(x, y);
			break;
		}
		postInvalidate();
		return true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		// Scroll events carry both the wheel and the zoom axes, and hover moves go to hover; other
		// generic events only cause a redraw.
		if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
			float v = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (v != 0) {
				// Wheel up (positive VSCROLL) is sent as -1 and down as +1; only the sign is kept,
				// so a flick of 3.0 still counts as one step.
				root().wheel(x, y, v > 0 ? -1 : 1);
			}
			// The zoom axes go to the zoom listeners: positive zooms out.
			int[] axes = { MotionEvent.AXIS_GENERIC_1, MotionEvent.AXIS_GESTURE_X_OFFSET };
			for (int axis : axes) {
				float a = e.getAxisValue(axis);
				if (a != 0) {
					for (ZoomListener l : GameEngine.zoomListeners) {
						// Each nonzero axis reaches every zoom listener as an event and an
						// immediate release with direction plus or minus 1, passing x but not y.
						l.onAxisEvent(axis, x, a > 0 ? 1 : -1);
						l.onAxisRelease(axis, x, a > 0 ? 1 : -1);
					}
				}
			}
		} else if (e.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
			root().hover(x, y);
		}
		postInvalidate();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int ch = event.getUnicodeChar();
		// Printable characters from space upward are typed; keys such as enter or the arrows go on
		// as key codes. Every key is reported as handled.
		if (ch >= 32) {
			root().typeChar((char) ch);
		} else {
			root().keyDown(keyCode);
		}
		postInvalidate();
		return true;
	}

	// Screen: the canvas itself is shown before the map screen.
	@Override
	public boolean isDismissable() {
		// Never dismissable; cancel and close do nothing, so destroy is the only call that changes
		// state here.
		return false;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void close() {
	}

	@Override
	public void destroy() {
		destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public int getIdleTime() {
		// The idle time is the engine's, not this view's.
		return GameEngine.getIdleMillis();
	}

	public boolean isVisible() {
		// Android's isShown: the view is attached and it and all its ancestors are set visible.
		return isShown();
	}

	/** Keeps the map's position and zoom for the next start. */
	public void saveState() {
		// Does nothing while the engine has no map.
		if (GameEngine.getMap() != null) {
			GameEngine.getMap().saveState();
		}
	}

	/** After a long pause the map goes back to following the position. */
	public void resetView() {
		if (GameEngine.getMap() != null) {
			GameEngine.getMap().setFollowing(true);
		}
		postInvalidate();
	}
}
