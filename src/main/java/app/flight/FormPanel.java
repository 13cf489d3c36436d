/*
 * Lets callers add widgets with append and receive every widget click through onItemClick, an
 * empty hook that subclasses override; dismiss closes the form and then destroys it.
 */
package app.flight;

import ui.widget.Component;

/**
 * A form whose widget actions come to onItemClick; dismiss closes and destroys it.
 */
public class FormPanel extends BasePage {

	public FormPanel(String title){
		super(title, null);
	}

	public void append(Component c){
		addField(c);
	}

	public void onClick(Component c){
		onItemClick(c);
	}

	public void onItemClick(Component c){
	}

	public void dismiss(){
		close();
		destroy();
	}
}
