/**
 * The tiles of a mode-1 level.
 */
public final class TileMode
{
    // Indexed row * cols + col.
    public static boolean[] cleared;

    public static boolean isCleared( int col, int row )
    {
        return cleared[row * Game.cols + col];
    }
}
