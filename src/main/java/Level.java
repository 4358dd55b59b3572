/**
 * The state of the current level.
 */
public final class Level
{
    public static boolean active;
    public static boolean completed;

    // The rows of a mode-0 board that lie below its side buttons.
    public static int getBottomRows()
    {
        return 2;
    }
}
