/*
 * Base screen for a scrollable column of item slots that users browse by key or touch and whose
 * item counts can be edited and sent as an order. Each paint calls drawItems, which lays out the
 * visible slots, rebuilds the hit areas and draws scroll arrows. The pointer and key handlers then
 * read those areas together with the shared scroll offsets, selectedTab and selectedIndex. Tapping
 * the selected slot, or message 81, enters select mode, where keys and holds change the chosen
 * item's count through changeQuantity. Subclasses supply submitOrder.
 */
package garmelix.hero;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.ImageLoader;
import garmelix.net.Logger;
import garmelix.net.protocol.OrderRequest;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.GameState2;
import garmelix.game.model.ListItem;
import garmelix.game.model.ItemRegistry;

public abstract class ItemListScreen extends BasePanel {

    public static boolean reloadItems = false;
    protected byte visibleRows;
    /**
     * First visible row of each of the two tabs.
     */
    byte[] scrollOffsets = {0, 0};
    /**
     * Option bits per tab, passed both to item painting and to the details text.
     */
    protected short[] itemStates = {0, 0};
    /**
     * A value of -1 means nothing is selected yet; the first paint picks item 0 of tab 0 when that
     * list has items.
     */
    protected byte selectedIndex = -1;
    protected byte selectedTab = -1;
    protected boolean selectMode = false;
    /**
     * Top-left corner of the list column from the latest paint, read by onPointerPressed to tell
     * whether a press starts inside the list.
     */
    private short originX = 0;
    private short originY = 0;
    /**
     * Set once a short hold has already applied its single step, so the release does not apply it
     * again.
     */
    private boolean pressHandled = false;
    /**
     * Rebuilt on every drawItems call; pointer lookups take the first entry that contains the
     * point.
     */
    private Vector hitAreas = new Vector<>();
    /**
     * Pixel shift of the list during a drag, folded into the tab 0 scroll offset on release.
     */
    protected int dragOffset;
    private boolean pressedInside;

    ItemListScreen(short screenType) {
        this.screenType = screenType;
        // Only screen types -7 and -11 keep the shared secondary list; every other type clears it,
        // so the base getItems then has nothing for tab 1.
        if (screenType != -7 && screenType != -11) {
            GameCanvas.secondaryItems = null;
        }
    }

    private void drawItems(Graphics graphics, ListItem[] items, short optionBits, byte firstVisibleIndex, short originX, short originY, short selectedIndex) {
        if (graphics == null) {
            return;
        }
        this.hitAreas.removeAllElements();
        // Rows are 29 pixels apart and start above originY by the scroll amount. With offset 2 and
        // originY 40, the first item sits at -18 and the third at 40.
        short y = (short) (originY - firstVisibleIndex * 29);
        this.originX = originX;
        this.originY = originY;
        byte itemIndex = 0;
        if (items == null) {
            int i = 0;
            // With no list, the column still shows an empty slot for every visible row and the
            // details panel is cleared. No hit areas are recorded, so taps there select nothing.
            while (i < visibleRowCount(true)) {
                BasePanel.drawSlot(graphics, originX, y + dragOffset, 0);
                y = (short) (y + 29);
                i++;
            }
            this.textPanel.reset();
            return;
        }
        // Limits item drawing to the 30-pixel column and the visible rows, hiding rows that are
        // scrolled or dragged outside it.
        GameCanvas.setClipBox(graphics, originX, originY, 30, visibleRowCount(true) * 29);
        if (items != null && items.length != 0) {
            for (byte slot = 0; slot < items.length; slot++) {
                if (this.screenType != -5) {
                    // When the scroll offset is at or past the end of the list, every row is drawn
                    // as an empty slot instead.
                    if (items == null || items.length <= firstVisibleIndex || itemIndex >= items.length) {
                        BasePanel.drawSlot(graphics, originX, y + dragOffset, 0);
                    } else if (items[itemIndex] != null) {
                        short optionsMask = optionBits;
                        // The selected item gets bit 1024 in select mode and bit 1 otherwise.
                        if (selectedIndex == itemIndex) {
                            optionsMask = (short) (optionBits | (selectMode ? 1024 : 1));
                        }
                        items[itemIndex].paint(graphics, originX, (short) (y + dragOffset), optionsMask);
                        // Other screen types register a hit area only for slots that hold an item.
                        this.hitAreas.addElement(new HitArea(originX, y + dragOffset, 29, 27, (byte) 0, (short) itemIndex));
                    }
                } else {
                    // placeholder icon shown for an empty fixed slot
                    int i = -1;
                    // Maps each of the first ten slot positions to a frame of the slot icon strip;
                    // positions past 9 keep -1 and get no placeholder.
                    switch (itemIndex) {
                        case 0:
                            i = 5;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            i = 4;
                            break;
                        case 5:
                            i = 2;
                            break;
                        case 6:
                            i = 3;
                            break;
                        case 7:
                            i = 1;
                            break;
                        case 8:
                            i = 0;
                            break;
                        case 9:
                            i = 6;
                            break;
                    }
                    // The placeholder shows only when the slot has no item; an occupied slot is
                    // painted by its item below.
                    if (i >= 0 && i <= 6 && (items == null || items.length <= itemIndex || items[itemIndex] == null)) {
                        BasePanel.drawSlot(graphics, originX, y + dragOffset, selectedIndex == slot ? 1 : 0);
                        GameCanvas.drawFrame(graphics, BasePanel.slotIconId, 9, 1, i, 0, originX, y + dragOffset);
                    }
                    if (items != null && items.length > firstVisibleIndex && itemIndex < items.length && items[itemIndex] != null) {
                        short optionsMask = optionBits;
                        if (selectedIndex == itemIndex) {
                            optionsMask = (short) (optionBits | (selectMode ? 1024 : 1));
                        }
                        items[itemIndex].paint(graphics, originX, (short) (y + dragOffset), optionsMask);
                    }
                    // On this screen type every slot gets a hit area, whether or not it is empty.
                    this.hitAreas.addElement(new HitArea(originX, y + dragOffset, 29, 27, (byte) 0, (short) itemIndex));
                }
                itemIndex++;
                y = (short) (y + 29);
            }
        }
        // Pads short lists with empty slots: with 3 items and 5 visible rows, two blank slots
        // follow the last item.
        if (items.length < visibleRowCount(true)) {
            int i = itemIndex;
            while (true) {
                if (i < visibleRowCount(true)) {
                    BasePanel.drawSlot(graphics, originX, y + dragOffset, 0);
                    y = (short) (y + 29);
                    i++;
                } else {
                    break;
                }
            }
        }
        // The clip is widened to the whole canvas so the arrows, which lie above and below the
        // column, can be drawn.
        GameCanvas.setClipBox(graphics, 0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        if (items != null) {
            int imgh;
            int imgw;
            Image img;
            // The up arrow is centred on the 29-pixel slot (x + 14) and sits just above the column
            // whenever rows are scrolled off the top.
            if (firstVisibleIndex > 0) {
                img = ImageLoader.getImage(BasePanel.upArrowId);
                imgw = GameCanvas.imageWidth(img);
                imgh = GameCanvas.imageHeight(img);
                GameCanvas.drawRegion(graphics, img, 0, 0, imgw, imgh, 0, originX + 14, originY - imgh, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // The down arrow shows while items remain below the visible window; screen type -5
            // uses its own test next.
            if (!(firstVisibleIndex + visibleRows >= items.length || this.screenType == -5)) {
                img = ImageLoader.getImage(BasePanel.downArrowId);
                imgw = GameCanvas.imageWidth(img);
                imgh = GameCanvas.imageHeight(img);
                GameCanvas.drawRegion(graphics, img, 0, 0, imgw, imgh, 0, originX + 14, (originY + (29 * visibleRows)) + imgh, Graphics.TOP | Graphics.HCENTER);
            }
            // Screen type -5 always has ten fixed slots, so its arrow shows while any of the ten
            // lie below the window.
            if (this.screenType == -5 && firstVisibleIndex + visibleRows < 10) {
                Image img2 = ImageLoader.getImage(BasePanel.downArrowId);
                int imgw2 = GameCanvas.imageWidth(img2);
                int imgh2 = GameCanvas.imageHeight(img2);
                GameCanvas.drawRegion(graphics, img2, 0, 0, imgw2, imgh2, 0, originX + 14, (originY + (29 * visibleRows)) + imgh2, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.screenType != -5) {
                // This area is appended last, so it only catches points that no item area matched,
                // and it always maps to index 0.
                this.hitAreas.addElement(new HitArea(originX, originY, 29, 27, (byte) 0, (short) 0));
            }
        }
    }

    protected void showDetails(ListItem item, short flags) {
        item.showLabel(this.textPanel, null, flags);
    }

    /**
     * In select mode, UP and DOWN step the count by 1 and LEFT and RIGHT by 10. On positive screen
     * types, UP and DOWN switch tab and LEFT and RIGHT move the selection. Otherwise UP and DOWN
     * move the selection.
     */
    protected void handleKey(int keyCode) {
        ListItem current = getSelectedItem();
        switch (GameCanvas.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                if (this.selectMode) {
                    changeQuantity((short) 1);
                    break;
                } else if (this.screenType > (byte) 0) {
                    moveTab(true);
                    break;
                } else {
                    moveSelection(false);
                    break;
                }
            case Canvas.LEFT:
                if (this.selectMode) {
                    changeQuantity((short) -10);
                    break;
                } else if (this.screenType > (byte) 0) {
                    moveSelection(false);
                    break;
                }
            // LEFT falls into this case when neither of its branches applied; the same checks fail
            // again, so nothing happens.
            case Canvas.RIGHT:
                if (!this.selectMode) {
                    if (this.screenType > (byte) 0) {
                        moveSelection(true);
                        break;
                    }
                } else {
                    changeQuantity((short) 10);
                    break;
                }
                break;
            case Canvas.DOWN:
                if (this.selectMode) {
                    changeQuantity((short) -1);
                    break;
                } else if (this.screenType > (byte) 0) {
                    moveTab(false);
                    break;
                } else {
                    moveSelection(true);
                    break;
                }
        }
        // Details are cleared when the selected item changed, and refilled when it changed or the
        // panel is empty. Screen type -5 skips both.
        ListItem after = getSelectedItem();
        if (this.screenType != -5) {
            if (current != after) {
                resetSelection();
            }
            if (!(current == after && !this.textPanel.isEmpty()) && after != null) {
                showDetails(after, this.itemStates[this.selectedTab]);
            }
        }
        refreshCommands();
    }

    /**
     * Switches to the neighbouring tab only if it has items, keeping the selection on the same
     * visible row. With old scroll 2 and index 4 the row is 2, so in a tab scrolled to 0 the index
     * becomes 2, then drops to the last item if the tab is shorter.
     */
    private void moveTab(boolean left) {
        byte i;
        if (this.selectedTab < 0) {
            return;
        }
        short lastScrollOffset = scrollOffsets[this.selectedTab];
        if (left) {
            i = (byte) (this.selectedTab - 1);
        } else {
            i = (byte) (this.selectedTab + 1);
        }
        ListItem[] tab = getItems(i);
        if (tab != null && tab.length != 0) {
            this.selectedTab = i;
            this.selectedIndex = (byte) (scrollOffsets[this.selectedTab] + (this.selectedIndex - lastScrollOffset));
            if (tab != null && tab.length <= this.selectedIndex) {
                this.selectedIndex = (byte) (tab.length - 1);
            }
        }
    }

    /**
     * Moves one step, ignoring steps past either end, then scrolls just enough to keep the
     * selection visible. With 4 visible rows and scroll 0, moving to index 4 sets the scroll to 4
     * - 4 + 1 = 1.
     */
    protected void moveSelection(boolean forward) {
        byte i;
        ListItem[] items = getItems(this.selectedTab);
        if (items == null && this.screenType != -5) {
            return;
        }
        if (forward) {
            i = (byte) (this.selectedIndex + 1);
        } else {
            i = (byte) (this.selectedIndex - 1);
        }
        if (i >= (byte) 0 && items != null && i < items.length) {
            this.selectedIndex = i;
            if (this.scrollOffsets[this.selectedTab] > this.selectedIndex) {
                setScrollOffset(this.selectedTab, this.selectedIndex);
            }
            if (this.selectedIndex - this.scrollOffsets[this.selectedTab] >= visibleRows) {
                setScrollOffset(this.selectedTab, (byte) ((this.selectedIndex - visibleRows) + 1));
            }
        }
    }

    /**
     * Base lookup: tab 1 yields the shared secondary list and any other tab yields null.
     */
    protected ListItem[] getItems(byte selectedTab) {
        if (selectedTab < (byte) 0) {
            return null;
        }
        if (selectedTab != (byte) 1) {
            return null;
        }
        return GameCanvas.secondaryItems;
    }

    public boolean handleMessage(Message message) {
        ListItem[] items;
        switch (message.getState()) {
            case 55:
                return submitOrder();
            case 78:
                // Sets every tab 0 item to its maximum count, and returns false when there is no
                // list to fill.
                items = getItems((byte) 0);
                if (items == null || items.length == 0) {
                    return false;
                }
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        items[i].setCount(items[i].getMaxCount());
                    }
                }
                return true;
            case 81:
                return toggleSelectMode();
            case 84:
                return sendSaveRequest();
            case 95:
                // Drops any pointer press in progress before submitting.
                resetPressState();
                return submitOrder();
            default:
                return super.handleMessage(message);
        }
    }

    /**
     * Appends an id and count int pair for each item with a positive count, and returns true when
     * at least one pair was written. A failure on one item is logged, and the remaining items are
     * still tried.
     */
    protected static boolean addToOrderRequest(OrderRequest orderRequest, ListItem[] items) {
        if (orderRequest == null) {
            return false;
        }
        if (items == null || items.length == 0) {
            return false;
        }
        boolean added = false;
        for (short i = (short) 0; i < items.length; i = (short) (i + 1)) {
            if (items[i] != null && items[i].getCount() > (byte) 0) {
                try {
                    orderRequest.writeInt(items[i].getId());
                    orderRequest.writeInt(items[i].getCount());
                    added = true;
                } catch (Exception e) {
                    Logger.log(new StringBuffer().append("addToOrderRequest").append(e.toString()).toString());
                }
            }
        }
        return added;
    }

    /**
     * Zeroes the counts in both tabs and greys save command 84 until changeQuantity edits again.
     * It then leaves select mode and submits, except on screen type 16384. Any exception is logged
     * and reported as false.
     */
    private boolean sendSaveRequest() {
        try {
            resetQuantities(getItems((byte) 0));
            resetQuantities(getItems((byte) 1));
            this.buttons.setGreyed((byte) 84, true);
            if (this.selectMode) {
                toggleSelectMode();
            }
            if (this.screenType == 16384) {
                return true;
            }
            submitOrder();
            return true;
        } catch (Exception e) {
            Logger.log(new StringBuffer().append("sendSaveRequest ").append(e.toString()).toString());
            return false;
        }
    }

    /**
     * Null entries and items at zero or below are left as they are.
     */
    private static void resetQuantities(ListItem[] items) {
        if (items == null || items.length == 0) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getCount() > (byte) 0) {
                items[i].setCount(0);
            }
        }
    }

    /**
     * Command 81 is enabled only when the chosen tab and index resolve to an item; in every other
     * case it keeps its previous state.
     */
    public void refreshCommands() {
        this.buttons.setVisible(true, false);
        if (this.selectedIndex < 0 || this.selectedTab < 0) {
            return;
        }
        if (getSelectedItem() == null) {
            return;
        }
        this.buttons.setGreyed((byte) 81, false);
    }

    /**
     * Sends the order; called for messages 55 and 95 and after a save.
     */
    protected abstract boolean submitOrder();

    /**
     * Teardown when leaving the screen. It exits select mode (except on screen type -1) and lifts
     * canvas blocking while the outbox still holds messages. It zeroes counts in the registry and
     * its type -1 list, resets GameState2, navigates back and clears cached resources. Returns
     * true in every case.
     */
    protected final boolean releaseResources(short reason) {
        if (this.selectMode && this.screenType != -1) {
            toggleSelectMode();
        }
        System.gc();
        if (GameCanvas.canvas.isBlocking() && !Logger.outbox.isEmpty()) {
            GameCanvas.canvas.setBlocking(false);
        }
        resetQuantities(ItemRegistry.getAll());
        GameState2.reset();
        resetQuantities(ItemRegistry.getByType((byte) -1));
        GameCanvas.canvas.goBack();
        GameCanvas.canvas.getResources().clear();
        return true;
    }

    /**
     * Returns null for a negative tab, a missing or empty list, or an index past the end.
     */
    protected ListItem getSelectedItem() {
        if (this.selectedTab < 0) {
            return null;
        }
        ListItem[] items = getItems(this.selectedTab);
        if (items == null || items.length == 0) {
            return null;
        }
        if (items.length <= this.selectedIndex) {
            return null;
        }
        return items[this.selectedIndex];
    }

    /**
     * The label of slot 81 becomes 106 on entering select mode and 7 on leaving. The flag flips
     * only after the label is picked, so the test reads the old mode.
     */
    protected boolean toggleSelectMode() {
        if (this.selectMode) {
            this.buttons.setSlot((short) 7, (byte) 81);
        } else {
            this.buttons.setSlot((short) 106, (byte) 81);
        }
        this.selectMode = !this.selectMode;
        return true;
    }

    /**
     * Does nothing outside select mode. Screen type 1, and type 4 on tab 1, step the count with
     * changeCount; other screens use addQuantity. Each accepted call re-enables save command 84.
     */
    private boolean changeQuantity(short amount) {
        if (this.selectMode) {
            ListItem selectedItem = getSelectedItem();
            if (selectedItem == null) {
                return false;
            }
            if (this.screenType == 1 || (this.screenType == 4 && this.selectedTab == (byte) 1)) {
                selectedItem.changeCount(amount, false, true);
            } else {
                selectedItem.addQuantity(amount);
            }
            this.buttons.setGreyed((byte) 84, false);
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("screen type[").append(this.screenType).append("]\n");
        return buffer.toString();
    }

    /**
     * Paints the list on the left at x 16, 10 pixels below the header. Only tab 0 is drawn, with
     * tab 0's option bits and scroll offset. An empty details panel is refilled for the current
     * selection before the panel and buttons are painted over the list.
     */
    protected final void paintContent(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        super.paint(graphics);
        if (this.selectedIndex < 0) {
            boolean refreshCommands = false;
            ListItem[] leftItems = getItems((byte) 0);
            if (leftItems != null && leftItems.length > 0) {
                this.selectedTab = (byte) 0;
                this.selectedIndex = (byte) 0;
                refreshCommands = true;
            }
            if (refreshCommands) {
                refreshCommands();
            }
        }
        ListItem[] leftItems = getItems((byte) 0);
        short topMargin = (short) (getHeaderHeight() + 10);
        short leftMargin = (short) 16;
        drawItems(graphics, leftItems, this.itemStates[0], this.scrollOffsets[0], leftMargin, topMargin, (short) this.selectedIndex);
        if (this.textPanel.isEmpty()) {
            ListItem selectedItem = getSelectedItem();
            if (selectedItem != null) {
                showDetails(selectedItem, this.itemStates[this.selectedTab]);
            }
        }
        if (this.textPanel != null) {
            this.textPanel.paint(graphics, (byte) 0);
        }
        this.buttons.paint(graphics);
    }

    /**
     * Narrows the value to a byte, so offsets above 127 wrap.
     */
    public final void setScrollOffset(int tab, int value) {
        this.scrollOffsets[tab] = (byte) value;
    }

    /**
     * Same as paintContent, but the column sits against the right edge: on a 240-pixel canvas x is
     * 240 - 16 - 29 = 195. Unlike paintContent, it does not refill an empty details panel.
     */
    protected final void paintRight(Graphics g) {
        if (g == null) {
            return;
        }
        super.paint(g);
        if (this.selectedIndex < 0) {
            boolean shouldRefresh = false;
            ListItem[] tab0Items = getItems((byte) 0);
            if (tab0Items != null && tab0Items.length > 0) {
                this.selectedTab = (byte) 0;
                this.selectedIndex = (byte) 0;
                shouldRefresh = true;
            }
            if (shouldRefresh) {
                refreshCommands();
            }
        }
        ListItem[] items2 = getItems((byte) 0);
        short x = (short) ((GameCanvas.canvas.getWidth() - 16) - 29);
        short y = (short) (getHeaderHeight() + 10);
        drawItems(g, items2, this.itemStates[0], this.scrollOffsets[0], x, y, (short) this.selectedIndex);
        if (this.textPanel != null) {
            this.textPanel.paint(g, (byte) 0);
        }
        this.buttons.paint(g);
    }

    /**
     * Starts a gesture by recording the press point as both start and current position and marking
     * it a possible tap. It also notes whether the press lands in the column from the latest
     * paint, which is 29 pixels wide and one 29-pixel row per visible row.
     */
    protected boolean onPointerPressed(int x, int y) {
        this.textPanel.checkHit(x, y);
        GameState.pressX = x;
        GameState.pressY = y;
        GameState.currentX = x;
        GameState.currentY = y;
        GameState.tapCandidate = true;
        if (x < this.originX || x > this.originX + 29 || y < this.originY || y > this.originY + (visibleRowCount(true) * 29)) {
            this.pressedInside = false;
        } else {
            this.pressedInside = true;
        }
        this.pressHandled = false;
        return false;
    }

    /**
     * Vertical movement since the last event scrolls the details panel when it was hit. The list
     * moves by the same amount only when the press began inside it. Movement of more than 10
     * pixels on either axis from the press point ends the tap.
     */
    protected boolean onDrag(int x, int y) {
        int deltaY = y - GameState.currentY;
        if (this.textPanel.isHit()) {
            this.textPanel.setScrollOffset(this.textPanel.getScrollOffset() - deltaY);
            GameState.currentY = y;
        }
        GameState.currentX = x;
        if (Math.abs(GameState.currentX - GameState.pressX) > 10 || Math.abs(GameState.currentY - GameState.pressY) > 10) {
            GameState.tapCandidate = false;
        }
        if (this.pressedInside) {
            this.dragOffset += deltaY;
        }
        GameState.currentY = y;
        return false;
    }

    /**
     * While the gesture is still a tap in select mode, holding on hitTest target 1 raises the
     * count and holding on target 2 lowers it. Up to 300 ms only one step is taken, and
     * pressHandled blocks repeats; after that each call steps by holdMultiplier(duration, 300).
     * Returns true only in select mode.
     */
    protected final boolean onPointerHold(int x, int y, int duration) {
        if (GameState.tapCandidate) {
            HitArea area = null;
            for (int i = 0; i < this.hitAreas.size() && area == null; i++) {
                HitArea candidate = (HitArea) this.hitAreas.elementAt(i);
                if (candidate.contains(x, y)) {
                    area = candidate;
                }
            }
            if (this.selectMode) {
                byte action = hitTest(x, y);
                if (action == (byte) 1) {
                    if (duration <= 300) {
                        if (!this.pressHandled) {
                            changeQuantity((short) 1);
                        }
                    } else {
                        changeQuantity((byte) BasePanel.holdMultiplier(duration, 300));
                    }
                    this.pressHandled = true;
                } else if (action == (byte) 2) {
                    if (duration <= 300) {
                        if (!this.pressHandled) {
                            changeQuantity((short) -1);
                        }
                    } else {
                        changeQuantity((byte) (-1 * BasePanel.holdMultiplier(duration, 300)));
                    }
                    this.pressHandled = true;
                }
                return true;
            } else if (area == null) {
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    protected boolean onPointerReleased(int x, int y, int duration) {
        this.textPanel.clampScroll();
        // Adds half a row in the drag direction so the division below rounds to the nearest row. A
        // 20-pixel drag becomes 34 and shifts one row; a 10-pixel drag becomes 24 and shifts none.
        // With no drag it becomes -14, which still divides to 0.
        if (this.dragOffset > 0) {
            this.dragOffset += 14;
        } else {
            this.dragOffset -= 14;
        }
        // A positive offset means the finger moved down, which reveals earlier rows, so the scroll
        // offset falls.
        this.scrollOffsets[0] = (byte) (this.scrollOffsets[0] - (this.dragOffset / 29));
        if (this.scrollOffsets[0] < (byte) 0) {
            this.scrollOffsets[0] = (byte) 0;
        }
        byte visibleRows = visibleRowCount(true);
        ListItem[] items = getItems((byte) 0);
        int itemCount = 0;
        if (items != null) {
            itemCount = items.length;
        }
        // Keeps the last item at the bottom of the window; when all items fit, or there are none,
        // the offset returns to 0.
        if (this.scrollOffsets[0] + visibleRows > itemCount) {
            this.scrollOffsets[0] = (byte) (itemCount - visibleRows);
        }
        if (visibleRows >= itemCount || itemCount == 0) {
            this.scrollOffsets[0] = (byte) 0;
        }
        this.dragOffset = 0;
        // Tap handling runs only if the finger stayed within 10 pixels of the press.
        if (GameState.tapCandidate && this.hitAreas != null && this.hitAreas.size() != 0) {
            HitArea selectedArea = null;
            int i = 0;
            while (i < this.hitAreas.size() && selectedArea == null) {
                HitArea candidate = (HitArea) this.hitAreas.elementAt(i);
                if (candidate.contains(x, y)) {
                    selectedArea = candidate;
                }
                i++;
            }
            if (selectedArea == null) {
                if (this.selectMode) {
                    byte action = hitTest(x, y);
                    if (action == (byte) 1) {
                        // A tap beside the list in select mode steps the count by one unless a
                        // short hold already applied that step; a press of 300 ms or more steps
                        // again regardless.
                        if (!this.pressHandled || duration >= 300) {
                            changeQuantity((short) 1);
                        }
                    } else if (action == (byte) 2 && (!this.pressHandled || duration >= 300)) {
                        changeQuantity((short) -1);
                    }
                    return true;
                }
                return false;
            } else if (this.selectedTab == selectedArea.group && this.selectedIndex == selectedArea.index) {
                if (!this.selectMode) {
                    toggleSelectMode();
                    return true;
                }
            } else {
                // Only the index is taken from the area, so selectedTab stays as it was. Details
                // are cleared and refilled when the item changes, except on screen type -5.
                ListItem lastItem = getSelectedItem();
                this.selectedIndex = (byte) selectedArea.index;
                ListItem selectedTo = getSelectedItem();
                if (this.screenType != -5) {
                    if (selectedTo != null && lastItem != selectedTo) {
                        resetSelection();
                    }
                    if (!(selectedTo == null || (lastItem == selectedTo && !this.textPanel.isEmpty()))) {
                        showDetails(selectedTo, this.itemStates[this.selectedTab]);
                    }
                }
                refreshCommands();
                return true;
            }
        }
        return false;
    }

    // clears the details of the previous selection
    protected final void resetSelection() {
        this.textPanel.reset();
    }

    // forgets a pointer press in progress
    protected final void resetPressState() {
        this.pressHandled = false;
        this.pressedInside = false;
        this.dragOffset = 0;
    }
}
