/*
 * Adapts ChoiceItem for test pages: addChoice boxes an int as the option data, addOption adds a
 * plain item, and setOnChange hands the dialog and tag to setDialog.
 */
package app.flight;

import app.ui.Image;

/**
 * A choice of a test page; options may carry int values, which the listener gets as data.
 */
public class SelectField extends ChoiceItem {

	public SelectField(String label, int mode){
		super(label, mode);
	}

	public void addChoice(String text, Image icon, int value){
		addOption(text, icon, Integer.valueOf(value));
	}

	public void addOption(String text, Image icon){
		addItem(text, icon);
	}

	public void setOnChange(dialog.Dialog l, int tag){
		setDialog(l, tag);
	}
}
