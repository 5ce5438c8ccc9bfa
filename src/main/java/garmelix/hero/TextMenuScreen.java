/*
 * Shows either a scrollable list of named ids or a rich-text panel whose linked items can be
 * selected, and the constructor used fixes which mode the screen is in. Touch and key input move
 * the selection and scroll the view. On a tap release, the current command from the button bar
 * goes through handleMessage. Ids found in MenuItemRegistry only let command state 55 through to
 * the base class. In list mode, some ids make the constructor filter the given entries and append
 * registry items. Pointer handlers share press and drag positions through static fields on
 * GameState.
 */
package garmelix.hero;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.net.Logger;
import garmelix.audio.SoundManager;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.RichTextPanel;
import garmelix.core.Font;
import garmelix.menu.registry.MenuItem;
import garmelix.menu.registry.MenuItemRegistry;

public final class TextMenuScreen extends BasePanel {

    // -109: item list, -108: rich text panel
    private short state = 0;
    /**
     * Index into itemNames and itemIds in list mode, or the panel item index in text mode. Because
     * it is a byte, it holds positions 0 to 127.
     */
    private byte selectedIndex;
    private String[] itemNames;
    private int[] itemIds;
    private Font menuStyle;

    public TextMenuScreen(String pGameState, String pTitle, String pText) {
        this.state = -108;
        GameState.stateName = pGameState;
        this.title = pTitle;
        // The panel starts 8 px below the header and stops short of the bottom by 22 px plus the
        // button bar's margin.
        this.textPanel = new RichTextPanel((short) 2, (short) (getHeaderHeight() + 8), (short) (GameCanvas.canvas.getWidth() - 4), (short) (GameCanvas.canvas.getHeight() - getHeaderHeight() - 22 - ButtonList.getBottomMargin()), false, false, true);
        this.menuStyle = GameState.FONT_NORMAL;
        this.textPanel.addText(pText, this.menuStyle, false, -1);
        // The first item with a group id above 0 becomes the initial selection. If no item has
        // one, nothing is selected.
        for (int i = 0; i < this.textPanel.getItemCount(); i++) {
            if (this.textPanel.getItem(i).getGroupId() > 0) {
                this.textPanel.selectItem(i);
                break;
            }
        }
        this.buttons = new ButtonList();
    }

    public TextMenuScreen(String pGameState, String pTitle, String[] pItems, int[] pIds) {
        this.state = -109;
        GameState.stateName = pGameState;
        this.title = pTitle;
        boolean hasSystemItems = false;
        for (int i = 0; i < pIds.length; i++) {
            // Any one of these five ids in pIds switches the list to the filtered and extended
            // form below.
            hasSystemItems = (hasSystemItems) || (pIds[i] == 280) || (pIds[i] == 286) || (pIds[i] == 316) || (pIds[i] == 310) || (pIds[i] == 66666);
        }
        // When any special id is present, drop the non-selectable ones and append registered items
        if (hasSystemItems) {
            // The first pass counts the entries to keep so that the arrays can be sized exactly.
            // For example, ids {280, 310, 5} keep {280, 5}.
            int l = 0;
            for (int i = 0; i < pIds.length; i++) {
                System.out.println("before " + pIds[i] + " " + pItems[i]);
                if (isSelectable(pIds[i])) {
                    l++;
                }
            }
            this.itemNames = new String[l];
            this.itemIds = new int[l];
            int j = 0;
            for (int i = 0; i < pIds.length; i++) {
                if (isSelectable(pIds[i])) {
                    System.out.println("after " + pIds[i] + " " + pItems[i]);
                    this.itemNames[j] = pItems[i];
                    this.itemIds[j] = pIds[i];
                    j++;
                }
            }
            // getAll returns null when the registry is empty, and in that case the list stays as
            // filtered.
            MenuItem[] applicableItems = MenuItemRegistry.getAll();
            if ((applicableItems != null) && (applicableItems.length > 0)) {
                int n = 0;
                for (int i = 0; i < applicableItems.length; i++) {
                    if (isSelectable(applicableItems[i].getId())) {
                        n++;
                    }
                }
                MenuItem[] applicable = new MenuItem[n];
                for (int i = 0, m = 0; i < applicableItems.length; i++) {
                    if (isSelectable(applicableItems[i].getId())) {
                        applicable[m++] = applicableItems[i];
                    }
                }
                int k = this.itemNames.length;
                // The arrays are grown to k plus the number of kept registry items, and the new
                // tail is filled in registry order.
                this.itemNames = Main2.resize(this.itemNames, k + applicable.length);
                this.itemIds = Main2.resize(this.itemIds, k + applicable.length);
                for (int i = 0; i < applicable.length; i++) {
                    MenuItem mi = applicable[i];
                    this.itemNames[(k + i)] = mi.getName();
                    this.itemIds[(k + i)] = mi.getId();
                }
            }
        } else {
            // Without any of those ids, the caller's arrays are kept as given, not copied.
            this.itemNames = pItems;
            this.itemIds = pIds;
        }
        this.selectedIndex = 0;
        this.buttons = new ButtonList();
        this.menuStyle = GameState.FONT_NORMAL;
    }

    /**
     * Ids 310 and 66666 are never shown. This applies to both the caller's entries and registry
     * items.
     */
    private static boolean isSelectable(int id) {
        return (id != 310) && (id != 66666);
    }

    public final void paint(Graphics gr) {
        // The lock is shared with setMessage, so a paint never sees the panel half reset.
        synchronized (this) {
            super.paint(gr);
            switch (this.state) {
                case -109:
                    paintList(gr, getItemsTop(), this.itemNames, this.selectedIndex, this.menuStyle);
                    break;
                case -108:
                    this.textPanel.paint(gr, (byte) 0);
            }
            this.buttons.paint(gr);
        }
    }

    public final void refreshCommands() {
        if (this.state == -109) {
            this.buttons.setVisible(true, false);
            // The second button is made visible only when the selected entry's id is 0 or greater.
            if (getCurrentItemId() >= 0) {
                this.buttons.setVisible(true, true);
            }
        }
    }

    private short getItemsTop() {
        return (short) (getHeaderHeight() + 10);
    }

    protected final boolean onPointerHold(int tX, int tY, int tPressTime) {
        // This fires once per press: after 200 ms held, provided the finger has not moved far
        // enough to cancel the tap. It then selects the row under the finger, and later drags move
        // that selection.
        if ((System.currentTimeMillis() - this.pressTime > 200L) && (GameState.tapCandidate) && (!this.longPressed)) {
            this.longPressed = true;
            if ((this.itemNames != null) && (this.itemNames.length > 0)) {
                byte index;
                if (((index = indexAt(this.itemNames.length, getItemsTop(), tY)) >= 0) && (index < this.itemNames.length)) {
                    selectItem(index);
                }
            }
        }
        return false;
    }

    protected final boolean onDrag(int tX, int tY) {
        // A move of more than 10 px on either axis since the press means the gesture is no longer
        // a tap.
        if ((Math.abs(GameState.currentX - GameState.pressX) > 10) || (Math.abs(GameState.currentY - GameState.pressY) > 10)) {
            GameState.tapCandidate = false;
        }
        Font font;
        int step;
        if (this.state == -109) {
            if (this.longPressed) {
                byte index;
                if (((index = indexAt(this.itemNames.length, getItemsTop(), tY)) >= 0) && (index < this.itemNames.length)) {
                    selectItem(index);
                }
            } else {
                int numItems = this.itemNames.length;
                if (numItems > 0) {
                    font = this.menuStyle;
                    int lineHeight = font.height + 3;
                    // The drag is turned into whole rows. With font height 12, a row is 15 px, so
                    // moving from y 100 to y 70 gives step 2 and scrolls down two rows. currentY
                    // moves only when step is nonzero, so shorter drags add up.
                    step = (GameState.currentY - tY) / lineHeight;
                    if (step != 0) {
                        // The visible row count here uses the FONT_LIST line height, not the 3 px
                        // padded menu font height used for step.
                        int maxVisibleItems = (GameCanvas.canvas.getHeight() - getItemsTop() - ButtonList.getBottomMargin()) / GameCanvas.lineHeight(BasePanel.FONT_LIST);
                        if (maxVisibleItems < numItems) {
                            this.scrollTop += step;
                        }
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                        // scrollTop is clamped so that the last page stays full. With 20 items and
                        // 15 visible, it never exceeds 5.
                        if ((maxVisibleItems < numItems) && (this.scrollTop + maxVisibleItems > numItems)) {
                            this.scrollTop = (numItems - maxVisibleItems);
                        }
                        GameState.currentY = tY;
                    }
                }
                GameState.currentX = tX;
            }
        } else if (this.state == -108) {
            // In text mode, dragging down by 1 px lowers the panel's scroll offset by 1 px, but
            // only when the press landed on the panel.
            step = tY - GameState.currentY;
            if (this.textPanel.isHit()) {
                this.textPanel.setScrollOffset(this.textPanel.getScrollOffset() - step);
                GameState.currentY = tY;
            }
        }
        return true;
    }

    protected final boolean onPointerPressed(int tX, int tY) {
        GameState.tapCandidate = true;
        GameState.pressX = tX;
        GameState.pressY = tY;
        GameState.currentX = tX;
        GameState.currentY = tY;
        this.pressTime = System.currentTimeMillis();
        this.longPressed = false;
        if (this.state == -108) {
            // Only a text item with a group id above 0 can become selected. A press on plain text
            // leaves the old selection.
            if ((this.textPanel.getItem(this.textPanel.selectAt(tY)) != null) && (this.textPanel.getItem(this.textPanel.selectAt(tY)).getGroupId() > 0)) {
                this.selectedIndex = ((byte) this.textPanel.selectAt(tY));
            }
            // checkHit records whether the press fell on the panel, which is what onDrag tests
            // before scrolling.
            this.textPanel.checkHit(tX, tY);
            GameState.currentY = tY;
            return true;
        }
        return false;
    }

    protected final boolean onPointerReleased(int tX, int tY, int tDuration) {
        // A release counts as a tap only if no drag cancelled it. The tapped row is selected
        // first, so the command acts on that row.
        if (GameState.tapCandidate && this.state == -109) {
            byte index;
            if (((index = indexAt(this.itemNames.length, getItemsTop(), tY)) >= 0) && (index < this.itemNames.length)) {
                selectItem(index);
            }
            if (this.buttons != null) {
                refreshCommands();
                // Any exception while handling the command is logged and not passed on, so the
                // touch handler keeps running.
                Message command = this.buttons.takeMessage(false, false, true);
                try {
                    handleMessage(command);
                } catch (Exception ex) {
                    Logger.log("TextMenuScreen.pointReleased: " + ex.toString());
                }
            }
            return true;
        }
        if (this.state == -108) {
            // After a drag in text mode, clampScroll pulls the offset back into the panel's range.
            this.textPanel.clampScroll();
        }
        return false;
    }

    protected final int getCurrentItemId() {
        switch (this.state) {
            case -109:
                if ((this.itemIds != null) && (this.selectedIndex >= 0) && (this.selectedIndex < this.itemIds.length)) {
                    return this.itemIds[this.selectedIndex];
                }
                // When the index is out of range or there are no ids, the base class decides the
                // id.
                return super.getCurrentItemId();
            case -108:
                return this.textPanel.getSelectedValue();
        }
        return 0;
    }

    protected final void handleKey(int keyCode) {
        switch (this.state) {
            case -109:
                Font font;
                // Key code 6, or the DOWN game action, moves the selection down. From the last row
                // it wraps to index 0 by direct assignment, so no select sound plays.
                if ((keyCode == 6) || (Canvas.DOWN == GameCanvas.canvas.getGameAction(keyCode))) {
                    if (this.selectedIndex < this.itemNames.length - 1) {
                        selectItem(this.selectedIndex + 1);
                    } else {
                        this.selectedIndex = 0;
                    }
                } else if ((keyCode == 1) || (Canvas.UP == GameCanvas.canvas.getGameAction(keyCode))) {
                    if (this.selectedIndex > 0) {
                        selectItem(this.selectedIndex - 1);
                    } else {
                        // UP from the first row wraps to the last row through selectItem, so the
                        // select sound plays.
                        selectItem(this.itemNames.length - 1);
                    }
                }
                int numItems = this.itemNames.length;
                font = this.menuStyle;
                int lineHeight = font.height + 3;
                int maxVisibleItems = (GameCanvas.canvas.getHeight() - getItemsTop() - ButtonList.getBottomMargin() - lineHeight) / lineHeight;
                // These steps scroll just enough to keep selectedIndex between scrollTop and
                // scrollTop plus maxVisibleItems, then clamp as onDrag does.
                if (this.selectedIndex < this.scrollTop) {
                    this.scrollTop = this.selectedIndex;
                }
                if (this.selectedIndex > this.scrollTop + maxVisibleItems) {
                    this.scrollTop = (this.selectedIndex - maxVisibleItems);
                }
                if (this.scrollTop < 0) {
                    this.scrollTop = 0;
                }
                if ((maxVisibleItems < numItems) && (this.scrollTop + maxVisibleItems > numItems)) {
                    this.scrollTop = (numItems - maxVisibleItems);
                }
                break;
            case -108:
                if ((keyCode == 6) || (Canvas.DOWN == GameCanvas.canvas.getGameAction(keyCode))) {
                    this.textPanel.selectNext();
                } else if ((keyCode == 1) || (Canvas.UP == GameCanvas.canvas.getGameAction(keyCode))) {
                    this.textPanel.selectPrevious();
                }
        }
    }

    public final void setMessage(String text) {
        synchronized (this) {
            // The panel is cleared before the new text is added, so the text replaces what was
            // there rather than adding to it.
            this.textPanel.reset();
            this.textPanel.addText(text, GameState.FONT_NORMAL, false, -1);
        }
    }

    public final boolean handleMessage(Message command) {
        if ((this.itemIds != null) && (this.selectedIndex >= 0) && (this.selectedIndex < this.itemIds.length)) {
            // For an id found in the registry, every command state other than 55 is consumed here
            // and returns true without reaching the base class.
            if (MenuItemRegistry.findById(this.itemIds[this.selectedIndex]) != null) {
                if (command.getState() != 55) {
                    return true;
                }
            } else {
                // An id that is not in the registry plays the sound at index 1 of SoundManager's
                // table before the base class handles the command.
                SoundManager.getInstance().playSound(1);
            }
        }
        return super.handleMessage(command);
    }

    private void selectItem(int index) {
        // The select sound plays only when the selection actually changes, so repeated taps on the
        // same row stay silent.
        if (this.selectedIndex != index) {
            SoundManager.getInstance().playSound(0);
        }
        this.selectedIndex = ((byte) index);
    }
}
