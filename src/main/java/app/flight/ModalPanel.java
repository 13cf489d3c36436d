/*
 * A modal panel of views with the left dock turned off that always permits cancel and close.
 * Cancel destroys it, and destroy first closes it while it still has a root view.
 */
package app.flight;

import ui.widget.PanelView;

public class ModalPanel extends BasePanel implements Screen{
	
	public ModalPanel(String s){
		super(s);
		this.modal=true;
	}
	
	public void addPanel(String t, PanelView o, boolean b){
		o.setLeftDock(false);
		this.addPanelView(t, o, b);
	}
	
	public void addTab(String t, PanelView o, boolean b){
		addPanel(t, o, b);
	}
	
	public boolean isDismissable() {
		return true;
	}
	
	public boolean isCancelable(){
		return true;
	}
	
	public boolean isClosable(){
		return true;
	}
	
	public final void cancel(){
		if(this.isCancelable())
			this.destroy();
	}
	
	public final void close(){
		if(this.isClosable())
			super.close();
	}
	
	public void destroy(){
		if(this.getRootView()!=null)
			this.close();
		super.destroy();
	}
	
	public int getIdleTime() {
		return Integer.MAX_VALUE;
	}

}
