package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A bitmap. Images loaded from the class path are immutable; createImage makes mutable ones that
 * getGraphics draws on. An image built from a Source loads its bitmap on first use.
 */
public class Image {

	/** Supplies the image a lazy Image stands for. */
	public interface Source {
		Image load();
	}

	/** Decoded class-path files by path; cleared by clearCache. */
	static final Hashtable<String,Bitmap> cache=new Hashtable<String,Bitmap>();

	Bitmap bitmap;
	Source source;
	boolean mutable;

	public Image(Bitmap bitmap){
		this.bitmap=bitmap;
		this.mutable=bitmap!=null&&bitmap.isMutable();
	}

	public Image(Source source){
		this.source=source;
	}

	public static Image load(String path) throws IOException {
		return loadWithReload(path, false);
	}

	/**
	 * Reads a PNG or JPEG from the class path. A decoded file is reused until clearCache, unless
	 * forceReload asks for a fresh read.
	 */
	public static Image loadWithReload(String path, boolean forceReload) throws IOException {
		Bitmap b=forceReload?null:cache.get(path);
		if(b==null){
			InputStream in=Image.class.getResourceAsStream(path);
			if(in==null)
				throw new IOException("no resource "+path);
			try{
				b=(Bitmap)decode(in);
			}finally{
				in.close();
			}
			cache.put(path, b);
		}
		return new Image(b);
	}

	/** Decodes a PNG or JPEG stream; throws when the data is not an image. */
	public static Object decode(InputStream in) throws IOException {
		if(in==null)
			throw new IOException("no stream");
		Bitmap b=BitmapFactory.decodeStream(in);
		if(b==null)
			throw new IOException("not an image");
		return b;
	}

	public static void clearCache(){
		cache.clear();
	}

	/** A mutable image filled with opaque white, as in J2ME. */
	public static Image createImage(int width, int height){
		Bitmap b=Bitmap.createBitmap(Math.max(1,width), Math.max(1,height), Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffffffff);
		return new Image(b);
	}

	/** A copy of src scaled to the given size; null when src is null. */
	public static Image createScaledImage(Image src, int width, int height){
		if(src==null||src.getBitmap()==null)
			return src;
		if(width<=0||height<=0)
			return src;
		return new Image(Bitmap.createScaledBitmap(src.getBitmap(), width, height, true));
	}

	public Bitmap getBitmap(){
		if(bitmap==null&&source!=null){
			Image img=source.load();
			if(img!=null&&img!=this)
				bitmap=img.getBitmap();
		}
		return bitmap;
	}

	public int getWidth(){
		Bitmap b=getBitmap();
		return b==null?0:b.getWidth();
	}

	public int getHeight(){
		Bitmap b=getBitmap();
		return b==null?0:b.getHeight();
	}

	/** Drawing surface of a mutable image. */
	public Graphics getGraphics(){
		if(!mutable)
			throw new IllegalStateException("immutable image");
		return new Graphics(new Canvas(bitmap));
	}

	/** Draws the image with its top-left corner at x, y. */
	void drawOn(Canvas c, int x, int y, Paint p){
		Bitmap b=getBitmap();
		if(b!=null)
			c.drawBitmap(b, x, y, p);
	}

}
