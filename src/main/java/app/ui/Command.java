package app.ui;

/**
 * A labelled command a form shows as a button.
 */
public class Command {

	final String label;

	public Command(String label){
		this.label=label;
	}

	public String getLabel(){
		return label;
	}
}
