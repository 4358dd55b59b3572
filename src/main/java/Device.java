import java.util.Random;

/**
 * The phone: random numbers, the game's own soft keys and the cheat setting.
 */
public final class Device
{
    private static Random random = new Random();
    // The ids that the left and the right soft key send, in the order they were added.
    public static int[] softKeys = new int[2];
    public static int softKeyCount;

    public static int random( int n )
    {
        return ( random.nextInt() >>> 1 ) % n;
    }

    public static void clearSoftKeys()
    {
        softKeyCount = 0;
    }

    public static void addSoftKey( int id )
    {
        if ( softKeyCount < softKeys.length )
            softKeys[softKeyCount++] = id;
    }

    // App property 13 set to "on" enables the cheat keys.
    public static boolean cheatsEnabled()
    {
        return "on".equals( Platform.getAppProperty( 13 ) );
    }
}
