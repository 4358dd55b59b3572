/**
 * How far the player has come on the map.
 */
public final class Progress
{
    public static int currentLevel;
    public static int unlockedLevel;
    public static boolean resumeGame;
    public static boolean levelCompleted;
    public static int bonusCount;
    // Bit n is set once the bonus of node n is collected.
    public static int bonusCollected;

    public static boolean isBonusCollected( int node )
    {
        return ( bonusCollected >> node & 1 ) != 0;
    }
}
