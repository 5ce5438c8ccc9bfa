package garmelix.game.model;

import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;
import garmelix.battle.GameCanvas;
import garmelix.battle.RichTextPanel;

/**
 * Entry of the slot lists: an icon with a selected amount (count) and an owned amount (max count).
 */
public abstract class ListItem {
    // server id
    protected int id;
    // icon frame
    protected short column;
    // type the entry is filed under
    protected byte typeId;
    // selected amount
    protected int count;
    // owned amount
    protected int maxCount;
    // price of one piece per currency
    protected int[] prices;
    // weight of one piece
    protected int weight;
    // kind bits matched by the filter keys
    protected byte kinds;
    // usable
    protected boolean active;
    // listed; cleared once queued for removal
    protected boolean listed = true;

    // image id of the icon sheet (icons.png: 10x10 icons of 24x24)
    private static short iconSheet = -1;

    // paints the 30x29 slot; flags: 1 selected, 0x400 amount edit, high byte currency
    public abstract void paint(Graphics graphics, short x, short y, short flags);

    // fills the panel with the help text and the item's text
    public abstract void showLabel(RichTextPanel panel, String help, short flags);

    // indicates whether both can form one stack
    public abstract boolean isCompatible(ListItem item);

    public final int getId() {
        return id;
    }

    public final int getTypeId() {
        return typeId;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    // adds to the selection, kept within the owned amount and/or above 0
    public final void changeCount(int delta, boolean toOwned, boolean toZero) {
        // The sum is taken as a long so it cannot wrap; both bounds are int values, so the cast
        // back is exact. Example: count 3, owned 10, delta 20 with toOwned gives 10; count 5,
        // delta -8 with toZero gives 0.
        long c = Math.min((long) count + delta, toOwned ? maxCount : Integer.MAX_VALUE);
        count = (int) Math.max(c, toZero ? 0 : Integer.MIN_VALUE);
    }

    public final void addQuantity(int delta) {
        changeCount(delta, true, true);
    }

    // price in a currency; at least 1, as the callers divide by it
    public final int getPrice(byte currency) {
        // A missing price table, a currency outside it or a price below 1 all give 1.
        return prices == null || currency < 0 || currency >= prices.length || prices[currency] < 1 ? 1 : prices[currency];
    }

    // weight of one piece; at least 1, as the callers divide by it
    public final int getWeight() {
        return weight < 1 ? 1 : weight;
    }

    // mask -1 matches all; otherwise any common kind bit
    public final boolean matchesFilter(byte mask) {
        // The explicit -1 check also matches an entry whose kind bits are 0.
        return mask == -1 || (kinds & mask) != 0;
    }

    public final boolean isAvailable() {
        return listed;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setAvailable(boolean available) {
        this.listed = available;
    }

    // draws icon id of the icon sheet in the slot at x, y
    public static void drawById(short id, Graphics graphics, short x, short y) {
        // The sheet is registered on the first draw and reused afterwards.
        if (iconSheet < 0)
            iconSheet = ImageLoader.registerImage("icons.png");
        // Ten icons per row: id 23 is column 3, row 2, drawn 2 px right of and 1 px below the slot
        // corner.
        GameCanvas.drawFrame(graphics, iconSheet, 10, 10, id % 10, id / 10, x + 2, y + 1);
    }
}
