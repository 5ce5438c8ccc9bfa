package garmelix.hero;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.MenuForm;
import garmelix.battle.RichTextPanel;
import garmelix.common.Listener;
import garmelix.common.Strings;
import garmelix.core.Font;
import garmelix.game.model.ListItem;
import garmelix.net.Logger;
import garmelix.net.protocol.OrderRequest;

/**
 * Base of the hero screens: header, soft-key bar, details panel, list helpers and the input hooks the canvas feeds.
 */
public class BasePanel implements Listener {
    public static final Font FONT_LIST = GameState.FONT_NORMAL;
    public static final short upArrowId = ImageLoader.registerImage("arrow_up.png");
    public static final short downArrowId = ImageLoader.registerImage("arrow_down.png");
    public static final short leftArrowImage = ImageLoader.registerImage("arrow_left.png");
    public static final short rightArrowImage = ImageLoader.registerImage("arrow_right.png");
    // 9 frames of 29x27 in a row; frame 8 - group = an empty inventory slot
    public static final short slotIconId = ImageLoader.registerImage("slot_icons.png");

    public String title;
    public short screenType;
    public ButtonList buttons = new ButtonList();
    // details panel, null until a screen creates it
    public RichTextPanel textPanel;
    // the key in work (a state-30 key with options, shown in the form menu)
    public Message message;
    public MenuForm menu;
    // press start; a hold of 200 ms makes a drag select; first visible row
    public long pressTime;
    public boolean longPressed;
    public int scrollTop;
    // short of money: ask for payment
    public boolean skipPrompt;
    // the key the left soft key runs; the pointer went down on the bar
    private Message pressed;
    private boolean barPress;

    public final void setTitle(String title) {
        this.title = title;
    }

    // content top, below the title
    public final short getHeaderHeight() {
        // Example: a bold font 16 px high gives a 24 px header.
        return (short) (GameState.FONT_BOLD.height + 8);
    }

    public final void setBounds(short x, short y, short width, short height, boolean scrollable) {
        // Each call makes a new panel; the old one and its text are dropped.
        this.textPanel = new RichTextPanel(x, y, width, height, scrollable, false);
    }

    // clears the screen state; the details panel stays (emptied)
    public void reset() {
        this.scrollTop = 0;
        this.longPressed = false;
        this.message = null;
        if (this.textPanel != null) {
            this.textPanel.reset();
        }
    }

    // 29 px cells that fit: rows down the content (true) or across it (false)
    public final byte visibleRowCount(boolean rows) {
        if (rows) {
            // Leaves 30 px spare. Example: height 320, header 24, bar 18 gives (320 - 24 - 18 -
            // 30) / 29 = 8 rows.
            return (byte) ((GameCanvas.canvas.getHeight() - getHeaderHeight() - ButtonList.getBottomMargin() - 30) / 29);
        }
        // The 40 px strip of hitTest is left out: a width of 240 fits 6 cells.
        return (byte) ((GameCanvas.canvas.getWidth() - 40) / 29);
    }

    // the row of a list of n that starts at top (scrolled by scrollTop) under y, or -1
    public final byte indexAt(int n, short top, int y) {
        // Rows are measured in FONT_LIST line heights and counted from scrollTop; a point above
        // top or past the last row gives -1.
        int i = y < top ? -1 : (y - top) / GameCanvas.lineHeight(FONT_LIST) + this.scrollTop;
        return (byte) (i < n ? i : -1);
    }

    public final void paintList(Graphics g, short top, String[] items, byte selected, Font font) {
        int pitch = GameCanvas.lineHeight(font), width = GameCanvas.canvas.getWidth();
        int bottom = GameCanvas.canvas.getHeight() - ButtonList.getBottomMargin();
        // Only rows that end above the bar are drawn.
        for (int i = this.scrollTop, y = top; i < items.length && y + pitch <= bottom; i++, y += pitch) {
            if (i == selected) {
                g.setColor(0x511E08);
                g.fillRect(2, y, width - 4, pitch);
            }
            (i == selected ? GameState.FONT_SELECTED : font).drawString(g, items[i], 6, y + 1, 0);
        }
    }

    // plus (1) and minus (2): the upper and lower half of a 40 px strip along the right edge of the content
    public final byte hitTest(int x, int y) {
        int top = getHeaderHeight(), bottom = GameCanvas.canvas.getHeight() - ButtonList.getBottomMargin();
        if (x < GameCanvas.canvas.getWidth() - 40 || y < top || y >= bottom) {
            return 0;
        }
        // Example: top 24, bottom 302 splits at 163; y 163 is already minus.
        return (byte) (y < (top + bottom) / 2 ? 1 : 2);
    }

    // a 29x27 slot; state 1 = selected
    public static void drawSlot(Graphics g, short x, int y, int state) {
        g.setColor(0x2A1404);
        g.fillRect(x, y, 29, 27);
        g.setColor(state == 1 ? 0xFFF000 : 0x511E08);
        // drawRect covers one pixel more than its size, so 28x26 outlines the 29x27 fill.
        g.drawRect(x, y, 28, 26);
    }

    // repeat multiplier of a key held heldMs: heldMs / thr, from 1 to 10
    public static int holdMultiplier(int heldMs, int thr) {
        // Example: 750 ms at 200 gives 3; anything under the threshold gives 1.
        return Math.max(1, Math.min(10, heldMs / thr));
    }

    // the entries that are there and owned
    public static ListItem[] filter(ListItem[] items) {
        if (items == null) {
            return null;
        }
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            // The first pass counts so the kept array has the exact size; a negative owned amount
            // is kept too.
            if (items[i] != null && items[i].getMaxCount() != 0) {
                n++;
            }
        }
        ListItem[] kept = new ListItem[n];
        for (int i = 0, k = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getMaxCount() != 0) {
                kept[k++] = items[i];
            }
        }
        return kept;
    }

    // id the state-30 keys send: the selected entry, -1 = none
    protected int getCurrentItemId() {
        return -1;
    }

    // draws the header; the screens draw the rest and their bar
    public void paint(Graphics g) {
        int width = GameCanvas.canvas.getWidth(), height = getHeaderHeight();
        g.setColor(0x2A1404);
        g.fillRect(0, 0, width, height);
        g.setColor(0x511E08);
        g.drawLine(0, height - 1, width, height - 1);
        if (this.title != null) {
            GameState.FONT_BOLD.drawString(g, this.title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs a key of the bar; the generic keys: 55 back, 30 the request of the key (asked first in a form when the
     * key has options), 49, 51 and 52 open the key's sub-group. False = not handled.
     */
    public boolean handleMessage(Message key) {
        switch (key.getState()) {
            case 55:
                GameCanvas.canvas.goBack();
                return true;
            // 3: a question (MessageView's type 3) asked in the form; the screen's handleSoftKey(0) answers it
            case 3:
            case 30:
                // The key is kept so the form's answer in handleSoftKey can send it.
                if (key.hasOptions()) {
                    this.message = key;
                    this.menu = new MenuForm(key.text, this);
                    for (int i = 0; i < key.options.length; i++) {
                        this.menu.addLabel(null, key.options[i]);
                    }
                    // Command 0 sends the key, command 1 (string 34) drops it.
                    this.menu.addIndexedCommand(key.getText(), 0);
                    this.menu.addIndexedCommand(Strings.get(34), 1);
                    this.menu.showForm();
                } else {
                    send(key);
                }
                return true;
            case 49:
            case 51:
            case 52:
                return this.buttons.openGroup(key);
            default:
                return false;
        }
    }

    // the request of a state-30 key: byte argument, int current id
    private void send(Message key) {
        OrderRequest request = new OrderRequest(key.command, (short) 0, key.responseCode);
        request.writeByte(key.argument);
        request.writeInt(getCurrentItemId());
        Logger.outbox.send(request);
    }

    // the form of the key in work: 0 sends its request, 1 drops it; both show the canvas again
    public void handleSoftKey(int command) {
        Message key = this.message;
        // The key is taken before the field is cleared so command 0 can still send it.
        GameCanvas.canvas.back();
        this.message = null;
        this.menu = null;
        if (command == 0 && key != null) {
            send(key);
        }
    }

    // the left soft key with the state of the chosen key: runs it when it is not greyed
    protected void handleLeftKey(int state) {
        // The state is not used; pressChosen has just set the key, and a greyed one does nothing.
        if (this.pressed.isActive()) {
            handleMessage(this.pressed);
        }
    }

    public void handleCommand(int command) {
        handleSoftKey(command);
    }

    public void onItemChanged(int index) {
    }

    public void onAlertClosed() {
    }

    // the bar follows the screen's state; called after each input and when the screen shows again
    public void refreshCommands() {
    }

    // the screen is current again
    public void onResume() {
        refreshCommands();
    }

    // the screen is left for good
    public void onExit() {
    }

    public void refreshView() {
    }

    protected void handleKey(int keyCode) {
    }

    protected boolean onPointerPressed(int x, int y) {
        return false;
    }

    protected boolean onDrag(int x, int y) {
        return false;
    }

    protected boolean onPointerReleased(int x, int y, int heldMs) {
        return false;
    }

    // repeated while the pointer is held
    protected boolean onPointerHold(int x, int y, int heldMs) {
        return false;
    }

    /**
     * A key from the canvas: left soft key and FIRE run the chosen key, the right soft key closes an open sub-group
     * or runs the back key (55), '#' chooses the next key, the others go to handleKey.
     */
    public final void dispatchKey(int keyCode) {
        if (keyCode == -6 || GameCanvas.canvas.getGameAction(keyCode) == Canvas.FIRE) {
            pressChosen();
        } else if (keyCode == -7) {
            if (!this.buttons.closeGroup()) {
                Message back = this.buttons.find((byte) 55);
                // Without a back key in the bar, a new state-55 key still goes back.
                handleMessage(back != null ? back : new Message((byte) 55));
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            this.buttons.chooseNext();
        } else {
            handleKey(keyCode);
        }
        // Runs after every key so the bar matches the state it left.
        refreshCommands();
    }

    /**
     * A pointer event from the canvas (0 pressed, 1 dragged, 2 released, 3 held): one that went down on the bar
     * runs the key released on; the others go to the hooks.
     */
    public final void dispatchPointer(int type, int x, int y, int heldMs) {
        boolean onBar = y >= GameCanvas.canvas.getHeight() - ButtonList.getBottomMargin();
        if (type == 0) {
            // Where the press went down decides for the whole gesture, so a drag that starts on
            // the bar never reaches the hooks.
            this.barPress = onBar;
        }
        if (this.barPress) {
            // A key is run only when the release is on the bar too.
            if (type == 2 && onBar && this.buttons.chooseAt(x)) {
                pressChosen();
            }
        } else if (type == 0) {
            onPointerPressed(x, y);
        } else if (type == 1) {
            onDrag(x, y);
        } else if (type == 2) {
            onPointerReleased(x, y, heldMs);
        } else {
            onPointerHold(x, y, heldMs);
        }
        refreshCommands();
    }

    private void pressChosen() {
        this.pressed = this.buttons.getChosen();
        if (this.pressed != null) {
            // The group is closed before the key runs, so a key that opens a sub-group is not
            // closed again at once.
            this.buttons.closeGroup();
            handleLeftKey(this.pressed.getState());
        }
    }
}
