/*
 * A label node whose layout splits its text into lines by character width, wrapping or clipping at
 * the available width, and sets its size from them; draw paints those lines with an alignment, an
 * optional filled box behind them and an optional color. setText only stores the text and
 * invalidates, so draw keeps showing the old lines until layout runs again.
 */
package app.ui2;

import java.util.Vector;

import app.ui.Font;
import app.ui.Graphics;

import game.engine.GameEngine;

public class TextLabel extends LayoutNode {
  
  public String text="";
  /**
   * Null until the first layout without children; draw shows nothing while it is null or empty.
   */
  String[] lines=null;
  
  @Override
  public void draw(Graphics g,int offX,int offY,int availWidth,int availHeight) {
    if(lines!=null && lines.length>0) {
      int padding=style.padding;
      int border=style.border;
      int paddingLeft=densityScale()*((padding>>24)&255);
      int paddingTop=densityScale()*((padding>>16)&255);
      int paddingRight=densityScale()*((padding>>8)&255);
      int borderLeft=densityScale()*((border>>24)&255);
      int borderTop=densityScale()*((border>>16)&255);
      int borderRight=densityScale()*((border>>8)&255);
      int align=(int)(style.align&3);
      // Layout picks the font by the same rule, so measured widths match what is drawn.
      Font font=(style.fontType==0) ?
          GameEngine.fontSecondary :
          GameEngine.defaultFont;
      g.setFont(font);
      // With a 20 px font the margin is 5 and each line steps 30 px, the same one-and-a-half step
      // that layout counts in the height.
      int lineMargin=font.getHeight()/4;
      int lineHeight=font.getHeight()*3/2;
      int dy=borderTop+paddingTop+offY+bounds.y+lineMargin;
      int dx=borderLeft+paddingLeft+offX+bounds.x;
      // The current color is saved whenever it is changed here, and restored after the lines.
      boolean restore=style.textColor!=-1||style.borderColor!=-1;
      int oldColor=g.getColor();
      if(style.borderColor!=-1) {
        int rightDx=0;
        for(int i=0; i<lines.length; i++) {
          int lineWidth=font.stringWidth(lines[i]);
          if(lineWidth>rightDx) {
            rightDx=lineWidth;
          }
        }
        // The box spans the widest line plus one margin on each side.
        int borderW=rightDx+lineMargin*2;
        // The box top is one margin above the first line and its height is one step per line:
        // three lines at 30 px give 90.
        int borderX=dx;
        int borderY=dy-lineMargin;
        int borderH=lineHeight*lines.length;
        switch(align) {
          case 0:
            // The box starts one margin left of the text.
            borderX-=lineMargin;
            break;
          case 1:
            // Centered, the box shares the center used for centered text below.
            borderX=dx+bounds.width/2-borderW/2;
            break;
          case 2:
            // Right-aligned, the box's right edge is the content box's right edge, where
            // right-aligned text is anchored.
            borderX=offX+bounds.x+bounds.width-paddingRight-borderRight-borderW;
            break;
          default:
            borderX=0;
            break;
        }
        g.setColor(style.borderColor);
        // A nonzero arc rounds the corners, using the same value for arc width and height.
        if(style.arc!=0) {
          g.fillRoundRect(borderX,borderY,
            borderW,borderH,
            style.arc,style.arc);
        }else {
          g.fillRect(borderX,borderY,borderW,borderH);
        }
        // The text then uses its own color, or the color the graphics had before the box.
        g.setColor(style.textColor!=-1 ? style.textColor : oldColor);
      }else {
        if(style.textColor!=-1) {
          g.setColor(style.textColor);
        }
      }
      for(int i=0; i<lines.length; i++) {
        String line=lines[i];
        switch(align) {
          case 0:
            g.drawString(line,dx,dy,Graphics.TOP|Graphics.LEFT);
            break;
          case 1:
            g.drawString(line,dx+bounds.width/2,dy,Graphics.TOP|Graphics.HCENTER);
            break;
          case 2:
            g.drawString(line,offX+bounds.x+bounds.width-paddingRight-borderRight,dy,Graphics.TOP|Graphics.RIGHT);
            break;
          default:
            break;
        }
        dy+=lineHeight;
      }
      if(restore) {
        g.setColor(oldColor);
      }
    }
    super.draw(g,offX,offY,bounds.width,bounds.height);
  }
  
  @Override
  public void layout(int availWidth) {
    // With children the label lays out as a plain LayoutNode and lines are left unchanged.
    if(children.size()==0) {
      // A positive width only caps availWidth and never widens it: width 100 with 80 available
      // stays 80; -1 keeps all of it, and any other value is added.
      if(style.width>0) {
        if(availWidth>style.width) {
          availWidth=style.width;
        }
      }else if(style.width==-1) {
        // -1 takes the full available width
      }else {
        availWidth+=style.width;
      }
      int padding=style.padding;
      int border=style.border;
      int dwidth=0;
      int dheight=0;
      int paddingLeft=densityScale()*((padding>>24)&255);
      int paddingTop=densityScale()*((padding>>16)&255);
      int paddingRight=densityScale()*((padding>>8)&255);
      int paddingBottom=densityScale()*(padding&255);
      int borderLeft=densityScale()*((border>>24)&255);
      int borderTop=densityScale()*((border>>16)&255);
      int borderRight=densityScale()*((border>>8)&255);
      int borderBottom=densityScale()*(border&255);
      availWidth-=paddingLeft+borderLeft+paddingRight+borderRight;
      int align=(int)(style.align&3);
      Font f=(style.fontType==0) ?
          GameEngine.fontSecondary :
          GameEngine.defaultFont;
      int itemHeight=f.getHeight();
      Vector lineList=new Vector();
      StringBuffer buf=new StringBuffer();
      int lineWidth=0;
      // Once a character is dropped, the rest of that line is dropped too.
      boolean clipped=false;
      for(int c=0; c<text.length(); c++) {
        int charWidth=0;
        char ch=text.charAt(c);
        // A newline takes no width.
        if(ch!='\n') {
          charWidth=f.charWidth(ch);
        }
        // A newline closes the current line even when it is empty, and resets clipping for the
        // next line.
        if(ch=='\n') {
          dheight+=itemHeight*3/2;
          if(lineWidth>dwidth)
            dwidth=lineWidth;
          lineWidth=charWidth;
          clipped=false;
          lineList.addElement(buf.toString());
          buf.setLength(0);
        }else if(clipped) {
          continue;
        }else {
          if(lineWidth+charWidth>availWidth) {
            // Wrapping starts a new line with the character that did not fit: with 100 available,
            // 95 used and an 8 px character, the line closes and the next starts at 8, and the
            // label then counts as full width.
            if(style.wrap) {
              dheight+=itemHeight*3/2;
              if(lineWidth>dwidth)
                dwidth=lineWidth;
              lineList.addElement(buf.toString());
              buf.setLength(0);
              buf.append(ch);
              lineWidth=charWidth;
              dwidth=availWidth;
            }else {
              // Without wrap the label counts as full width and clipping starts.
              dwidth=availWidth;
              clipped=true;
            }
          }else {
            buf.append(ch);
            lineWidth+=charWidth;
          }
        }
      }
      // A final line is added only if it has width, so text ending in a newline adds no empty line
      // after it.
      if(lineWidth>0) {
        dheight+=itemHeight*3/2;
        if(lineWidth>dwidth)
          dwidth=lineWidth;
        lineList.addElement(buf.toString());
        buf.setLength(0);
      }
      // Centered labels take the whole content width so draw has room to center; others are as
      // wide as their widest line.
      if(align==1)
        bounds.width=availWidth+paddingLeft+borderLeft+paddingRight+borderRight;
      else
        bounds.width=dwidth+paddingLeft+borderLeft+paddingRight+borderRight;
      bounds.height=dheight+paddingTop+borderTop+paddingBottom+borderBottom;
      lines=new String[lineList.size()];
      lineList.copyInto(lines);
      lineList.removeAllElements();
    }else {
      super.layout(availWidth);
    }
    needsLayout=false;
  }
  
  public void setText(String s) {
    text=s;
    invalidate();
  }
  
}
