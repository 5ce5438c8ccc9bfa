package garmelix.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import garmelix.ImageLoader;
import garmelix.hero.BasePanel;
import garmelix.hero.ButtonList;
import garmelix.hero.ItemListScreen2;
import garmelix.hero.Message;
import garmelix.tile.Cell;
import garmelix.tile.PlayerState;

public class MapTest extends Harness {

    @Test
    public void mapShowsTheTilesTheObjectsAndAWandererWalkingOnLandAroundAnObject() throws Exception {
        openMap();
        Thread.sleep(300);
        int width = GameCanvas.canvas.getWidth();
        assertEquals(Math.max(0, Math.min(15 * 25 + 12 - width / 2, 50 * 25 - width)), number(GameCanvas.canvas.mapView, "viewX"));
        assertFalse(ImageLoader.isWalkable(ImageLoader.getTile((short) 20, (short) 9)));
        for (int i = 0; i < 4; i++) {
            assertTrue("town tile " + i, (ImageLoader.getTile((short) (10 + i % 2), (short) (5 + i / 2)) & 0x40) != 0);
        }
        assertEquals(0, ImageLoader.getTile((short) 12, (short) 5) & 0x40);

        // the camp at 18,9 stands between the knight at 17,9 and 19,9
        byte[][] around = GameState2.findPath((byte) 17, (byte) 9,
                GameState2.findReachable((byte) 17, (byte) 9, (byte) 4, (byte) 4), (byte) 19, (byte) 9);
        assertEquals(5, around.length);
        for (int i = 0; i < around.length; i++) {
            assertFalse(around[i][0] == 18 && around[i][1] == 9);
        }

        HeroWanderer knight = (HeroWanderer) ImageLoader.getUnit(ImageLoader.indexOfUnitByKind(503, (byte) 3));
        Field random = HeroWanderer.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(knight, new Random() {
            public int nextInt(int n) {
                return n - 1; // pick a walk at every chance
            }
        });
        byte originX = knight.getX(), originY = knight.getY(), x = originX, y = originY;
        int steps = 0;
        for (long end = System.currentTimeMillis() + 40000; steps < 10 && System.currentTimeMillis() < end; ) {
            GameCanvas.canvas.mapView.centerOn(x, y, false); // follow it: it walks while on screen
            Thread.sleep(20);
            if (knight.getX() == x && knight.getY() == y) {
                continue;
            }
            assertEquals("one step", 1, Math.abs(knight.getX() - x) + Math.abs(knight.getY() - y));
            x = knight.getX();
            y = knight.getY();
            assertTrue("within 4", Math.abs(x - originX) <= 4 && Math.abs(y - originY) <= 4);
            assertEquals("on grass at " + x + "," + y, 2, ImageLoader.getTileKind(ImageLoader.getTile(x, y)));
            assertFalse("on the camp", x == 18 && y == 9);
            assertFalse("on the hero", x == PlayerState.current.getX() && y == PlayerState.current.getY());
            steps++;
        }
        assertEquals(10, steps);
        Harness.key(-7);
        assertEquals(0, number(GameCanvas.canvas, "mode"));
    }

    @Test
    public void findReachableAndFindPathCrossTheRiverOnlyOnTheBridge() throws Exception {
        openMap();
        Harness.key(-7);
        byte[][] near = GameState2.findReachable((byte) 18, (byte) 40, (byte) 4, (byte) 4);
        assertEquals(1, near[4 + 1][4]);
        assertEquals(-1, near[4 + 2][4]);
        assertNull("water", GameState2.findPath((byte) 18, (byte) 40, near, (byte) 20, (byte) 40));
        assertNull("other bank", GameState2.findPath((byte) 18, (byte) 40, near, (byte) 22, (byte) 40));
        assertNull("outside", GameState2.findPath((byte) 18, (byte) 40, near, (byte) 23, (byte) 40));

        byte[][] far = GameState2.findReachable((byte) 10, (byte) 40, (byte) 20, (byte) 20);
        assertNull("ruins", GameState2.findPath((byte) 10, (byte) 40, far, (byte) 12, (byte) 20));
        byte[][] path = GameState2.findPath((byte) 10, (byte) 40, far, (byte) 30, (byte) 40);
        assertNotNull(path);
        assertEquals(41, path.length);
        assertTrue(path[0][0] == 10 && path[0][1] == 40 && path[40][0] == 30 && path[40][1] == 40);
        for (int i = 1; i < path.length; i++) {
            assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
            assertTrue(ImageLoader.isWalkable(ImageLoader.getTile(path[i][0], path[i][1])));
            assertTrue(path[i][0] != 20 || path[i][1] == 30);
        }
    }

    @Test
    public void twoObjectsSentToTheSameTileStandSideBySide() throws Exception {
        press("Objects");
        Harness.waitFor("the list", () -> Harness.screen() instanceof ItemListScreen2);
        BasePanel list = Harness.screen();
        Cell[] rows = (Cell[]) Harness.field(list, "items");
        while (rows[((Byte) Harness.field(list, "selectedIndex")).intValue()].getId() != 504) {
            Harness.gameKey(GameCanvas.DOWN);
        }
        Method chosen = ButtonList.class.getDeclaredMethod("getChosen");
        chosen.setAccessible(true);
        while (((Message) chosen.invoke(list.buttons)).getState() != 81) {
            Harness.key('#');
        }
        Harness.key(-6); // summon the scout: the server sends it to the hero's tile

        openMap(); // the map again: hero and scout on one tile
        Assets hero = PlayerState.current;
        Assets scout = ImageLoader.getUnit(ImageLoader.indexOfUnitByKind(504, (byte) 0));
        assertTrue(hero.getX() == 15 && hero.getY() == 12);
        assertTrue(Math.abs(scout.getX() - 15) <= 1 && Math.abs(scout.getY() - 12) <= 1);
        assertFalse(scout.getX() == 15 && scout.getY() == 12);
        assertTrue((ImageLoader.getTile(scout.getX(), scout.getY()) & 0x40) != 0);
        assertTrue((ImageLoader.getTile(hero.getX(), hero.getY()) & 0x40) != 0);
        Harness.key(-7);
    }

    // chooses Map in the main menu and waits for the map view with the map the server sent
    private static void openMap() throws Exception {
        Assets before = PlayerState.current;
        press("Map");
        Harness.waitFor("the map", () -> number(GameCanvas.canvas, "mode") == 2 && PlayerState.current != before);
    }

    // chooses an entry of the main menu, from wherever the last test left the program
    private static void press(String entry) throws Exception {
        while (!"Garmelix".equals(Harness.screen().title)) {
            Harness.key(-7);
        }
        BasePanel menu = Harness.screen();
        int index = Arrays.asList((String[]) Harness.field(menu, "itemNames")).indexOf(entry);
        while (number(menu, "selectedIndex") != index) {
            Harness.gameKey(number(menu, "selectedIndex") < index ? GameCanvas.DOWN : GameCanvas.UP);
        }
        Harness.key(-6);
    }

    private static int number(Object owner, String name) throws Exception {
        return ((Number) Harness.field(owner, name)).intValue();
    }
}
