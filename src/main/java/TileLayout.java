/**
 * Where things sit on each map tile kind (0 to 5, image ids 253 to 258): the node's anchor, and
 * the centres of the tile's marker plate and icon.
 */
public final class TileLayout
{
    public static final int[] nodeX = { 60, 90, 120, 70, 100, 130 };
    public static final int[] nodeY = { 38, 33, 29, 23, 24, 25 };
    public static final int[] markerX = nodeX;
    public static final int[] iconX = nodeX;
}
