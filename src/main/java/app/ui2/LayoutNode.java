/*
 * Lays out a tree of nodes in rows, much like text flow, draws it and routes clicks to the deepest
 * node under a point. layout places each child relative to this node's bounds before calling the
 * child's layout with the width left in the row; draw and hitTest add or subtract each node's
 * bounds.x and bounds.y on the way down. invalidate sets needsLayout, layout clears it, and
 * needsRedraw reports it for the whole subtree.
 */
package app.ui2;

import util.Rect;

import java.util.Vector;

import app.ui.Graphics;

import game.engine.GameEngine;

public class LayoutNode {
  
  /**
   * Padding and border bytes are multiplied by this. With a 20 px font the scale is 5, and a byte
   * of 2 gives 10 px. It is read at use, since the font height is known only after start-up.
   */
  public static int densityScale() {
    return GameEngine.fontHeight/4;
  }
  /**
   * Shared by all nodes; each new node takes the next value as its id string, the first being "1".
   */
  static int idCounter=1;
  
  /**
   * Starts true so a new node is reported by needsRedraw until its first layout.
   */
  public boolean needsLayout=true;
  ClickListener clickListener=null;
  
  public Vector<LayoutNode> children=new Vector<LayoutNode>();
  public String id=null;
  public Rect bounds=new Rect(0,0,0,0);
  public boolean wrapsLine=false; // If true, the next sibling starts on a new line
  public Style style=new Style();
  
  public LayoutNode() {
    id=String.valueOf(idCounter++);
  }
  
  public void appendChild(LayoutNode node) {
    children.addElement(node);
  }
  public void addChild(LayoutNode node) {
    appendChild(node);
  }
  
  public void draw(Graphics g,int offX,int offY,int availWidth,int availHeight) {
    // Null and hidden children are skipped; the rest get this node's origin added to the offsets,
    // since child bounds are relative to it.
    for(int i=0; i<children.size(); i++) {
      LayoutNode cnode=children.elementAt(i);
      if(cnode==null||cnode.style.visibility==2)
        continue;
      cnode.draw(g,
        offX+bounds.x,
        offY+bounds.y,
        bounds.width,
        bounds.height);
    }
  }
  
  public LayoutNode getChild(int index) {
    return children.elementAt(index);
  }
  
  public LayoutNode findChildById(String childId) {
    for(LayoutNode cnode : children) {
      if(cnode!=null&&cnode.id.equals(childId))
        return cnode;
    }
    return null;
  }
  
  public LayoutNode getFirstChild() {
    // On an empty list these Vector calls throw NoSuchElementException.
    return children.firstElement();
  }
  
  public int getHeight() {
    return bounds.height;
  }
  
  public LayoutNode getLastChild() {
    return children.lastElement();
  }
  
  public boolean needsRedraw() {
    if(needsLayout)return true;
    for(int i=0; i<children.size(); i++) {
      LayoutNode child=children.elementAt(i);
      if(child!=null) {
        if(child.needsRedraw())
          return true;
      }
    }
    return false;
  }
  
  public ClickListener getClickListener() {
    return clickListener;
  }
  LayoutNode hitTest(int px,int py){
    // The point is turned into child coordinates and the first child containing it is searched
    // further; if none does, this node is the hit. Example: this node at x 10 and a child at x 5
    // with width 20, px 20 gives nx 10, inside the child.
    if(children.size()>0){
    int nx=px-bounds.x;
    int ny=py-bounds.y;
  	for(int c=0;c<children.size();c++){
  		LayoutNode child=children.elementAt(c);
  		if(child!=null&&child.bounds.contains(nx,ny)){
  			return child.hitTest(nx,ny);
  		}
  	}
    }
  	return this;
  }
  
  public boolean dispatchClick(int px,int py) {
    LayoutNode node=hitTest(px,py);
    // Only the deepest hit node's listener runs, with the original px and py; if it has none,
    // false is returned and no ancestor is tried.
    ClickListener l=node.clickListener;
    if(l!=null){
      return l.onClick(px,py);
    }
  	return false;
  }
  
  public void invalidate() {
    needsLayout=true;
  }
  
  public void layout(int availWidth) {
    // A positive width is fixed, -1 takes all of availWidth, and 0 or another negative value is
    // added: -20 with 300 available gives 280.
    if(style.width>0) {
      bounds.width=style.width;
    }else if(style.width==-1) {
      bounds.width=availWidth;
    }else {
      bounds.width=availWidth+style.width;
    }
    // Padding and border sizes are packed one byte per side: left, top, right, bottom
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
    // Children get only the content width inside the left and right padding and border.
    availWidth-=paddingLeft+borderLeft+paddingRight+borderRight;
    int paddingLeftBorder=paddingLeft+borderLeft;
    int paddingTopBorder=paddingTop+borderTop;
    int x=paddingLeftBorder;
    int y=paddingTopBorder;
    int extentHeight=0;
    int origAvailWidth=availWidth;
    for(int i=0; i<children.size(); i++) {
      LayoutNode child=children.elementAt(i);
      if(child==null) {
        continue;
      }
      child.bounds.x=x;
      child.bounds.y=y;
      child.layout(availWidth);
      Rect childBounds=child.bounds;
      if(extentHeight<childBounds.height) {
        extentHeight=childBounds.height;
      }
      availWidth-=childBounds.width;
      if(child.style.layoutMode==2) {
        // A layoutMode 2 child goes to the right end of the row's remaining space and does not
        // advance x: with a content width of 200 and a 50 px child already placed, a 30 px child
        // lands 170 px from the content left.
        childBounds.x=x+availWidth;
      }else {
        x+=childBounds.width;
      }
      // A row ends when a child asks for it or the width is used up, and the next row starts below
      // the tallest child of this one.
      if(child.wrapsLine||availWidth<=0) {
        x=paddingLeftBorder;
        y+=extentHeight;
        availWidth=origAvailWidth;
        extentHeight=0;
      }
    }
    bounds.height=y+extentHeight+paddingBottom+borderBottom;
    needsLayout=false;
  }
  
  public void removeChild(LayoutNode node) {
    if(node!=null) {
      children.remove(node);
    }
  }
  
  public void setClickListener(ClickListener listener) {
    clickListener=listener;
  }

  public void setOnClick(ClickListener listener) {
    setClickListener(listener);
  }
  
  public void setChild(LayoutNode node,int index) {
    children.setElementAt(node,index);
  }
  
  public void setChildCount(int count) {
    // setSize pads with nulls or truncates, which is why the loops here skip null children.
    children.setSize(count);
  }
  
  public int getChildCount() {
    return children.size();
  }
  
}
