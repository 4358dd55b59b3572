import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The start as a player meets it: App driven by phone key codes, one step per key, through the
 * notice, the map, a level and back. Ending the MIDlet (exit, back on the map) is left out: it
 * destroys the shared emulator's MIDlet context.
 */
public class StartTest
{
    private static App app;

    @Before
    public void setUp()
    {
        Emu.setUp();
        for ( String name : new String[] { "save", "pc" } )
            try
            {
                RecordStore.deleteRecordStore( name );
            }
            catch ( Exception e )
            {
            }
        for ( int id = 10; id <= 13; ++id )
            Emu.property( id, null );
        App.screenMode = 0;
        App.nagShown = true;
        Menu.shown = null;
        CommandQueue.reset();
        CommandQueue.clearFlags();
        Progress.currentLevel = Progress.unlockedLevel = Progress.bonusCount = Progress.bonusCollected = 0;
        Progress.levelCompleted = false;
    }

    // A launch with the notice off: the first step enters the map.
    private static void launch()
    {
        app = new App();
        app.step();
    }

    private static void keys( int... codes )
    {
        for ( int code : codes )
        {
            app.keyPressed( code );
            app.step();
        }
    }

    private static void repeat( int code, int times )
    {
        for ( int i = 0; i < times; ++i )
            keys( code );
    }

    private static void steps( int count )
    {
        for ( int i = 0; i < count; ++i )
            app.step();
    }

    private static void assertSoftKeys( int... ids )
    {
        assertEquals( ids.length, Device.softKeyCount );
        for ( int i = 0; i < ids.length; ++i )
            assertEquals( ids[i], Device.softKeys[i] );
    }

    @Test
    public void noticeComesFirstAndAgainAfterItsDelay() throws Exception
    {
        Emu.property( 10, "http://localhost/" );
        launch();
        assertTrue( App.nagShown );
        assertNotNull( Menu.shown );
        keys( 56, -7 );
        assertTrue( App.nagShown );
        assertEquals( 0, App.screenMode );
        keys( -5 );
        assertFalse( App.nagShown );
        assertEquals( 1, App.screenMode );
        App.nag.delayMillis = 1;
        Thread.sleep( 5 );
        app.step();
        assertTrue( App.nagShown );
        assertEquals( 2, App.nag.state );
        // The next step shows menu 2; its right soft key continues.
        steps( 1 );
        keys( -7 );
        assertFalse( App.nagShown );
        assertEquals( 1, App.screenMode );
        // A resume sends event 2 and shows the notice again.
        App.nag.delayMillis = 0;
        Midlet.instance.pauseApp();
        Midlet.instance.startApp();
        app.stop();
        assertTrue( App.nagShown );
        assertEquals( 0, App.nag.state );
    }

    @Test
    public void mapIntroScrollSelectionLockedNodeAndCheat()
    {
        launch();
        assertEquals( 1, App.screenMode );
        assertTrue( CommandQueue.isRunning() );
        keys( -5 );
        assertFalse( CommandQueue.isRunning() );
        assertSoftKeys( 14, 5 );
        // Soft key 14 ends the scroll.
        keys( -6 );
        assertSoftKeys( 0, 5 );
        keys( -2, -5 );
        assertTrue( CommandQueue.isRunning() );
        assertEquals( 1, App.screenMode );
        // Closes text 19; * does nothing while cheats are off.
        keys( 53, 42 );
        assertEquals( 0, Progress.unlockedLevel );
        Emu.property( 13, "on" );
        keys( 42 );
        assertEquals( 1, Progress.unlockedLevel );
        // From node 1 up twice, clamped at node 0, then down to node 1.
        keys( 50, 52, 56, 53 );
        assertEquals( 3, App.screenMode );
        assertEquals( 1, Progress.currentLevel );
        // The intro comes once.
        App.screenMode = 0;
        Progress.unlockedLevel = 0;
        launch();
        assertFalse( CommandQueue.isRunning() );
    }

    @Test
    public void levelsSetUpPerModeCursorClampedBackAndRestart()
    {
        Progress.unlockedLevel = 20;
        launch();
        // Node 20 is the last: down stays there.
        keys( 53, 56, 53 );
        assertEquals( 20, Progress.currentLevel );
        // Levels of modes 0, 1 and 2, reached from the node last played.
        int[][] moves = { { 50, 12 }, { 56, 11 }, { 52, 15 } };
        for ( int[] move : moves )
        {
            keys( -6 );
            assertEquals( 1, App.screenMode );
            assertSoftKeys( 0, 5 );
            repeat( move[0], move[1] );
            keys( 53 );
            assertEquals( 3, App.screenMode );
            int[] row = TileData.tileTable[Progress.currentLevel];
            assertEquals( row[0], Game.mode );
            assertEquals( row[4], Game.cols );
            assertEquals( row[5], Game.rows );
            assertEquals( row[4], Game.cells.length );
            for ( int[] column : Game.cells )
            {
                assertEquals( row[5], column.length );
                for ( int cell : column )
                    assertTrue( cell >= 1 && cell <= row[7] );
            }
            assertTrue( Game.cursor[0] < Game.cols && Game.cursor[1] < Game.rows );
            repeat( 52, Game.cols );
            repeat( -1, Game.rows );
            assertArrayEquals( new int[] { 0, 0 }, Game.cursor );
            repeat( -4, Game.cols );
            repeat( 56, Game.rows );
            assertArrayEquals( new int[] { Game.cols - 1, Game.rows - 1 }, Game.cursor );
        }
        assertEquals( 4, Progress.currentLevel );
        Game.cells[0][0] = 0;
        // Text 77 confirmed while the level is not completed sets it up again.
        CommandQueue.enqueue( 77 );
        keys( 53 );
        assertEquals( 4, Progress.currentLevel );
        assertArrayEquals( new int[] { 4, 4 }, Game.cursor );
        assertTrue( Game.cells[0][0] >= 1 );
    }

    @Test
    public void unlockSparklesStartOnTheCompletedNode() throws Exception
    {
        Progress.unlockedLevel = 1;
        launch();
        // Ends the scroll and starts node 1; completing it unlocks node 2.
        keys( -6, 53 );
        assertEquals( 1, Progress.currentLevel );
        Progress.unlockedLevel = 2;
        keys( -6 );
        // The sparkles start at the top left of node 1's 27x29 plate, centred on the screen.
        java.lang.reflect.Field f = GameBoard.class.getDeclaredField( "pos" );
        f.setAccessible( true );
        int half = Gfx.spriteWidth( Anim.spriteOf( 18 ) ) >> 1;
        assertArrayEquals( new int[] { ( GameBoard.ww >> 1 ) - 13 - half, ( GameBoard.wh >> 1 ) - 14 - half }, (int[])Engine.get( (Object[])f.get( null ), 0 ) );
    }

    @Test
    public void returnWithProgressUnlocksSavesAndAdvances()
    {
        launch();
        // Closes the intro (flag 13 set), ends the scroll, starts level 0.
        keys( 53, 53, 53 );
        assertEquals( 0, Progress.currentLevel );
        Progress.unlockedLevel = 1;
        Progress.bonusCount = 2;
        keys( -6 );
        assertTrue( GameBoard.hasEffects() );
        steps( 60 );
        assertTrue( GameBoard.hasEffects() );
        assertNull( Platform.loadRecord( "save" ) );
        steps( 200 );
        assertFalse( GameBoard.hasEffects() );
        assertNotNull( Platform.loadRecord( "save" ) );
        keys( 53 );
        assertEquals( 3, App.screenMode );
        assertEquals( 1, Progress.currentLevel );
        // The next launch reads the progress and the flags back.
        Progress.unlockedLevel = Progress.bonusCount = 0;
        CommandQueue.clearFlags();
        App.screenMode = 0;
        launch();
        assertEquals( 1, Progress.unlockedLevel );
        assertEquals( 2, Progress.bonusCount );
        assertTrue( CommandQueue.isFlagB( 13 ) );
    }

    @Test
    public void backFromPushedScreenGoesToThePrevious()
    {
        Progress.unlockedLevel = 3;
        Progress.currentLevel = 1;
        launch();
        keys( 53 );
        CommandQueue.enqueue( 54 );
        keys( 53 );
        assertEquals( 12, App.screenMode );
        assertSoftKeys( 5 );
        keys( -6 );
        assertEquals( 1, App.screenMode );
        assertSoftKeys( 0, 5 );
        // Entered as returning: the node last played (1), not the frontier (3), is selected.
        keys( 53 );
        assertEquals( 1, Progress.currentLevel );
    }
}
