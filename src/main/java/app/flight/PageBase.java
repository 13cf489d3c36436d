/*
 * A stand-alone form page whose onClose and onExit both route through leave, so onSave runs at
 * most until it first succeeds. Widget taps arrive at onButton and are forwarded to the
 * overridable onButtonClick.
 */
package app.flight;

import ui.widget.Component;

/**
 * A form page of its own (no parent screen). Leaving it runs onSave; widget taps come to
 * onButtonClick.
 */
public class PageBase extends BasePage {

	/**
	 * Latches to true once onSave accepts. After that, leaving never calls onSave again.
	 */
	boolean saved=false;

	public PageBase(String title){
		super(title, null);
	}

	public void addItem(Component c){
		addField(c);
	}

	/** An empty row of the given height; flag is unused by these forms. */
	public void addGap(int height, boolean flag){
		addSpacing(height);
	}

	/** Called once when the page is left (closed, or destroyed unclosed); false keeps it open. */
	public boolean onSave(){
		return true;
	}

	public boolean onClose(){
		return leave();
	}

	public boolean onExit(){
		// The save result is ignored here; exiting always proceeds.
		leave();
		return true;
	}

	boolean leave(){
		// When onSave returns false, the next close or exit calls it again.
		if(!saved)
			saved=onSave();
		return saved;
	}

	public void onButton(Component c){
		onButtonClick(c);
	}

	public void onButtonClick(Component c){
	}
}
