package garmelix.battle;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.ImageLoader;
import garmelix.Main2;
import garmelix.audio.SoundManager;
import garmelix.common.Action;
import garmelix.common.Strings;
import garmelix.core.Font;
import garmelix.game.model.ListItem;
import garmelix.hero.BasePanel;
import garmelix.hero.ButtonList;
import garmelix.net.Logger;

/**
 * The game's canvas: a stack of screens, the world map (mode 2) and the battle (mode 3), with the popups, the
 * chat ticker and the wait indicator drawn on top; a timer repaints it every 100 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas canvas;
    // the second list of the list screens (reply 7 fills it)
    public static ListItem[] secondaryItems;
    // % of the awaited reply received
    private static short progress;
    // the box the clips stay in (setClipBox)
    private static int boxX, boxY, boxWidth, boxHeight;

    public GameState2 mapView;
    public Battle battle;
    public GameState panel;

    private final Stack screens = new Stack();
    // TextWindow popups, the first one shown
    private final Vector popups = new Vector();
    private final Hashtable resources = new Hashtable();
    private byte mode;
    private boolean blocking;
    // chat ticker: lines running leftwards along the bottom, one per slot
    private final String[] tickerLines = new String[3];
    private final int[] tickerX = new int[3];
    private int ticks;
    private boolean pressing;
    private long pressedAt;
    private int pointerX, pointerY;

    public GameCanvas() {
        canvas = this;
        setFullScreenMode(true);
        this.panel = new GameState();
        this.mapView = new GameState2();
        // This thread lives until Main2.exiting is set and is the only place that repeats a held
        // pointer.
        new Thread(this).start();
    }

    // the repaint timer; it also repeats the hold of a pressed pointer
    public void run() {
        while (!Main2.exiting) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (this.pressing) {
                // While the pointer is held, a type 3 event is sent every 100 ms.
                pointer(3, this.pointerX, this.pointerY);
            }
            repaint();
        }
    }

    public static int getClipX(Graphics g) {
        return g.getClipX();
    }

    public static int getClipY(Graphics g) {
        return g.getClipY();
    }

    public static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    public static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    // a clip inside the setClipBox box
    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        // The clip is cut to the box, so no clip can reach outside the current list box.
        g.clipRect(boxX, boxY, boxWidth, boxHeight);
    }

    // the box the following clips stay in (a list box); the full screen clears it
    public static void setClipBox(Graphics g, int x, int y, int width, int height) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        g.setClip(x, y, width, height);
    }

    public static int getColor(Graphics g) {
        return g.getColor();
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    // anchor 0 = TOP|LEFT; no Graphics or no image draws nothing
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int width, int height, int transform,
                                  int x, int y, int anchor) {
        if (g != null && image != null) {
            // Anchor 0 is mapped to TOP|LEFT explicitly.
            g.drawRegion(image, sx, sy, width, height, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    // cell (col,row) of the image registered as id, cut in cols x rows
    public static void drawFrame(Graphics g, short id, int cols, int rows, int col, int row, int x, int y) {
        Image image = ImageLoader.getImage(id);
        // Integer division drops the remainder, so a 100 px image cut in 3 columns gives 33 px
        // cells.
        int width = imageWidth(image) / cols, height = imageHeight(image) / rows;
        drawRegion(g, image, col * width, row * height, width, height, 0, x, y, 0);
    }

    public static int imageWidth(Image image) {
        return image == null ? 0 : image.getWidth();
    }

    public static int imageHeight(Image image) {
        return image == null ? 0 : image.getHeight();
    }

    // row pitch of a list in that font
    public static int lineHeight(Font font) {
        return font.height + 3;
    }

    public static Image decodeImage(byte[] data) {
        try {
            // Undecodable data gives null, which drawRegion then draws as nothing.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setProgress(short percent) {
        progress = percent;
    }

    // the popups take the whole canvas
    public static int getX() {
        return 0;
    }

    public static int getY() {
        return 0;
    }

    // a popup with one key
    public static void showMessage(String title, String text) {
        canvas.popup(new TextWindow((byte) 1, title, text, null, 0));
    }

    // a popup with one key that runs the action's onConfirm
    public static void showDialog(String title, String text, Action action) {
        canvas.popup(new TextWindow((byte) 1, title, text, action, 0));
    }

    // a popup with two keys: left onConfirm, right onCancel; the extra line follows the text
    public static void showConfirm(String title, String text, String extra, Action action) {
        // A null or empty extra leaves the text alone, so no trailing line break is added.
        String all = extra == null || extra.length() == 0 ? text : text + "\n" + extra;
        canvas.popup(new TextWindow((byte) 2, title, all, action, 0));
    }

    private void popup(TextWindow window) {
        this.popups.addElement(window);
        repaint();
    }

    // TextMenuScreen passes raw key codes
    public final int getGameAction(int keyCode) {
        try {
            // Codes that are not valid keys make the platform throw; here they map to 0, no
            // action.
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public final void fireGameAction(int action) {
        keyPressed(getKeyCode(action));
    }

    private BasePanel current() {
        return this.screens.isEmpty() ? null : (BasePanel) this.screens.peek();
    }

    // opens a screen on top (keep) or in place of the current one
    public final void show(BasePanel screen, boolean keep) {
        if (!keep && !this.screens.isEmpty()) {
            ((BasePanel) this.screens.pop()).onExit();
        }
        this.screens.push(screen);
        // Opening any screen leaves the map or battle mode and switches to the screens' music.
        setMode((byte) 0);
        screen.onResume();
        repaint();
    }

    // back to the previous screen; the root screen asks the MIDlet to leave
    public final void goBack() {
        // The root screen is never popped, so current() is never null after this check.
        if (this.screens.size() <= 1) {
            Main2.instance.exitRequested();
            return;
        }
        ((BasePanel) this.screens.pop()).onExit();
        current().onResume();
        repaint();
    }

    // drops every screen (restart)
    public final void clearScreens() {
        while (!this.screens.isEmpty()) {
            ((BasePanel) this.screens.pop()).onExit();
        }
        // Unlike setMode, this changes neither the music nor repaints.
        this.mode = 0;
    }

    // the canvas again in place of a Form or Alert
    public final void back() {
        Display.getDisplay(Main2.instance).setCurrent(this);
        setShown(true);
    }

    // true: the canvas is shown again (after a Form), the screen resumes
    public final void setShown(boolean shown) {
        BasePanel screen = current();
        if (shown && screen != null) {
            screen.onResume();
        }
        repaint();
    }

    // a popup is shown
    public final boolean isPaused() {
        return !this.popups.isEmpty();
    }

    // 0 screens, 2 world map, 3 battle; each with its music (City, Exploring, Battle)
    public final void setMode(byte mode) {
        this.mode = mode;
        // Mode 3 plays MIDI 0, mode 2 plays 1, and every other mode plays 2.
        SoundManager.getInstance().playMidi(mode == 3 ? 0 : mode == 2 ? 1 : 2);
        repaint();
    }

    public final GameState getState() {
        return this.panel;
    }

    // cache of the list screens, emptied when one is released
    public final Hashtable getResources() {
        return this.resources;
    }

    // a reply is awaited or a popup is up
    public final boolean isBusy() {
        // && binds tighter than ||, so an open popup alone makes the canvas busy.
        return Logger.outbox != null && !Logger.outbox.isEmpty() || !this.popups.isEmpty();
    }

    // input to the screens, the map and the battle is blocked
    public final boolean isBlocking() {
        return this.blocking;
    }

    public final void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    // the wait indicator shows the seconds: a wait has lasted over a second
    public final boolean isTimeShown() {
        Logger link = Logger.outbox;
        // A non-zero waitCode means a reply is awaited, and sentAt is when it was asked for.
        return link != null && link.waitCode != 0 && System.currentTimeMillis() - link.sentAt > 1000;
    }

    // a free ticker slot, or -1
    public final byte freeSlot() {
        for (byte i = 0; i < this.tickerLines.length; i++) {
            if (this.tickerLines[i] == null) {
                return i;
            }
        }
        return -1;
    }

    // runs a chat line in a free ticker slot; dropped when none is free
    public final void addPendingMessage(String name, String text) {
        byte slot = freeSlot();
        if (slot >= 0) {
            this.tickerLines[slot] = name == null || name.length() == 0 ? text : name + ": " + text;
            // The line starts at the right edge and scrolls in from there.
            this.tickerX[slot] = getWidth();
        }
    }

    protected void keyPressed(int keyCode) {
        if (!this.popups.isEmpty()) {
            // -6 (left soft key) or FIRE runs the left key and -7 the right key; other keys are
            // ignored while a popup is up.
            if (keyCode == -6 || getGameAction(keyCode) == FIRE) {
                closePopup(false);
            } else if (keyCode == -7) {
                closePopup(true);
            }
        } else if (!this.blocking) {
            BasePanel screen = current();
            if (this.mode == 2) {
                this.mapView.keyPressed(keyCode);
            } else if (this.mode == 3) {
                // the reader thread ends a battle
                Battle battle = this.battle;
                if (battle != null) {
                    battle.keyPressed(keyCode);
                }
            } else if (screen != null) {
                screen.dispatchKey(keyCode);
            }
        }
        repaint();
    }

    // a held key repeats as presses
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    // the popup shown, or null; popups close from the reader thread too
    private TextWindow firstPopup() {
        synchronized (this.popups) {
            return this.popups.isEmpty() ? null : (TextWindow) this.popups.firstElement();
        }
    }

    // a key of the first popup: onConfirm, or onCancel for the right key of a two-key popup; true closes it
    private void closePopup(boolean right) {
        TextWindow window = firstPopup();
        if (window == null) {
            return;
        }
        Action action = window.listener;
        // A popup without an action always closes. The right key runs onCancel only on a two-key
        // popup; on a one-key popup it runs onConfirm.
        if (action == null || (right && window.kind == 2 ? action.onCancel() : action.onConfirm())) {
            this.popups.removeElement(window);
        }
    }

    protected void pointerPressed(int x, int y) {
        this.pressing = true;
        this.pressedAt = System.currentTimeMillis();
        pointer(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointer(1, x, y);
    }

    // on a popup: the right half is its right key
    protected void pointerReleased(int x, int y) {
        this.pressing = false;
        if (!this.popups.isEmpty()) {
            // The right half of the screen counts as the right key.
            closePopup(x >= getWidth() / 2);
            repaint();
        } else {
            pointer(2, x, y);
        }
    }

    private void pointer(int type, int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        BasePanel screen = current();
        // Pointer events reach only screens in mode 0, never the map or the battle, and nothing
        // gets them while a popup is up or input is blocked.
        if (this.popups.isEmpty() && !this.blocking && this.mode == 0 && screen != null) {
            // The last argument is the time held since the press, in ms.
            screen.dispatchPointer(type, x, y, (int) (System.currentTimeMillis() - this.pressedAt));
            repaint();
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth(), height = getHeight();
        // The box is reset to the full screen so that a list box from the last frame does not clip
        // this one.
        setClipBox(g, 0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        BasePanel screen = current();
        try {
            if (this.mode == 2) {
                this.mapView.paint(g);
            } else if (this.mode == 3) {
                Battle battle = this.battle;
                if (battle != null) {
                    battle.paint(g);
                }
            } else if (screen != null) {
                screen.paint(g);
            }
        } catch (Exception e) {
            // A failing screen paint is logged so that the ticker, wait box and popup still draw.
            Logger.log(e);
        }
        // A screen may have narrowed the box, and the overlays need the whole screen.
        setClipBox(g, 0, 0, width, height);
        paintTicker(g, width, height);
        paintWait(g, width, height);
        TextWindow popup = firstPopup();
        if (popup != null) {
            paintPopup(g, popup);
        }
        this.ticks++;
    }

    private void paintTicker(Graphics g, int width, int height) {
        Font font = GameState.FONT_SMALL;
        int lineHeight = font.height + 2;
        for (int i = 0; i < this.tickerLines.length; i++) {
            String line = this.tickerLines[i];
            if (line != null) {
                // Slot 0 sits lowest, just above the button bar, and higher slots stack upward.
                int y = height - ButtonList.getBottomMargin() - (i + 1) * lineHeight;
                g.setColor(0);
                g.fillRect(0, y, width, lineHeight);
                font.drawString(g, line, this.tickerX[i], y + 1, 0);
                // The line moves 3 px per paint, so about 30 px a second from the timer, plus
                // extra repaints from input. The slot frees once the line is fully off the left
                // edge.
                this.tickerX[i] -= 3;
                if (this.tickerX[i] + font.stringWidth(line) < 0) {
                    this.tickerLines[i] = null;
                }
            }
        }
    }

    // while a reply is awaited: running dots, the progress and, when shown, the seconds waited
    private void paintWait(Graphics g, int width, int height) {
        Logger link = Logger.outbox;
        if (link == null || link.waitCode == 0) {
            // Progress is cleared when no reply is awaited, so the next wait starts from 0.
            progress = 0;
            return;
        }
        // This shows 1 to 4 dots, adding one every 3 paints: ticks 0-2 give 1, ticks 9-11 give 4,
        // and tick 12 gives 1 again.
        StringBuffer text = new StringBuffer("....".substring(0, 1 + this.ticks / 3 % 4));
        if (progress > 0) {
            text.append(' ').append(progress).append('%');
        }
        if (isTimeShown()) {
            // Whole seconds since the request was sent.
            text.append(' ').append((System.currentTimeMillis() - link.sentAt) / 1000).append('s');
        }
        Font font = GameState.FONT_NORMAL;
        int boxW = font.stringWidth(text.toString()) + 12, boxH = font.height + 6;
        int x = (width - boxW) / 2, y = (height - boxH) / 2;
        g.setColor(0x2A1404);
        g.fillRect(x, y, boxW, boxH);
        g.setColor(0x511E08);
        g.drawRect(x, y, boxW - 1, boxH - 1);
        font.drawString(g, text.toString(), width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintPopup(Graphics g, TextWindow window) {
        g.setColor(0x1E0E04);
        // The popup is inset 10 px at the sides and 5 px at the top and bottom. The outline is one
        // pixel smaller so it stays inside the fill.
        g.fillRect(window.x + 10, window.y + 5, window.width - 20, window.height - 10);
        g.setColor(0x511E08);
        g.drawRect(window.x + 10, window.y + 5, window.width - 21, window.height - 11);
        if (window.title != null) {
            GameState.FONT_BOLD.drawString(g, window.title, window.x + window.width / 2, window.y + 7,
                    Graphics.TOP | Graphics.HCENTER);
        }
        window.textPanel.paint(g, (byte) 0);
        int y = window.y + window.height - 7;
        window.font.drawString(g, "OK", window.x + 16, y, Graphics.BOTTOM | Graphics.LEFT);
        if (window.kind == 2) {
            // The cancel label is drawn only on two-key popups.
            window.font.drawString(g, Strings.get(34), window.x + window.width - 16, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
