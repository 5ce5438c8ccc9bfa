/*
 * Placeholder list element: it reports zero width and height, paints nothing, and prints as its
 * text in angle brackets, which is "<>" right after construction.
 */
package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.battle.Element;

public final class TaggedItem extends Element
{
    private String text;
    private int value;
    private int flags;

    public TaggedItem() {
        this.text = "";
        this.value = 0;
        this.flags = 0;
    }

    @Override
    public final short getHeight() {
        return 0;
    }

    @Override
    public final short getWidth() {
        return 0;
    }

    @Override
    public final void paint(final Graphics graphics, final short n, final short n2, final byte b) {
    }

    @Override
    public final String toString() {
        return "<" + this.text + ">";
    }
}
