package garmelix.core;

import javax.microedition.lcdui.Graphics;

/**
 * A system font of the device together with the colour its text is drawn in.
 */
public final class Font {
    public final int height;
    private final javax.microedition.lcdui.Font font;
    private final int color;

    public Font(int style, int size, int color) {
        this.font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
        this.height = this.font.getHeight();
        this.color = color;
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    // anchor 0 stands for TOP|LEFT
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
