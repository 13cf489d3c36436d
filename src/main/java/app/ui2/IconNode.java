/*
 * A layout node that draws one image inside its content box and then its children as LayoutNode
 * does; its own layout leaves bounds as other code set them.
 */
package app.ui2;

import app.ui.Graphics;
import app.ui.Image;

public class IconNode extends LayoutNode {
  
  public Image icon=null;
  
  @Override
  public void draw(Graphics g,int offX,int offY,int availWidth,int availHeight) {
    if(icon!=null) {
      // The image is skipped when iconIndex is -1 or visibility is 2, but the children are still
      // drawn below.
      if(style.iconIndex!=-1) {
        if(style.visibility!=2) {
          int padding=style.padding;
          int border=style.border;
          int paddingLeft=densityScale()*((padding>>24)&255);
          int paddingTop=densityScale()*((padding>>16)&255);
          int paddingRight=densityScale()*((padding>>8)&255);
          int paddingBottom=densityScale()*(padding&255);
          int borderLeft=densityScale()*((border>>24)&255);
          int borderTop=densityScale()*((border>>16)&255);
          int borderRight=densityScale()*((border>>8)&255);
          int borderBottom=densityScale()*(border&255);
          int width=bounds.width-paddingLeft-borderLeft-paddingRight-borderRight;
          int height=bounds.height-paddingTop-borderTop-paddingBottom-borderBottom;
          // Bits 0-1 of align pick the horizontal place and bits 2-3 the vertical: 0 start, 1
          // center, 2 end, 3 start. Example: a 100 px wide box with a 40 px icon centered moves
          // the icon 30 px right.
          int iconAlign=(int)(style.align&3);
          int iconAlignY=(int)((style.align>>2)&3);
          int drawX=paddingLeft+borderLeft+offX+bounds.x;
          int drawY=paddingTop+borderTop+offY+bounds.y;
          switch(iconAlign) {
            case 0:
              break;
            case 1:
              drawX+=(width-icon.getWidth())/2;
              break;
            case 2:
              drawX+=width-icon.getWidth();
              break;
            default:
              break;
          }
          switch(iconAlignY) {
            case 0:
              break;
            case 1:
              drawY=drawY+(height-icon.getHeight())/2;
              break;
            case 2:
              drawY=drawY+(height-icon.getHeight());
              break;
            default:
              break;
          }
          g.drawImage(icon,drawX,drawY,Graphics.TOP|Graphics.LEFT);
        }
      }
    }
    super.draw(g,offX,offY,availWidth,availHeight);
  }
  
  @Override
  public void layout(int availWidth) {
    // Only the flag is cleared, so needsRedraw stops counting this node itself.
    needsLayout=false;
  }
  
}
