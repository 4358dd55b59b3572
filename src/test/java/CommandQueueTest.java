/*
 * Drives CommandQueue through its key handling and Navigator's drawing, reading the private text
 * box by reflection to see which id is open. Each test starts on a fresh board on screen 12 with
 * an empty queue, enqueues ids and sends events as handleKey takes them: event 0 with a key code,
 * event 3 with a soft key id. Texts compare as the "#" plus id placeholders that Platform.getText
 * builds.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CommandQueueTest
{
    @Before
    public void setUp()
    {
        Emu.setUp();
        GameBoard.initBoard( 1 );
        GameBoard.layoutBoard( 1 );
        CommandQueue.reset();
        // 12 is neither the map (1) nor the level (3), so a queue ending here gives back only the
        // soft key 5 that queueFinished sets.
        App.screenMode = 12;
    }

    // The queue's text box: { lines, bounds, scroll, saved }.
    static Object[] box() throws Exception
    {
        java.lang.reflect.Field field = CommandQueue.class.getDeclaredField( "textBox" );
        field.setAccessible( true );
        return (Object[])field.get( null );
    }

    static String text() throws Exception
    {
        // Joins the wrapped lines with nothing between, so a placeholder broken over several lines
        // still compares whole.
        return String.join( "", (String[])box()[0] );
    }

    static void key( int event, int code )
    {
        CommandQueue.handleKey( event, code );
    }

    @Test
    public void boxShowsEachIdInTheMiddleBandUntilConfirmed() throws Exception
    {
        // After #8 the next text is #9, so the 0 and the 10 after it never open.
        CommandQueue.enqueueAll( new int[] { 5, 6, 7, 8, 0, 10 } );
        CommandQueue.enqueue( 9 );
        assertEquals( "#5", text() );
        assertArrayEquals( new int[] { 1, 1 }, new int[] { Device.softKeyCount, Device.softKeys[0] } );
        Navigator.draw();
        // The box fills the middle band of the screen; rows near the top and bottom stay black.
        assertEquals( 0x102030, Emu.pixel( 120, 160 ) );
        assertEquals( 0, Emu.pixel( 120, 30 ) | Emu.pixel( 120, 290 ) );
        // Key 2 scrolls up, but a text that fits has nowhere to go, so the same id stays open.
        key( 0, 50 );
        assertEquals( "#5", text() );
        // Key 5 and soft keys 0, 1 and 2 each confirm the open text and open the next.
        int[] confirms = { 0, 53, 3, 0, 3, 1, 3, 2 };
        for ( int i = 0; i < 8; i += 2 )
        {
            key( confirms[i], confirms[i + 1] );
            assertEquals( "#" + ( 6 + i / 2 ), text() );
        }
        // Soft key 19 ends the queue without changing screens, and the next draw leaves the middle
        // black.
        key( 3, 19 );
        assertFalse( CommandQueue.isRunning() );
        assertEquals( 12, App.screenMode );
        Navigator.draw();
        assertEquals( 0, Emu.pixel( 120, 160 ) );
    }

    @Test
    public void id18EndsTheWholeQueue()
    {
        // Confirming 18 ends the whole queue, so 5 never opens and the screen's soft key 5
        // returns.
        CommandQueue.enqueueAll( new int[] { 18, 5 } );
        key( 0, 53 );
        assertFalse( CommandQueue.isRunning() );
        assertEquals( 5, Device.softKeys[0] );
    }

    @Test
    public void backIdsGoBackPastTheirEnd() throws Exception
    {
        App.screenMode = 3;
        // Pushing 12 over 3 leaves 3 on Navigator's stack for the back ids to return to.
        Navigator.push( 12 );
        CommandQueue.enqueueAll( new int[] { 44, 53 } );
        key( 0, 53 );
        assertEquals( "#53", text() );
        assertEquals( 12, App.screenMode );
        key( 3, 0 );
        assertEquals( 3, App.screenMode );
    }

    @Test
    public void questionYesPushesScreen12AndNoGoesBack()
    {
        App.screenMode = 3;
        CommandQueue.enqueue( 54 );
        assertArrayEquals( new int[] { 2, 7, 2 }, new int[] { Device.softKeys[0], Device.softKeys[1], Device.softKeyCount } );
        // Soft key 0 is not one of the two offered, so the question stays open.
        key( 3, 0 );
        assertTrue( CommandQueue.isRunning() );
        key( 3, 2 );
        assertEquals( 12, App.screenMode );
        CommandQueue.enqueue( 55 );
        key( 3, 7 );
        assertEquals( 3, App.screenMode );
        CommandQueue.enqueue( 55 );
        // Key 5 answers as soft key 2 does; the back that follows shows 12 was pushed over 3.
        key( 0, 53 );
        assertEquals( 12, App.screenMode );
        Navigator.back();
        assertEquals( 3, App.screenMode );
    }

    @Test
    public void id77GoesToTheLevelOrRestartsIt()
    {
        Progress.currentLevel = 4;
        Level.completed = true;
        CommandQueue.enqueue( 77 );
        key( 0, 53 );
        assertEquals( 3, App.screenMode );
        App.screenMode = 12;
        Game.cols = 0;
        CommandQueue.enqueue( 77 );
        // Soft key 2 stays on 12 but sets cols to 8 and marks the level active; soft key 7 below
        // does neither.
        key( 3, 2 );
        assertArrayEquals( new int[] { 12, 8 }, new int[] { App.screenMode, Game.cols } );
        assertTrue( Level.active );
        Level.active = false;
        CommandQueue.enqueue( 77 );
        key( 3, 7 );
        assertFalse( CommandQueue.isRunning() || Level.active );
    }

    @Test
    public void flagsOfShownIdsSurviveWriteAndRead()
    {
        CommandQueue.clearFlags();
        CommandQueue.enqueueAll( new int[] { 25, 35, 13, 18 } );
        // An id is flagged when its text opens: 25 at once, 35 only after a confirm.
        assertTrue( CommandQueue.isFlagA( 25 ) );
        assertFalse( CommandQueue.isFlagA( 35 ) );
        for ( int i = 0; i < 3; ++i )
            key( 0, 53 );
        Object[] buffer = Engine.createBuffer( new byte[8] );
        CommandQueue.writeFlags( buffer );
        CommandQueue.clearFlags();
        assertFalse( CommandQueue.isFlagA( 25 ) || CommandQueue.isFlagB( 18 ) );
        ( (int[])buffer[1] )[0] = 0;
        CommandQueue.readFlags( buffer );
        assertTrue( CommandQueue.isFlagA( 25 ) && CommandQueue.isFlagA( 35 ) && CommandQueue.isFlagB( 13 ) && CommandQueue.isFlagB( 18 ) );
        assertFalse( CommandQueue.isFlagA( 30 ) || CommandQueue.isFlagB( 15 ) );
    }

    @Test
    public void longTextScrollsAndSaveStateKeepsTheBox() throws Exception
    {
        // A screen 20 wide makes the placeholder wrap over many lines; the board is laid out again
        // for that size.
        Gfx.width = 20;
        Gfx.height = 70;
        GameBoard.layoutBoard( 1 );
        CommandQueue.enqueueAll( new int[] { 1234567890, 5 } );
        String[] lines = (String[])box()[0];
        assertEquals( "#1234567890", text() );
        // Held by reference, so it shows each later scroll.
        int[] scroll = (int[])box()[2];
        key( 0, 50 );
        assertEquals( 0, scroll[0] );
        for ( int i = 0; i < 9; ++i )
            key( 0, 56 );
        assertEquals( lines.length - 2, scroll[0] );
        key( 0, 50 );
        assertEquals( lines.length - 3, scroll[0] );
        // The saved box comes back with its text and scroll position after #5 has been opened.
        CommandQueue.saveState();
        key( 0, 53 );
        assertEquals( "#5", text() );
        CommandQueue.restoreState();
        assertEquals( "#1234567890", text() );
        assertEquals( lines.length - 3, scroll[0] );
        // Puts the screen back to 240 by 320 and lays the board out again.
        setUp();
    }

    @Test
    public void randomSignGivesOneAndMinusOne()
    {
        int seen = 0;
        for ( int i = 0; i < 200; ++i )
            seen |= 1 << FlagUtil.randomSign() + 1;
        assertEquals( 5, seen );
    }
}
