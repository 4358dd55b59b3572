import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * Effects of the game: sparkles spread over a rectangle, and the game's two tunes.
 */
public final class Effects
{
    private static final byte[][] tunes = {
        { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 60, 8, 64, 8, 67, 8, 72, 16 },
        { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 72, 8, 67, 8, 64, 8, 60, 16 } };
    private static Player player;

    /**
     * Puts sparkles (effect 18) into GameBoard's effects every dx and dy over the rectangle,
     * starting one after another so that the last one ends after duration ms.
     */
    public static void spawn( int duration, int[] rect, int dx, int dy )
    {
        dx = Engine.max( 1, dx );
        dy = Engine.max( 1, dy );
        int count = ( ( rect[2] - 1 ) / dx + 1 ) * ( ( rect[3] - 1 ) / dy + 1 );
        int spread = Engine.max( 0, duration - Anim.animationData[18 * 4 + 1] * Anim.animationData[18 * 4 + 2] );
        int size = Gfx.spriteWidth( Anim.spriteOf( 18 ) );
        int index = 0;
        for ( int y = 0; y < rect[3]; y += dy )
            for ( int x = 0; x < rect[2]; x += dx, ++index )
                GameBoard.addEffect( 18, rect[0] + x - ( size >> 1 ), rect[1] + y - ( size >> 1 ), -( spread * index / Engine.max( 1, count - 1 ) ) );
    }

    // Plays tune id, over and over when loop is set; a player that the phone lacks plays nothing.
    public static void start( int id, boolean loop )
    {
        try
        {
            if ( player != null )
                player.close();
            player = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR );
            if ( player != null )
            {
                player.realize();
                ( (ToneControl)player.getControl( "ToneControl" ) ).setSequence( tunes[id] );
                player.setLoopCount( loop ? -1 : 1 );
                player.start();
            }
        }
        catch ( Exception e )
        {
        }
    }
}
