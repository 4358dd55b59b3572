/*
 * Tests TrialNag, which counts launches in the one-byte record "pc" when constructed, then shows
 * menus whose action ids are checked, answers key codes in poll with a result code and reacts to
 * events 2 and 4 in handleEvent. The state it chooses depends on emulator properties 10 and 12 and
 * on the count. It also checks Platform's record and format helpers.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TrialNagTest
{
    @Before
    public void setUp()
    {
        Emu.setUp();
        // handleEvent(2) repaints the canvas.
        if ( App.instance == null )
            new App();
        // App is built only when missing, since handleEvent(2) repaints its canvas; the screen is
        // reset again afterwards, and the count record is set to 0 so each test starts with no
        // launches.
        Emu.setUp();
        GameBoard.layoutBoard( 1 );
        Platform.closeMenu();
        Platform.saveRecord( "pc", new byte[] { 0 }, 1 );
        Emu.property( 10, "http://u" );
        Emu.property( 11, null );
        Emu.property( 12, "2" );
    }

    static int[] actions()
    {
        return Menu.shown.actions;
    }

    @Test
    public void withoutProperty10TheNoticeIsOff()
    {
        Emu.property( 10, null );
        TrialNag nag = new TrialNag();
        // Without property 10, poll returns 2, no status text is set, both events are ignored and
        // no menu is shown.
        assertEquals( 2, nag.poll( 0 ) );
        assertNull( nag.getStatusText() );
        assertFalse( nag.handleEvent( 2 ) || nag.handleEvent( 4 ) );
        assertNull( Menu.shown );
    }

    @Test
    public void firstPollShowsMenu0AndOkContinues()
    {
        TrialNag nag = new TrialNag();
        // The constructor raised the count from 0 to 1; -7 keeps menu 0 open with result 0, while
        // 53 closes it with result 4.
        assertEquals( 1, Platform.loadRecord( "pc" )[0] );
        assertEquals( 0, nag.poll( 0 ) );
        assertArrayEquals( new int[] { 1, 0 }, actions() );
        assertEquals( 0, nag.poll( -7 ) );
        assertEquals( 4, nag.poll( 53 ) );
        assertNull( Menu.shown );
        assertEquals( "#40", nag.getStatusText() );
    }

    @Test
    public void event4ShowsMenu2AndEvent2GoesBackToMenu0()
    {
        TrialNag nag = new TrialNag();
        nag.poll( 0 );
        // -5 leaves the notice waiting; event 4 ends the wait and the next poll shows actions 24
        // and 5.
        nag.poll( -5 );
        assertTrue( nag.waiting );
        assertTrue( nag.handleEvent( 4 ) );
        assertFalse( nag.waiting );
        nag.poll( 0 );
        assertArrayEquals( new int[] { 24, 5 }, actions() );
        assertTrue( nag.handleEvent( 2 ) );
        nag.poll( 0 );
        assertArrayEquals( new int[] { 1, 0 }, actions() );
        assertEquals( 4, nag.poll( -6 ) );
    }

    @Test
    public void pastTheLimitOnlyTheLinkAndExitAreOffered()
    {
        // Three launches bring the count to 3, past property 12's "2", so only actions 24 and 6
        // are offered and 53 or -7 sets exiting.
        new TrialNag();
        new TrialNag();
        TrialNag nag = new TrialNag();
        assertEquals( 3, Platform.loadRecord( "pc" )[0] );
        nag.poll( 0 );
        assertArrayEquals( new int[] { 24, 6 }, actions() );
        assertEquals( "#196637", Platform.commandLabel( 24 ) );
        assertEquals( 0, nag.poll( 53 ) );
        assertTrue( nag.exiting );
        nag = new TrialNag();
        nag.poll( 0 );
        assertEquals( 0, nag.poll( -7 ) );
        assertTrue( nag.exiting );
        assertEquals( 0, nag.poll( 0 ) );
        assertTrue( nag.handleEvent( 2 ) );
        assertEquals( 1, nag.state );
        // The one-byte count stops at 127 and does not wrap under the limit.
        Platform.saveRecord( "pc", new byte[] { 127 }, 1 );
        assertEquals( 1, new TrialNag().state );
        assertEquals( 127, Platform.loadRecord( "pc" )[0] );
    }

    @Test
    public void nolinkHidesTheLink()
    {
        // With "nolink" and property 12 at "0" the count stays 0, event 4 offers actions 0 and 5,
        // and only -7 continues.
        Emu.property( 10, "nolink" );
        Emu.property( 12, "0" );
        TrialNag nag = new TrialNag();
        assertEquals( 0, Platform.loadRecord( "pc" )[0] );
        nag.handleEvent( 4 );
        nag.poll( 0 );
        assertArrayEquals( new int[] { 0, 5 }, actions() );
        assertEquals( "#24", Platform.commandLabel( 24 ) );
        assertEquals( 0, nag.poll( -6 ) + nag.poll( 53 ) );
        assertEquals( 4, nag.poll( -7 ) );
    }

    @Test
    public void recordsAndFormat()
    {
        assertNull( Platform.loadRecord( "none" ) );
        // Only the first 2 bytes are written; saving again replaces the record, and %1 is left as
        // is when no argument fills it.
        Platform.saveRecord( "t", new byte[] { 7, 8, 9 }, 2 );
        assertArrayEquals( new byte[] { 7, 8 }, Platform.loadRecord( "t" ) );
        Platform.saveRecord( "t", new byte[] { 5 }, 1 );
        assertArrayEquals( new byte[] { 5 }, Platform.loadRecord( "t" ) );
        assertEquals( "#1 3 #2 %1", Platform.format( "#1 %0 #2 %1", new String[] { "3" } ) );
    }
}
