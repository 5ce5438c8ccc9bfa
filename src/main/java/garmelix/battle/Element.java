/*
 * Abstract base for positioned, paintable items: subclasses supply width, height and painting,
 * while shared fields hold position, colours, highlight, selection, alpha and alignment. By
 * default an element uses no font, belongs to group 0 and ignores background colours.
 */
package garmelix.battle;

import javax.microedition.lcdui.Graphics;

import garmelix.core.Font;

public abstract class Element
{

  public byte type;
  public int id = -1;
  public short x;
  public short y;
  public int highlightColor;
  public int highlightWidth;
  public int color = 0xD4B27A;
  public boolean selected;
  public int alpha = 0;
  public int align; // 0 left, 1 centre, 2 right

  public Element()
  {
    selected = false;
  }

  public abstract short getHeight();

  public abstract short getWidth();

  public abstract void paint(Graphics g, short x, short y, byte anchor);

  public boolean usesFont(Font font)
  {
      return false;
  }

  public final short getX()
  {
    return x;
  }

  public final short getY()
  {
    return y;
  }

  public final void setX(short x)
  {
    this.x = x;
  }

  /**
   * Takes an int and narrows it to short, so values outside -32768..32767 wrap around.
   */
  public final void setY(int y)
  {
    this.y = (short)y;
  }


  public void setBackground(int color)
  {
  }

  public void setHighlight(int color, int width) {
    this.highlightColor = color;
    this.highlightWidth = width;
  }

  public int getGroupId() {
      return 0;
  }

}
