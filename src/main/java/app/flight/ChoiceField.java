/*
 * Maps settings-form calls onto ChoiceItem: adding options with or without values, getting and
 * setting the index, and registering two of ChoiceItem's listener types.
 */
package app.flight;

/**
 * A choice of a settings form; options may carry Integer values.
 */
public class ChoiceField extends ChoiceItem {

	public ChoiceField(String label, int mode){
		super(label, mode);
	}

	public void addOption(String text, Object icon){
		addItem(text, icon);
	}

	public void addValueItem(String text, Object icon, Integer value){
		addOption(text, icon, value);
	}

	public void setSelectedIndex(int index){
		setSelected(index);
	}

	public void select(int index){
		setSelected(index);
	}

	public int getSelectedIndex(){
		return getSelected();
	}

	/** Selects the first option whose value is value; nothing changes when none has it. */
	public void selectValue(int value){
		// Only Integer values are compared; options with null or other value types are skipped.
		for(int i=0; i<values.size(); i++){
			Object v=values.elementAt(i);
			if(v instanceof Integer&&((Integer)v).intValue()==value){
				setSelected(i);
				return;
			}
		}
	}

	/**
	 * Both setters store into the single dialog field, so a later call replaces the earlier
	 * listener whatever its type.
	 */
	public void setChangeListener(ui.listener.Dialog l, int tag){
		setDialog(l, tag);
	}

	public void setListener(dialogs.Dialog l, int tag){
		setDialog(l, tag);
	}
}
