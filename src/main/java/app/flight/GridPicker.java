/*
 * A popup grid of images from which the user picks one; the chosen index and request code go to a
 * SelectionListener. setBounds derives columns, strides, rows and scrollable height from the width
 * and cell size, and painting, key handling and taps all rely on those values. Arrow keys move the
 * selection with clamping, and select, clear or back closes the popup. A tap on a cell picks it
 * and closes. Closing reports the selection only when one exists.
 */
package app.flight;

import util.KeyCodes;
import app.ui.Graphics;
import app.ui.Image;
import game.engine.GameEngine;

public class GridPicker extends BasePopup implements Screen{
	
	Image[] images;
	SelectionListener listener;
	int count=0, requestCode, colStride=0,rowStride=0;
	int cellWidth=44, cellHeight=44, rows=0, columns=0;
	int selectedIndex;
	public GridPicker(int reqCode, String title, int selectedItem, Image[] imgs, int reqWidth, int height,SelectionListener listener){
		super(title);
		requestCode=reqCode;
		selectedIndex=selectedItem;
		this.listener=listener;
		images=imgs;
		count=imgs.length;
		cellWidth=reqWidth;
		cellHeight=height;
		// A start index past the last image becomes -1, meaning no selection.
		if(selectedIndex>=count)
			selectedIndex=-1;
	}
	
	/**
	 * Always allows the close; the listener hears only of a real selection.
	 */
	public boolean confirmSelection(){
		if(selectedIndex!=-1)
			listener.onSelect(selectedIndex, requestCode);
		return true;
	}
	
	public boolean isDismissable() {
		return true;
	}
	
	public void paintOverlay(Graphics g){
		super.paintOverlay(g);
		g.setColor(0xff0000);
		for(int y=0;y<rows;y++){
			// Rows wholly above or below the visible content area are skipped.
			if(y*rowStride-getScrollOffset()<contentBounds.height&&(y+1)*rowStride-getScrollOffset()>0){
				for(int x=0;x<columns&&y*columns+x<count;x++){
					Image image=images[y*columns+x];
					g.drawImage(image, contentBounds.x+colStride*x+GameEngine.cellPadding+(cellWidth-image.getWidth())/2, contentBounds.y+rowStride*y+GameEngine.cellPadding-getScrollOffset()+(cellHeight-image.getHeight())/2,Graphics.TOP|Graphics.LEFT);
					if(y*columns+x==selectedIndex)
						g.drawRect(contentBounds.x+colStride*x+GameEngine.cellPadding, contentBounds.y+rowStride*y+GameEngine.cellPadding-getScrollOffset(), cellWidth, cellHeight);
				}
			}
		}
	}
	
	public boolean canCancel(){
		return true;
	}
	
	public final void cancel(){
		if(canCancel())
			destroy();
	}
	
	public final void close(){
		if(confirmSelection())
			super.close();
	}
	
	public void destroy(){
		if(this.getRootView()!=null)
			this.close();
		super.destroy();
	}
	
	public void setBounds(int x, int y, int w, int h){
		super.setBounds(x, y, w, h);
		// Each cell takes cellWidth plus padding on both sides; w 205, cellWidth 44 and padding 3
		// give 200/50 = 4 columns and colStride 205/4 = 51.
		columns=(w-5)/(cellWidth+GameEngine.cellPadding*2);
		colStride=w/columns;
		rowStride=cellHeight+GameEngine.cellPadding*2;
		// Rounds up, so 9 images in 4 columns give 3 rows.
		rows=count/columns+(count%columns==0?0:1);
		totalHeight=rows*rowStride;
		scrollToSelection();
	}
	
	public int getIdleTime() {
		return Integer.MAX_VALUE;
	}
	
	public boolean onKeyPress(int code) {
		if(code==KeyCodes.SELECT||code==KeyCodes.CLEAR||code==KeyCodes.BACK){
			close();
			invalidate();
			return true;
		}else if(code==KeyCodes.LEFT){
			if(selectedIndex==-1)
				selectedIndex=0;
			// Stays in the current row and stops at column 0 instead of wrapping; index 4 in 4
			// columns stays 4.
			selectedIndex=(selectedIndex/columns)*columns+(selectedIndex%columns-1>=0?selectedIndex%columns-1:0);
		}else if(code==KeyCodes.UP){
			if(selectedIndex==-1)
				selectedIndex=0;
			selectedIndex=(selectedIndex/columns-1>=0?selectedIndex/columns-1:0)*columns+selectedIndex%columns;
		}else if(code==KeyCodes.RIGHT){
			if(selectedIndex==-1)
				selectedIndex=0;
			selectedIndex=(selectedIndex/columns)*columns+(selectedIndex%columns+1<columns?selectedIndex%columns+1:columns-1);
			// The last row may be partly filled; the selection stops at the last image.
			if(selectedIndex>=count)
				selectedIndex=count-1;
		}else if(code==KeyCodes.DOWN){
			if(selectedIndex==-1)
				selectedIndex=0;
			// Stops at the last row; a column past the end of a partial last row falls back to the
			// final image.
			selectedIndex=(selectedIndex/columns+1<rows?selectedIndex/columns+1:rows-1)*columns+selectedIndex%columns;
			if(selectedIndex>=count)
				selectedIndex=count-1;
		}else{
			return super.onKeyPress(code);
		}
		scrollToSelection();
		invalidate();
		return true;
	}
	
	public boolean onFocusRequest(int x, int y){
		if(y<=contentBounds.y)
			return super.onFocusRequest(x, y);
		// Maps the tap to content coordinates, including the scroll, and then to a cell. A tap
		// past the last image leaves the selection unchanged but still counts as handled.
		y=y-contentBounds.y+getScrollOffset();
		x-=contentBounds.x;
		int sRow=y/rowStride,sCol=x/colStride;
		int i=sRow*columns+sCol;
		if(i<count){
			selectedIndex=i;
			close();
		}
		return true;
	}
	
	/**
	 * Scrolls only enough to bring the selected row fully below the header; with selectedIndex -1,
	 * integer division puts it in row 0.
	 */
	void scrollToSelection(){
		int sRow=selectedIndex/columns,sCol=selectedIndex%columns;
		if((sRow+1)*rowStride-getScrollOffset()>bounds.height-this.headerHeight)
			setScrollOffset(getScrollOffset()+(sRow+1)*rowStride-getScrollOffset()-bounds.height+headerHeight);
		else if(sRow*rowStride-getScrollOffset()<0)
			setScrollOffset(getScrollOffset()+(sRow*rowStride-getScrollOffset()));
	}

}
