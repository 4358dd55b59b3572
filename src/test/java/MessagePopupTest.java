/*
 * Tests the message popup queue: enqueued messages wait until an update, are shown one at a time
 * for a number of updates, are wrapped to the screen's width and drawn centred, and clearing drops
 * only the message being shown. setUp resets the screen and board layout and drains the shared
 * static queue, so each test starts with nothing shown. shown reads the private visible list by
 * reflection; each entry's element 0 is the String array of lines.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MessagePopupTest
{
    @Before
    public void setUp()
    {
        Emu.setUp();
        GameBoard.initBoard( 1 );
        GameBoard.layoutBoard( 1 );
        // Drops what earlier tests left in the queue.
        for ( MessagePopup.updateMessages(); MessagePopup.hasActiveMessages(); MessagePopup.updateMessages() )
            MessagePopup.clearMessages();
        MessagePopup.resetElapsed();
    }

    // The lines of the message shown, or null.
    static String[] shown() throws Exception
    {
        java.lang.reflect.Field field = MessagePopup.class.getDeclaredField( "msgVisible" );
        field.setAccessible( true );
        Object[] list = (Object[])field.get( null );
        return Engine.size( list ) > 0 ? (String[])( (Object[])Engine.get( list, 0 ) )[0] : null;
    }

    static void update( int times )
    {
        for ( int i = 0; i < times; ++i )
            MessagePopup.updateMessages();
    }

    @Test
    public void messagesShowOneAtATimeFor1500To2000Ms() throws Exception
    {
        // The backslash-n pair in the text splits it into two lines; the first message is shown
        // through 76 updates and gone on the 77th, and the second appears one update later and
        // lasts 101 updates.
        MessagePopup.enqueueMessage( "#1\\n#2", 10 );
        MessagePopup.enqueueMessage( "#3 #4", 1000 );
        assertNull( shown() );
        update( 1 );
        assertArrayEquals( new String[] { "#1", "#2" }, shown() );
        update( 75 );
        assertEquals( "#1", shown()[0] );
        update( 1 );
        assertNull( shown() );
        update( 1 );
        assertEquals( "#3 #4", shown()[0] );
        update( 100 );
        assertNotNull( shown() );
        update( 1 );
        assertNull( shown() );
    }

    @Test
    public void messageWrapsToTheScreenAndIsDrawnCentred() throws Exception
    {
        String text = "";
        for ( int i = 0; i < 30; ++i )
            text += "#" + i + " ";
        MessagePopup.enqueueMessage( text, 10 );
        update( 1 );
        String[] lines = shown();
        assertTrue( lines.length > 2 );
        for ( int i = 0; i < lines.length; ++i )
            assertTrue( Gfx.textWidth( 1, lines[i] ) <= 240 - 2 * 19 );
        // After drawing, the bounding box of non-white pixels is found; left plus right near 240
        // means it is centred across the screen, and top plus bottom near 160 puts its middle near
        // row 80.
        Gfx.setColor( 0 );
        MessagePopup.drawMessages();
        int left = 240, right = 0, top = 320, bottom = 0;
        for ( int y = 0; y < 320; ++y )
            for ( int x = 0; x < 240; ++x )
                if ( Emu.pixel( x, y ) != 0xffffff )
                {
                    left = Math.min( left, x );
                    right = Math.max( right, x );
                    top = Math.min( top, y );
                    bottom = Math.max( bottom, y );
                }
        assertEquals( 240, left + right, 4 );
        assertEquals( 160, top + bottom, 12 );
    }

    @Test
    public void clearMessagesKeepsTheQueue() throws Exception
    {
        MessagePopup.enqueueMessage( "#1", 10 );
        MessagePopup.enqueueMessage( "#2", 10 );
        update( 1 );
        // Clearing hides only the current message; the next update shows the queued one.
        MessagePopup.clearMessages();
        assertNull( shown() );
        update( 1 );
        assertEquals( "#2", shown()[0] );
    }

    @Test
    public void wrapTextBreaksAtWordsLinesAndLongWords()
    {
        // The width fits "#12 #34" exactly, so the third word wraps, a blank line survives as an
        // empty string, and a word too long for the width is broken across lines.
        int width = Gfx.textWidth( 1, "#12 #34" );
        assertArrayEquals( new String[] { "#12 #34", "#56" }, Util.wrapText( "#12 #34 #56", 1, width ) );
        assertArrayEquals( new String[] { "#1", "", "#2" }, Util.wrapText( "#1\n\n#2", 1, width ) );
        String[] lines = Util.wrapText( "#1 #123456789012", 1, width );
        assertEquals( "#1", lines[0] );
        assertEquals( "#1#123456789012", String.join( "", lines ) );
        // The broken line holds as many characters as fit: one more would go past the width.
        assertTrue( Gfx.textWidth( 1, lines[1] ) <= width && Gfx.textWidth( 1, lines[1] + lines[2].charAt( 0 ) ) > width );
    }
}
