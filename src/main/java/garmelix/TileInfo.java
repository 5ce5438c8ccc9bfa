/*
 * Per-kind footprint record filled by ImageLoader.loadTileInfos with sizes, flags, cell offsets
 * and extra bytes.
 */
package garmelix;

public final class TileInfo {
    public byte kind;
    public byte sizeX;
    public byte sizeY;
    public byte flags;
    public byte offsetCount;
    public byte[][] offsets;
    public byte[] extraData;
}
