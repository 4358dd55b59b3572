/*
 * Tests the board's layout, drawing, animation timing and saved state by driving GameBoard on the
 * emulated screen and reading back pixels and saved bytes. Most tests start with level, which
 * resets the emulator and rebuilds the board for one TileData row, then advance time with steps
 * and check for GREY pixels where the layout puts cells, header, cursors and effects. Those pixel
 * positions depend on the cell sizes and board rectangles checked in the first test. The saved
 * state is read through an engine buffer, and private sprite data through reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameBoardTest
{
    /**
     * GREY is the colour the asserts look for wherever board art should appear, BG is checked
     * beside the board, and WHITE is the text colour used in the text tests.
     */
    static final int GREY = 0x808080, BG = 0x02cde3, WHITE = 0xffffff;

    // Sets up TileData row as the program does, on a fresh white screen.
    static void level( int row )
    {
        Emu.setUp();
        // The row is stored before restart because the layout that restart builds depends on it,
        // as the per-level cell sizes in the first test show.
        Progress.currentLevel = row;
        IntArrays.restart();
    }

    /**
     * A cell value of 0 is drawn with no icon, so emptying the board leaves only cursors, messages
     * and effects to put grey on the screen.
     */
    static void empty()
    {
        for ( int[] col : Game.cells )
            java.util.Arrays.fill( col, 0 );
    }

    /**
     * Each step passes 3, the same screen mode the tests render with.
     */
    static void steps( int n )
    {
        while ( n-- > 0 )
            GameBoard.update( 3 );
    }

    static boolean grey( int x, int y )
    {
        return Emu.pixel( x, y ) == GREY;
    }

    // The number of pixels of the colour in the rectangle.
    static int count( int color, int x, int y, int w, int h )
    {
        // Scans columns x to x+w-1 and rows y to y+h-1, so a zero width or height gives 0; for
        // example, count(GREY, 69, 1, 8, 14) looks at 112 pixels.
        int n = 0;
        for ( int i = x; i < x + w; ++i )
            for ( int j = y; j < y + h; ++j )
                n += Emu.pixel( i, j ) == color ? 1 : 0;
        return n;
    }

    static byte[] save()
    {
        // saveState writes into the byte array held in b[0], which is returned so the bytes can be
        // compared or parsed again.
        Object[] b = Engine.createBuffer( new byte[64] );
        GameBoard.saveState( b );
        return (byte[])b[0];
    }

    static int shownScore()
    {
        // The shown score is the first int that saveState writes.
        return Engine.readInt( Engine.createBuffer( save() ) );
    }

    // The cursor sprites: 0 the player's, 1 the second one, 2 the popup.
    static int[] anim( int i ) throws Exception
    {
        java.lang.reflect.Field f = GameBoard.class.getDeclaredField( "sprites" );
        f.setAccessible( true );
        // Element 0 of the sprite data is checked as an animation number, and element 1 as a value
        // that the tests see fall from 1 to 0.
        return Engine.getSpriteData( ( (Object[][])f.get( null ) )[i] );
    }

    @Test
    public void layoutFitsEachModeBetweenHeaderAndSoftKeyBar()
    {
        // Each row gives a level, the cell width and height, then the board's x, y, width and
        // height; for example, level 0 is 162x198, six cells of 27 by six of 33, and level 4 is
        // 216x264, eight cells of 27 by eight of 33.
        int[][] want = { { 0, 27, 33, 39, 69, 162, 198 }, { 2, 27, 34, 39, 65, 162, 204 }, { 4, 27, 33, 12, 37, 216, 264 } };
        for ( int[] w : want )
        {
            level( w[0] );
            assertEquals( w[1], GameBoard.cellWidth );
            assertEquals( w[2], GameBoard.cellHeight );
            assertArrayEquals( new int[] { w[3], w[4], w[5], w[6] }, GameBoard.boardRect );
            assertEquals( Util.getSoftKeyHeight(), GameBoard.bottomBarHeight );
        }
    }

    @Test
    public void renderDrawsModeZeroBoard()
    {
        level( 0 );
        // Cell 1,0 is emptied so that the check on it below must find no icon.
        Game.cells[1][0] = 0;
        MessagePopup.enqueueMessage( "#5", 0 );
        // One step makes the queued message visible; it is checked only after the board is
        // emptied.
        steps( 1 );
        GameBoard.render( 3 );
        assertEquals( BG, Emu.pixel( 1, 310 ) );
        assertTrue( grey( 31, 0 ) ); // header 178x33
        int scoreX = 189 - Gfx.textWidth( 2, "0" );
        assertTrue( count( GREY, scoreX, 6, 189 - scoreX, 14 ) > 0 ); // score, in the grey left by the art
        assertTrue( grey( 35, 64 ) ); // icon of cell 0,0
        assertFalse( grey( 95, 80 ) ); // none for the empty cell 1,0
        assertTrue( grey( 6, 181 ) && grey( 210, 181 ) && grey( 88, 189 ) ); // side and centre buttons
        assertTrue( grey( 114, 161 ) ); // cursor on cell 3,3
        // Once the board is emptied and the screen reset, grey in the 40x20 box can come only from
        // the message.
        empty();
        Emu.setUp();
        GameBoard.render( 3 );
        assertTrue( count( GREY, 100, 70, 40, 20 ) > 0 ); // message
    }

    @Test
    public void renderDrawsModeOneTilesAndModeTwoBonusCells()
    {
        level( 2 );
        TileMode.cleared[1] = true;
        GameBoard.render( 3 );
        assertTrue( grey( 37, 0 ) ); // header 166x35
        assertTrue( grey( 34, 60 ) ); // tile of cell 0,0
        assertFalse( grey( 96, 80 ) ); // none on the cleared cell 1,0

        level( 4 );
        empty();
        Game.cells[0][0] = 1;
        Game.phase = 1;
        BonusMode.points = 5;
        BonusMode.bonusCells[0] = true;
        BonusMode.columnEdges = true;
        Game.markedCells[0] = true;
        // Column 7 is the last of level 4's eight columns; it starts at x 12+7*27=201.
        GameBoard.drawHighlight( 7, 0, 0 );
        GameBoard.render( 3 );
        // These fields are static, so the flag is cleared after use and later tests do not see it.
        BonusMode.columnEdges = false;
        assertTrue( grey( 21, 20 ) && grey( 49, 0 ) ); // header 197x43, lives icon
        assertTrue( count( GREY, 69, 1, 8, 14 ) > 0 && count( GREY, 80, 1, 30, 14 ) > 0 ); // lives, +5
        assertTrue( grey( 8, 32 ) ); // bonus cell 0,0
        assertTrue( count( GREY, 12, 47, 27, 12 ) > 0 ); // its +1
        assertTrue( grey( 15, 43 ) ); // edge marker
        assertTrue( grey( 197, 32 ) ); // highlight effect on cell 7,0
        assertTrue( grey( 121, 169 ) ); // free cursor on cell 4,4
    }

    @Test
    public void renderOnTheMapDrawsEffects()
    {
        level( 0 );
        // screenMode is shared static state, so it is saved here and restored after rendering in
        // mode 1.
        int mode = App.screenMode;
        App.screenMode = 1;
        GameBoard.initBoard( 1 );
        Effects.spawn( 0, new int[] { 100, 100, 1, 1 }, 1, 1 );
        GameBoard.render( 1 );
        App.screenMode = mode;
        assertTrue( grey( 96, 96 ) );
    }

    @Test
    public void projectileWaitsFliesLandsAndFreesItsCell()
    {
        level( 0 );
        // With cell 0,0 emptied, grey at its icon spot can only be the projectile.
        Game.cells[0][0] = 0;
        GameBoard.addProjectileBetweenCells( 1, 0, 0, 3, 0, 100 );
        // The projectile stays at its start for 4 steps, is gone from there after 6, is still
        // alive after 36, and ends on step 37, when the target cell shows its icon again.
        steps( 4 );
        GameBoard.render( 3 );
        assertTrue( grey( 35, 64 ) ); // still at its start
        assertFalse( grey( 149, 80 ) ); // target cell hidden
        steps( 2 );
        Emu.setUp();
        GameBoard.render( 3 );
        assertFalse( grey( 35, 64 ) );
        steps( 30 );
        assertTrue( GameBoard.hasProjectiles() );
        steps( 1 );
        assertFalse( GameBoard.hasProjectiles() );
        GameBoard.render( 3 );
        assertTrue( grey( 149, 80 ) );
    }

    @Test
    public void spawnsAndEffectsPlayAndEnd()
    {
        level( 0 );
        GameBoard.spawnUnit( 1, 2, 2, 0 );
        // A second spawn on the same cell replaces the first: one pending animation.
        GameBoard.spawnUnit( 1, 2, 2, 0 );
        GameBoard.drawHighlight( 0, 0, 0 );
        GameBoard.drawCellBadge( 1, 1 );
        // The spawn and both effects last 19 steps and end on the 20th; pending effects last until
        // step 67 and end on step 68.
        steps( 19 );
        assertTrue( GameBoard.hasBonusUnit() && GameBoard.hasEffects() );
        steps( 1 );
        assertFalse( GameBoard.hasBonusUnit() || GameBoard.hasEffects() );
        steps( 47 );
        assertTrue( GameBoard.hasPendingEffects() );
        steps( 1 );
        assertFalse( GameBoard.hasPendingEffects() );
    }

    @Test
    public void shownScoreGlidesBy60AndNeverBelowZero()
    {
        level( 0 );
        // The shown score climbs 60 per step to 60 and 120, then stops at 150; after the third
        // read the score becomes -50, so it falls to 90 and 30, then stops at 0 rather than -30.
        Scoring.score = 150;
        int[] shown = new int[6];
        for ( int i = 0; i < 6; ++i )
        {
            steps( 1 );
            shown[i] = shownScore();
            Scoring.score = i == 2 ? -50 : Scoring.score;
        }
        assertArrayEquals( new int[] { 60, 120, 150, 90, 30, 0 }, shown );
    }

    @Test
    public void cursorJumpsOrWalksAndChangesIcon() throws Exception
    {
        level( 0 );
        empty();
        Game.cursor[0] = 1;
        // In level 0 the move jumps at once, so the cursor is not moving and is drawn at once.
        GameBoard.moveCursor( 1, 3 );
        assertFalse( GameBoard.isCursorMoving() );
        GameBoard.render( 3 );
        assertTrue( grey( 60, 161 ) );
        GameBoard.toggleCursorIcon();
        assertEquals( 12, anim( 0 )[0] );
        GameBoard.flashCursor();
        assertEquals( 13, anim( 0 )[0] );
        // The flash holds element 1 at 1 for 39 steps and clears it on the 40th.
        steps( 39 );
        assertEquals( 1, anim( 0 )[1] );
        steps( 1 );
        assertEquals( 0, anim( 0 )[1] );

        level( 4 );
        // In level 4 the cursor walks from cell 4,4 to 5,4; it is centred after 9 steps, shows
        // animation 2 for moving right, and stops within 14 steps.
        GameBoard.moveCursor( 5, 4 );
        assertTrue( GameBoard.isCursorMoving() );
        assertFalse( GameBoard.isCursorCentered() );
        steps( 9 );
        assertTrue( GameBoard.isCursorMoving() && GameBoard.isCursorCentered() );
        assertEquals( 2, anim( 0 )[0] ); // walking right
        steps( 5 );
        assertFalse( GameBoard.isCursorMoving() );
        assertEquals( 0, anim( 0 )[0] );
        empty();
        Emu.setUp();
        GameBoard.render( 3 );
        assertTrue( grey( 148, 169 ) );
    }

    @Test
    public void secondCursorFollowsItsTarget() throws Exception
    {
        level( 4 );
        empty();
        BonusMode.target = new int[] { 1, 4, 1 };
        GameBoard.moveSecondCursor( 1, 4, true );
        assertTrue( GameBoard.isSecondCursorVisible() );
        steps( 60 );
        assertTrue( GameBoard.isSecondCursorVisible() );
        GameBoard.render( 3 );
        assertTrue( grey( 40, 168 ) );
        GameBoard.setSecondCursorActive( true );
        assertEquals( 10, anim( 1 )[0] );
        GameBoard.setSecondCursorActive( false );
        assertEquals( 0, anim( 1 )[1] );

        // With the target's third value at 0, the second cursor is hidden after 60 steps, and
        // nothing is drawn in the lower left.
        BonusMode.target[2] = 0;
        GameBoard.moveSecondCursor( 0, 0, false );
        steps( 60 );
        Emu.setUp();
        GameBoard.render( 3 );
        assertEquals( 0, count( GREY, 0, 160, 100, 50 ) );
        assertFalse( GameBoard.isSecondCursorVisible() );
    }

    @Test
    public void popupSweepsAcrossTheBoard()
    {
        level( 2 );
        // Clearing every tile and cell leaves the popup as the only grey source.
        java.util.Arrays.fill( TileMode.cleared, true );
        empty();
        // Level 2's board is 162x204, so the expected value is 24*1500/204, about 176 ms.
        GameBoard.showPopup( 2, false );
        // The ms the sweep, which crosses the board's longer side in 1500 ms, takes for its width.
        assertEquals( 24 * 1500.0 / Math.max( GameBoard.boardRect[2], GameBoard.boardRect[3] ), GameBoard.getSpriteScale( false ), 1 );
        GameBoard.render( 3 );
        // The sweep starts on the right at row 134; after 35 steps only the left part still has
        // grey, and after 75 steps the whole row is clear.
        assertTrue( grey( 201, 134 ) );
        steps( 35 );
        Emu.setUp();
        GameBoard.render( 3 );
        assertEquals( 0, count( GREY, 150, 134, 90, 1 ) );
        assertTrue( count( GREY, 15, 134, 150, 1 ) > 0 );
        steps( 40 );
        Emu.setUp();
        GameBoard.render( 3 );
        assertEquals( 0, count( GREY, 0, 134, 240, 1 ) );
    }

    @Test
    public void textArrowsGradientAndFrame()
    {
        Emu.setUp();
        Gfx.setClip( 0, 0, 240, 320 );
        // beginFrame fills the clip with 0, so the white screen left by setUp is black afterwards.
        GameBoard.beginFrame();
        assertEquals( 0, Emu.pixel( 239, 319 ) );
        GameBoard.drawCenteredText( "#12", new int[] { 0, 0, 240, 40 }, WHITE );
        assertTrue( count( WHITE, 100, 12, 40, 16 ) > 0 );
        assertEquals( 0, count( WHITE, 0, 0, 100, 40 ) + count( WHITE, 140, 0, 100, 40 ) + count( WHITE, 0, 0, 240, 12 ) );
        // The two lines fill rows 40 to 67, and nothing is drawn below them.
        GameBoard.drawTextLines( 3, new Object[] { new String[] { "#1", "#2" }, new int[] { 3 } }, new int[] { 0, 40, 240, 40 }, 0, WHITE );
        assertTrue( count( WHITE, 100, 40, 40, 14 ) > 0 && count( WHITE, 100, 54, 40, 14 ) > 0 );
        assertEquals( 0, count( WHITE, 0, 68, 240, 12 ) );
        // The arrows are drawn below the 20x20 rectangle and not above it.
        GameBoard.drawArrows( new int[] { 100, 100, 20, 20 }, 8, 2 );
        assertTrue( grey( 104, 122 ) );
        assertFalse( grey( 104, 88 ) );
        // A two-row gradient: the first row has the start colour and the second is halfway, 0x7f
        // in red and blue, and row 202 keeps beginFrame's 0.
        GameBoard.drawGradient( 0, 200, 2, 0xff0000, 0x0000ff );
        assertEquals( 0xff0000, Emu.pixel( 0, 200 ) );
        assertEquals( 0x7f007f, Emu.pixel( 239, 201 ) );
        assertEquals( 0, Emu.pixel( 0, 202 ) );
    }

    @Test
    public void loadStateGivesBackWhatSaveStateWrote()
    {
        level( 2 );
        Scoring.score = 100;
        steps( 2 );
        byte[] saved = save();
        GameBoard.loadState( Engine.createBuffer( saved ) );
        assertArrayEquals( saved, save() );
        // Two steps already bring the shown score to 100 (60, then held at 100), so the round trip
        // must keep it.
        assertEquals( 100, shownScore() );

        level( 4 );
        BonusMode.target = new int[] { 2, 3, 1 };
        GameBoard.startRound( 2 );
        saved = save();
        // The target is changed before loading, so the second save must match what loadState
        // restored.
        BonusMode.target[2] = 0;
        GameBoard.loadState( Engine.createBuffer( saved ) );
        assertArrayEquals( saved, save() );
        assertEquals( 3, saved[7] );
    }
}
