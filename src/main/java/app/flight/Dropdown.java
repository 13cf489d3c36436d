/*
 * Narrows ChoiceItem to a v6.Dialog listener and adds selection by value equality.
 */
package app.flight;

/**
 * A choice of a form page whose options carry values; the listener is a v6.Dialog.
 */
public class Dropdown extends ChoiceItem {

	public Dropdown(String label, int mode){
		super(label, mode);
	}

	public void setListener(v6.Dialog l, int tag){
		setDialog(l, tag);
	}

	/** Selects the first option with an equal value; nothing changes when none has it. */
	public void setSelectedValue(Object value){
		for(int i=0; i<values.size(); i++){
			// The value is compared with equals, so a null value matches no option.
			if(value!=null&&value.equals(values.elementAt(i))){
				setSelected(i);
				return;
			}
		}
	}

	public int getSelectedIndex(){
		return getSelected();
	}
}
