package garmelix.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.ImageLoader;
import garmelix.TileInfo;

/**
 * An object on the world map (town, mine, hero ...), drawn from the map-object icon sheet.
 */
public class Assets {
    // tile position (25 px tiles); mode 0 = off the map, 1 = standing, 2 = may wander
    protected byte x;
    protected byte y;
    protected byte mode;
    // server id
    private int kind;
    // object type: the image_size.bin key and the frame in the icon sheet
    private byte faction;

    // placeUnitNearby is moving the object (through moveTo)
    private boolean settling;

    private static short tileImage = -1;

    public Assets() {
    }

    // sets the object from the server data and lists it; one on the map settles on free ground (an equal one already
    // listed stays as it is)
    public final void place(int kind, byte type, byte x, byte y, byte mode) {
        this.kind = kind;
        this.faction = type;
        this.x = x;
        this.y = y;
        this.mode = mode;
        // When addUnit keeps an equal object that is already listed, the lookup returns that one.
        // Then this copy neither settles nor marks any tiles.
        if (ImageLoader.getUnit(ImageLoader.addUnit(this)) == this && isActive()) {
            settle(false);
        }
    }

    public final byte getX() {
        return x;
    }

    public final byte getY() {
        return y;
    }

    public final boolean isActive() {
        return mode != 0;
    }

    // stands where the server puts it: only wanderers step aside from the hero
    public final boolean isFixed() {
        // Mode 0 (off the map) also counts as fixed.
        return mode != 2;
    }

    public final int getKind() {
        return kind;
    }

    public final byte getFaction() {
        return faction;
    }

    public void moveTo(byte targetX, byte targetY, boolean force) {
        stepTo(targetX, targetY, false);
    }

    // moves to a tile, or the nearest free one
    protected final void stepTo(byte targetX, byte targetY, boolean land) {
        // placeUnitNearby moves the object back through moveTo. Without this flag, that call would
        // clear the tiles and settle again, recursing.
        if (settling) {
            // placeUnitNearby moves the object to the free place it found; its tiles are not marked
            x = targetX;
            y = targetY;
            return;
        }
        // The old tiles are cleared first so that the object does not block its own new place.
        ImageLoader.clearUnitTiles(this);
        x = targetX;
        y = targetY;
        settle(land);
    }

    // moves off taken or blocked ground to the nearest free place and marks the tiles there
    private void settle(boolean land) {
        settling = true;
        ImageLoader.placeUnitNearby(this, land);
        settling = false;
        // Tiles are marked only after the final place is known.
        ImageLoader.markUnitTiles(this);
    }

    // the frame in the middle of the object's sizeX x sizeY tiles (one tile for a type with no size)
    public void draw(Graphics g, int offsetX, int offsetY) {
        TileInfo info = ImageLoader.findTileInfo(faction);
        // This centres the frame over a multi-tile object. With sizeX 3 the offset is (3-1)*25/2 =
        // 25 px, and with sizeX 2 it is 12 px.
        int px = x * 25 - offsetX + (info == null ? 0 : (info.sizeX - 1) * 25 / 2);
        int py = y * 25 - offsetY + (info == null ? 0 : (info.sizeY - 1) * 25 / 2);
        Image image = getTileImage();
        int size = GameCanvas.imageHeight(image);
        // A frame outside the sheet, a negative type or a missing sheet is drawn as a 17 px square
        // instead.
        if (image != null && faction >= 0 && faction < getFrameCount((byte) 1)) {
            // Frames are square with a side equal to the sheet height and are centred in the 25 px
            // tile, so a 21 px frame is drawn 2 px in.
            GameCanvas.drawRegion(g, image, faction * size, 0, size, size, 0, px + (25 - size) / 2, py + (25 - size) / 2, 0);
        } else {
            g.setColor(0xC08020);
            g.fillRect(px + 4, py + 4, 17, 17);
        }
    }

    // icon sheet of the map objects: one row of square frames
    public static Image getTileImage() {
        // The sheet is registered only once, and its id is kept for every later call.
        if (tileImage < 0) {
            tileImage = ImageLoader.registerImage("objects.png");
        }
        return ImageLoader.getImage(tileImage);
    }

    // frames per row when the sheet holds the given number of rows of square frames (at least 1)
    public static int getFrameCount(byte rows) {
        Image image = getTileImage();
        int height = GameCanvas.imageHeight(image);
        // For example, a sheet 200 px wide and 25 px high gives 8 frames for one row. A sheet
        // narrower than it is tall gives 1, never 0.
        if (height == 0 || GameCanvas.imageWidth(image) * rows < height) {
            return 1;
        }
        return GameCanvas.imageWidth(image) * rows / height;
    }
}
