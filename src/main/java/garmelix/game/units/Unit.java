package garmelix.game.units;

import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;
import garmelix.battle.GameState;
import garmelix.core.Font;

/**
 * A stack of creatures on the battle field, drawn as a plain figure with its count.
 */
public final class Unit {
    // body colours of the own (0) and the enemy (1) side; head colours by kind
    private static final int[] SIDE_COLORS = {0x3050D0, 0xD03030};
    /**
     * Indexed by kind & 7, so any kind picks one of these 8.
     */
    private static final int[] KIND_COLORS = {0xF0C090, 0xC0C0C0, 0x806040, 0x40A040, 0xE0E040, 0xA040C0, 0x40C0C0, 0xFFFFFF};
    private static final Font FONT = GameState.FONT_SMALL;

    // unit type (1..), side 0 own / 1 enemy
    private byte kind;
    private byte side;
    // creatures left, and the loss shown while hit
    private int count;
    private int loss;
    private byte attackFrame = -1;
    private byte row;
    private byte col;
    private int wait;
    private int moveState;

    public Unit(byte kind, byte side, int count, byte row, byte col) {
        this.kind = kind;
        this.side = side;
        this.count = count;
        this.row = row;
        this.col = col;
    }

    // -1 idle, 0..15 hit animation
    public final byte getAttackFrame() {
        return attackFrame;
    }

    public final void setAttackFrame(byte frame) {
        attackFrame = frame;
    }

    // shows the loss while the hit plays
    public final void beginAttack(int loss) {
        this.loss = loss;
    }

    // the count drops at the end of the hit
    public final void applyDamage(int loss) {
        // Nothing keeps the count at 0 or above.
        count -= loss;
        this.loss = 0;
    }

    public final int getCount() {
        return count;
    }

    public final byte getRow() {
        return row;
    }

    public final byte getCol() {
        return col;
    }

    public final void setRow(byte row) {
        this.row = row;
    }

    public final void setCol(byte col) {
        this.col = col;
    }

    // frames waited since the last step
    public final int getWait() {
        return wait;
    }

    public final void setWait(int wait) {
        this.wait = wait;
    }

    // frames of walking pose left; -1 mutes the step sound of the next walk
    public final int getMoveState() {
        return moveState;
    }

    public final void setMoveState(int state) {
        moveState = state;
    }

    // draws the figure in a 27x24 box at (x, y); negative flags hide the count (walking)
    public final void draw(Graphics g, short x, short y, short flags) {
        // With no Graphics nothing is drawn and the walking frames are not counted down.
        if (g == null) {
            return;
        }
        int step = 0;
        if (moveState > 0) {
            // Each draw uses up one walking frame, and its lowest bit swings the legs 0 or 2 px
            // apart; 0 and -1 are left as they are.
            step = (moveState-- & 1) * 2;
        }
        // The figure turns white in frames 2, 3, 6, 7 and so on of the hit.
        boolean flash = attackFrame >= 0 && (attackFrame & 2) != 0;
        g.setColor(flash ? 0xFFFFFF : KIND_COLORS[kind & 7]);
        g.fillArc(x + 9, y + 1, 9, 9, 0, 360);
        g.setColor(flash ? 0xFFFFFF : SIDE_COLORS[side & 1]);
        g.fillRect(x + 8, y + 10, 11, 8);
        g.fillRect(x + 9 - step, y + 18, 3, 6);
        g.fillRect(x + 15 + step, y + 18, 3, 6);
        // A loss of 0 shows no number.
        if (attackFrame >= 0 && loss != 0) {
            // The number rises half a pixel per frame: at frame 10 it is drawn 5 px above the box.
            FONT.drawString(g, "-" + loss, x + 13, y - attackFrame / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (flags >= 0) {
            String text = String.valueOf(count);
            int w = FONT.stringWidth(text) + 2;
            // The box is the text width plus 2 px, centred on the unit's margin.
            int left = x + ImageLoader.getUnitMargin(kind, 0) - w / 2;
            g.setColor(0x000000);
            g.fillRect(left, y + 24 - FONT.height, w, FONT.height);
            FONT.drawString(g, text, left + 1, y + 24, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
