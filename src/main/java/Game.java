/**
 * The level being played, as the views read it. The puzzle rules that change it are not here.
 */
public final class Game
{
    public static int mode;
    public static int cols;
    public static int rows;
    // The number of unit types of the level; cells hold 0 (empty) or a type from 1 on.
    public static int types;
    public static int[][] cells;
    public static int[] cursor = new int[2];
    public static int lives;
    public static int phase;
    // Indexed row * cols + col.
    public static boolean[] markedCells;

    public static int getPhase()
    {
        return phase;
    }
}
