/**
 * Stand-in for the game's string decoder. The game's texts are hidden (encoded text ids); no
 * decoder is written here, so decode passes the text on unchanged.
 */
public final class Codec
{
    public static String decode( String text )
    {
        return text;
    }
}
