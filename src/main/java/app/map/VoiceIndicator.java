/*
 * Takes neither focus nor touches: acceptsPoint refuses every position, so presses on this area
 * reach the map underneath.
 */
package app.map;

import ui.widget.PanelView;

/**
 * The area of the push-to-talk indicator over the map. The map draws the record/play icon;
 * this view only holds the place and lets touches through to the map.
 */
public class VoiceIndicator extends PanelView {
	public boolean alignEdge = true;

	public VoiceIndicator() {
		super("");
		acceptsFocus = false;
	}

	@Override
	public boolean acceptsPoint(int x, int y) {
		return false;
	}
}
