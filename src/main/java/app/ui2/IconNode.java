package app.ui2;

import app.ui.Graphics;
import app.ui.Image;

/**
 * Draws an image inside its padding and border. Layout leaves bounds untouched, so the size must
 * be set from outside.
 */
public class IconNode extends LayoutNode {
  
  public Image icon=null;
  
  @Override
  public void draw(Graphics g,int offX,int offY,int availWidth,int availHeight) {
    // The icon is drawn only when set, with iconIndex not -1 and visibility not 2; children draw
    // regardless.
    if(icon!=null) {
      if(style.iconIndex!=-1) {
        if(style.visibility!=2) {
          int nbgColor=style.bgColor;
          int nfgColor=style.fgColor;
          int paddingLeft=densityScale()*((nbgColor>>24)&255);
          int paddingTop=densityScale()*((nbgColor>>16)&255);
          int paddingRight=densityScale()*((nbgColor>>8)&255);
          int paddingBottom=densityScale()*(nbgColor&255);
          int borderLeft=densityScale()*((nfgColor>>24)&255);
          int borderTop=densityScale()*((nfgColor>>16)&255);
          int borderRight=densityScale()*((nfgColor>>8)&255);
          int borderBottom=densityScale()*(nfgColor&255);
          int width3=bounds.width-paddingLeft-borderLeft-paddingRight-borderRight;
          int height=bounds.height-paddingTop-borderTop-paddingBottom-borderBottom;
          // Bits 0-1 of align pick horizontal placement and bits 2-3 vertical: 0 start, 1 center,
          // 2 end. Centering a 16 px icon in 40 px adds 12.
          int iconAlign=(int)(style.align&3);
          int iconAlignY=(int)((style.align>>2)&3);
          int drawX=paddingLeft+borderLeft+offX+bounds.x;
          int drawY=paddingTop+borderTop+offY+bounds.y;
          switch(iconAlign) {
            case 0:
              break;
            case 1:
              drawX+=(width3-icon.getWidth())/2;
              break;
            case 2:
              drawX+=width3-icon.getWidth();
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
          g.drawImage(icon,drawX,drawY,20);
        }
      }
    }
    super.draw(g,offX,offY,availWidth,availHeight);
  }
  
  @Override
  public void layout(int availWidth) {
    needsLayout=false;
  }
  
}
