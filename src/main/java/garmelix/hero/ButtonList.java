package garmelix.hero;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.core.Font;

/**
 * The soft-key bar of a screen: keys (Message, state = key code) in two groups, drawn in a row at the bottom.
 * One key is the chosen one (the left soft key runs it); a sub-group, when open, takes the place of the groups.
 */
public final class ButtonList {
    private static final Font GREYED = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL, 0x707070);
    // keys that fit the bar at once
    private static final int CELLS = 4;

    // group false and group true (the constructor's first and second array)
    private final Vector[] groups = {new Vector(), new Vector()};
    private final boolean[] shown = {true, true};
    private Vector[] subGroups = new Vector[0];
    // the keys of the open sub-group, or null
    private Vector open;
    // the chosen key; while it is hidden, the key at its last place stands for it
    private Message chosen;
    private int place;

    // the third array is not used
    public ButtonList(byte[] first, byte[] second, byte[] extra) {
        for (int i = 0; first != null && i < first.length; i++) {
            groups[0].addElement(new Message(first[i]));
        }
        for (int i = 0; second != null && i < second.length; i++) {
            groups[1].addElement(new Message(second[i]));
        }
    }

    public ButtonList() {
    }

    public static int getBottomMargin() {
        return GameState.FONT_SMALL.height + 6;
    }

    public final void addButton(boolean group, Message key) {
        groups[group ? 1 : 0].addElement(key);
    }

    public final void addButton(boolean group, byte state, short label) {
        addButton(group, new Message(state, label));
    }

    // a key of sub-group n, opened by a key whose index is n
    public final void addToGroup(byte n, Message key) {
        if (n >= subGroups.length) {
            // Grows to n + 1, with empty groups for the indexes skipped; n must not be negative.
            Vector[] grown = new Vector[n + 1];
            System.arraycopy(subGroups, 0, grown, 0, subGroups.length);
            for (int i = subGroups.length; i <= n; i++) {
                grown[i] = new Vector();
            }
            subGroups = grown;
        }
        subGroups[n].addElement(key);
    }

    public final void setSlot(short label, byte state) {
        Message key = find(state);
        if (key != null) {
            key.setLabel(label);
        }
    }

    // a greyed key is drawn but not run
    public final void setGreyed(byte state, boolean greyed) {
        Message key = find(state);
        if (key != null) {
            key.setActive(!greyed);
        }
    }

    public final void setGreyed(byte state, boolean greyed, boolean unused) {
        setGreyed(state, greyed);
    }

    // shows or hides a whole group
    public final void setVisible(boolean visible, boolean group) {
        shown[group ? 1 : 0] = visible;
    }

    public final void showButton(byte state) {
        Message key = find(state);
        if (key != null) {
            key.setVisible(true);
        }
    }

    public final void hideButton(byte state) {
        Message key = find(state);
        if (key != null) {
            key.setVisible(false);
        }
    }

    // the first key of the groups with that state, shown or not
    final Message find(byte state) {
        for (int g = 0; g < 2; g++) {
            for (int i = 0; i < groups[g].size(); i++) {
                Message key = (Message) groups[g].elementAt(i);
                if (key.getState() == state) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Chooses and returns the key a tap runs: the first visible one from the start of the row (first) or from the
     * chosen key on, skipping the back key (55) unless back and the greyed keys unless greyed; null if none.
     */
    public final Message takeMessage(boolean back, boolean greyed, boolean first) {
        Vector row = row();
        // From the chosen key on, the chosen key itself comes first and is returned when it
        // qualifies.
        for (int i = first ? 0 : index(row); i < row.size(); i++) {
            Message key = (Message) row.elementAt(i);
            if ((back || key.getState() != 55) && (greyed || key.isActive())) {
                chosen = key;
                return key;
            }
        }
        return null;
    }

    // the place of the chosen key in the row; while it is hidden, the place it had (or the last one)
    private int index(Vector row) {
        int i = row.indexOf(chosen);
        if (i >= 0) {
            place = i;
        }
        // Clamped into the row; an empty row gives 0.
        return Math.max(0, Math.min(place, row.size() - 1));
    }

    // the chosen key of the row, or null on an empty row
    public final Message getChosen() {
        Vector row = row();
        return row.isEmpty() ? null : (Message) row.elementAt(index(row));
    }

    final void chooseNext() {
        Vector row = row();
        if (!row.isEmpty()) {
            // After the last key the choice wraps to the first: with 5 keys, index 4 goes to 0.
            chosen = (Message) row.elementAt((index(row) + 1) % row.size());
        }
    }

    // chooses the key drawn at x; false on an empty row
    final boolean chooseAt(int x) {
        Vector row = row();
        int n = row.size();
        if (n == 0) {
            return false;
        }
        // Page start plus x scaled to the cells. Example: 6 keys, chosen 5, width 240, x 150 gives
        // 4 + 2 = 6, held at the last key, 5.
        chosen = (Message) row.elementAt(Math.min(n - 1, index(row) / CELLS * CELLS + x * Math.min(n, CELLS) / GameCanvas.canvas.getWidth()));
        return true;
    }

    // opens the key's sub-group; a key that heads a group of the constructor and has none opens the rest of its group
    final boolean openGroup(Message head) {
        // A fresh vector is built when there is no sub-group, so the group it is filled from stays
        // as it is.
        Vector keys = head.index < subGroups.length && !subGroups[head.index].isEmpty() ? subGroups[head.index] : new Vector();
        for (int g = 0; keys.isEmpty() && g < 2; g++) {
            // Compared by identity: only the very key that heads the group counts.
            if (!groups[g].isEmpty() && groups[g].firstElement() == head) {
                for (int i = 1; i < groups[g].size(); i++) {
                    keys.addElement(groups[g].elementAt(i));
                }
            }
        }
        if (keys.isEmpty()) {
            return false;
        }
        open = keys;
        // The open group starts with its first key chosen.
        chosen = null;
        place = 0;
        return true;
    }

    // closes an open sub-group; false if none was open
    final boolean closeGroup() {
        if (open == null) {
            return false;
        }
        open = null;
        chosen = null;
        place = 0;
        return true;
    }

    // the visible keys in bar order
    private Vector row() {
        Vector row = new Vector();
        for (int g = 0; g < 2; g++) {
            // An open sub-group replaces both groups, whatever their shown flags.
            Vector keys = open != null ? (g == 0 ? open : null) : shown[g] ? groups[g] : null;
            for (int i = 0; keys != null && i < keys.size(); i++) {
                if (((Message) keys.elementAt(i)).isVisible()) {
                    row.addElement(keys.elementAt(i));
                }
            }
        }
        return row;
    }

    public final void paint(Graphics g) {
        int width = GameCanvas.canvas.getWidth(), height = getBottomMargin();
        int top = GameCanvas.canvas.getHeight() - height;
        g.setColor(0x2A1404);
        g.fillRect(0, top, width, height);
        g.setColor(0x511E08);
        g.drawLine(0, top, width, top);
        Vector row = row();
        int n = row.size(), at = index(row);
        // the page of at most CELLS keys that holds the chosen one
        int cells = Math.min(n, CELLS), first = at / CELLS * CELLS;
        for (int i = first; i < n && i < first + cells; i++) {
            Message key = (Message) row.elementAt(i);
            // The edges come from whole multiples, so the cells fill the width exactly: 100 px in
            // 3 cells gives 0-33, 33-66 and 66-100.
            int x = (i - first) * width / cells, w = (i - first + 1) * width / cells - x;
            g.setClip(x, top, w, height);
            if (i == at) {
                g.setColor(0x511E08);
                g.fillRect(x, top + 1, w, height - 1);
            }
            boolean right = key.isRightAligned();
            (key.isActive() ? GameState.FONT_SMALL : GREYED).drawString(g, key.getText(), right ? x + w - 2 : x + w / 2,
                    top + 3, Graphics.TOP | (right ? Graphics.RIGHT : Graphics.HCENTER));
        }
        // The clip is set back to the whole screen down to the bottom of the bar.
        g.setClip(0, 0, width, top + height);
    }
}
