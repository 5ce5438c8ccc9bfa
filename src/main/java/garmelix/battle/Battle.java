package garmelix.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.common.Strings;
import garmelix.game.units.Unit;

/**
 * The battle field: a grid of 27 px cells holding unit slots, and the queue of effects played one at a time.
 */
public final class Battle {
    // tiles[row][col]: low 7 bits = slot of the unit standing there (0 = none), bit 7 = obstacle
    private final byte[][] tiles;
    // units by slot (1..127)
    private Unit[] units = new Unit[8];
    private final Vector effects = new Vector();
    // no walk under way: the next walk starts with the step sound
    public boolean moveFinished = true;

    // rows run along the screen x axis, columns along y
    public Battle(byte rows, byte cols) {
        tiles = new byte[rows][cols];
    }

    // puts a unit under a slot (1..127) on its cell
    public final void placeUnit(byte slot, Unit unit) {
        // Slot 0 is stored but reads as empty on the tiles, because isUnitValid rejects it.
        slot = allocateSlot(this, slot);
        setUnit(this, slot, unit);
        // The obstacle bit is kept and the old slot bits are replaced by the new slot.
        tiles[unit.getRow()][unit.getCol()] = (byte) ((tiles[unit.getRow()][unit.getCol()] & -128) | slot);
    }

    // marks a cell as an obstacle
    public final void setObstacle(byte row, byte col) {
        // As a byte, -128 is 0x80, bit 7.
        tiles[row][col] |= -128;
    }

    // the slot of a unit number (low 7 bits); makes room for it in the unit table
    public static byte allocateSlot(Battle b, byte unit) {
        byte slot = (byte) (unit & 0x7F);
        if (slot >= b.units.length) {
            // The table grows to exactly slot + 1, so slot 20 gives 21 entries.
            Unit[] grown = new Unit[slot + 1];
            System.arraycopy(b.units, 0, grown, 0, b.units.length);
            b.units = grown;
        }
        return slot;
    }

    public static boolean isUnitValid(Battle b, byte slot) {
        return slot > 0 && slot < b.units.length && b.units[slot] != null;
    }

    public final Unit getUnit(byte slot) {
        return units[slot];
    }

    public static void setUnit(Battle b, byte slot, Unit unit) {
        b.units[slot] = unit;
    }

    // clears the slot from the tiles holding it, keeps bit 7
    public static void releaseUnit(Battle b, byte slot) {
        for (int r = 0; r < b.tiles.length; r++) {
            for (int c = 0; c < b.tiles[r].length; c++) {
                if ((b.tiles[r][c] & 0x7F) == slot) {
                    // Only the slot bits are cleared, so an obstacle stays an obstacle.
                    b.tiles[r][c] &= -128;
                }
            }
        }
    }

    public static byte[][] getTiles(Battle b) {
        return b.tiles;
    }

    // a path element is (row << 4) | col
    public static byte getTileRow(byte element) {
        // Each part has 4 bits, so rows and columns stay below 16. For example, 0x35 is row 3,
        // column 5, and the mask removes the sign extension of a negative byte.
        return (byte) ((element >> 4) & 0xF);
    }

    public static byte getTileCol(byte element) {
        return (byte) (element & 0xF);
    }

    // left x of a row; the field is centred on the canvas
    public static short rowToScreenX(Battle b, byte row) {
        // For example, a 240 px wide canvas with 6 rows gives (240 - 162) / 2 = 39, so row 2
        // starts at 93.
        return (short) ((GameCanvas.canvas.getWidth() - b.tiles.length * 27) / 2 + row * 27);
    }

    // bottom y of a column's cell
    public static short colToScreenY(Battle b, byte col) {
        // This needs at least one row. Paint subtracts 27 to get the cell's top.
        return (short) ((GameCanvas.canvas.getHeight() - b.tiles[0].length * 27) / 2 + (col + 1) * 27);
    }

    public final void addEffect(Effect effect) {
        effects.addElement(effect);
    }

    public final void paint(Graphics g) {
        g.setColor(0x203818);
        g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        for (byte r = 0; r < tiles.length; r++) {
            for (byte c = 0; c < tiles[r].length; c++) {
                // The obstacle bit makes the byte negative.
                g.setColor(tiles[r][c] < 0 ? 0x707060 : 0x4C7A30);
                g.fillRect(rowToScreenX(this, r), colToScreenY(this, c) - 27, 27, 27);
                g.setColor(0x305020);
                g.drawRect(rowToScreenX(this, r), colToScreenY(this, c) - 27, 27, 27);
            }
        }
        for (byte r = 0; r < tiles.length; r++) {
            for (byte c = 0; c < tiles[r].length; c++) {
                byte slot = (byte) (tiles[r][c] & 0x7F);
                if (isUnitValid(this, slot)) {
                    units[slot].draw(g, rowToScreenX(this, r), (short) (colToScreenY(this, c) - 24), (short) 0);
                }
            }
        }
        if (effects.isEmpty()) {
            return;
        }
        // Only the head effect plays. Once it is done it is applied and removed, and the next one
        // starts on the following paint.
        Effect head = (Effect) effects.elementAt(0);
        if (head.isDone()) {
            head.update();
            effects.removeElementAt(0);
        } else {
            head.draw(g);
        }
    }

    // right soft key: confirm the surrender
    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            GameCanvas.showConfirm(Strings.get(135), Strings.get(268), "", new ExitEffect(this));
        }
    }
}
