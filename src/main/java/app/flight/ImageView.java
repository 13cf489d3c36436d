/*
 * A panel that draws one image at its top-left corner and sizes its bounds to that image; the path
 * constructor loads and scales the image first.
 */
package app.flight;

import util.Format;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;
import ui.widget.PanelView;

public class ImageView extends PanelView{
	
	Image image=null;

	public ImageView(String path, int width, int height){
		setImage(Format.scale(GameEngine.loadImage(path),width,height));
	}
	
	public ImageView(Image img){
		setImage(img);
	}
	
	public void paintOverlay(Graphics g){
		if(image!=null)
			g.drawImage(image, bounds.x, bounds.y, 0);
	}
	
	public void setImage(Image img){
		image=img;
		if(image!=null&&bounds!=null){
			bounds.width=image.getWidth();
			bounds.height=image.getHeight();
		}
	}
	
}
