/*
 * Checks Engine's fixed-point maths, grid layout, list, clip stack and byte buffer, and Anim's
 * frame timing, by asserting exact results of small cases. Only the clip test needs the emulator,
 * since it reads the clip back from Gfx.g.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EngineTest
{
    @Test
    public void fixedPointAndVectors()
    {
        assertEquals( 3, Engine.fromFixed( Engine.toFixed( 3 ) + 8191 ) );
        // The expected values fit a scale of 8192: 0.02 × 8192 = 163.84, kept as 163; the
        // normalised (30, -40) below is (0.6, -0.8), giving 4915 and -6553.
        assertEquals( 163, Engine.fixedDiv( Engine.toFixed( 20 ), Engine.toFixed( 1000 ) ) );
        assertEquals( Engine.toFixed( 500 ), Engine.vectorLength( new int[] { Engine.toFixed( 300 ), Engine.toFixed( -400 ) } ) );
        int[] v = { Engine.toFixed( 30 ), Engine.toFixed( -40 ) };
        Engine.normalize( v );
        assertArrayEquals( new int[] { 4915, -6553 }, v );
        v = new int[2];
        Engine.normalize( v );
        assertArrayEquals( new int[2], v );
    }

    @Test
    public void gridCellRectangles()
    {
        // The expected rectangles fit column widths 10, 20, 10 and row heights 30, 90, 30, 0, 150
        // split 3:9:3:0; cell (2, 2) starts at 5 + 10 + 20 = 35 across and 7 + 30 + 90 = 127 down.
        int[][] grid = Engine.createGrid( 3, 4 );
        Engine.setGridCellSize( grid, 0, 10 );
        Engine.setGridValue( grid, 0, 1, 20 );
        Engine.setGridShares( grid, 1, new int[] { 3, 9, 3, 0 }, 150 );
        Engine.setGridOrigin( grid, 5, 7 );
        Engine.updateGrid( grid );
        int[] r = new int[4];
        Engine.getCellRect( grid, r, 2, 2 );
        assertArrayEquals( new int[] { 35, 127, 10, 30 }, r );
        Engine.getCellRect( grid, r, 0, 3 );
        assertArrayEquals( new int[] { 5, 157, 10, 0 }, r );
    }

    @Test
    public void removingWhileIteratingKeepsTheRest()
    {
        Object[] list = Engine.createList();
        for ( int i = 0; i < 12; ++i )
            Engine.add( list, Integer.valueOf( i ) );
        // Stepping j back after a removal rechecks the item shifted into its place, leaving 0, 3,
        // 6 and 9.
        for ( int j = 0; j < Engine.size( list ); ++j )
            if ( ( (Integer)Engine.get( list, j ) ).intValue() % 3 != 0 )
                Engine.remove( list, j-- );
        // Removes 3 and 6, leaving 0 and 9; reading past the end gives null.
        Engine.removeRange( list, 1, 2 );
        assertEquals( 2, Engine.size( list ) );
        assertEquals( Integer.valueOf( 9 ), Engine.get( list, 1 ) );
        assertNull( Engine.get( list, 2 ) );
    }

    @Test
    public void animationEndsOnceAfterItsRepeats()
    {
        int[] a = Anim.create( 0, 0, 16 ); // 4 frames of 100 ms, no repeat
        assertFalse( Anim.update( 399, a ) );
        assertTrue( Anim.update( 400, a ) );
        assertFalse( Anim.update( 500, a ) );
        a = Anim.create( 0, 0, 13 ); // 2 frames of 100 ms, 3 repeats
        assertFalse( Anim.update( 799, a ) );
        // Two frames of 100 ms take 200 ms, so the first run plus three repeats end at 800.
        assertTrue( Anim.update( 800, a ) );
        a = Anim.create( 0, -300, 16 );
        assertFalse( Anim.update( 299, a ) );
        assertEquals( -1, a[10] );
        assertTrue( Anim.update( 700, a ) );
        assertFalse( Anim.update( 100000, Anim.create( 0, 0, 0 ) ) );

        Object[] s = Engine.createSprite();
        Engine.setSpriteAnimation( s, 0, -300, 16 );
        Engine.setSpriteFrame( s, 1000, 2 );
        assertEquals( 2, Engine.getSpriteFrame( s ) );
        assertEquals( 30, Engine.getSpriteData( s )[10] );
    }

    @Test
    public void clipStackNarrowsAndRestores()
    {
        Emu.setUp();
        Gfx.setClip( 0, 0, 240, 320 );
        Engine.pushClip();
        Engine.clipRect( new int[] { 10, 10, 50, 50 } );
        Engine.pushClip();
        Engine.clipRect( new int[] { 30, 40, 50, 50 } );
        // The overlap of the two clips: x from 30 to 60 and y from 40 to 60.
        assertArrayEquals( new int[] { 30, 40, 30, 20 }, clip() );
        Engine.popClip();
        assertArrayEquals( new int[] { 10, 10, 50, 50 }, clip() );
        Engine.popClip();
        assertArrayEquals( new int[] { 0, 0, 240, 320 }, clip() );
    }

    static int[] clip()
    {
        return new int[] { Gfx.g.getClipX(), Gfx.g.getClipY(), Gfx.g.getClipWidth(), Gfx.g.getClipHeight() };
    }

    @Test
    public void saveBufferRoundTripsNegativeValues()
    {
        // Two bytes cannot hold the ten written, so the buffer must grow and out[0] be the grown
        // array.
        Object[] out = Engine.createBuffer( new byte[2] );
        Engine.writeShort( out, -2 );
        Engine.writeInt( out, -70000 );
        Engine.writeInt( out, 0x12345678 );
        Object[] in = Engine.createBuffer( (byte[])out[0] );
        assertEquals( -2, Engine.readShort( in ) );
        assertEquals( -70000, Engine.readInt( in ) );
        assertEquals( 0x12345678, Engine.readInt( in ) );
    }
}
