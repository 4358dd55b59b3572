import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first start creates the canvas and starts the game; a later start is a resume,
 * which shows the trial notice again.
 */
public final class Midlet extends MIDlet
{
    public static Midlet instance;

    public Midlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if ( App.instance == null )
            Display.getDisplay( this ).setCurrent( new App() );
        else if ( App.nag.handleEvent( 2 ) )
            App.nagShown = true;
        App.instance.start();
    }

    protected void pauseApp()
    {
        App.instance.stop();
    }

    public void destroyApp( boolean unconditional )
    {
        if ( App.instance != null )
            App.instance.stop();
        notifyDestroyed();
    }

    public static void openUrl( String url )
    {
        try
        {
            instance.platformRequest( url );
        }
        catch ( Exception e )
        {
        }
    }
}
