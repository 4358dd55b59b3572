import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop: one update is 20 ms of animation time. The trial notice comes
 * first; keys then go to the screen shown as (event, code) pairs.
 */
public final class App extends Canvas implements Runnable
{
    public static App instance;
    // The screen shown: 0 before the first, then a Navigator id.
    public static int screenMode;
    static TrialNag nag;
    // The notice's menu is up.
    static boolean nagShown = true;
    private static long continuedAt;
    private int[] keys = new int[16];
    private int keyCount;
    private Thread thread;

    public App()
    {
        instance = this;
        setFullScreenMode( true );
        Gfx.width = getWidth();
        Gfx.height = getHeight();
        SaveData.load();
        nag = new TrialNag();
    }

    public void start()
    {
        thread = new Thread( this );
        thread.start();
    }

    public void stop()
    {
        thread = null;
    }

    public void run()
    {
        Thread current = Thread.currentThread();
        while ( thread == current )
        {
            long begin = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep( Engine.max( 1, 20 - (int)( System.currentTimeMillis() - begin ) ) );
            }
            catch ( InterruptedException e )
            {
            }
        }
    }

    /**
     * One update: the notice while it is up, else the keys and the screen. Once the notice's delay
     * has passed after a continue, it is told event 4 and shown again.
     */
    public void step()
    {
        int key = nextKey();
        if ( nagShown )
        {
            do
            {
                int reply = nag.poll( key );
                if ( reply != 0 )
                {
                    nagShown = false;
                    continuedAt = System.currentTimeMillis();
                    if ( screenMode == 0 )
                        Navigator.goTo( 1 );
                    return;
                }
            }
            while ( ( key = nextKey() ) != 0 );
            return;
        }
        if ( nag.waiting && nag.delayMillis > 0 && System.currentTimeMillis() - continuedAt >= nag.delayMillis )
        {
            nag.handleEvent( 4 );
            nagShown = true;
            return;
        }
        for ( ; key != 0; key = nextKey() )
        {
            if ( key == -6 || key == -7 )
            {
                int slot = key == -6 ? 0 : 1;
                if ( slot < Device.softKeyCount )
                    Navigator.handleKey( 3, Device.softKeys[slot] );
            }
            else if ( key > 0 )
                Navigator.handleKey( 0, key );
            else
            {
                // The arrows and fire act as the keys 2, 8, 4, 6 and 5.
                int action = getGameAction( key );
                int code = action == UP ? 50 : action == DOWN ? 56 : action == LEFT ? 52 : action == RIGHT ? 54 : action == FIRE ? 53 : 0;
                if ( code != 0 )
                    Navigator.handleKey( 0, code );
            }
        }
        Navigator.update();
    }

    private synchronized int nextKey()
    {
        if ( keyCount == 0 )
            return 0;
        int key = keys[0];
        System.arraycopy( keys, 1, keys, 0, --keyCount );
        return key;
    }

    protected synchronized void keyPressed( int keyCode )
    {
        if ( keyCount < keys.length )
            keys[keyCount++] = keyCode;
    }

    protected void paint( Graphics g )
    {
        Gfx.g = g;
        if ( screenMode != 0 )
            Navigator.draw();
        else
            GameBoard.beginFrame();
        if ( nagShown && Menu.shown != null )
            Menu.shown.draw();
    }
}
