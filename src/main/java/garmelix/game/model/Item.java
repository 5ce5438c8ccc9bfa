/*
 * Item is the concrete ListItem for army stacks and inventory items. The constructor fills the
 * inherited fields, with the icon stored in column, the frame that drawById draws. paint draws one
 * 30x29 slot under a temporary clip: the frame, the icon, then an amount. showLabel rebuilds a
 * RichTextPanel with the optional help text, the name and owned amount, the item's text and a
 * price.
 */
package garmelix.game.model;

import javax.microedition.lcdui.Graphics;

import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.RichTextPanel;
import garmelix.core.Font;
import garmelix.hero.BasePanel;

/**
 * An army stack or an inventory item.
 */
public final class Item extends ListItem {
    private String name;
    private String text;

    // prices: per currency; kinds: filter bits 1/2/4/8/16
    public Item(int id, byte type, short icon, String name, String text, int maxCount, int[] prices,
            int weight, byte kinds, boolean active) {
        this.id = id;
        this.typeId = type;
        this.column = icon;
        this.name = name;
        this.text = text;
        this.maxCount = maxCount;
        this.prices = prices;
        this.weight = weight;
        this.kinds = kinds;
        this.active = active;
    }

    // same type and icon
    public final boolean isCompatible(ListItem item) {
        return item != null && item.typeId == typeId && item.column == column;
    }

    public final void paint(Graphics graphics, short x, short y, short flags) {
        if (graphics == null)
            return;
        // The old clip is saved so it can be restored at the end; without that, everything drawn
        // after this slot would stay clipped to it.
        int left = GameCanvas.getClipX(graphics);
        int top = GameCanvas.getClipY(graphics);
        int width = GameCanvas.getClipWidth(graphics);
        int height = GameCanvas.getClipHeight(graphics);
        GameCanvas.setClip(graphics, x, y, 30, 29);
        // Bit 1 (selected) or bit 0x400 (amount edit) gives state 1, the highlighted frame.
        BasePanel.drawSlot(graphics, x, y, (flags & 0x401) != 0 ? 1 : 0);
        drawById(column, graphics, x, y);

        // the selected amount while choosing, else the owned amount of a stack
        boolean choosing = (flags & 0x400) != 0 || count > 0;
        // With flags 0 and count 0, maxCount 1 draws nothing, while maxCount 5 draws "5" in the
        // small font. With count 3, "3" is drawn in the highlight font.
        int amount = choosing ? count : maxCount;
        if (choosing || amount > 1) {
            Font font = choosing ? GameState.FONT_HIGHLIGHT : GameState.FONT_SMALL;
            font.drawString(graphics, String.valueOf(amount), x + 28, y + 28, Graphics.BOTTOM | Graphics.RIGHT);
        }
        GameCanvas.setClip(graphics, left, top, width, height);
    }

    // name and owned amount, text, and the price in the currency of the flags' high byte
    public final void showLabel(RichTextPanel panel, String help, short flags) {
        if (panel == null)
            return;
        panel.reset();
        // A null or empty help text adds no paragraph.
        if (help != null && !help.equals(""))
            panel.addText(help, GameState.FONT_NORMAL, false, -1);
        StringBuffer label = new StringBuffer("\f4").append(name).append("\f1");
        if (maxCount > 1)
            label.append(" x").append(maxCount);
        if (text != null && !text.equals(""))
            label.append('\n').append(text);
        // Bits 0-1 of the high byte minus 1: flags 0x0200 gives (2 & 3) - 1 = 1, so currency 1; a
        // high byte of 0 gives -1, so no price line.
        byte currency = (byte) (((flags >> 8) & 3) - 1);
        if (currency >= 0)
            label.append("\n\f4").append(getPrice(currency));
        panel.addText(label.toString(), GameState.FONT_NORMAL, false, -1);
    }
}
