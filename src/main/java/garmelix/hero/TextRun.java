package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.core.Font;
import garmelix.battle.Element;
import garmelix.battle.GameCanvas;

/**
 * A line of text drawn with a font, with an optional background fill and
 * border.
 */
public final class TextRun extends Element {
  String      text;
  private Font      font;
  /**
   * Background fill color; negative means none.
   */
  private int background = -1;
  
/**
 * Constructs a text run with a link group id.
 * @param text the text; a single NUL character stands for empty text.
 * @param font font used to draw and measure the text.
 * @param index link group id.
 */
  public TextRun (String text, short length, short point, Font font,
                  int index) {
    if (!(text.equals("\u0000"))) {
      this.text = text;
    } else {
      this.text = "";
    }

    x = 0;
    setY(0);

    this.font = font;

    highlightColor = 0xff000000;
    highlightWidth = 0;
    
    this.index = index;
  }

  public TextRun (String text, short length, short point, Font font) {
    if (!(text.equals("\0"))) {
      this.text = text;
    } else {
      this.text = "";
    }

    x = 0;
    setY(0);

    this.font = font;

    highlightColor = 0xff000000;
    highlightWidth = 0;
  }

/**
 * Draws the background, the text and the border, shifted by the offsets.
 * @param anchor anchor to draw with; 0 uses the element's own.
 */
  public final void paint (Graphics graphics, short xOffset, short yOffset,
                           byte anchor) {
    if ((graphics != null) && (text != null) && (font != null)) {
      if (background >= 0) {
        GameCanvas.setColor(graphics, background);
        
        graphics.fillRect(x - xOffset, y - yOffset,
                          getWidth(), getHeight());
      }
    
      if (text.equals("")) {
        return;
      }
    
      if (anchor == 0) {
        font.drawString(graphics, text, x - xOffset, y - yOffset, type);
      } else {
        font.drawString(graphics, text, x - xOffset, y - yOffset, anchor);
      }
    
      if (highlightColor != 0xff000000) {
        int pixel = GameCanvas.getColor(graphics);
      
        GameCanvas.setColor(graphics, highlightColor);
      
        for (byte i = 1; i <= highlightWidth; i++) {
          graphics.drawRect(x - xOffset - i,
                            y - yOffset - i, 
                            font.stringWidth(text.trim()) + 2 * i,
                            font.height + 2 * i);
        }
      
        GameCanvas.setColor(graphics, pixel);
      }
    }
  }

/**
 * Returns the text width in the font.
 * @return
 */
  public final short getWidth () {
    if ((font != null) && (text != null)) {
      return (short) font.stringWidth(text);
    }
    
    return 0;
  }

/**
 * Returns the font height.
 * @return
 */
  public final short getHeight () {
    if ((font != null) && (text != null)) {
      return (short) font.height;
    }
    
    return 0;
  }

  public final String toString () {
    return text;
  }

  public final boolean usesFont (Font font) {
    if (font == this.font) {
      return true;
    }
    
    return false;
  }

  private int index;
  
  public final int getGroupId () {
    return index;
  }
  

  public final void setBackground(int displayColor) {
    this.background = displayColor;
  }
}
