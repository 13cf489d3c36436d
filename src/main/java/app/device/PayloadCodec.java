package app.device;

import util.Format;
import util.Base64Util;

/**
 * Packet layout: byte 0 is total length minus one, bytes 1-4 serial (the PIB code), byte 5 flags
 * (the type), byte 6 text length, then the GB2312 text and one kind byte (the icon).
 */
public class PayloadCodec{ 
	public int serial=0;
	public int kind=0; 

	
	public int flags=0;
	public int page=0;
	
	public void decode(String str){
		if(str==null || str.equals("")){
			return; 
		}
		try{
			  // '*' is accepted in place of the '=' Base64 padding.
			  byte[] buffer = Base64Util.decode(str.replace('*','='));
			  
			  if (buffer.length>7){
				  // Leaves all fields unchanged when the serial reads -1 or the text length byte is
				  // 0xFF.
				  if (Format.readInt(buffer,1)==-1){
					  return;
				  }
				  byte textLength=buffer[6];
				  if (textLength==(byte)-1){
					  return;
				  }
				  
				  serial=Format.readInt(buffer,1);
				  flags=buffer[5] & 0xff;  
				  
				  // 文本之后的一个字节，255按0处理
				  if (buffer.length>textLength+7){
					  kind=buffer[textLength+7]& 0xff;
					  if (kind==255){
						  kind=0;
					  }
				  }
				  
				  byte[] payload = new byte[textLength & 0xff];
				  System.arraycopy(buffer, 7, payload, 0, textLength & 0xff);
				  
				  try { 
					  text=new String(payload,"GB2312");
				  } catch (Exception e) {
					  e.printStackTrace();
					  // UTF-8 is tried only if GB2312 decoding throws.
					  try { 
						  text=new String(payload,"UTF-8");
					  } catch (Exception ee) {
						  ee.printStackTrace();
					  }
				  }
			  }

		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
		
		
	}
	
	public String text="";
	
	public String encode(){
		try{
			byte[] textBytes = text.getBytes("GB2312");//GB2312
			
			// 文本最多24字节，超出时从末尾截断
			while (textBytes.length>24){
				text=text.substring(0,text.length()-1);
				textBytes = text.getBytes("GB2312");//GB2312
			}
			
			// Empty text encodes to "". Four text bytes give a 12-byte packet with byte 0 set to
			// 11.
			if (textBytes.length>0){//string
				byte[] payload=new byte[textBytes.length+7+1];
				
				payload[0]=(byte) (payload.length-1);
				
				
				Format.writeInt(payload,1,serial);
				payload[5]=(byte) flags;
				
				payload[6]=(byte) textBytes.length;
				
				System.arraycopy(textBytes,0,payload,7,textBytes.length);

				payload[payload.length-1]=(byte) kind;
				
				return Base64Util.encode(payload);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		return "";
	}
}
