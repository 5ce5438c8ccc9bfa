package garmelix.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;

/**
 * The world map view (50x50 tiles of 25 px) and the path finding on the map.
 */
public final class GameState2 {
    // colours of the terrain kinds (bits 0-3 of a map byte)
    private static final int[] TERRAIN = {0x000000, 0x2050A0, 0x50A040, 0x70B050, 0xC0B070, 0x907050, 0x808080, 0x206030,
            0x605040, 0xA0A0A0, 0x103070, 0xE0E0E0, 0x607030, 0xB08040, 0x509050, 0x8090A0};
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DY = {0, 0, 1, -1};

    // tile marked by centerOn, -1 = none
    private static byte markX = -1;
    private static byte markY;

    // top-left pixel of the view
    private int viewX;
    private int viewY;

    // step distances from (cx,cy) to the walkable tiles within rx/ry: [x-cx+rx][y-cy+ry], -1 = unreachable
    public static byte[][] findReachable(byte cx, byte cy, byte rx, byte ry) {
        if (!ImageLoader.hasMapData()) {
            return null;
        }
        int w = rx * 2 + 1;
        int h = ry * 2 + 1;
        byte[][] dist = new byte[w][h];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                dist[i][j] = -1;
            }
        }
        int[] queue = new int[w * h];
        int head = 0;
        int tail = 0;
        dist[rx][ry] = 0;
        queue[tail++] = rx * h + ry;
        while (head < tail) {
            int i = queue[head] / h;
            int j = queue[head++] % h;
            for (int d = 0; d < 4 && dist[i][j] < 126; d++) {
                int ni = i + DX[d];
                int nj = j + DY[d];
                if (ni >= 0 && nj >= 0 && ni < w && nj < h && dist[ni][nj] < 0 && isFree(cx - rx + ni, cy - ry + nj)) {
                    dist[ni][nj] = (byte) (dist[i][j] + 1);
                    queue[tail++] = ni * h + nj;
                }
            }
        }
        return dist;
    }

    // steps {x,y} from (fx,fy) (included) to (tx,ty) over a findReachable grid; null if outside, unreachable or occupied
    public static byte[][] findPath(byte fx, byte fy, byte[][] dist, byte tx, byte ty) {
        int i = tx - fx + dist.length / 2;
        int j = ty - fy + dist[0].length / 2;
        if (i < 0 || j < 0 || i >= dist.length || j >= dist[0].length || dist[i][j] < 0 || !isFree(tx, ty)) {
            return null;
        }
        byte[][] path = new byte[dist[i][j] + 1][];
        for (int k = dist[i][j]; k >= 0; k--) {
            path[k] = new byte[] {(byte) (fx - dist.length / 2 + i), (byte) (fy - dist[0].length / 2 + j)};
            for (int d = 0; d < 4 && k > 0; d++) {
                int ni = i + DX[d];
                int nj = j + DY[d];
                if (ni >= 0 && nj >= 0 && ni < dist.length && nj < dist[0].length && dist[ni][nj] == k - 1) {
                    i = ni;
                    j = nj;
                    break;
                }
            }
        }
        return path;
    }

    private static boolean isFree(int x, int y) {
        return ImageLoader.isInsideMap((short) x, (short) y) && ImageLoader.isWalkable(ImageLoader.getTile((short) x, (short) y));
    }

    // drops the mark
    public static void reset() {
        markX = -1;
    }

    // a tile reserved by the hero's own move: only the server moves the player's hero, so none
    public final boolean isBlocked(byte x, byte y) {
        return false;
    }

    // centres the view on a tile; mark = frame the tile
    public final void centerOn(byte x, byte y, boolean mark) {
        viewX = x * 25 + 12 - GameCanvas.canvas.getWidth() / 2;
        viewY = y * 25 + 12 - GameCanvas.canvas.getHeight() / 2;
        if (mark) {
            markX = x;
            markY = y;
        }
    }

    public final void paint(Graphics g) {
        int w = GameCanvas.canvas.getWidth();
        int h = GameCanvas.canvas.getHeight();
        viewX = Math.max(0, Math.min(viewX, 50 * 25 - w));
        viewY = Math.max(0, Math.min(viewY, 50 * 25 - h));
        for (int ty = viewY / 25; ty <= (viewY + h) / 25 && ty < 50; ty++) {
            for (int tx = viewX / 25; tx <= (viewX + w) / 25 && tx < 50; tx++) {
                g.setColor(TERRAIN[ImageLoader.getTileKind(ImageLoader.getTile((short) tx, (short) ty))]);
                g.fillRect(tx * 25 - viewX, ty * 25 - viewY, 25, 25);
            }
        }
        for (int i = 0; i < ImageLoader.getUnitCount(); i++) {
            Assets a = ImageLoader.getUnit(i);
            if (a != null && a.isActive() && a.getX() * 25 > viewX - 50 && a.getX() * 25 < viewX + w + 25
                    && a.getY() * 25 > viewY - 50 && a.getY() * 25 < viewY + h + 25) {
                a.draw(g, viewX, viewY);
            }
        }
        if (markX >= 0) {
            g.setColor(0xFFFF00);
            g.drawRect(markX * 25 - viewX, markY * 25 - viewY, 24, 24);
        }
    }

    // arrows scroll the view; the right soft key goes back to the screens
    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            GameCanvas.canvas.setMode((byte) 0);
            return;
        }
        switch (GameCanvas.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                viewY -= 25;
                break;
            case Canvas.DOWN:
                viewY += 25;
                break;
            case Canvas.LEFT:
                viewX -= 25;
                break;
            case Canvas.RIGHT:
                viewX += 25;
                break;
            default:
                break;
        }
    }
}
