package garmelix.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import garmelix.ImageLoader;
import garmelix.Main2;
import garmelix.battle.Assets;
import garmelix.battle.Element;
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
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < i; j++) {
                assertFalse("rows " + j + " and " + i + " at one place",
                        rows[i].getKind() == rows[j].getKind() && rows[i].getFrame() == rows[j].getFrame());
            }
        }
        assertTrue(shown(list), shown(list).startsWith("Town of Arvel at 10,5"));
        Harness.gameKey(GameCanvas.DOWN);
        assertTrue(shown(list), shown(list).startsWith("Gold mine at 27,16"));
        Harness.waitFor("the rows drawn", () -> ((Vector) Harness.field(list, "hitAreas")).size() > 3);
        tapRow(list, 3);
        assertSame(rows[3], list.getSelectedItem());
        assertTrue(shown(list), shown(list).startsWith("Scout"));
    }

    @Test
    public void showOnMapCentresTheMapOnEachObject() throws Exception {
        ItemListScreen2 list = openList();
        Cell[] rows = (Cell[]) Harness.field(list, "items");
        int shownOnMap = 0;
        for (int i = 0; i < rows.length; i++, Harness.gameKey(GameCanvas.DOWN)) {
            if ((((Byte) Harness.field(rows[i], "mask")).intValue() & 4) == 0) {
                continue;
            }
            run(list, 89);
            assertEquals(2, ((Byte) Harness.field(GameCanvas.canvas, "mode")).intValue());
            assertEquals(rows[i].getKind(), ((Byte) Harness.field(GameCanvas.canvas.mapView, "markX")).byteValue());
            assertEquals(rows[i].getFrame(), ((Byte) Harness.field(GameCanvas.canvas.mapView, "markY")).byteValue());
            Thread.sleep(300);
            int viewX = ((Integer) Harness.field(GameCanvas.canvas.mapView, "viewX")).intValue();
            int viewY = ((Integer) Harness.field(GameCanvas.canvas.mapView, "viewY")).intValue();
            assertTrue(rows[i].getKind() * 25 >= viewX && rows[i].getKind() * 25 + 25 <= viewX + GameCanvas.canvas.getWidth());
            assertTrue(rows[i].getFrame() * 25 >= viewY && rows[i].getFrame() * 25 + 25 <= viewY + GameCanvas.canvas.getHeight());
            Harness.key(-7);
            assertEquals(0, ((Byte) Harness.field(GameCanvas.canvas, "mode")).intValue());
            assertSame(list, Harness.screen());
            shownOnMap++;
        }
        assertEquals(5, shownOnMap);
    }

    @Test
    public void summonReachesTheServerWhichBringsTheObjectBesideTheHero() throws Exception {
        ItemListScreen2 list = openList();
        select(list, "Wandering knight");
        run(list, 81);
        assertTrue(Harness.screen() instanceof TextMenuScreen);
        Assets hero = PlayerState.current;
        Assets knight = ImageLoader.getUnit(ImageLoader.indexOfUnitByKind(503, (byte) 3));
        Harness.waitFor("the knight beside the hero", () -> Math.abs(knight.getX() - hero.getX()) <= 1
                && Math.abs(knight.getY() - hero.getY()) <= 1);
        assertFalse(knight.getX() == hero.getX() && knight.getY() == hero.getY());
        assertEquals(15, hero.getX());
        assertEquals(12, hero.getY());
    }

    @Test
    public void infoOpensThePageTheServerSendsForTheObject() throws Exception {
        ItemListScreen2 list = openList();
        select(list, "Town of Arvel");
        run(list, 59);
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
        assertEquals("55", keys(list));
        tapRow(list, 5); // a tap on the selected row runs its summon key
        Thread.sleep(500);
        assertSame(list, Harness.screen());
        assertTrue(shown(list).startsWith("Old ruins"));

        select(list, "Camp");
        assertEquals("51 81- 59- 89 55", keys(list));
        while (list.buttons.getChosen().getState() != 81) {
            Harness.key('#');
        }
        Harness.key(-6);
        assertSame(list, Harness.screen());
        assertEquals(0, ((Byte) Harness.field(GameCanvas.canvas, "mode")).intValue());
    }

    // the main menu's Objects entry, from wherever the last test left the program
    private static ItemListScreen2 openList() throws Exception {
        while (Harness.screen().title == null || !Harness.screen().title.equals("Garmelix")) {
            Harness.key(-7);
        }
        return (ItemListScreen2) Harness.choose("Objects");
    }

    private static void select(ItemListScreen2 list, String name) throws Exception {
        while (list.selectedIndex > 0) {
            Harness.gameKey(GameCanvas.UP);
        }
        for (int i = 0; i < 6 && !((String) Harness.field(list.getSelectedItem(), "label")).startsWith(name); i++) {
            Harness.gameKey(GameCanvas.DOWN);
        }
    }

    private static void tapRow(ItemListScreen2 list, int row) throws Exception {
        int top = list.getHeaderHeight() + 10 + (row - ((byte[]) Harness.field(list, "scrollOffsets"))[0]) * 29;
        Thread.sleep(300); // a repaint places the rows where the selection scrolled them
        Harness.tap(16 + 10, top + 10);
    }

    // runs a key of the bar as a player does: '#' up to it, then the left soft key
    private static void run(ItemListScreen2 list, int state) throws Exception {
        for (int i = 0; i < 12 && list.buttons.getChosen().getState() != state; i++) {
            Harness.key('#');
        }
        assertEquals(state, list.buttons.getChosen().getState());
        Harness.key(-6);
    }

    // the keys of the bar, greyed ones marked with '-'
    private static String keys(ItemListScreen2 list) {
        StringBuffer keys = new StringBuffer();
        Message first = list.buttons.takeMessage(true, true, true);
        do {
            Message key = list.buttons.getChosen();
            keys.append(keys.length() > 0 ? " " : "").append(key.getState()).append(key.isLocked() ? "" : "-");
            list.buttons.chooseNext();
        } while (list.buttons.getChosen() != first);
        return keys.toString();
    }

    // the text of the details panel
    private static String shown(ItemListScreen2 list) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.textPanel.getItemCount(); i++) {
            Element line = list.textPanel.getItem(i);
            for (int j = 0; line instanceof TextLine && j < ((TextLine) line).runCount; j++) {
                Element run = ((TextLine) line).getRun(j);
                if (run instanceof TextRun) {
                    text.append(((TextRun) run).text);
                }
            }
        }
        return text.toString();
    }
}
