/*
 * Rectangle test for one list slot: it stores the top-left corner plus the group and index of the
 * slot it stands for, and contains reports whether a point lies inside.
 */
package garmelix.hero;

public final class HitArea {

    private int left;
    private int top;
    private int width;
    private int height;
    public byte group;
    public short index;

    public HitArea(int x, int y, int width, int height, byte group, short index) {
        this.left = x;
        this.top = y;
        // every area uses the fixed slot size, whatever size is passed in
        this.width = 29;
        this.height = 27;
        this.group = group;
        this.index = index;
    }

    /**
     * Edges count as inside, so an area at x 16 matches x from 16 through 45.
     */
    public final boolean contains(int px, int py) {
        if (px >= left && px <= left + width
                && py >= top && py <= top + height) {
            return true;
        }
        return false;
    }
}
