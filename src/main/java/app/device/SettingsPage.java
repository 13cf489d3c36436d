/*
 * Shows device settings from the DeviceInfo that the BluetoothGpsModule host passes to
 * onDeviceInfo. Edits go back through saveSettings, which runs on every choice change and every
 * uid text change. Most choice fields map an item index to a value table declared in the class;
 * the rest use the index itself. Models starting with "M3" get one full sendConfig call, "MR"
 * models get a comma list of only the changed keys through sendNcfg, and other models get nothing.
 * The rescue check field sends its own comma-joined command through sendRsc.
 */
package app.device;

import util.Format;
import util.PrefUtils;
import app.flight.ChoiceField;
import app.flight.CheckField;
import app.flight.NoteField;
import app.flight.TextField;
import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;
import prefs.PreferenceStore;
import ui.widget.Button3;
import ui.widget.Component;
import ui.listener.Dialog;
import ui.listener.TextListener;

// 设备参数设置页面
public class SettingsPage extends BaseMenuScreen{
	boolean loading=false;
	/**
	 * saveSettings keeps only the last five digits, so 1234567 is sent as 34567.
	 */
	TextField uidField=new TextField(GameEngine.getString(1191)+":","0",0,8);
	
	ChoiceField rangeField=new ChoiceField(GameEngine.getString(334),1);
	/**
	 * Item 0 stands for device channel 65535, and item n for channel n-1, so the 64 numbered items
	 * cover channels 0 to 63.
	 */
	ChoiceField channelField=new ChoiceField(GameEngine.getString(335),1);
	/**
	 * The item index is the mode value itself, as it is for dwellField, retryField and
	 * timeoutField.
	 */
	ChoiceField modeField=new ChoiceField(GameEngine.getString(336),1);
	ChoiceField distanceField=new ChoiceField(GameEngine.getString(337),1);

	ChoiceField wakeIntervalField=new ChoiceField(GameEngine.getString(338),1);
	ChoiceField dwellField=new ChoiceField(GameEngine.getString(339),1);
	ChoiceField tripsField=new ChoiceField(GameEngine.getString(340),1);
	ChoiceField retryField=new ChoiceField(GameEngine.getString(341),1);
	ChoiceField repeatField=new ChoiceField(GameEngine.getString(342),1); 
	/**
	 * Kept only in the local "GIM" preference; no value from it is sent to the device.
	 */
	ChoiceField gimStoreField=new ChoiceField(GameEngine.getString(343),1);
	/**
	 * Labels come from timeoutLabels, but values come from attemptsValues at the same index.
	 */
	ChoiceField attemptsField=new ChoiceField(GameEngine.getString(344),1);
	ChoiceField timeoutField=new ChoiceField(GameEngine.getString(345),1);
	
	public SettingsPage(BluetoothGpsModule host) {
		super(GameEngine.getString(346), null); 
		
		this.host=host;
		
		setHandler(this);
		
		int i;
		// formatTime shows 0 as string 263, so item 0 of each time field carries that label; for
		// M3 models the range label is replaced later.
		for (i=0;i<rangeValues.length;i++){
			rangeField.addItem(formatTime(rangeValues[i], GameEngine.getString(263)),null); 
		}
		
		channelField.addItem(GameEngine.getString(347),null); 
		
		for (i=1;i<=64;i++){
			channelField.addItem(String.valueOf(i),null);  
		}
		
		modeField.addItem(GameEngine.getString(348),null);
		modeField.addItem(GameEngine.getString(349),null);
		
		for (i=0;i<distanceValues.length;i++){
			distanceField.addItem(formatDistance(distanceValues[i]),null); 
		}
		
		
		for (i=0;i<wakeValues.length;i++){
			wakeIntervalField.addItem(formatTime(wakeValues[i], GameEngine.getString(263)),null); 
		}
		
		for (i=0;i<tripsLabels.length;i++){
			tripsField.addItem(tripsLabels[i],null); 
		}
		
		for (i=0;i<repeatLabels.length;i++){
			repeatField.addItem(repeatLabels[i],null); 
		}
		
		for (i=0;i<timeoutLabels.length;i++){
			attemptsField.addItem(timeoutLabels[i],null); 
		}
		
		
		timeoutField.addItem(GameEngine.getString(263),null);  
		timeoutField.addItem(GameEngine.getString(264),null);  
		
		retryField.addItem(GameEngine.getString(350),null);   
		retryField.addItem(GameEngine.getString(351),null);   
		

		// Display order follows these addField calls, not the order in which the fields are
		// declared.
		addField(modeField);
		addField(repeatField);
		
		addField(rangeField);
		addField(channelField);
		
		
		addField(tripsField);
		addField(retryField);
		
		
		addField(wakeIntervalField);
		addField(distanceField);
		
		addField(attemptsField);
		addField(timeoutField);

		dwellField.addItem(GameEngine.getString(263),null);
		dwellField.addItem(GameEngine.getString(264),null);

		gimStoreField.addItem(GameEngine.getString(263),null);
		gimStoreField.addItem(GameEngine.getString(264),null);
		
		addField(uidField);
		
		addField(dwellField);
		addField(gimStoreField);
		
		// onBack and onExit undo this with removeListener.
		host .addListener(this);
		
		// Runs before any change listener is attached, so the stored GIM index is applied without
		// triggering a save.
		loadSettings();
		
		// 任一选项改动后立即保存
		Dialog saveOnChange=new Dialog(){ 
			@Override
			public void onFocus(int a) {
			}
			
			@Override
			public boolean onChoose(int a,int b,Object c){
				saveSettings();
				
				return true;
			}
		};
		
		distanceField.setChangeListener(saveOnChange,0);
		wakeIntervalField.setChangeListener(saveOnChange,0);
		dwellField.setChangeListener(saveOnChange,0);
		channelField.setChangeListener(saveOnChange,0);
		retryField.setChangeListener(saveOnChange,0);
		tripsField.setChangeListener(saveOnChange,0);
		repeatField.setChangeListener(saveOnChange,0);
		attemptsField.setChangeListener(saveOnChange,0);
		timeoutField.setChangeListener(saveOnChange,0);
		modeField.setChangeListener(saveOnChange,0);
		rangeField.setChangeListener(saveOnChange,0);
		gimStoreField.setChangeListener(saveOnChange,0);
		
		// Text that does not parse as an integer ends in error message 1168, but only once an M3
		// or MR config is known.
		uidField.setTextListener(new TextListener(){

			@Override
			public boolean onTextChanged(int a, String b, Object c) { 
				saveSettings();
				return true;
			}
			
		});
		
	}
	
	@Override
	public boolean onBack() {
		host.removeListener(this);
		
		return super.onBack(); 
	}
	
	/**
	 * Also detaches activeTask from the host when one is set.
	 */
	@Override
	public boolean onExit() {
		host.removeListener(this);
		
		if (activeTask!=null){
			host.removeListener(activeTask);
		}
		
		return super.onBack(); 
	}

	@Override
	public void onStatus(String[] da) {
	}
	
	BluetoothGpsModule host;
	
	/**
	 * Kilometres come from integer division: 500 gives "500 m" and 2000 gives "2 km".
	 */
	String formatDistance(int distance){ 
		if (distance==0){
			return GameEngine.getString(263);
		}
		if (distance<1000){
			return distance+" m";
		}else{
			return (distance/1000)+" km";
		}
	}
	
	@Override
	public void onRefresh() {
	}  
	
	/**
	 * Entry i is the value for item i of the matching choice field, so order and length must match
	 * the items added in the constructor.
	 */
	final int[] rangeValues=new int[]{0,10,15,30,60,120,300,600,1800,3600};
	final int[] distanceValues=new int[]{0,200,500,1000,2000,5000};
	final int[] wakeValues=new int[]{0,60*5,60*10,60*30,60*60};
	final int[] repeatValues=new int[]{4,2,1};
	final String[] repeatLabels=new String[]{GameEngine.getString(927),GameEngine.getString(928),GameEngine.getString(929)};
	final int[] tripsValues=new int[]{0,7,3,2};
	final String[] tripsLabels=new String[]{GameEngine.getString(930)
		,GameEngine.getString(927)+","+GameEngine.getString(928)+","+GameEngine.getString(929)
		,GameEngine.getString(927)+","+GameEngine.getString(928),GameEngine.getString(927)};
	int[] attemptsValues=new int[]{15,30,50,100};
	String[] timeoutLabels=new String[]{GameEngine.getString(1309),GameEngine.getString(1310),GameEngine.getString(1311),GameEngine.getString(1312)};
	
	
	/**
	 * Falls back to 0 when v is absent; a rangeTime of 45 selects item 0, and the next save reads
	 * rangeValues[0], 0, which differs from 45 and is sent as a change.
	 */
	int indexOfValue(int[] values,int v){
		int i;
		for (i=0;i<values.length;i++){
			if (v==values[i]){
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * ts 0 gives ss; values below 60 keep their number with string 318; larger ones are divided by
	 * 60 with string 319, so 300 gives 5 and 90 gives 1.
	 */
	String formatTime(int ts,String ss){
		if (ts==0){
			return ss;
		}
		if (ts<60){
			return  ts+GameEngine.getString(318);
		}else{
			return (ts/60)+GameEngine.getString(319);
		}
	}
	
	Button3 titleField=new Button3(GameEngine.getString(291));
	
	NoteField commandField=new NoteField();
	
	CheckField rescueButton=new CheckField(GameEngine.getString(152),false);
	TextField rescueUidField=new TextField(GameEngine.getString(1192)+":","",0,8);
	ChoiceField rescueIntervalField=new ChoiceField(GameEngine.getString(1188)+":",1);
	ChoiceField rescueDurationField=new ChoiceField(GameEngine.getString(1189)+":",1);
	ChoiceField rescueNotifyField=new ChoiceField(GameEngine.getString(1190)+":",1);

	@Override
	public void onClick(Component w) {
		// Preferences keep the selected indexes, while the command carries the looked-up values:
		// uid 123 with interval item 2, duration item 0 and notify item 1 sends "123,15,60,1". A
		// non-numeric uid goes to error 1164 before anything is stored.
		if (rescueButton==w){
			try{

				int uid = Integer.parseInt(rescueUidField.getText());

				int ts = rescueIntervalValues[rescueIntervalField.getSelectedIndex()];
				int duration = rescueDurationValues[rescueDurationField.getSelectedIndex()];
				int ni = rescueNotifyField.getSelectedIndex();
				
				PreferenceStore.getInstance().put("MAGIC_RESCUE_UID",String .valueOf(uid));
				PreferenceStore.getInstance().put("MAGIC_RESCUE_INTVAL",String .valueOf(rescueIntervalField.getSelectedIndex()));
				PreferenceStore.getInstance().put("MAGIC_RESCUE_DURATION",String .valueOf(rescueDurationField.getSelectedIndex()));
				PreferenceStore.getInstance().put("MAGIC_RESCUE_NOTIFY",String .valueOf(rescueNotifyField.getSelectedIndex()));

				host.sendRsc(uid+","+ts+","+duration+","+ni); 

				
				GameEngine.showMessage(GameEngine.getString(299));
			}catch (Exception ex){
				Format.showError(GameEngine.getString(1164));
			}
		}else{
			super.onClick(w);
		}
	}
	
	final int[] rescueIntervalValues=new int[]{0,10,15,30,60,120,300,600};
	
	final int[] rescueDurationValues=new int[]{60*1,60*2,60*5,60*10,60*20,60*30,60*60};
	
	AutoLoadTask activeTask=null;
	DeviceInfo currentConfig=null;
	
	
	
	@Override
	public void onDeviceInfo(BluetoothGpsModule device,DeviceInfo config){
		// Stored first so that saveSettings can compare the form against the last reported config;
		// models other than M3 and MR are only stored.
		currentConfig=config;
		
		
		if (config.model.startsWith("M3")){
			rangeField.setSelectedIndex(indexOfValue(rangeValues,config.rangeTime));
			// For M3 models, range item 0 is relabelled with string 352.
			rangeField.setItemText(0,GameEngine.getString(352));
			modeField.setSelectedIndex(config.mode);
			uidField.setText(config.uid);
			
			distanceField.setSelectedIndex(indexOfValue(distanceValues,config.distanceClass));
			wakeIntervalField.setSelectedIndex(indexOfValue(wakeValues,config.wakeUpTime));
			dwellField.setSelectedIndex(config.dwellEnabled);
			
			// These fields are used only on the MR path; M3 removes them and calls relayout.
			removeField(tripsField);
			removeField(repeatField);
			removeField(attemptsField);
			removeField(timeoutField);

			relayout();
			
		}else if (currentConfig.model.startsWith("MR")){
			
			
			// MR removes the mode field from the page yet still selects and disables it; the MR
			// save path never reads mode.
			removeField(modeField);
			rangeField.setSelectedIndex(indexOfValue(rangeValues,config.rangeTime));
			// This is the inverse of the mapping in saveSettings: 65535 selects item 0, and
			// channel 5 selects item 6.
			channelField.setSelectedIndex(config.channel==65535?0:config.channel+1);
			modeField.setSelectedIndex(config.mode);
			modeField.setDisabled(true);
			
			uidField.setText(config.uid);
			
			distanceField.setSelectedIndex(indexOfValue(distanceValues,config.distanceClass));
			wakeIntervalField.setSelectedIndex(indexOfValue(wakeValues,config.wakeUpTime));
			dwellField.setSelectedIndex(config.dwellEnabled);
			
			tripsField.setSelectedIndex(indexOfValue(tripsValues,config.tripsPeriod));
			repeatField.setSelectedIndex(indexOfValue(repeatValues,config.utPeriod));
			retryField.setSelectedIndex(config.retryTimes);
			
			attemptsField.setSelectedIndex(indexOfValue(attemptsValues,config.attemptsCount));
			timeoutField.setSelectedIndex(config.trackingTimeout);
			
		}
	}
	
	
	
	@Override
	public void onInfo(String[] da) {
	}


	public void onResult(String[] da) {
	}


	public void onUpdate(String[] da) {
	}


	public void onResponse(String[] da) {
	}
	

	@Override
	public void onReply(String[] da) {
	}
	

	public void onData(String[] da) {
	}
	

	public void onEvent(String[] da) {
	}
	

	public void onNotice(String[] da) {
	}



	/**
	 * Sends nothing until onDeviceInfo has set currentConfig. The GIM preference is written first,
	 * and only when it changed.
	 */
	void saveSettings(){
		if(gimStoreField.getSelectedIndex()!=PrefUtils.getInt("GIM",0)){
			PrefUtils.putInt("GIM",gimStoreField.getSelectedIndex());
		}
		
		// An integer that fails to parse or an out-of-range index inside this block falls to the
		// catch and shows message 1168.
		if (currentConfig!=null && (currentConfig.model.startsWith("M3") || currentConfig.model.startsWith("MR"))){
			try{
				int uid=Integer.parseInt(uidField.getText())%100000;
				
				int distanceClass=distanceValues[distanceField.getSelectedIndex()];
				int wakeUpTime=wakeValues[wakeIntervalField.getSelectedIndex()];
				int dwellEnabled=dwellField.getSelectedIndex();
				
				// This is still the raw item index; it is turned into a device channel only in the
				// MR branch.
				int channel=channelField.getSelectedIndex();
				
				int retryTimes=retryField.getSelectedIndex();
				int tripsPeriod=tripsValues[tripsField.getSelectedIndex()];
				int utPeriod=repeatValues[repeatField.getSelectedIndex()];
				
				int rangeTime=rangeValues[rangeField.getSelectedIndex()];
				
				int attemptsCount =attemptsValues[attemptsField.getSelectedIndex()];
				int trackingTimeout =timeoutField.getSelectedIndex();
				
				if (currentConfig.model.startsWith("M3")){
					int mode=modeField.getSelectedIndex();
					
					// Only these six values are compared, and any difference sends all six in one
					// sendConfig call; the channel, retry, trips, repeat, attempts and timeout
					// values are not sent for M3.
					if (rangeTime!=currentConfig.rangeTime || mode!=currentConfig.mode || !String .valueOf(uid).equals(currentConfig.uid)
						|| distanceClass!=currentConfig.distanceClass || wakeUpTime!=currentConfig.wakeUpTime
						|| dwellEnabled!=currentConfig.dwellEnabled 
					){
						host.sendConfig(mode, rangeTime, uid, distanceClass, wakeUpTime
								, dwellEnabled);
					}
					
				}else{
					
					// 只发送有改动的参数
					StringBuffer sb=new StringBuffer();
					
					// Each changed key adds "KEY,value", joined by commas in this fixed order; for
					// example, retryTimes changed to 1 and channel item 3 give "TSP,1,TASS,2".
					if (retryTimes!=currentConfig.retryTimes){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TSP,"+retryTimes);
					}
					
					if (tripsPeriod!=currentConfig.tripsPeriod){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TRF,"+tripsPeriod);
					}
					
					if (utPeriod!=currentConfig.utPeriod){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TUT,"+utPeriod);
					}
					
					if (attemptsCount!=currentConfig.attemptsCount){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TAT,"+attemptsCount);
					}
					
					if (rangeTime!=currentConfig.rangeTime){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TI,"+rangeTime);
					}
					
					if (!String .valueOf(uid).equals(currentConfig.uid)){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TO,"+uid);
					}
					
					if (distanceClass!=currentConfig.distanceClass){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("AR,"+distanceClass);
					}
					
					if (wakeUpTime!=currentConfig.wakeUpTime){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("AT,"+wakeUpTime);
					}
					
					if (dwellEnabled!=currentConfig.dwellEnabled){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("RTT,"+dwellEnabled);
					}
					
					if (trackingTimeout!=currentConfig.trackingTimeout){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TSD,"+trackingTimeout);
					}
					
					// 第0项对应65535
					channel=channel==0?65535:channel-1;
					if (channel!=currentConfig.channel){
						if (sb.length()>0){
							sb.append(',');
						}
						sb.append("TASS,"+channel);
					}
					
					// Nothing is sent when no value differs. currentConfig is not updated here but
					// only in onDeviceInfo, so later saves still compare against the last reported
					// values.
					if (sb.length()>0){
						host.sendNcfg(sb.toString(), true);
						host.sendVersionQuery(); 
						GameEngine.showMessage(GameEngine.getString(299));
					}
				}
				
				
			}catch (Exception ex){
				Format.showError(GameEngine.getString(1168));
			}
		}
	}
	
	
	public void loadSettings(){
		// Defaults to item 0 when nothing is stored.
		gimStoreField.setSelectedIndex(PrefUtils.getInt("GIM",0));
	}   
}
