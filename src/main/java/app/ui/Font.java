package app.ui;

import java.util.Hashtable;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A typeface at a pixel size. Heights and widths are measured with an android Paint.
 */
public class Font {

	public static final int STYLE_BOLD=1, STYLE_ITALIC=2;
	public static final int FACE_MONOSPACE=32;

	static final Hashtable<String,Font> fonts=new Hashtable<String,Font>();

	final Typeface typeface;
	final int size;
	final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	final int ascent, descent;

	public Font(Typeface typeface, int size){
		this.typeface=typeface;
		this.size=size;
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		Paint.FontMetricsInt fm=paint.getFontMetricsInt();
		ascent=-fm.ascent;
		descent=fm.descent;
	}

	/**
	 * Size codes run from 0 to 96 in steps of 16; each step is 2 sp more, starting at 10 sp, so 48
	 * (the default font) is 16 sp. Fonts are cached per face, style and size.
	 */
	public static Font getFont(int face, int style, int size){
		String key=face+"/"+style+"/"+size;
		Font f=fonts.get(key);
		if(f==null){
			float scale=Resources.getSystem().getDisplayMetrics().scaledDensity;
			if(scale<=0)
				scale=1;
			int px=Math.round((10+size/8)*scale);
			int tfStyle=((style&STYLE_BOLD)!=0?Typeface.BOLD:0)|((style&STYLE_ITALIC)!=0?Typeface.ITALIC:0);
			Typeface base=face==FACE_MONOSPACE?Typeface.MONOSPACE:Typeface.DEFAULT;
			f=new Font(Typeface.create(base, tfStyle), px);
			fonts.put(key, f);
		}
		return f;
	}

	public int getHeight(){
		return ascent+descent;
	}

	public int stringWidth(String s){
		if(s==null||s.length()==0)
			return 0;
		return (int)Math.ceil(paint.measureText(s));
	}

	public int getStringWidth(String s){
		return stringWidth(s);
	}

	public int charWidth(char c){
		return (int)Math.ceil(paint.measureText(String.valueOf(c)));
	}
}
