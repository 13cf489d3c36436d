package app.ui2;

/**
 * Layout and drawing settings of a layout node. padding and border hold their widths, one byte per
 * side (left, top, right, bottom), in units of LayoutNode.densityScale().
 */
public class Style {
	/** 2 hides the node. */
	public int visibility=0;
	/** -1 means no icon. */
	public int iconIndex=0;
	public int padding=0;
	public int border=0;
	/** Bits 0-1 horizontal, bits 2-3 vertical: 0 start, 1 centre, 2 end. */
	public long align=0;
	/** Positive is fixed, -1 fills, anything else is added to the available width. */
	public int width=0;
	/** 2 pins the node to the right end of its line. */
	public int layoutMode=0;
	/** 0 is the secondary font, anything else the default font. */
	public int fontType=1;
	/** -1 keeps the current colour. */
	public int textColor=-1;
	/** -1 draws no box behind the text. */
	public int borderColor=-1;
	public int arc=0;
	public boolean wrap=false;
}
