/*
 * Tests the map view in the one MIDlet that Harness starts. Each test opens the map through
 * openMap, which waits for mode 2 and for PlayerState.current to be replaced by the map the server
 * sent. The tests then check the camera, tile flags, the path search around an object and across a
 * river, a wanderer's steps, and an object of an unknown type. Most of them leave with the right
 * soft key (-7) so the canvas is back in mode 0 for the next test.
 */
package garmelix.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

import garmelix.ImageLoader;
import garmelix.tile.PlayerState;

public class MapTest extends Harness {

    @Test
    public void mapShowsTheTilesTheObjectsAndAWandererWalkingOnLandAroundAnObject() throws Exception {
        openMap();
        Thread.sleep(300);
        int width = GameCanvas.canvas.getWidth();
        // The hero's tile 15 at 25 px a tile, plus 12 for half a tile, minus half the screen, held
        // between 0 and 50 tiles less one screen; at width 240 that gives 375 + 12 - 120 = 267.
        assertEquals(Math.max(0, Math.min(15 * 25 + 12 - width / 2, 50 * 25 - width)), ((Integer) Harness.field(GameCanvas.canvas.mapView, "viewX")).intValue());
        assertFalse(ImageLoader.isWalkable(ImageLoader.getTile((short) 20, (short) 9)));
        for (int i = 0; i < 4; i++) {
            // i % 2 and i / 2 walk the 2x2 block at x 10..11, y 5..6; each of its tiles must carry
            // bit 0x40.
            assertTrue("town tile " + i, (ImageLoader.getTile((short) (10 + i % 2), (short) (5 + i / 2)) & 0x40) != 0);
        }
        assertEquals(0, ImageLoader.getTile((short) 12, (short) 5) & 0x40);

        // the camp at 18,9 stands between the knight at 17,9 and 19,9
        byte[][] around = GameState2.findPath((byte) 17, (byte) 9,
                GameState2.findReachable((byte) 17, (byte) 9, (byte) 4, (byte) 4), (byte) 19, (byte) 9);
        // Five cells, both ends included, such as 17,9 then 17,8, 18,8, 19,8 and 19,9: the
        // shortest way round the camp.
        assertEquals(5, around.length);
        for (int i = 0; i < around.length; i++) {
            assertFalse(around[i][0] == 18 && around[i][1] == 9);
        }

        HeroWanderer knight = (HeroWanderer) ImageLoader.getUnit(ImageLoader.indexOfUnitByKind(503, (byte) 3));
        Field random = HeroWanderer.class.getDeclaredField("random");
        random.setAccessible(true);
        // nextInt(n) always returns n - 1, its top value, so the knight takes a walk at every
        // chance.
        random.set(knight, new Random() {
            public int nextInt(int n) {
                return n - 1; // pick a walk at every chance
            }
        });
        byte originX = knight.getX(), originY = knight.getY(), x = originX, y = originY;
        int steps = 0;
        for (long end = System.currentTimeMillis() + 40000; steps < 10 && System.currentTimeMillis() < end; ) {
            // The knight only walks while on screen, so the view follows it on each pass.
            GameCanvas.canvas.mapView.centerOn(x, y, false); // follow it: it walks while on screen
            Thread.sleep(20);
            if (knight.getX() == x && knight.getY() == y) {
                continue;
            }
            // A change seen between two polls must be exactly one orthogonal step.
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
        assertEquals(0, Harness.mode());
    }

    @Test
    public void findReachableAndFindPathCrossTheRiverOnlyOnTheBridge() throws Exception {
        openMap();
        Harness.key(-7);
        byte[][] near = GameState2.findReachable((byte) 18, (byte) 40, (byte) 4, (byte) 4);
        // The grid is indexed [4 + dx][4 + dy]. 19,40 is one step away, and 20,40 is water, marked
        // -1.
        assertEquals(1, near[4 + 1][4]);
        assertEquals(-1, near[4 + 2][4]);
        assertNull("water", GameState2.findPath((byte) 18, (byte) 40, near, (byte) 20, (byte) 40));
        assertNull("other bank", GameState2.findPath((byte) 18, (byte) 40, near, (byte) 22, (byte) 40));
        // 23,40 lies 5 columns away, past the radius of 4.
        assertNull("outside", GameState2.findPath((byte) 18, (byte) 40, near, (byte) 23, (byte) 40));

        byte[][] far = GameState2.findReachable((byte) 10, (byte) 40, (byte) 20, (byte) 20);
        assertNull("ruins", GameState2.findPath((byte) 10, (byte) 40, far, (byte) 12, (byte) 20));
        byte[][] path = GameState2.findPath((byte) 10, (byte) 40, far, (byte) 30, (byte) 40);
        assertNotNull(path);
        // Start plus 40 steps: 10 rows up to the bridge, 20 columns across and 10 rows back, since
        // the straight line of 20 crosses water.
        assertEquals(41, path.length);
        assertTrue(path[0][0] == 10 && path[0][1] == 40 && path[40][0] == 30 && path[40][1] == 40);
        for (int i = 1; i < path.length; i++) {
            assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
            assertTrue(ImageLoader.isWalkable(ImageLoader.getTile(path[i][0], path[i][1])));
            // Column 20 is crossed only on row 30, the bridge.
            assertTrue(path[i][0] != 20 || path[i][1] == 30);
        }
    }

    @Test
    public void anObjectOfATypeWithNoSizeStaysWhereTheServerPutsItAndIsDrawn() throws Exception {
        openMap();
        Assets unknown = new Assets();
        Harness.serially(() -> unknown.place(600, (byte) 9, (byte) 15, (byte) 12, (byte) 1));
        assertTrue(unknown.getX() == 15 && unknown.getY() == 12);
        // A paint into an off-screen image must draw the object without throwing.
        GameCanvas.canvas.mapView.paint(javax.microedition.lcdui.Image.createImage(240, 300).getGraphics());
        Harness.key(-7);
        assertEquals(0, Harness.mode());
    }

    // chooses Map in the main menu and waits for the map view with the map the server sent
    private static void openMap() throws Exception {
        Assets before = PlayerState.current;
        Harness.openFromMenu("Map");
        // A new PlayerState.current object shows that the map from the server has arrived.
        Harness.waitFor("the map", () -> Harness.mode() == 2 && PlayerState.current != before);
    }
}
