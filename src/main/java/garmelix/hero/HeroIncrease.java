/*
 * Screen for moving a pool of points onto hero items, with a live preview of how each change
 * shifts resource values. initLayout builds one rich-text panel holding a points header, a row for
 * each registry hero item and a row for each registry resource item, and keeps parallel id/delta
 * tables beside those rows. Message 81 toggles between picking a hero row and adjusting it. While
 * adjusting, UP spends a point and DOWN returns one, and each step also applies the row's
 * modifiers, if setSelection supplied any, to the resource deltas. Message 55 checks the balance
 * and opens a confirm dialog whose actions call sendSelection.
 */
package garmelix.hero;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;
import garmelix.common.Strings;
import garmelix.game.model.ItemRegistry;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.RichTextPanel;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

public final class HeroIncrease extends BasePanel
{
    /**
     * Rows of resource items, nested in infoPanel below itemList; run 2 of each row shows that
     * resource's current delta.
     */
    private RichTextPanel resourceList;
    /**
     * One row per hero item, in registry order, so a row index is also an index into heroCounts,
     * heroLabels and selections.
     */
    private RichTextPanel itemList;
    /**
     * Outer panel that paint draws; its item 0 is the points header, whose run 1 is rewritten on
     * every change.
     */
    private RichTextPanel infoPanel;
    /**
     * Per-hero-row modifier sets, indexed like itemList; it stays null until setSelectionCount
     * gets a positive count, and until then UP and DOWN skip the resource preview.
     */
    private SelectionEffect[] selections = null;
    /**
     * Column 0 holds a resource item id and column 1 the running delta previewed for it.
     */
    private short[][] resourceCounts;
    /**
     * String copies of resourceCounts; only column 1 is read back for display.
     */
    private String[][] resourceLabels;
    /**
     * Column 0 holds the hero item id and column 1 the point delta for it; sendSelection sends
     * these pairs.
     */
    private short[][] heroCounts;
    private String[][] heroLabels;
    /**
     * Points still free; UP needs it above zero, and DOWN keeps it at or below maxPoints.
     */
    private int pointsLeft;
    private int maxPoints;
    private String pointsLeftText;
    private String maxPointsText;
    /**
     * Set by the two-argument constructor, where points start at zero and must first be freed by
     * lowering items with DOWN before UP can spend them.
     */
    private boolean freeMode = false;
    /**
     * Index of the highlighted hero row; it changes only through selectHero.
     */
    private byte selectedIndex = 0;
    /**
     * False while picking a hero row and true while adjusting it; message 81 toggles it.
     */
    private boolean showingResources;
    /**
     * Colour the selected row gets when message 81 switches modes; resetHighlight puts back the
     * starting value.
     */
    private int highlightColor = 16773632;

    /**
     * Free mode: pointsLeft starts at 0, so points can only be moved, first lowered on one item
     * and then spent on another.
     */
    public HeroIncrease(final int unused, final int maxPoints) {
        this.maxPoints = maxPoints;
        this.pointsLeft = 0;
        this.freeMode = true;
        this.initLayout();
    }

    /**
     * Normal mode: the whole pool is free to spend, and an item can only be lowered back as far as
     * it was raised.
     */
    public HeroIncrease(final int maxPoints) {
        this.pointsLeft = maxPoints;
        this.maxPoints = maxPoints;
        this.initLayout();
    }

    /**
     * Builds the panel tree and the id/delta tables; it caches the points strings, so pointsLeft
     * and maxPoints must already be set.
     */
    private void initLayout() {
        // Registers the image that paint draws in adjusting mode.
        ImageLoader.registerImage("plus_minus.png");
        this.pointsLeftText = String.valueOf(this.pointsLeft);
        this.maxPointsText = String.valueOf(this.maxPoints);
        this.infoPanel = new RichTextPanel((short)2, this.getHeaderHeight(), (short)(GameCanvas.canvas.getWidth() - 4), (short)(GameCanvas.canvas.getHeight() - this.getHeaderHeight() - ButtonList.getBottomMargin()), false, false);
        this.infoPanel.totalHeight = 10;
        this.infoPanel.addText(Strings.get(134) + ":    \f4" + this.pointsLeftText + " / " + this.maxPointsText, GameState.FONT_NORMAL, false, -1);
        // The hero list starts at the y the info panel has reached after the header line.
        this.itemList = new RichTextPanel((short)2, (short)this.infoPanel.totalHeight, (short)(GameCanvas.canvas.getWidth() - 4), (short)55, false, false);
        this.infoPanel.addItem(this.itemList);
        this.itemList.totalHeight = 2;
        // Column 1 of each pair is the delta and starts at 0, since Java zero-fills new arrays.
        this.heroCounts = new short[ItemRegistry.instance.heroItems.length][2];
        this.heroLabels = new String[ItemRegistry.instance.heroItems.length][2];
        for (byte i = 0; i < ItemRegistry.instance.heroItems.length; ++i) {
            // Each row is built so that run 1 holds the registry value and run 2 holds a
            // placeholder space that is later replaced by the delta text.
            this.itemList.addTextSpaced(ItemRegistry.instance.heroItems[i].name + "\f4" + String.valueOf(ItemRegistry.instance.heroItems[i].value) + "\f7 ", GameState.FONT_NORMAL, (byte)2, false, -1);
            this.heroCounts[i][0] = (short)ItemRegistry.instance.heroItems[i].id;
            this.heroLabels[i][0] = String.valueOf(this.heroCounts[i][0]);
        }
        // Aligns the value and delta runs into columns at 60% and 80% of the width less 32; on a
        // 240-pixel screen that gives x 124 and x 166.
        for (byte j = 0; j < this.itemList.getItemCount(); ++j) {
            ((TextLine)this.itemList.getItem(j)).getRun(1).setX((short)((GameCanvas.canvas.getWidth() - 32) * 60 / 100));
            ((TextLine)this.itemList.getItem(j)).getRun(2).setX((short)((GameCanvas.canvas.getWidth() - 32) * 80 / 100));
        }
        // Highlights the first hero row; this must follow the row loop because selectHero touches
        // the row at selectedIndex.
        this.selectHero((byte)0);
        // Grows the outer panel by the hero list's height plus a 2-pixel gap, so the resource list
        // starts beneath it.
        this.infoPanel.totalHeight += this.itemList.totalHeight + 2;
        this.resourceCounts = new short[ItemRegistry.instance.resourceItems.length][2];
        this.resourceLabels = new String[ItemRegistry.instance.resourceItems.length][2];
        this.resourceList = new RichTextPanel((short)2, (short)this.infoPanel.totalHeight, (short)(GameCanvas.canvas.getWidth() - 4), (short)(GameCanvas.canvas.getHeight() - this.infoPanel.totalHeight), false, false);
        this.resourceList.totalHeight = 2;
        this.infoPanel.addItem(this.resourceList);
        for (byte n = 0; n < ItemRegistry.instance.resourceItems.length; ++n) {
            this.resourceList.addTextSpaced(ItemRegistry.instance.resourceItems[n].name + "\f4" + String.valueOf(ItemRegistry.instance.resourceItems[n].value) + "\f7 ", GameState.FONT_NORMAL, (byte)2, false, -1);
            this.resourceCounts[n][0] = (short)ItemRegistry.instance.resourceItems[n].id;
            this.resourceLabels[n][0] = String.valueOf(this.resourceCounts[n][0]);
        }
        for (byte b = 0; b < this.resourceList.getItemCount(); ++b) {
            ((TextLine)this.resourceList.getItem(b)).getRun(1).setX((short)((GameCanvas.canvas.getWidth() - 32) * 60 / 100));
            ((TextLine)this.resourceList.getItem(b)).getRun(2).setX((short)((GameCanvas.canvas.getWidth() - 32) * 80 / 100));
        }
        this.showingResources = false;
        this.buttons = new ButtonList(new byte[] { 81 }, new byte[] { 55 }, null);
        this.title = Strings.get(144);
        this.buttons.setSlot((short)148, (byte)55);
    }

    /**
     * Allocates an empty modifier slot per hero row; a count of zero or less leaves the current
     * array as it is, while a new positive count discards any earlier modifiers.
     */
    public final void setSelectionCount(final byte count) {
        if (count <= 0) {
            return;
        }
        this.selections = new SelectionEffect[count];
    }

    /**
     * Stores one hero row's modifier list, each entry a {resource id, amount} pair as handleKey
     * reads it; out-of-range indexes, and calls made before setSelectionCount, are ignored.
     */
    public final void setSelection(final byte index, final byte attributeId, final int[][] modifiers) {
        if (index >= 0 && this.selections != null && index < this.selections.length) {
            if (this.selections[index] == null) {
                this.selections[index] = new SelectionEffect(this);
            }
            this.selections[index].modifiers = modifiers;
        }
    }

    @Override
    public final void refreshCommands() {
    }

    /**
     * In picking mode UP and DOWN move the highlight with wrap-around. In adjusting mode UP moves
     * one point into the selected item and DOWN moves one back, and each updates the header, the
     * item's delta run and, through the row's modifiers, the resource deltas.
     */
    @Override
    protected final void handleKey(final int keyCode) {
        if (!this.showingResources) {
            if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // Wraps from the last row to the first; with 4 rows, index 3 goes to 0.
                if (this.selectedIndex < this.heroCounts.length - 1) {
                    this.selectHero((byte)(this.selectedIndex + 1));
                }
                else {
                    this.selectHero((byte)0);
                }
                return;
            }
            if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.UP) {
                if (this.selectedIndex > 0) {
                    this.selectHero((byte)(this.selectedIndex - 1));
                }
                else {
                    this.selectHero((byte)(this.heroCounts.length - 1));
                }
                return;
            }
        }
        else {
            if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.UP) {
                // Spending needs a free point; otherwise a message is shown and nothing changes.
                if (this.pointsLeft <= 0) {
                    GameCanvas.showMessage(Strings.get(135), Strings.get(136));
                    return;
                }
                --this.pointsLeft;
                this.pointsLeftText = String.valueOf(this.pointsLeft);
                ++this.heroCounts[this.selectedIndex][1];
                this.heroLabels[this.selectedIndex][1] = String.valueOf(this.heroCounts[this.selectedIndex][1]);
                ((TextRun)((TextLine)this.infoPanel.getItem(0)).getRun(1)).text = this.pointsLeftText + " / " + this.maxPointsText;
                final TextRun countRun = (TextRun)((TextLine)this.itemList.getItem(this.selectedIndex)).getRun(2);
                // Positive deltas get an explicit plus sign, negative ones already carry their
                // minus sign, and zero blanks the run.
                if (this.heroCounts[this.selectedIndex][1] != 0) {
                    if (this.heroCounts[this.selectedIndex][1] > 0) {
                        countRun.text = "+" + this.heroLabels[this.selectedIndex][1];
                    }
                    else {
                        countRun.text = this.heroLabels[this.selectedIndex][1];
                    }
                }
                else {
                    countRun.text = " ";
                }
                // Without modifier data only the header and the hero row change.
                if (this.selections == null) {
                    return;
                }
                int[][] effects = null;
                if (this.selectedIndex >= 0 && this.selectedIndex < this.selections.length) {
                    effects = this.selections[this.selectedIndex].modifiers;
                }
                if (effects != null) {
                    // Each modifier pair {id, amount} adds its amount to the first resource row
                    // with that id, and unmatched ids are skipped; for example, pair {7, 3}
                    // applied to a resource delta of -1 gives +2.
                    for (byte b = 0; b < effects.length; ++b) {
                        for (byte b2 = 0; b2 < this.resourceCounts.length; ++b2) {
                            if (this.resourceCounts[b2][0] == effects[b][0]) {
                                this.resourceCounts[b2][1] += effects[b][1];
                                this.resourceLabels[b2][1] = String.valueOf(this.resourceCounts[b2][1]);
                                final TextRun resourceRun = (TextRun)((TextLine)this.resourceList.getItem(b2)).getRun(2);
                                if (this.resourceCounts[b2][1] > 0) {
                                    resourceRun.text = "+" + this.resourceLabels[b2][1];
                                    break;
                                }
                                resourceRun.text = this.resourceLabels[b2][1];
                                break;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            else if (GameCanvas.canvas.getGameAction(keyCode) == Canvas.DOWN) {
                // A refund cannot push pointsLeft above maxPoints, so in free mode at most
                // maxPoints points can be freed before some are spent.
                if (this.pointsLeft + 1 > this.maxPoints) {
                    GameCanvas.showMessage(Strings.get(135), Strings.get(137));
                    return;
                }
                // In normal mode an item can only be lowered while it holds points given here, so
                // its delta never drops below zero.
                if (this.heroCounts[this.selectedIndex][1] == 0 && !this.freeMode) {
                    return;
                }
                // In free mode the cap, the item's own value and its resources must all allow the
                // decrease.
                if (this.freeMode && !this.canAffordIncrease()) {
                    return;
                }
                ++this.pointsLeft;
                this.pointsLeftText = String.valueOf(this.pointsLeft);
                --this.heroCounts[this.selectedIndex][1];
                this.heroLabels[this.selectedIndex][1] = String.valueOf(this.heroCounts[this.selectedIndex][1]);
                ((TextRun)((TextLine)this.infoPanel.getItem(0)).getRun(1)).text = this.pointsLeftText + " / " + this.maxPointsText;
                final TextRun countRun = (TextRun)((TextLine)this.itemList.getItem(this.selectedIndex)).getRun(2);
                if (this.heroCounts[this.selectedIndex][1] != 0) {
                    if (this.heroCounts[this.selectedIndex][1] > 0) {
                        countRun.text = "+" + this.heroLabels[this.selectedIndex][1];
                    }
                    else {
                        countRun.text = this.heroLabels[this.selectedIndex][1];
                    }
                }
                else {
                    countRun.text = " ";
                }
                if (this.selections == null) {
                    return;
                }
                int[][] effects = null;
                if (this.selectedIndex >= 0 && this.selectedIndex < this.selections.length) {
                    effects = this.selections[this.selectedIndex].modifiers;
                }
                if (effects != null) {
                    for (byte b = 0; b < effects.length; ++b) {
                        for (byte b2 = 0; b2 < this.resourceCounts.length; ++b2) {
                            if (this.resourceCounts[b2][0] == effects[b][0]) {
                                // Reverses the UP step by subtracting the same modifier amount
                                // from the matching resource delta.
                                this.resourceCounts[b2][1] -= effects[b][1];
                                this.resourceLabels[b2][1] = String.valueOf(this.resourceCounts[b2][1]);
                                final TextRun resourceRun = (TextRun)((TextLine)this.resourceList.getItem(b2)).getRun(2);
                                if (this.resourceCounts[b2][1] != 0) {
                                    if (this.resourceCounts[b2][1] > 0) {
                                        resourceRun.text = "+" + this.resourceLabels[b2][1];
                                    }
                                    else {
                                        resourceRun.text = this.resourceLabels[b2][1];
                                    }
                                }
                                else {
                                    // A zero resource delta clears the run.
                                    resourceRun.text = "";
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether free-mode DOWN may lower the selected item by one. It sums all negative
     * deltas and then checks the cap, the item's registry value and each affected resource's
     * value. For example, maxPoints 3 with deltas -2 and -1 gives a sum of -3, so only an item
     * with a positive delta may still be lowered.
     */
    private boolean canAffordIncrease() {
        int n = 0;
        for (int i = 0; i < this.heroCounts.length; ++i) {
            if (this.heroCounts[i][1] < 0) {
                n += this.heroCounts[i][1];
            }
        }
        // Once the lowered points reach maxPoints, only an item already raised above zero may come
        // down further.
        if (this.maxPoints + n <= 0 && this.heroCounts[this.selectedIndex][1] <= 0) {
            return false;
        }
        // The item's registry value plus its delta after this step must stay at or above zero;
        // value 2 with delta -2 gives 2-2-1 = -1, which is refused.
        if (ItemRegistry.findById(ItemRegistry.instance.heroItems, (byte)this.heroCounts[this.selectedIndex][0]).value + this.heroCounts[this.selectedIndex][1] - 1 < 0) {
            return false;
        }
        int[][] effects = null;
        if (this.selections == null) {
            return true;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.selections.length) {
            effects = this.selections[this.selectedIndex].modifiers;
        }
        if (effects != null) {
            for (byte b = 0; b < effects.length; ++b) {
                for (byte b2 = 0; b2 < this.resourceCounts.length; ++b2) {
                    if (this.resourceCounts[b2][0] == effects[b][0]) {
                        // The same floor holds for each affected resource: its registry value plus
                        // its delta minus the modifier amount must not go negative.
                        if (ItemRegistry.findById(ItemRegistry.instance.resourceItems, (byte)this.resourceCounts[b2][0]).value + this.resourceCounts[b2][1] - effects[b][1] < 0) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Clears the old row's highlight before moving the index, so only one row stays highlighted.
     */
    private void selectHero(final byte selectedIndex) {
        this.itemList.getItem(this.selectedIndex).setHighlight(-16777216, 0);
        this.selectedIndex = selectedIndex;
        this.itemList.getItem(this.selectedIndex).setHighlight(16773632, 2);
    }

    @Override
    public final boolean handleMessage(final Message message) {
        switch (message.getState()) {
            case 55: {
                // Balanced means no free points remain; in free mode the lowered total must also
                // equal maxPoints and the raised total must match it. With maxPoints 2, deltas -2,
                // +1 and +1 give taken -2 and given 2, so the points are balanced.
                boolean balanced = false;
                if (this.pointsLeft == 0) {
                    balanced = true;
                    if (this.freeMode) {
                        short taken = 0;
                        short given = 0;
                        for (byte b = 0; b < this.heroCounts.length; ++b) {
                            if (this.heroCounts[b][1] < 0) {
                                taken += this.heroCounts[b][1];
                            }
                            if (this.heroCounts[b][1] > 0) {
                                given += this.heroCounts[b][1];
                            }
                        }
                        balanced = -taken == this.maxPoints && given == -taken && taken < 0;
                    }
                }
                // Both branches open a dialog whose confirm sends the selection; the unbalanced
                // branch adds a warning title and a question.
                if (balanced) {
                    GameCanvas.showConfirm("", Strings.get(41), null, new ConfirmSendCommand(this));
                }
                else {
                    GameCanvas.showConfirm(Strings.get(135) + "!", Strings.get(145), Strings.get(41) + "?", new ConfirmSendAction(this));
                }
                return true;
            }
            // The colour is picked from the mode being left, before the flag flips, and the button
            // slot is relabelled to match.
            case 81: {
                if (this.showingResources) {
                    this.highlightColor = 16773632;
                    this.buttons.setSlot((short)7, (byte)81);
                }
                else {
                    this.highlightColor = 255;
                    this.buttons.setSlot((short)106, (byte)81);
                }
                this.showingResources = !this.showingResources;
                this.itemList.getItem(this.selectedIndex).setHighlight(this.highlightColor, 2);
                return true;
            }
            default: {
                return super.handleMessage(message);
            }
        }
    }

    @Override
    public final void onExit() {
    }

    /**
     * Draws the panel, two fixed divider lines at y 30 and y 85 and, in adjusting mode, the 20x40
     * arrow image near the right edge, centred between the header and the bottom margin. Any
     * exception is logged, so a paint failure does not propagate.
     */
    @Override
    public final void paint(final Graphics graphics) {
        try {
            super.paint(graphics);
            this.infoPanel.paint(graphics, (byte)0);
            GameCanvas.setColor(graphics, 5316104);
            graphics.drawLine(0, 30, GameCanvas.canvas.getWidth(), 30);
            graphics.drawLine(0, 85, GameCanvas.canvas.getWidth(), 85);
            if (this.showingResources) {
                GameCanvas.drawRegion(graphics, ImageLoader.getImage(ImageLoader.registerImage("plus_minus.png")), 0, 0, 20, 40, 0, GameCanvas.canvas.getWidth() - 30, (this.getHeaderHeight() + GameCanvas.canvas.getHeight() - ButtonList.getBottomMargin()) / 2 - 20, 0);
            }
            this.buttons.paint(graphics);
        }
        catch (Exception ex) {
            Logger.log("HeroIncrease " + ex.getMessage());
        }
    }

    @Override
    protected final boolean onPointerPressed(final int n, final int n2) {
        return false;
    }

    /**
     * In adjusting mode, taps on the arrow image become UP (hit 1) or DOWN (hit 2) game actions;
     * in picking mode a tap selects the row under y, and a negative row means no row was hit. The
     * event is always consumed.
     */
    @Override
    protected final boolean onPointerReleased(final int x, final int y, final int heldMs) {
        if (this.showingResources) {
            final byte arrow;
            if ((arrow = this.hitTest(x, y)) == 1) {
                GameCanvas.canvas.fireGameAction(Canvas.UP);
            }
            if (arrow == 2) {
                GameCanvas.canvas.fireGameAction(Canvas.DOWN);
            }
        }
        else {
            byte row;
            if ((row = (byte)this.itemList.rowAt(y)) >= 0) {
                this.selectHero(row);
            }
        }
        return true;
    }

    @Override
    protected final boolean onPointerHold(final int n, final int n2, final int n3) {
        return false;
    }

    /**
     * Builds message code 53 from a count byte followed by an id/delta short pair for every hero
     * row, zero deltas included; resource deltas are not sent. A write failure is logged and the
     * request is still queued.
     */
    static void sendSelection(final HeroIncrease heroIncrease) {
        final OrderRequest orderRequest = new OrderRequest(MessageCodes.codes[53], (short)(4 * heroIncrease.heroCounts.length), (short)0);
        try {
            orderRequest.writeByte((byte)heroIncrease.heroCounts.length);
            for (byte b = 0; b < heroIncrease.heroCounts.length; ++b) {
                orderRequest.writeShort(heroIncrease.heroCounts[b][0]);
                orderRequest.writeShort(heroIncrease.heroCounts[b][1]);
            }
        }
        catch (Exception ex) {
            Logger.log("sendSelection" + ex.toString());
        }
        Logger.outbox.send(orderRequest);
    }

    // Always restores the default highlight colour, whatever value is passed
    static int resetHighlight(final HeroIncrease heroIncrease, final int n) {
        heroIncrease.highlightColor = 16773632;
        return 16773632;
    }
}
