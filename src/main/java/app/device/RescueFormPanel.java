/*
 * Collects a name, a frequency, start and end choices and a step. Clicking the apply check field
 * validates these, rewrites the fields in normalized form, passes the trimmed texts and the
 * selected Integer option values to the SubmitListener, and dismisses the form; setValues fills
 * the form in advance.
 */
package app.device;

import app.flight.CheckField;
import app.flight.ChoiceField;
import app.flight.FormPanel;
import app.flight.TextField;
import editor.EditorPage;
import game.engine.GameEngine;
import ui.widget.Component;

import java.util.Locale;

/**
 * 频率设置表单。
 */
public class RescueFormPanel extends FormPanel{
	/**
	 * Stays null until setListener is called; the apply path then skips the callback but still
	 * dismisses the form.
	 */
	EditorPage.SubmitListener listener=null;
	
	/**
	 * Each entry is added twice to both choices, printed as three octal digits between "D" and a
	 * suffix of "N" or "I"; for example 19 becomes "D023N" and "D023I".
	 */
	public final static int[] octalCodes=new int[]{
		19,21,22,25,26,35,39,41,44,53,
		57,58,59,60,76,77,78,85,89,90,
		92,99,106,109,110,114,117,122,124,133,
		147,150,163,164,165,169,177,179,
		181,185,198,201,205,217,227,230,
		233,244,245,249,265,266,267,275,
		281,282,293,308,309,310,323,326,
		334,346,358,373,390,394,404,407,
		409,410,428,434,436,451,458,467,
		473,474,476,483,492
	};
	
	/**
	 * Stored in tenths; each label divides by 10.0, so 670 shows as 67.0.
	 */
	public final static int[] frequencyTable=new int[]{670,693,719,744,770,797,825,854,885,915,948,974,1000,1035,1072,
		1109,1148,1188,1230,1273,1318,1365,1413,1462,1514,1567,1622,1679,1738,1799,
		1862,1928,2035,2107,2181,2257,2336,2418,2503};
	
	TextField titleField=new TextField(GameEngine.getString(353),"",0,8);
	TextField frequencyField=new TextField(GameEngine.getString(354),"0",0,8);
	ChoiceField startField=new ChoiceField(GameEngine.getString(355),1);
	ChoiceField endField=new ChoiceField(GameEngine.getString(356),1);
	TextField stepField=new TextField(GameEngine.getString(357),"0",0,8);
	CheckField applyButton=new CheckField(GameEngine.getString(115),false);


	public RescueFormPanel(String title){
		super(GameEngine.getString(301)+title);

		append(titleField);
		append(frequencyField);
		append(startField);
		append(endField);
		append(stepField);
		append(applyButton);

		int i=0;
		
		startField.addValueItem(GameEngine.getString(263),null,new Integer(0));
		endField.addValueItem(GameEngine.getString(263),null,new Integer(0));
		
		// 选项值：频率表从1开始，八进制码N从51开始，I从151开始
		int ci=0;
		for (i=0;i<frequencyTable.length;i++){
			ci++;
			startField.addValueItem(GameEngine.getString(358)+String.valueOf(frequencyTable[i]/10.0),null,new Integer(ci));
			endField.addValueItem(GameEngine.getString(358)+String.valueOf(frequencyTable[i]/10.0),null,new Integer(ci));
		}
		
		ci=50;
		// With 75 codes, the "N" items end at value 125 and the "I" items at 225, so the three
		// value ranges never overlap.
		for (i=0;i<octalCodes.length;i++){
			ci++;
			startField.addValueItem(GameEngine.getString(1005)+"D"+String.format("%03o",Integer.valueOf(octalCodes[i]))+"N",null,new Integer(ci));
			endField.addValueItem(GameEngine.getString(1005)+"D"+String.format("%03o",Integer.valueOf(octalCodes[i]))+"N",null,new Integer(ci));
		}
		
		ci=150;
		for (i=0;i<octalCodes.length;i++){
			ci++;
			startField.addValueItem(GameEngine.getString(1005)+"D"+String.format("%03o",Integer.valueOf(octalCodes[i]))+"I",null,new Integer(ci));
			endField.addValueItem(GameEngine.getString(1005)+"D"+String.format("%03o",Integer.valueOf(octalCodes[i]))+"I",null,new Integer(ci));
		}
		
	}
	

	/**
	 * start and end are option values, not indexes: 0 for the first item, 1 to 39 for frequencies,
	 * and 51 to 125 or 151 to 225 for codes.
	 */
	public void setValues(String title,String freq,int start,int end,String step){

		// A value no item carries leaves the selection as it is.
		startField.selectValue(start);
		endField.selectValue(end);
		
		
		titleField.setText(title);
		frequencyField.setText(freq);
		stepField.setText(step);
	}
	
	public void setListener(EditorPage.SubmitListener listener){
		this.listener=listener;
	}
	
	@Override
	public void onItemClick(Component w){
		if (w==applyButton){
			
			// This is the message shown if the first try block throws: 359 while the name is
			// encoded, and 1172 once frequency parsing begins.
			int msgId=359;
			int fc=0;
			
			try{
				String nm=titleField.getText().trim();

				// 名称按GB2312编码放入8字节，双字节字符不拆开
		    	byte[] payload=new byte[8];
		    	
		    	int i;
				for (i=0;i<8;i++){
			    	payload[i]=(byte) 0xff;
				}
		    	
		    	int ptr=0;
				if (nm.length()>0){
					byte[] gb = nm.getBytes("GB2312");
					
					for (i=0;i<gb.length && ptr<payload.length;i++){
						byte b=gb[i];
						int ch = b&0xff;
						// A byte above 127 starts a two-byte character, copied only if both bytes
						// fit; i++ skips its second byte either way. For example, seven ASCII
						// letters followed by one such character keep only the letters.
						if(ch>127){
							if (ptr<payload.length-1){
								payload[ptr++]=b;
								payload[ptr++]=gb[i+1];
							}
							i++;
						}else{
							payload[ptr++]=b;
						}
					}
					
					nm=new String(payload,0,ptr,"GB2312");
					titleField.setText(nm);
				}
				
				msgId=1172;
				
				double freq = Math.abs(Double.parseDouble(frequencyField.getText().trim()));
				
				// The absolute value is checked, so "-433" passes as 433; the allowed range is 400
				// inclusive to 500 exclusive.
				if (freq<400.0){
					GameEngine.showMessage(GameEngine.getString(1170));
					return;
				}
				
				if (freq>=500.0){
					GameEngine.showMessage(GameEngine.getString(1171));
					return;
				}
				
				// Rounded to units of 1/10000: 433.92 gives 4339200.
				fc=(int) (freq*10000.0+0.5);
				
				frequencyField.setText(String.format(Locale.US,"%.4f",Double.valueOf(freq)));  
			}catch (Exception ex){
				GameEngine.showMessage(GameEngine.getString(msgId));
				return;
		      }  
		      
			try{
				double step=Double.parseDouble(stepField.getText().trim());
				// Truncated toward zero, unlike fc, and the step may be negative. For example,
				// 433.92 with a step of 0.025 gives ft 250 and tmp 4339450, which passes.
				int ft = (int) (step*10000.0); 
				int tmp=fc+ft;
				// The shifted value must stay strictly between 4000000 and 5000000, that is,
				// between 400 and 500 with neither end allowed.
				if (tmp>=5000000){
					GameEngine.showMessage(GameEngine.getString(1173));
					return;
				}
				if (tmp<=4000000){
					GameEngine.showMessage(GameEngine.getString(1174));
					return;
				}
				
				stepField.setText(String.format(Locale.US,"%.4f",Double.valueOf(ft/10000.0)));  
			}catch (Exception ex){
				GameEngine.showMessage(GameEngine.getString(360));
				return;
		      }
			
			if (listener!=null){
				listener.onSubmit(titleField.getText().trim(),frequencyField.getText().trim(),(Integer)startField.getSelectedValue(),(Integer)endField.getSelectedValue(),stepField.getText().trim());
			}

			dismiss();
			return;
		}
	}
}
