package app.ui;

import java.util.Stack;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * J2ME-style drawing on an android Canvas with one current colour and font. Anchors: HCENTER 1,
 * VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64; 0 means TOP|LEFT.
 */
public class Graphics {

	public static final int HCENTER=1, VCENTER=2, LEFT=4, RIGHT=8, TOP=16, BOTTOM=32, BASELINE=64;

	final Canvas canvas;
	final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	int color=0;
	int shadowColor=0x80000000;
	Font font;
	final Stack<Object[]> states=new Stack<Object[]>();

	public Graphics(Canvas canvas){
		this.canvas=canvas;
		paint.setColor(0xff000000);
	}

	public Canvas getCanvas(){
		return canvas;
	}

	/** Saves colour, font, shadow colour and clip; restore brings them back. */
	public void save(){
		canvas.save();
		states.push(new Object[]{Integer.valueOf(color), font, Integer.valueOf(shadowColor)});
	}

	public void restore(){
		if(states.isEmpty())
			return;
		canvas.restore();
		Object[] s=states.pop();
		setColor(((Integer)s[0]).intValue());
		font=(Font)s[1];
		shadowColor=((Integer)s[2]).intValue();
	}

	/** Narrows the clip to the rectangle; undone by restore. */
	public void clipRect(int x, int y, int w, int h){
		canvas.clipRect(x, y, x+w, y+h);
	}

	/**
	 * A colour with a zero alpha byte is taken as opaque RGB, as in J2ME; any other value is ARGB.
	 */
	public void setColor(int c){
		color=c;
		paint.setColor((c&0xff000000)==0?(c|0xff000000):c);
	}

	public int getColor(){
		return color;
	}

	public void setShadowColor(int argb){
		shadowColor=argb;
	}

	public void setFont(Font f){
		font=f;
	}

	public Font getFont(){
		return font;
	}

	public void fillRect(int x, int y, int w, int h){
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+w, y+h, paint);
	}

	public void drawRect(int x, int y, int w, int h){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(x+0.5f, y+0.5f, x+w+0.5f, y+h+0.5f, paint);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH){
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(x, y, x+w, y+h), arcW/2f, arcH/2f, paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRoundRect(new RectF(x+0.5f, y+0.5f, x+w+0.5f, y+h+0.5f), arcW/2f, arcH/2f, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/** Outline of the arc of the ellipse in (x, y, w, h); angles in degrees, counter-clockwise from 3 o'clock. */
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawArc(new RectF(x, y, x+w, y+h), -startAngle, -arcAngle, false, paint);
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle){
		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(new RectF(x, y, x+w, y+h), -startAngle, -arcAngle, true, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3){
		paint.setStyle(Paint.Style.FILL);
		android.graphics.Path p=new android.graphics.Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3, y3);
		p.close();
		canvas.drawPath(p, paint);
	}

	public void drawString(String s, int x, int y, int anchor){
		drawStringEx(s, x, y, anchor, 0f, false, 0);
	}

	/**
	 * Draws text turned by angle degrees around the anchor point. With shadow the text is first
	 * drawn in the shadow colour, offset by pad/2 pixels (at least 1) to each side.
	 */
	public void drawStringEx(String s, int x, int y, int anchor, float angle, boolean shadow, int pad){
		if(s==null||s.length()==0)
			return;
		Font f=font;
		paint.setStyle(Paint.Style.FILL);
		if(f!=null){
			paint.setTypeface(f.typeface);
			paint.setTextSize(f.size);
		}
		int w=(int)Math.ceil(paint.measureText(s));
		Paint.FontMetricsInt fm=paint.getFontMetricsInt();
		int left=x;
		if((anchor&HCENTER)!=0)
			left=x-w/2;
		else if((anchor&RIGHT)!=0)
			left=x-w;
		int base;
		if((anchor&BASELINE)!=0)
			base=y;
		else if((anchor&BOTTOM)!=0)
			base=y-fm.descent;
		else if((anchor&VCENTER)!=0)
			base=y+(-fm.ascent-fm.descent)/2;
		else
			base=y-fm.ascent;
		if(angle!=0f){
			canvas.save();
			canvas.rotate(angle, x, y);
		}
		if(shadow){
			int d=Math.max(1, pad/2);
			int old=paint.getColor();
			paint.setColor(shadowColor);
			canvas.drawText(s, left-d, base, paint);
			canvas.drawText(s, left+d, base, paint);
			canvas.drawText(s, left, base-d, paint);
			canvas.drawText(s, left, base+d, paint);
			paint.setColor(old);
		}
		canvas.drawText(s, left, base, paint);
		if(angle!=0f)
			canvas.restore();
	}

	public void drawText(String s, int x, int y, int anchor, float angle, boolean shadow, int pad){
		drawStringEx(s, x, y, anchor, angle, shadow, pad);
	}

	public void drawImage(Image img, int x, int y, int anchor){
		if(img==null)
			return;
		int w=img.getWidth(), h=img.getHeight();
		if((anchor&HCENTER)!=0)
			x-=w/2;
		else if((anchor&RIGHT)!=0)
			x-=w;
		if((anchor&VCENTER)!=0)
			y-=h/2;
		else if((anchor&BOTTOM)!=0)
			y-=h;
		img.drawOn(canvas, x, y, null);
	}
}
