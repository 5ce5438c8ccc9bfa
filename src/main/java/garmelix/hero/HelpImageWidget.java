/*
 * Draws one item picture inside a slot frame at a fixed place in a scrolled layout. paint
 * subtracts the screen offset from the widget position, draws the slot (highlighted when type is
 * 1), then the image with the stored id. It narrows drawing to a 30-pixel-wide column from the
 * widget's left edge and puts the earlier horizontal clip back afterwards.
 */
package garmelix.hero;

import javax.microedition.lcdui.Graphics;

import garmelix.battle.Element;
import garmelix.battle.GameCanvas;
import garmelix.game.model.ListItem;

public final class HelpImageWidget extends Element {

    private short imageId;

    public HelpImageWidget(short imageId, short x, short y) {
        this.imageId = imageId;
        this.x = x;
        setY(y);
    }

    public final void paint(Graphics g, short screenX, short screenY, byte translucent) {
        short clipWidth = (short) GameCanvas.getClipWidth(g);
        short clipX = (short) GameCanvas.getClipX(g);
        short left = (short) (this.x - screenX);
        int clipY = GameCanvas.getClipY(g);
        // Only x and width change here; the current y and height are passed through, so vertical
        // clipping stays as it was.
        GameCanvas.setClip(g, left, clipY, 30, GameCanvas.getClipHeight(g));
        if (this.type == (byte) 1) {
            BasePanel.drawSlot(g, (short) (this.x - screenX), (short) (this.y - screenY), 1);
        } else {
            BasePanel.drawSlot(g, (short) (this.x - screenX), (short) (this.y - screenY), 0);
        }
        ListItem.drawById(this.imageId, g, (short) (this.x - screenX), (short) (this.y - screenY));
        // Restores the saved x and width, and re-reads y and height, which were left unchanged
        // above.
        GameCanvas.setClip(g, clipX, GameCanvas.getClipY(g), clipWidth, GameCanvas.getClipHeight(g));
    }

    public final short getHeight() {
        return (short) 35;
    }

    public final short getWidth() {
        return (short) 30;
    }

    public final String toString() {
        return "<help_image>";
    }
}
