/*
 * Walks a battle unit along a path of packed tile bytes decoded with getTileRow and getTileCol,
 * drawing it on every call. Every third draw moves it onto the next tile. The unit's slot is taken
 * off its starting tile on the first draw and written into the final tile after the last step, and
 * the battle's moveFinished flag gates the move sound.
 */
package garmelix.battle;

import javax.microedition.lcdui.Graphics;

import garmelix.audio.SoundManager;
import garmelix.game.units.Unit;

public final class UnitPathEffect extends Effect {
    private byte[] path;
    private byte step;
    private byte unitSlot;

    private final Battle state;

    public UnitPathEffect(Battle battle, byte[] tiles, byte unit) {
        super(battle);
        this.state = battle;
        this.path = null;
        this.step = (byte)0;
        this.unitSlot = (byte)-1;
        this.path = tiles;
        this.unitSlot = Battle.allocateSlot(this.state, unit);
    }

    @Override
    final void draw(Graphics g) {
        if (!Battle.isUnitValid(this.state, this.unitSlot)) {
            return;
        }
        Unit actor = this.state.getUnit(this.unitSlot);
        if (actor == null) {
            return;
        }
        // the low 7 bits of a tile hold the slot of the unit standing on it
        if (this.step == (byte)0) {
            // Keeps only the top bit, so the unit no longer occupies its starting tile while
            // walking.
            Battle.getTiles(this.state)[actor.getRow()][actor.getCol()] = (byte)(Battle.getTiles(this.state)[actor.getRow()][actor.getCol()] & -128);
        }
        short dx = Battle.rowToScreenX(this.state, actor.getRow());
        short dy = (short)(Battle.colToScreenY(this.state, actor.getCol()) - 24);
        // The move sound starts once, when the unit stands on the first path tile while
        // moveFinished is still true; clearing the flag prevents a repeat.
        if (actor.getWait() == 0 && actor.getRow() == Battle.getTileRow(this.path[0]) && actor.getCol() == Battle.getTileCol(this.path[0]) && this.state.moveFinished) {
            this.state.moveFinished = false;
            if (actor.getMoveState() != -1) {
                SoundManager.getInstance().playSound((byte)2);
            }
        }
        // Wait runs 0, 1, 2 and the step happens on 2, so a four-tile path takes twelve draws.
        if (actor.getWait() >= 2) {
            actor.setRow(Battle.getTileRow(this.path[this.step]));
            actor.setCol(Battle.getTileCol(this.path[this.step]));
            if (actor.getRow() == Battle.getTileRow(this.path[this.path.length - 1]) && actor.getCol() == Battle.getTileCol(this.path[this.path.length - 1])) {
                this.state.moveFinished = true;
                SoundManager.getInstance().stopSound();
            }
            dx = Battle.rowToScreenX(this.state, actor.getRow());
            dy = (short)(Battle.colToScreenY(this.state, actor.getCol()) - 24);
            actor.setMoveState(3);
            this.step = (byte)(this.step + 1);
            if (this.step >= this.path.length) {
                this.path = null;
                this.step = (byte)0;
                // Writes the slot into the low 7 bits of the final tile, keeping its top bit.
                Battle.getTiles(this.state)[actor.getRow()][actor.getCol()] = (byte)((Battle.getTiles(this.state)[actor.getRow()][actor.getCol()] & -128) | this.unitSlot);
                // Clearing path and slot makes isDone fall through to the base check.
                this.unitSlot = (byte)-1;
            }
            actor.setWait(0);
        } else {
            actor.setWait(actor.getWait() + 1);
        }
        actor.draw(g, dx, dy, (short)-126);
    }

    @Override
    final boolean isDone() {
        if (this.path == null || !Battle.isUnitValid(this.state, this.unitSlot) || this.step >= this.path.length) {
            return super.isDone();
        }
        return false;
    }

    @Override
    final void update() {
        // With no path, isDone hands over to the base check and the walk ends where the unit
        // stands.
        this.path = null;
    }
}
