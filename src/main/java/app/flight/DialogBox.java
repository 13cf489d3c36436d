/*
 * A dialog that shows its options' labels in the text dock and keeps hidden OK and cancel buttons
 * that answer the select and back keys. Each change to the options rebuilds the dock text. A dock
 * action then picks the first or second option, or passes the key to the menu. Cancelling closes
 * the dialog, may destroy it, and then binds the display to the screen given at construction.
 */
package app.flight;

import util.KeyCodes;
import game.engine.GameEngine;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;

public class DialogBox extends BaseDialog implements Screen {
		
	protected boolean focusable=true;
	protected ActionButton okButton=new ActionButton(GameEngine.getString(115),false);
	protected ActionButton cancelButton=new ActionButton(GameEngine.getString(131),false);
	/**
	 * isDismissable returns dismissable; destroyOnCancel decides whether cancel also destroys the
	 * dialog.
	 */
	public boolean dismissable=true,destroyOnCancel=true;
	protected ListPanel menu=new ListPanel();
	/**
	 * Screen bound to the display after a cancel; null leaves the display alone.
	 */
	protected Screen returnTo=null;
	
	public DialogBox(String txt){
		super(txt);
		// Both buttons go to setSelectedView with false and start hidden; setCancelVisible can
		// show the cancel button later.
		this.setSelectedView(okButton, false);
		this.setSelectedView(cancelButton, false);
		cancelButton.setVisible(false);
		okButton.setVisible(false);
		menu.setListener(this);
	}
	
	public DialogBox(String txt, Screen returnTo){
		this(txt);
		this.returnTo=returnTo;
	}
	
	public boolean isDismissable() {
		return dismissable;
	}
	
	public void restoreDockButtons(){
		super.restoreDockButtons();
	}
	
	/**
	 * Does nothing unless isCancelable allows it. The display is rebound only after close and the
	 * optional destroy, so returnTo is shown once this dialog is gone.
	 */
	public final void cancel(){
		if(this.isCancelable()){
			super.close();
			if(destroyOnCancel)
				this.destroy();
			if(returnTo!=null)
				GameEngine.bindDisplay(returnTo);
		}
	}
	
	public final void close(){
		if(this.isClosable())
			super.close();
	}
	
	/**
	 * Nothing is released unless the inherited closable flag is set; after it runs, both buttons
	 * are null.
	 */
	public void destroy(){
		if(this.closable){
			if(this.getRootView()!=null)
				this.close();
			okButton=null;
			cancelButton=null;
			this.menu.destroy();
			super.destroy();
		}
	}
	
	public void setBounds(int x, int y, int w, int h){
		// The old x is kept so an attached menu moves by the same horizontal shift as the dialog.
		int ox=bounds.x;
		super.setBounds(x, y, w, h);
		if(this.destroyed) return;
		this.updateMessage();
		// OK sits bottom-left and cancel bottom-right, each 4 pixels larger than its label; a
		// 16-pixel font gives buttons 20 high at y+h-20.
		okButton.setBounds(x, y+h-font.getHeight()-4, font.getStringWidth(okButton.label)+4, font.getHeight()+4);
		cancelButton.setBounds(x+w-font.getStringWidth(this.cancelButton.getLabel())-4, y+h-font.getHeight()-4, font.getStringWidth(this.cancelButton.getLabel())+4, font.getHeight()+4);
		if(this.menu.isAttached()){
			this.menu.bounds.x+=x-ox;
		}
	}
	
	public int getIdleTime() {
		return 1000;
	}
	
	public void addOption(Button3 option){
		menu.getButtons().add(option);
		updateMessage();
	}
	
	public boolean onKeyPress(int key){
		this.invalidate();
		if(key==KeyCodes.SELECT){
			onAction(okButton);
		}else if(key==KeyCodes.BACK){
			onAction(cancelButton);
		}else{
			return super.onKeyPress(key);
		}
		return true;
	}

	/**
	 * One option shows its label, two show both joined by '|', and three or more show the first
	 * label plus '|···'; with none the dock is cleared.
	 */
	public void updateMessage() {
		if(menu.getButtons().size()==1) 
			this.showTextDock(menu.getButtons().get(0).getText());
		else if(menu.getButtons().size()==2)
			this.showTextDock(menu.getButtons().get(0).getText()+"|"+menu.getButtons().get(1).getText());
		else if(menu.getButtons().size()>2)
			this.showTextDock(menu.getButtons().get(0).getText()+"|···");
		else
			this.clearDockPressed();
	}
	
	public void setOption(int index, Button3 option) {
		menu.getButtons().insert(index,option);
		updateMessage();
	}
	
	public boolean isCancelable(){
		return true;
	}
	
	public boolean isClosable(){
		return true;
	}
	
	public void onPrepare(){}
	
	public void onAction(Component c) {
		if(c==this.okButton){
			// the OK button triggers nothing here
		}else if(c==this.cancelButton){
			findRootContainer().cancel();
		}else
			super.onAction(c);
	}

	/**
	 * Nothing happens with no options, and onPrepare runs before any selection. A release always
	 * selects the first option, and a press with two options selects the second.
	 */
	public void onDockAction(int direction, boolean pressed) {
		if(menu.getButtons().size()>0){
			this.onPrepare();
			if(menu.getButtons().size()==1||!pressed)
				menu.select(menu.getButtons().get(0));
			else if(menu.getButtons().size()==2)
				menu.select(menu.getButtons().get(1));
			else if(direction==48||direction==32){
				// with more than two options only these keys open the option menu
				menu.selectMode=1;
				menu.dispatchKey(this, direction);
			}
		}
	}

	public void removeOption(Button3 b) {
		if(menu.getButtons().size()>0)
			menu.getButtons().remove(b);
		updateMessage();
	}

	public void setCancelText(String s) {
		if(s!=null&&!"".equals(s))
			this.cancelButton.setText(s);
		else
			this.cancelButton.setText(GameEngine.getString(131));
		this.invalidate();
	}
	
	public void setCancelVisible(boolean b){
		cancelButton.setVisible(b);
	}
}
