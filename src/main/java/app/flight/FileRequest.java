/*
 * Stores the chosen picture index as the LevelSlider value.
 */
package app.flight;

import app.ui.Image;

/**
 * A picture choice of a form page (a tap opens the pictures in a grid): the index of the chosen
 * picture.
 */
public class FileRequest extends LevelSlider {

	public FileRequest(String label, Image[] images, int selected, int cellWidth, int cellHeight, int flags){
		super(label, images, selected, cellWidth, cellHeight, flags);
	}

	public void setSelectedIndex(int index){
		setValue(index);
	}

	public int getSelectedIndex(){
		return getValue();
	}
}
