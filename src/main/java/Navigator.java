/**
 * The screens by id (1 the map, 3 the level) and the stack of screens to go back to. It hands
 * the keys, the updates and the drawing to the screen shown.
 */
public final class Navigator
{
    private static int[] stack = new int[8];
    private static int depth;

    public static void goTo( int id )
    {
        enter( id, false );
    }

    public static void push( int id )
    {
        stack[depth++] = App.screenMode;
        enter( id, false );
    }

    // Returns to the screen below on the stack, from the level to the map, and from the map ends
    // the game.
    public static void back()
    {
        if ( depth > 0 )
            enter( stack[--depth], true );
        else if ( App.screenMode == 1 )
            Midlet.instance.destroyApp( true );
        else
            enter( 1, true );
    }

    private static void enter( int id, boolean returning )
    {
        App.screenMode = id;
        switch ( id )
        {
            case 1:
                GameBoard.initBoard( 1 );
                GameBoard.layoutBoard( 1 );
                WorldMapScreen.enterLevel( returning );
                break;
            case 3:
                if ( !returning )
                    IntArrays.restart();
                break;
            default:
                break;
        }
        queueFinished();
    }

    // The text box is closed: the screen's soft keys come back.
    public static void queueFinished()
    {
        if ( App.screenMode == 1 )
            WorldMapScreen.applyModeHints();
        else
        {
            Device.clearSoftKeys();
            Device.addSoftKey( 5 );
        }
    }

    // event 0 is a key pressed with its code, event 3 a soft key with its id.
    public static void handleKey( int event, int code )
    {
        if ( CommandQueue.isRunning() )
            CommandQueue.handleKey( event, code );
        else if ( event == 3 && code == 5 )
            back();
        else if ( App.screenMode == 1 )
            WorldMapScreen.handleInput( event, code );
        else if ( App.screenMode == 3 && event == 0 && Util.keyDirection( code ) != 0 )
        {
            int axis = code == 52 || code == 54 ? 0 : 1;
            int to = Engine.max( 0, Engine.min( ( axis == 0 ? Game.cols : Game.rows ) - 1, Game.cursor[axis] + Util.keyDirection( code ) ) );
            if ( to != Game.cursor[axis] )
            {
                Game.cursor[axis] = to;
                GameBoard.moveCursor( Game.cursor[0], Game.cursor[1] );
            }
        }
    }

    public static void update()
    {
        if ( App.screenMode == 1 )
        {
            WorldMapScreen.animate();
            GameBoard.update( 1 );
            MessagePopup.updateMessages();
        }
        else if ( App.screenMode == 3 )
            GameBoard.update( 3 );
    }

    public static void draw()
    {
        GameBoard.beginFrame();
        if ( App.screenMode == 1 )
        {
            WorldMapScreen.draw();
            GameBoard.render( 1 );
            Gfx.setColor( 0xffffff );
            MessagePopup.drawMessages();
        }
        else if ( App.screenMode == 3 )
            GameBoard.render( 3 );
        if ( CommandQueue.isRunning() )
            Buffers.draw();
        Util.drawSoftKeys( Device.softKeyCount > 0 ? Platform.getText( Device.softKeys[0] ) : null, Device.softKeyCount > 1 ? Platform.getText( Device.softKeys[1] ) : null );
    }
}
