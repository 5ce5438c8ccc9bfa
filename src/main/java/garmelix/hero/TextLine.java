package garmelix.hero;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.battle.Element;
import garmelix.battle.GameCanvas;
import garmelix.core.Font;

/**
 * One line of a RichTextPanel: text runs and image tags placed side by side.
 */
public final class TextLine extends Element {

    // runs in order; their x/y are offsets inside the line
    private Vector runs = new Vector();

    public boolean breakAfter;
    public int runCount;
    public short lineHeight;
    // 0 top, 1 centre, 2 bottom
    public int verticalAlign;
    // corner arc of the background, -1 = no background
    public int bgStyle = -1;
    public int bgColor;

    public TextLine(short x, short y) {
        this.x = x;
        setY(y);
        // This value means no frame; paint checks for it.
        highlightColor = 0xff000000;
    }

    /**
     * Appends a text run; returns the cursor x after it.
     */
    public final short addRun(TextRun run) {
        return append(run);
    }

    /**
     * Appends an image tag; returns the cursor x after it.
     */
    public final short addTagged(TaggedItem item) {
        return append(item);
    }

    private short append(Element run) {
        // Each run starts at the current right end, so the runs sit side by side from 0.
        run.setX(getWidth());
        runs.addElement(run);
        runCount++;
        // The line takes the height of its tallest run and never shrinks.
        if (run.getHeight() > lineHeight) {
            lineHeight = run.getHeight();
        }
        // All runs are placed again because the line height may just have grown.
        applyAlignment();
        // This is the x on the screen: the line's x plus its width.
        return (short) (x + getWidth());
    }

    /**
     * Places the runs vertically inside the line height.
     */
    public final void applyAlignment() {
        for (int i = 0; i < runCount; i++) {
            Element run = getRun(i);
            run.setY((lineHeight - run.getHeight()) * verticalAlign / 2);
        }
    }

    public final Element getRun(int i) {
        return (Element) runs.elementAt(i);
    }

    /**
     * The link group of the line: the first run that has one.
     */
    public final int getGroupId() {
        for (int i = 0; i < runCount; i++) {
            int group = getRun(i).getGroupId();
            // 0 means no link group.
            if (group != 0) {
                return group;
            }
        }
        return 0;
    }

    public final boolean usesFont(Font font) {
        for (int i = 0; i < runCount; i++) {
            if (getRun(i).usesFont(font)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the background colour to the runs.
     */
    public final void setBackground(int color) {
        for (int i = 0; i < runCount; i++) {
            getRun(i).setBackground(color);
        }
    }

    /**
     * Draws the background, the runs and the frame; the anchor's HCENTER/RIGHT
     * bits put the centre/right end of the line at the given point.
     */
    public final void paint(Graphics g, short xOffset, short yOffset, byte anchor) {
        if (g == null) {
            return;
        }
        int width = getWidth();
        int left = x - xOffset;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= width;
        }
        int top = y - yOffset;
        int color = GameCanvas.getColor(g);
        if (bgStyle >= 0) {
            GameCanvas.setColor(g, bgColor);
            // bgStyle is used as both the arc width and the arc height.
            g.fillRoundRect(left, top, width, lineHeight, bgStyle, bgStyle);
            GameCanvas.setColor(g, color);
        }
        for (int i = 0; i < runCount; i++) {
            // The offsets are negated so that the runs' own offsets land at left, top.
            getRun(i).paint(g, (short) -left, (short) -top, (byte) (Graphics.TOP | Graphics.LEFT));
        }
        if (highlightColor != 0xff000000) {
            GameCanvas.setColor(g, highlightColor);
            // One outline per pixel of width, each 1 px further out.
            for (int i = 1; i <= highlightWidth; i++) {
                g.drawRect(left - i, top - i, width + 2 * i, lineHeight + 2 * i);
            }
            GameCanvas.setColor(g, color);
        }
    }

    /**
     * The right end of the rightmost run.
     */
    public final short getWidth() {
        int width = 0;
        for (int i = 0; i < runCount; i++) {
            Element run = getRun(i);
            // The width is the furthest right edge, not the sum of the runs.
            width = Math.max(width, run.getX() + run.getWidth());
        }
        return (short) width;
    }

    public final short getHeight() {
        return lineHeight;
    }

    /**
     * The text of the runs (ChatScreen takes an author's name from it).
     */
    public final String toString() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < runCount; i++) {
            if (getRun(i) instanceof TextRun) {
                text.append(getRun(i));
            }
        }
        // Leading and trailing spaces of the runs are dropped.
        return text.toString().trim();
    }
}
