/*
 * Reads menu colours from a classpath resource into three public fields, and keeps the built-in
 * default for any key the resource never sets.
 */
package ui.widget;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Colours of the menu skin, read from an ini resource: lines "fill=", "line=" and "border=" with
 * hex (0x...) or decimal RGB values; sections and comment lines (;) are skipped. loaded stays false
 * when the resource cannot be read.
 */
public class Skin {

	public boolean loaded=false;
	public int fillColor=0xF0F0F0;
	public int lineColor=0x202020;
	public int borderColor=0xA0A0A0;

	public Skin(String path){
		InputStream in=Skin.class.getResourceAsStream(path);
		if(in==null)
			return;
		try{
			BufferedReader r=new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while((line=r.readLine())!=null){
				line=line.trim();
				int eq=line.indexOf('=');
				// A line without '=' is skipped as well, and so is any key other than fill, line
				// or border.
				if(line.startsWith(";")||line.startsWith("[")||eq<0)
					continue;
				String key=line.substring(0, eq).trim();
				// A value that is not a number throws here and ends in the catch. loaded is then
				// false, but colours read from earlier lines keep their new values.
				int value=parseColor(line.substring(eq+1).trim());
				if(key.equals("fill"))
					fillColor=value;
				else if(key.equals("line"))
					lineColor=value;
				else if(key.equals("border"))
					borderColor=value;
			}
			loaded=true;
			in.close();
		}catch(Exception e){
			loaded=false;
		}
	}

	static int parseColor(String s){
		if(s.startsWith("0x")||s.startsWith("0X"))
			return (int)Long.parseLong(s.substring(2), 16);
		if(s.startsWith("#"))
			return (int)Long.parseLong(s.substring(1), 16);
		return Integer.parseInt(s);
	}
}
