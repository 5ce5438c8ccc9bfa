/*
 * Drives a battle started from the main menu and checks its state through reflection: the field
 * layout, the surrender dialog, the walk cell by cell, the two hits and the spell. The helper head
 * reads the first element of the battle's private effects vector, and the tests poll it to see
 * which effect is playing. The @After method surrenders any battle still open, so each test starts
 * without one.
 */
package garmelix.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import garmelix.audio.SoundManager;
import garmelix.game.units.Unit;
import garmelix.hero.BasePanel;
import garmelix.hero.TextMenuScreen;

/**
 * The battle from the main menu: the stand-in server sends a field with two units on each side, then a walk of unit
 * 1 up to unit 3, a melee hit that kills 3, a ranged hit that halves 2's count, and a spell over unit 4's cell.
 */
public class BattleTest extends Harness {

    /**
     * Right key, then OK, is the surrender path: the same one the first test checks.
     */
    @After
    public void surrender() throws Exception {
        // A test that failed midway can leave a battle open, so only then does this surrender and
        // wait.
        if (GameCanvas.canvas.battle != null) {
            Harness.key(-7);
            Harness.key(-6);
            Harness.waitFor("the end of the battle", () -> GameCanvas.canvas.battle == null);
        }
    }

    @Test
    public void battleFromTheMenuShowsBothSidesAndSurrenderReturnsToTheGame() throws Exception {
        BasePanel menu = Harness.screen();
        Battle b = startBattle();
        assertEquals(3, Harness.mode());
        // tiles is indexed [row][col]. The walk later moves unit 1 from tiles[0][1] to
        // tiles[4][1].
        byte[][] tiles = Battle.getTiles(b);
        // The cells of slots 1 to 4 in order: slot 3, for instance, is expected at tiles[5][1].
        int[][] cells = {{0, 1}, {0, 3}, {5, 1}, {5, 3}};
        for (byte slot = 1; slot <= 4; slot++) {
            // The low seven bits of a cell hold the unit's slot, so the mask drops the high bit
            // before the compare.
            assertEquals(slot, tiles[cells[slot - 1][0]][cells[slot - 1][1]] & 0x7F);
            // Slots 1 and 2 are side 0, and slots 3 and 4 are side 1.
            assertEquals(slot <= 2 ? 0 : 1, ((Byte) Harness.field(b.getUnit(slot), "side")).intValue());
        }
        assertEquals(20, b.getUnit((byte) 1).getCount());
        // A negative byte means the high bit is set; cell 2,2 holds no unit from the four above.
        assertTrue(tiles[2][2] < 0);

        // the right key asks first; the popup's right key keeps the battle
        Harness.key(-7);
        assertTrue(Harness.popupAction() instanceof ExitEffect);
        Harness.key(-7);
        // The popup's right key closed the dialog without ending anything, so the same battle and
        // mode 3 remain.
        assertEquals(0, Harness.popupCount());
        assertSame(b, GameCanvas.canvas.battle);
        assertEquals(3, Harness.mode());

        // OK sends codes[39]; the server ends the battle and the game's menu is back
        Harness.key(-7);
        Harness.key(-6);
        Harness.waitFor("the end of the battle", () -> GameCanvas.canvas.battle == null);
        // Mode 0 and the very same menu object show that the screen shown before the battle is
        // back, not rebuilt.
        assertEquals(0, Harness.mode());
        assertSame(menu, Harness.screen());
    }

    /**
     * The timeout guards the polling loops, which otherwise wait as long as effects keep playing.
     */
    @Test(timeout = 30000)
    public void walkStepsCellByCellWithTheStepSoundAndEndsInTheTargetCell() throws Exception {
        SoundManager sound = SoundManager.getInstance();
        // Sound is off in the other tests, and the finally block turns it off again even if a wait
        // fails.
        sound.soundEnabled = true;
        Battle b;
        Unit walker;
        Vector rows = new Vector(), players = new Vector();
        try {
            TextMenuScreen menu = (TextMenuScreen) Harness.screen();
            // The entry is found by its text and the selection moved down to it, so the test does
            // not depend on the menu's order.
            int battle = Arrays.asList((String[]) Harness.field(menu, "itemNames")).indexOf("Battle");
            while (((Byte) Harness.field(menu, "selectedIndex")).intValue() != battle) {
                Harness.gameKey(GameCanvas.DOWN);
            }
            Harness.key(-6);
            // The menu's own sound makes this player, and it is left out of the count of step
            // sounds below.
            Object chosen = Harness.field(sound, "player"); // the menu's sound
            Harness.waitFor("the battle", () -> GameCanvas.canvas.battle != null);
            b = GameCanvas.canvas.battle;
            walker = b.getUnit((byte) 1);
            // tiles[0][1] becomes 0 once the walk starts, so the unit has left its start cell
            // while the path effect is at the head.
            Harness.waitFor("the walk", () -> head(b) instanceof UnitPathEffect && Battle.getTiles(b)[0][1] == 0);
            assertFalse(b.moveFinished);
            // Polls every 10 ms for as long as the walk is the head effect, recording each new row
            // and each new sound player once.
            while (head(b) instanceof UnitPathEffect) {
                Integer row = Integer.valueOf(walker.getRow());
                if (!rows.contains(row)) {
                    rows.addElement(row);
                }
                Object player = Harness.field(sound, "player");
                if (player != null && player != chosen && !players.contains(player)) {
                    players.addElement(player);
                }
                Thread.sleep(10);
            }
        } finally {
            sound.soundEnabled = false;
        }
        // one step sound, at the start of the walk
        assertEquals(1, players.size());
        // Rows 0 to 4 in order show that the unit passed every cell, not just its first and last
        // ones.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), rows);
        assertTrue(b.moveFinished);
        assertEquals(1, walker.getCol());
        byte[][] tiles = Battle.getTiles(b);
        // After the walk, slot 1 stands in tiles[4][1] and its start cell is empty.
        assertEquals(1, tiles[4][1]);
        assertEquals(0, tiles[0][1]);
        assertSame(walker, b.getUnit((byte) 1));
    }

    @Test
    public void attacksShowTheLossFirstAndAUnitAtZeroLeavesTheField() throws Exception {
        Battle b = startBattle();
        byte[][] tiles = Battle.getTiles(b);
        Unit killed = b.getUnit((byte) 3), hit = b.getUnit((byte) 2);
        // A positive attack frame on unit 3 marks the first hit as playing.
        Harness.waitFor("the first hit", () -> head(b) instanceof UnitAttackEffect && killed.getAttackFrame() > 0);
        // the walk ended before it
        assertEquals(1, tiles[4][1]);
        assertEquals(15, ((Integer) Harness.field(killed, "loss")).intValue());
        // While the hit plays, the count is still 15 and the loss of 15 is only shown. The count
        // reaching 0 afterwards removes the unit.
        assertEquals(15, killed.getCount());
        Harness.waitFor("the killed unit gone", () -> b.getUnit((byte) 3) == null);
        // Removing the unit also clears its cell in the shared tiles array and makes the slot
        // invalid.
        assertEquals(0, tiles[5][1]);
        assertFalse(Battle.isUnitValid(b, (byte) 3));

        Harness.waitFor("the second hit", () -> hit.getAttackFrame() > 0);
        // The second hit shows 12 first and only later drops to 6, half of the count.
        assertEquals(12, hit.getCount());
        Harness.waitFor("the count dropped", () -> hit.getCount() != 12);
        assertEquals(6, hit.getCount());
        assertSame(hit, b.getUnit((byte) 2));
        assertEquals(2, tiles[0][3]);
        // Once the hit is over, the attack frame goes back to -1, and unit 2 keeps its slot and
        // its cell.
        assertEquals(-1, hit.getAttackFrame());
    }

    @Test(timeout = 30000)
    public void effectsPlayOneAfterAnotherEndingWithTheSpellOverTheTargetCell() throws Exception {
        Battle b = startBattle();
        Unit target = b.getUnit((byte) 4);
        Vector heads = new Vector();
        Effect head;
        ImageAnimation spell = null;
        // Keeps looping until at least one head has been seen and the queue is empty again. A head
        // is recorded only when it differs from the last one recorded.
        while ((head = head(b)) != null || heads.isEmpty()) {
            if (head != null && (heads.isEmpty() || heads.lastElement() != head)) {
                heads.addElement(head);
                if (head instanceof ImageAnimation) {
                    spell = (ImageAnimation) head;
                    // the hits have played before it
                    assertNull(b.getUnit((byte) 3));
                    assertEquals(6, b.getUnit((byte) 2).getCount());
                }
            }
            Thread.sleep(10);
        }
        // Four distinct heads in order show the effects played one at a time: the walk, two hits,
        // then the spell.
        assertEquals(4, heads.size());
        assertTrue(heads.elementAt(0) instanceof UnitPathEffect);
        assertTrue(heads.elementAt(1) instanceof UnitAttackEffect);
        assertTrue(heads.elementAt(2) instanceof UnitAttackEffect);
        assertSame(spell, heads.elementAt(3));
        // The spell is placed at the target's row on x and 27 pixels above its column's y.
        assertEquals(Battle.rowToScreenX(b, target.getRow()), ((Short) Harness.field(spell, "x")).shortValue());
        assertEquals(Battle.colToScreenY(b, target.getCol()) - 27, ((Short) Harness.field(spell, "y")).shortValue());
        assertEquals(6, ((Short) Harness.field(spell, "frameCount")).shortValue());
        // A current frame at or past frameCount (6) shows the spell played through before it left
        // the queue.
        assertTrue(((Short) Harness.field(spell, "currentFrame")).shortValue() >= 6);
    }

    /** Chooses Battle in the main menu and waits for the field. */
    private static Battle startBattle() throws Exception {
        Harness.choose("Battle");
        Harness.waitFor("the battle", () -> GameCanvas.canvas.battle != null);
        return GameCanvas.canvas.battle;
    }

    private static Effect head(Battle b) throws Exception {
        Vector effects = (Vector) Harness.field(b, "effects");
        return effects.isEmpty() ? null : (Effect) effects.firstElement();
    }
}
