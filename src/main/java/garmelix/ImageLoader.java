/*
 * Holds shared static state for a 50 by 50 tile map, a table of units and a cache of images, along
 * with the lookups that tie them together. Images are registered by name into parallel arrays and
 * loaded from the resource archive or the classpath, with a placeholder image when loading fails;
 * entries can be dropped and reloaded on demand. Tile infos read from a binary resource give each
 * unit its footprint offsets, looked up by the unit's faction. These footprints drive the overlap
 * and blocking checks and the setting and clearing of bit 6 on map cells. placeUnitNearby combines
 * these checks to move a unit to a nearby free cell, so it finds nothing until setMapData and
 * loadTileInfos have run.
 */
package garmelix;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import garmelix.battle.Assets;
import garmelix.battle.GameCanvas;
import garmelix.net.Logger;
import garmelix.tile.PlayerState;

public final class ImageLoader {
    /**
     * Parallel with imageNames: slot i holds the image for imageNames[i]. A slot is null after
     * clearImageCache, or holds the unknownImage placeholder when loading failed.
     */
    private static Image[] images;

    private static String[] imageNames;
    /**
     * Footprint records filled by loadTileInfos; until then every findTileInfo call returns null.
     */
    private static TileInfo[] tileInfos;
    public static int maxTurns = 10000;
    public static int unitSpacing = 2;

    public static int difficulty = 1;
    // MIDlet-Version of the JAD, set at start-up
    public static String version;
    /**
     * Unit table with null holes, filled by addUnit and grown in steps of 10.
     */
    private static Assets[] units = null;
    /**
     * Static initializers run in order, so unknownImage is still null while this call runs, and a
     * missing placeholder resource leaves it null.
     */
    private static Image unknownImage = loadImage("/garmelix/res/unknown.png");
    /**
     * One byte per cell, row-major. The low 4 bits are the tile kind and bits 4 to 6 are read as a
     * faction; bit 6 is also set on cells under a unit.
     */
    private static byte[] mapData = null;

    /**
     * Returns the table capacity, null slots included, not the number of units.
     */
    public static int getUnitCount() {
        if (units == null) {
            return 0;
        }
        return units.length;
    }

    public static Assets getUnit(int index) {
        if (index < 0) {
            return null;
        }
        if (units != null && units.length > index) {
            return units[index];
        }
        return null;
    }

    /**
     * Matches only the unit's anchor cell, not the rest of its footprint.
     */
    public static Assets getUnitAt(byte x, byte y) {
        int idx;
        if ((idx = indexOfUnitAt(x, y)) >= 0) {
            return units[idx];
        }
        return null;
    }

    public static Assets getActiveUnitAt(byte x, byte y, boolean isExpansion) {
        byte targetY = y;
        byte targetX = x;
        int idx = -1;

        // Only active units are matched, whatever the flag says
        boolean expansion = true;
        // The result is the first active unit anchored at (x, y), the same unit getUnitAt returns.
        Assets[] list = units;
        check:
        {
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i] != null && list[i].getX() == targetX && list[i].getY() == targetY && list[i].isActive() == expansion) {
                        idx = i;
                        break check;
                    }
                }
            }
        }
        if (idx < 0) {
            return null;
        }
        return units[idx];
    }

    /**
     * Looks up by kind and faction, not identity. It can return the slot of another active unit
     * with the same pair, and gives -1 when the matching unit is inactive.
     */
    public static int indexOfUnit(Assets asset) {
        if (asset == null) {
            return -1;
        }
        return indexOfActiveUnit(asset.getKind(), asset.getFaction());
    }

    public static int indexOfActiveUnit(int kind, byte faction) {
        if (units == null) {
            return -1;
        }
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && units[idx].getKind() == kind && units[idx].getFaction() == faction && units[idx].isActive()) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Unlike indexOfActiveUnit, inactive units also match.
     */
    public static int indexOfUnitByKind(int kind, byte faction) {
        if (units == null) {
            return -1;
        }
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && units[idx].getKind() == kind && units[idx].getFaction() == faction) {
                return idx;
            }
        }
        return -1;
    }

    public static int indexOfUnitAt(byte x, byte y) {
        if (units == null || units.length == 0) {
            return -1;
        }
        for (int idx = 0; idx < units.length; idx++) {
            Assets asset;
            if ((asset = units[idx]) != null && asset.getX() == x && asset.getY() == y && asset.isActive()) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Keeps at most one entry per kind and faction pair. If such an entry exists, its slot is
     * returned and the new asset is not stored.
     */
    public static int addUnit(Assets asset) {
        if (asset == null) {
            return -1;
        }

        if (units == null) {
            units = new Assets[10];
        }

        int freeSlot = -1;

        // Return the slot of an equal unit, else remember the first free slot
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && units[idx].getKind() == asset.getKind() && units[idx].getFaction() == asset.getFaction()) {
                return idx;
            }
            if (units[idx] == null && freeSlot < 0) {
                freeSlot = idx;
            }
        }

        // Grow the table when no slot is free
        if (freeSlot < 0) {
            // Example: a full table of 10 grows to 20 and the asset lands in slot 10.
            Assets[] newArray = new Assets[units.length + 10];
            System.arraycopy(units, 0, newArray, 0, units.length);
            freeSlot = units.length;
            units = newArray;
        }
        units[freeSlot] = asset;
        return freeSlot;
    }

    /**
     * Out-of-range indexes and empty slots are ignored.
     */
    private static void removeUnitAt(int idx) {
        if (units == null || units.length == 0) {
            return;
        }

        if (idx < 0 || idx >= units.length || units[idx] == null) {
            return;
        }

        // Clearing bit 6 first keeps the old footprint from staying unwalkable once the reference
        // is dropped.
        clearUnitTiles(units[idx]);
        units[idx] = null;
    }

    /**
     * Only the first matching slot is removed, active or not. When nothing matches, -1 is passed
     * on, and removeUnitAt ignores it.
     */
    public static void removeUnitByKind(int kind, byte faction) {
        if (units == null) {
            return;
        }

        int targetIdx = -1;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && units[idx].getKind() == kind && units[idx].getFaction() == faction) {
                targetIdx = idx;
                break;
            }
        }

        removeUnitAt(targetIdx);
    }

    public static final void removeAllUnits() {
        if (units == null || units.length == 0) {
            return;
        }

        for (short counter = 0; counter < units.length; counter++) {
            Assets unit = units[counter];

            if (units == null || unit == null) {
                continue;
            }

            int targetIdx = -1;
            // The inner scan finds the slot holding this same object, which is the current slot
            // unless the object also sits in an earlier one. Each removal clears that unit's
            // footprint flags.
            for (int idx = 0; idx < units.length; idx++) {
                if (units[idx] == unit) {
                    targetIdx = idx;
                    break;
                }
            }

            removeUnitAt(targetIdx);
        }
    }

    /**
     * Tests every footprint cell of self placed at (x, y) against every footprint cell of each
     * other active unit at its current position, and returns the first unit sharing a cell.
     * Footprints are looked up by faction on both sides.
     */
    private static Assets findOverlappingUnit(Assets self, byte x, byte y) {
        if (self == null) {
            return null;
        }
        if (units == null) {
            return null;
        }
        TileInfo selfTile = findTileInfo(self.getFaction());
        if (selfTile == null) {
            return null;
        }
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] == null || units[idx] == self || !units[idx].isActive()) {
                continue;
            }
            TileInfo otherTile = findTileInfo(units[idx].getFaction());
            if (otherTile == null) {
                continue;
            }
            for (byte i = 0; i < selfTile.offsetCount; i++) {
                for (byte j = 0; j < otherTile.offsetCount; j++) {
                    if (x + selfTile.offsets[i][0] == units[idx].getX() + otherTile.offsets[j][0] && y + selfTile.offsets[i][1] == units[idx].getY() + otherTile.offsets[j][1]) {
                        return units[idx];
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot is blocked when there is no map or no tile info, or when any footprint cell has
     * nonzero faction bits or an empty kind.
     */
    private static boolean isUnitBlocked(Assets asset, byte x, byte y) {
        if (asset == null) {
            return false;
        }
        if (!hasMapData()) {
            return true;
        }
        TileInfo tileInfo = findTileInfo(asset.getFaction());
        if (tileInfo == null) {
            return true;
        }
        for (byte i = 0; i < tileInfo.offsetCount; i++) {
            // Off-map cells read as 0, an empty kind, so a footprint that leaves the map is
            // blocked. A marked cell has bit 6 set, which gives a faction of at least 4, so it
            // blocks too.
            byte tileKind = (getTile((byte) (x + tileInfo.offsets[i][0]), (byte) (y + tileInfo.offsets[i][1]))),
                    faction = (byte) ((tileKind & 0x70) >> 4);
            if (faction > 0 || isEmptyTile(tileKind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any footprint cell at (x, y) lands on the current player's cell. Fixed units, and
     * any unit when there is no current player, never touch.
     */
    private static boolean touchesPlayer(Assets asset, byte x, byte y) {
        if (asset == null) {
            return false;
        }
        if (PlayerState.current == null || asset.isFixed()) {
            return false;
        }
        TileInfo tileInfo = findTileInfo(asset.getFaction());
        for (byte i = 0; i < tileInfo.offsetCount; i++) {
            if (x + tileInfo.offsets[i][0] == PlayerState.current.getX() && y + tileInfo.offsets[i][1] == PlayerState.current.getY()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts exactly 50 * 50 = 2500 bytes. The array itself is kept, so later writes by the
     * caller show up in the map.
     */
    public static synchronized boolean setMapData(byte[] data) {
        if (data == null || data.length != 2500) {
            return false;
        }
        mapData = data;
        return true;
    }

    public static boolean hasMapData() {
        return mapData != null;
    }

    /**
     * Units are dropped along with the map, but tile infos and images are kept.
     */
    public static synchronized void clearMap() {
        mapData = null;
        units = null;
    }

    public static int getMapDataSize() {
        return 50 * 50;
    }

    public static boolean isInsideMap(short x, short y) {
        return x >= 0 && x < (short) 50 && y >= 0 && y < (short) 50;
    }

    public static byte getTile(short x, short y) {
        if (!hasMapData() || !isInsideMap(x, y)) {
            return (byte) 0x0;
        }
        // Row-major index: cell (3, 2) is byte 2 * 50 + 3 = 103.
        return mapData[y * (short) 50 + x];
    }

    /**
     * Bounds are checked against the array length rather than map coordinates.
     */
    public static byte getTileByIndex(int idx) {
        if (mapData == null || idx < 0 || idx >= mapData.length) {
            return (byte) 0x0;
        }
        return mapData[idx];
    }

    private static void setTile(byte x, byte y, byte value) {
        if (!hasMapData() || !isInsideMap(x, y)) {
            return;
        }
        mapData[y * 50 + x] = value;
    }

    /**
     * Clears bit 6 only, keeping the kind and other bits.
     */
    public static void clearTileFlag(byte x, byte y) {
        if (!hasMapData() || !isInsideMap(x, y)) {
            return;
        }
        setTile(x, y, (byte) (getTile(x, y) & ~(1 << 6)));
    }

    public static void clearUnitTiles(Assets asset) {
        if (asset == null) {
            return;
        }
        TileInfo tileInfo;
        if ((tileInfo = findTileInfo(asset.getFaction())) == null) {
            return;
        }
        if (tileInfo.offsetCount <= 0) {
            return;
        }
        for (byte i = 0; i < tileInfo.offsetCount; i++) {
            clearTileFlag((byte) (asset.getX() + tileInfo.offsets[i][0]), (byte) (asset.getY() + tileInfo.offsets[i][1]));
        }
    }

    public static void markUnitTiles(Assets asset) {
        if (asset == null) {
            return;
        }
        TileInfo tileInfo;
        if ((tileInfo = findTileInfo(asset.getFaction())) == null) {
            return;
        }
        if (tileInfo.offsetCount <= 0) {
            return;
        }
        for (byte i = 0; i < tileInfo.offsetCount; i++) {
            byte x = (byte) (asset.getX() + tileInfo.offsets[i][0]),
                    y = (byte) (asset.getY() + tileInfo.offsets[i][1]);
            // Off-map cells are skipped, so a footprint at the edge marks only its on-map part.
            if (!hasMapData() || !isInsideMap(x, y)) {
                continue;
            }
            setTile(x, y, (byte) (getTile(x, y) | (1 << 6)));
        }
    }

    public static byte getTileKind(byte tileVal) {
        return (byte) (tileVal & 0xF);
    }

    /**
     * Three bits, 0 to 7; bit 6 is both the top of this field and the unit flag.
     */
    public static byte getTileFaction(byte tileVal) {
        return (byte) ((tileVal & 0x70) >> 4);
    }

    public static boolean isEmptyTile(byte tileVal) {
        return (byte) (tileVal & 0x0F) == 0;
    }

    /**
     * Kind 0 is treated as 10, so empty tiles are not walkable. Kinds 1, 6, 7, 8 and 10, and any
     * cell with bit 6 set, are not walkable either. Example: 0x42 has kind 2 but bit 6 set, so it
     * gives false.
     */
    public static boolean isWalkable(byte tileVal) {
        byte kind;
        if ((kind = getTileKind(tileVal)) == 0) {
            kind = 10;
        }
        return kind != 8 && kind != 6 && kind != 10 && kind != 1 && kind != 7 && (tileVal & (1 << 6)) != (1 << 6);
    }

    /**
     * Off-map cells count as not walkable, and so does every cell when there is no map.
     */
    private static boolean isWalkableAt(byte x, byte y) {
        if (!hasMapData() || !isInsideMap(x, y)) {
            return false;
        }
        return isWalkable(getTile(x, y));
    }

    /**
     * Returns the slot index for name, loading the image if needed, or -1 for a null name; both
     * arrays start with 5 slots.
     */
    public static short registerImage(String name) {

        if (name == null) {
            return -1;
        }

        if (images == null) {
            images = new Image[5];
            imageNames = new String[5];
        }

        synchronized (Main2.instance) {
            short idx = 0;
            // The scan stops at the first empty name slot. A matching name whose image is still
            // the placeholder is passed over, so the name is loaded again into a new slot. A slot
            // emptied by clearImageCache still matches, and getImage reloads it later.
            while (idx < imageNames.length && imageNames[idx] != null) {
                if (imageNames[idx].equals(name) && images[idx] != unknownImage) {
                    return idx;
                }
                idx++;
            }
            // With no empty slot, both arrays grow by 5 and the first new slot is used, which
            // keeps the two arrays the same length.
            if (idx >= imageNames.length) {
                idx = (short) images.length;

                Image[] tmpArr1 = new Image[images.length + 5];
                System.arraycopy(images, 0, tmpArr1, 0, images.length);
                images = tmpArr1;

                String[] tmpArr2 = new String[imageNames.length + 5];
                System.arraycopy(imageNames, 0, tmpArr2, 0, imageNames.length);
                imageNames = tmpArr2;
            }

            // The archive is tried first; otherwise the image is read from the classpath under
            // /garmelix/res/.
            if (Main2.instance.archive.indexOf(name) >= 0) {
                images[idx] = GameCanvas.decodeImage(Main2.instance.archive.readBytes(name));
            } else {
                images[idx] = loadImage(new StringBuffer("/garmelix/res/").append(name).toString());
            }

            if (images[idx] == null) {
                images[idx] = unknownImage;
            }
            imageNames[idx] = name;
            return idx;
        }
    }

    /**
     * Any failure, including a missing resource, yields the placeholder.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return unknownImage;
        }
    }

    /**
     * Reads image_size.bin: a count byte, then for each record kind, sizeX, sizeY, flags,
     * offsetCount, offsetCount (dx, dy) pairs, a length byte and that many extra bytes. Example: a
     * record with 2 offsets and no extra data takes 5 + 4 + 1 = 10 bytes.
     */
    public static void loadTileInfos() {
        InputStream is;
        if ((is = Main2.instance.getClass().getResourceAsStream("/garmelix/res/image_size.bin")) == null) {
            return;
        }
        try {
            byte[] data;
            try {
                data = Main2.readAll(is);
            } finally {
                // The stream is closed before parsing, even when reading fails.
                is.close();
            }

            if (data == null || data.length == 0) {
                return;
            }

            // The count is a signed byte, so at most 127 records fit; a negative count throws, and
            // the error is only logged.
            byte count = data[0];
            tileInfos = new TileInfo[count];

            int cursor = 1;
            for (byte i = 0; i < count; i++) {

                TileInfo tileInfo = new TileInfo();

                tileInfo.kind = data[cursor++];
                tileInfo.sizeX = data[cursor++];
                tileInfo.sizeY = data[cursor++];
                tileInfo.flags = data[cursor++];

                tileInfo.offsetCount = data[cursor++];
                if (tileInfo.offsetCount > 0) {
                    byte cursor2 = 0;
                    tileInfo.offsets = new byte[tileInfo.offsetCount][2];
                    for (byte j = 0; j < tileInfo.offsetCount; j++) {
                        tileInfo.offsets[cursor2][0] = data[cursor++];
                        tileInfo.offsets[cursor2][1] = data[cursor++];
                        cursor2++;
                    }
                }

                byte extraLen;
                if ((extraLen = data[cursor++]) > 0) {
                    tileInfo.extraData = new byte[extraLen];
                    for (int k = 0; k < extraLen; k++) {
                        tileInfo.extraData[k] = data[cursor++];
                    }
                }

                tileInfos[i] = tileInfo;
            }
        } catch (Exception e) {
            // Truncated data ends up here. Records parsed before the break stay in tileInfos and
            // the remaining slots stay null.
            Logger.log(e.getMessage());
        }
    }

    /**
     * Linear scan that returns the first record whose kind equals the argument; callers in this
     * class pass a unit's faction.
     */
    public static TileInfo findTileInfo(byte kind) {
        if (tileInfos == null || tileInfos.length == 0) {
            return null;
        }
        for (byte idx = 0; idx < tileInfos.length; idx++) {
            if (tileInfos[idx] != null && tileInfos[idx].kind == kind) {
                return tileInfos[idx];
            }
        }
        return null;
    }

    /**
     * Names are kept, so getImage reloads each image the next time it is asked for.
     */
    public static void clearImageCache() {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }


    public static Image getImage(short idx) {
        try {
            if (images == null) {
                return null;
            }
            if (idx < 0) {
                return null;
            }
            if (idx >= images.length) {
                return null;
            }

            // Null or placeholder slots are retried on every call; a failed archive decode leaves
            // the slot unchanged.
            if (images[idx] == null || images[idx] == unknownImage) {
                if (Main2.instance.archive.indexOf(imageNames[idx]) < 0) {
                    images[idx] = loadImage(new StringBuffer("/garmelix/res/").append(imageNames[idx]).toString());
                } else {
                    Image img;
                    if ((img = GameCanvas.decodeImage(Main2.instance.archive.readBytes(imageNames[idx]))) != null) {
                        images[idx] = img;
                    }
                }
            }
            return images[idx];
        } catch (Exception e) {
            // Any exception is logged with the index, and null is returned.
            Logger.log(new StringBuffer("getImage (").append(idx).append(") ").append(e).toString());
        }
        return null;
    }

    public static String describeImageCache() {
        return new StringBuffer("length: ").append(String.valueOf(images.length)).toString();
    }

    private static byte[] unitMargins;

    /**
     * The file is loaded once. A missing or unreadable file leaves an empty array, so later calls
     * return the default 14 without retrying.
     */
    public static final byte getUnitMargin(byte kind, int itemIdx) {
        if (unitMargins == null) {
            try {
                InputStream is;
                if ((is = Main2.instance.getClass().getResourceAsStream("/garmelix/res/units_margin.bin")) == null) {
                    unitMargins = new byte[0];
                    return 14;
                }
                try {
                    unitMargins = Main2.readAll(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                Logger.log(e);
                unitMargins = new byte[0];
            }
        }
        int cursor;
        // Five bytes per kind, starting at kind 1. For example, kind 3, item 2 reads byte (3 - 1)
        // * 5 + 2 = 12; indexes past the end give 14.
        if ((cursor = (kind - 1) * 5 + itemIdx) >= unitMargins.length) {
            return 14;
        }
        return unitMargins[cursor];
    }

    /**
     * The unit stays where it is when its current spot passes every check; preferLand also
     * requires a walkable anchor cell.
     */
    public static void placeUnitNearby(Assets asset, boolean preferLand) {
        if (asset == null) return;

        byte baseX = asset.getX(), baseY = asset.getY();
        byte radius = 1;

        // While the current spot is taken, search squares of growing radius (up to 20)
        while (findOverlappingUnit(asset, baseX, baseY) != null || isUnitBlocked(asset, baseX, baseY) || touchesPlayer(asset, baseX, baseY) || (preferLand && !isWalkableAt(baseX, baseY))) {

            // Each pass rescans the whole square of side 2 * radius + 1, inner cells included,
            // with x outer and y inner, starting at (baseX - radius, baseY - radius); radius 1
            // tests 9 cells.
            for (byte ox = (byte) (baseX - radius); ox <= baseX + radius; ox++) {
                if (ox < 0 || ox >= 50) {
                    continue;
                }
                for (byte oy = (byte) (baseY - radius); oy <= baseY + radius; oy++) {
                    if (oy < 0 || oy >= 50) {
                        continue;
                    }
                    if (findOverlappingUnit(asset, ox, oy) != null || isUnitBlocked(asset, ox, oy) || touchesPlayer(asset, ox, oy) || (preferLand && !isWalkableAt(ox, oy))) {
                        continue;
                    }
                    // First free spot found: move the unit there
                    asset.moveTo(ox, oy, false);
                    return;
                }
            }
            // If no free cell turns up by radius 20, the unit is left unmoved.
            if (++radius > 20) {
                break;
            }
        }
    }

    /**
     * The byte is sign-extended to int, so the masked value is -128 exactly when the byte is
     * negative: 0x90 gives true, 0x10 gives false.
     */
    public static final boolean isHighBitSet(byte value) {
        return (value & ~0x7f) == -128;
    }

    /**
     * Out-of-range indexes get a fixed error text rather than null.
     */
    public static String getImageName(int index) {
        if (index >= 0 && index < imageNames.length) {
            return imageNames[index];
        }
        return "ERROR GlobalStorage.get_image_files()";
    }

}
