/*
 * Checks the Objects list screen opened from the main menu: six Cell rows, a details panel that
 * follows the selection, and bar keys whose codes act on the selected object. Each test opens the
 * list anew and moves the selection with select(), which starts from the top, so no test depends
 * on where another left the selection. Results are read through Harness.field and awaited with
 * waitFor, because details, row areas, the map view and the server's answers arrive after the
 * input that asks for them.
 */
package garmelix.hero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import garmelix.ImageLoader;
import garmelix.Main2;
import garmelix.battle.Assets;
import garmelix.battle.GameCanvas;
import garmelix.battle.Harness;
import garmelix.tile.Cell;
import garmelix.tile.PlayerState;

public class ObjectListTest extends Harness {

    @Test
    public void listShowsTheObjectsAndTheDetailsOfTheOneSelectedByKeyOrTap() throws Exception {
        ItemListScreen2 list = openList();
        Cell[] rows = (Cell[]) Harness.field(list, "items");
        assertEquals("Objects", list.title);
        assertEquals(6, rows.length);
        // The details are filled in after the list opens, so the first row's text is awaited
        // before the key moves on to row 1.
        Harness.waitFor("the first details", () -> Harness.text(list.textPanel).startsWith("Town of Arvel at 10,5"));
        Harness.gameKey(GameCanvas.DOWN);
        assertTrue(Harness.text(list.textPanel), Harness.text(list.textPanel).startsWith("Gold mine at 27,16"));
        // tapRow needs the rows painted, which is when hitAreas fills.
        Harness.waitFor("the rows drawn", () -> ((Vector) Harness.field(list, "hitAreas")).size() > 3);
        tapRow(list, 3);
        assertSame(rows[3], list.getSelectedItem());
        assertTrue(Harness.text(list.textPanel), Harness.text(list.textPanel).startsWith("Scout"));
    }

    @Test
    public void showOnMapCentresTheMapOnTheObject() throws Exception {
        ItemListScreen2 list = openList();
        select(list, "Gold mine");
        Cell mine = (Cell) list.getSelectedItem();
        // Key 89 switches to mode 2, the map, marking the selected object's cell.
        Harness.press(89);
        assertEquals(2, Harness.mode());
        assertEquals(mine.getX(), ((Byte) Harness.field(GameCanvas.canvas.mapView, "markX")).byteValue());
        assertEquals(mine.getY(), ((Byte) Harness.field(GameCanvas.canvas.mapView, "markY")).byteValue());
        // The sleep lets the view move; a cell is 25 pixels square, so for the mine at 27,16
        // pixels 675 to 700 across and 400 to 425 down must lie inside the visible window.
        Thread.sleep(300);
        int viewX = ((Integer) Harness.field(GameCanvas.canvas.mapView, "viewX")).intValue();
        int viewY = ((Integer) Harness.field(GameCanvas.canvas.mapView, "viewY")).intValue();
        assertTrue(mine.getX() * 25 >= viewX && mine.getX() * 25 + 25 <= viewX + GameCanvas.canvas.getWidth());
        assertTrue(mine.getY() * 25 >= viewY && mine.getY() * 25 + 25 <= viewY + GameCanvas.canvas.getHeight());
        // -7 leaves the map, restoring mode 0 and the same list instance.
        Harness.key(-7);
        assertEquals(0, Harness.mode());
        assertSame(list, Harness.screen());
    }

    @Test
    public void summonReachesTheServerWhichBringsTheObjectBesideTheHero() throws Exception {
        ItemListScreen2 list = openList();
        select(list, "Wandering knight");
        // Key 81 returns to the TextMenuScreen at once; the knight, unit 503 of kind 3, moves only
        // on the server's answer, so its position is awaited.
        Harness.press(81);
        assertTrue(Harness.screen() instanceof TextMenuScreen);
        Assets hero = PlayerState.current;
        Assets knight = ImageLoader.getUnit(ImageLoader.indexOfUnitByKind(503, (byte) 3));
        // The knight must end on a neighbouring cell, within one step on each axis but not on the
        // hero's own cell, with bit 0x40 set on its tile, while the hero stays at 15,12.
        Harness.waitFor("the knight beside the hero", () -> Math.abs(knight.getX() - hero.getX()) <= 1
                && Math.abs(knight.getY() - hero.getY()) <= 1);
        assertFalse(knight.getX() == hero.getX() && knight.getY() == hero.getY());
        assertTrue((ImageLoader.getTile(knight.getX(), knight.getY()) & 0x40) != 0);
        assertEquals(15, hero.getX());
        assertEquals(12, hero.getY());
    }

    @Test
    public void infoOpensThePageTheServerSendsForTheObject() throws Exception {
        ItemListScreen2 list = openList();
        select(list, "Town of Arvel");
        // Key 59 records the object's id, 501 for the town, before its page arrives.
        Harness.press(59);
        assertEquals(501, Main2.instance.selectedObjectId);
        Harness.waitFor("the object's page", () -> Harness.screen() != list);
        assertEquals("Town of Arvel", Harness.screen().title);
        Harness.key(-7);
        assertSame(list, Harness.screen());
    }

    @Test
    public void anObjectsMaskDecidesWhichKeysRun() throws Exception {
        ItemListScreen2 list = openList();
        select(list, "Old ruins");
        // Old ruins offers only key 55, while Camp's mask gives five keys, two of them greyed and
        // marked '-'.
        assertEquals("55", keys(list));

        select(list, "Camp");
        assertEquals("51 81- 59- 89 55", keys(list));
        // Key 51 opens its group, whose bar holds just the three keys that followed it; -7 closes
        // the group, after which the greyed 81 leaves both screen and mode unchanged.
        Harness.press(51);
        assertEquals("81- 59- 89", keys(list));
        Harness.key(-7);
        Harness.press(81);
        assertSame(list, Harness.screen());
        assertEquals(0, Harness.mode());
    }

    // the server's mask bits with no command (the high one too) add no key
    @Test(timeout = 5000)
    public void maskBitsWithNoCommandAddNoKey() {
        // The timeout fails the test if getCodes does not return within five seconds.
        assertArrayEquals(new byte[] {81}, new Cell((short) 0, (byte) 0, (byte) 0, (byte) 0x81, "", 0).getCodes());
    }

    private static ItemListScreen2 openList() throws Exception {
        return (ItemListScreen2) Harness.openFromMenu("Objects");
    }

    private static void select(ItemListScreen2 list, String name) throws Exception {
        // Going back to row 0 first makes the search independent of the current selection; after
        // six downs it stops even without a match, leaving whatever row was reached.
        while (list.selectedIndex > 0) {
            Harness.gameKey(GameCanvas.UP);
        }
        for (int i = 0; i < 6 && !((String) Harness.field(list.getSelectedItem(), "label")).startsWith(name); i++) {
            Harness.gameKey(GameCanvas.DOWN);
        }
    }

    private static void tapRow(ItemListScreen2 list, int row) throws Exception {
        // Rows are 29 pixels high, starting 10 below the header and shifted by the first row
        // shown: row 3 with scrollOffsets[0] at 1 starts at header + 10 + 58.
        int top = list.getHeaderHeight() + 10 + (row - ((byte[]) Harness.field(list, "scrollOffsets"))[0]) * 29;
        Thread.sleep(300); // a repaint places the rows where the selection scrolled them
        Harness.tap(16 + 10, top + 10);
    }

    // the keys of the bar, greyed ones marked with '-'
    private static String keys(ItemListScreen2 list) {
        StringBuffer keys = new StringBuffer();
        // With these flags takeMessage chooses the bar's first key; chooseNext then walks the keys
        // until the choice comes round to that key again.
        Message first = list.buttons.takeMessage(true, true, true);
        do {
            Message key = list.buttons.getChosen();
            keys.append(keys.length() > 0 ? " " : "").append(key.getState()).append(key.isActive() ? "" : "-");
            list.buttons.chooseNext();
        } while (list.buttons.getChosen() != first);
        return keys.toString();
    }
}
