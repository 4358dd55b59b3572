/**
 * Shared helpers of the board view: lists of Object, 13-bit fixed point (8192 is 1.0), vectors,
 * grids of cells, sprites, a clip stack, text lines and the save buffer.
 */
public final class Engine
{
    /**
     * Holds up to 16 nested saved clips; each pushClip must be matched by one popClip, in reverse
     * order.
     */
    private static int[][] clips = new int[16][4];
    private static int clipDepth;

    // A list is { Object[] items, int[] { count } }.
    public static Object[] createList()
    {
        // A new list has room for 8 items and a count of 0; the count is boxed in an array so that
        // changes made through any reference to the list are seen by all.
        return new Object[] { new Object[8], new int[1] };
    }

    public static int size( Object[] list )
    {
        return ( (int[])list[1] )[0];
    }

    public static Object get( Object[] list, int index )
    {
        // Reads the backing array directly, so only indexes below size are meaningful; slots from
        // size up to the capacity hold null.
        return ( (Object[])list[0] )[index];
    }

    public static void add( Object[] list, Object item )
    {
        Object[] items = (Object[])list[0];
        int count = size( list );
        // When the array is full, its capacity doubles (8, 16, 32, …); the new array replaces
        // list[0], so get and later adds see it.
        if ( count == items.length )
        {
            Object[] grown = new Object[count << 1];
            System.arraycopy( items, 0, grown, 0, count );
            list[0] = items = grown;
        }
        items[count] = item;
        ( (int[])list[1] )[0] = count + 1;
    }

    public static void remove( Object[] list, int index )
    {
        removeRange( list, index, 1 );
    }

    // Removes count items from index on; the later items shift down.
    public static void removeRange( Object[] list, int index, int count )
    {
        Object[] items = (Object[])list[0];
        int size = size( list );
        // For example, with size 5, index 1 and count 2, items 3 and 4 move to slots 1 and 2, and
        // slots 3 and 4 are then nulled so they no longer hold references.
        System.arraycopy( items, index + count, items, index, size - index - count );
        for ( int i = size - count; i < size; ++i )
            items[i] = null;
        ( (int[])list[1] )[0] = size - count;
    }

    public static void clearList( Object[] list )
    {
        removeRange( list, 0, size( list ) );
    }

    public static int min( int a, int b )
    {
        return a < b ? a : b;
    }

    public static int max( int a, int b )
    {
        return a > b ? a : b;
    }

    public static int abs( int a )
    {
        return a < 0 ? -a : a;
    }

    public static int toFixed( int value )
    {
        // 3 becomes 24576; only values whose magnitude is below 262144 fit without overflow.
        return value << 13;
    }

    public static int fromFixed( int value )
    {
        // The arithmetic shift rounds toward negative infinity, so fromFixed(-1) is -1, not 0.
        return value >> 13;
    }

    public static int fixedDiv( int a, int b )
    {
        // Widening to long before the shift keeps the full range of a; a zero b throws
        // ArithmeticException. For example, fixedDiv(3, 4) is 6144, which is 0.75.
        return (int)( ( (long)a << 13 ) / b );
    }

    public static int[] vector( int x, int y )
    {
        return new int[] { x, y };
    }

    public static int[] subtract( int[] a, int[] b )
    {
        return new int[] { a[0] - b[0], a[1] - b[1] };
    }

    public static void addVector( int[] a, int[] b )
    {
        a[0] += b[0];
        a[1] += b[1];
    }

    public static int vectorLength( int[] v )
    {
        // The long products cannot overflow; the root is truncated and is in the same units as the
        // components.
        return (int)Math.sqrt( (long)v[0] * v[0] + (long)v[1] * v[1] );
    }

    // Scales the vector to length 1.0; a zero vector stays zero.
    public static void normalize( int[] v )
    {
        int length = vectorLength( v );
        if ( length != 0 )
        {
            // For example, fixed (3, 4) is (24576, 32768) with a length of 40960, which gives
            // (4915, 6553), about (0.6, 0.8).
            v[0] = fixedDiv( v[0], length );
            v[1] = fixedDiv( v[1], length );
        }
    }

    public static void scaleVector( int[] v, int factor )
    {
        // factor is fixed point, so 4096 halves the vector and 8192 leaves it unchanged.
        v[0] = (int)( (long)v[0] * factor >> 13 );
        v[1] = (int)( (long)v[1] * factor >> 13 );
    }

    // The sine of a fixed-point angle in radians, in fixed point.
    public static int waveValue( int angle )
    {
        // For example, 12868 (about π/2) gives about 8192.
        return (int)( Math.sin( angle / 8192.0 ) * 8192 );
    }

    // Mixes two RGB colours; amount runs from 0 (the first) to 256 (the second).
    public static int blendColor( int from, int to, int amount )
    {
        int result = 0;
        for ( int shift = 0; shift < 24; shift += 8 )
        {
            // Each 8-bit channel is mixed on its own: from 0 to 255 at amount 128 gives 0 +
            // (255*128 >> 8) = 127. Bits above 24 are dropped.
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            result |= ( a + ( ( b - a ) * amount >> 8 ) ) << shift;
        }
        return result;
    }

    // A grid is { column sizes, row sizes, column edges, row edges, origin }.
    public static int[][] createGrid( int cols, int rows )
    {
        // The edge arrays are one longer than the size arrays; they hold positions only after
        // updateGrid, which must run again after any size or origin change.
        return new int[][] { new int[cols], new int[rows], new int[cols + 1], new int[rows + 1], new int[2] };
    }

    // Axis 0 is the columns, axis 1 the rows.
    public static void setGridValue( int[][] grid, int axis, int index, int size )
    {
        grid[axis][index] = size;
    }

    public static void setGridCellSize( int[][] grid, int axis, int size )
    {
        for ( int i = 0; i < grid[axis].length; ++i )
            grid[axis][i] = size;
    }

    // Splits total among the cells of an axis in proportion to shares.
    public static void setGridShares( int[][] grid, int axis, int[] shares, int total )
    {
        // Integer division truncates, so the cells can add up to less than total: shares {1,1,1}
        // of 100 give 33 each, which is 99. A sum of zero throws, and shares must not be longer
        // than the axis.
        int sum = 0;
        for ( int i = 0; i < shares.length; ++i )
            sum += shares[i];
        for ( int i = 0; i < shares.length; ++i )
            grid[axis][i] = total * shares[i] / sum;
    }

    public static void setGridOrigin( int[][] grid, int x, int y )
    {
        grid[4][0] = x;
        grid[4][1] = y;
    }

    public static void updateGrid( int[][] grid )
    {
        for ( int axis = 0; axis < 2; ++axis )
        {
            int[] edges = grid[axis + 2];
            // Edges run from the origin and add up the sizes: an origin of 10 and sizes 20 and 30
            // give edges 10, 30 and 60.
            edges[0] = grid[4][axis];
            for ( int i = 0; i < grid[axis].length; ++i )
                edges[i + 1] = edges[i] + grid[axis][i];
        }
    }

    public static void getCellRect( int[][] grid, int[] rect, int col, int row )
    {
        // The position comes from the edges, so these values are stale until updateGrid has run.
        rect[0] = grid[2][col];
        rect[1] = grid[3][row];
        rect[2] = grid[0][col];
        rect[3] = grid[1][row];
    }

    public static int getGridCols( int[][] grid )
    {
        return grid[0].length;
    }

    public static int getGridRows( int[][] grid )
    {
        return grid[1].length;
    }

    // A sprite is { position, Anim record or null, list of moves, state }; a move is
    // { x, y, speed } with the speed in fixed-point pixels per millisecond, and the state is
    // { visible, move start x, move start y, move start time, Cursor's animation set }.
    public static Object[] createSprite()
    {
        return new Object[] { new int[2], null, createList(), new int[5] };
    }

    public static int[] getSpriteData( Object[] sprite )
    {
        return (int[])sprite[1];
    }

    public static int[] getSpritePos( Object[] sprite )
    {
        return (int[])sprite[0];
    }

    public static int getSpriteX( Object[] sprite )
    {
        return getSpritePos( sprite )[0];
    }

    public static int getSpriteY( Object[] sprite )
    {
        return getSpritePos( sprite )[1];
    }

    public static void setSpritePos( Object[] sprite, int x, int y )
    {
        getSpritePos( sprite )[0] = x;
        getSpritePos( sprite )[1] = y;
    }

    public static boolean isSpriteVisible( Object[] sprite )
    {
        return ( (int[])sprite[3] )[0] != 0;
    }

    public static void setSpriteVisible( Object[] sprite, boolean visible )
    {
        ( (int[])sprite[3] )[0] = visible ? 1 : 0;
    }

    // Giving a sprite an animation shows it.
    public static void setSpriteAnimation( Object[] sprite, int time, int offset, int animationId )
    {
        // The record is replaced by a fresh one started at time, so a frame that was playing is
        // not kept.
        sprite[1] = Anim.create( time, offset, animationId );
        setSpriteVisible( sprite, true );
    }

    public static int getSpriteFrame( Object[] sprite )
    {
        return getSpriteData( sprite )[6];
    }

    public static void setSpriteFrame( Object[] sprite, int time, int frame )
    {
        int[] anim = getSpriteData( sprite );
        // Moves the start time back so that update's elapsed time is exactly frame * frame time:
        // for frame 2 at 150 ms with offset 0, the start becomes time - 300.
        anim[2] = time - frame * anim[3] + anim[8];
        Anim.update( time, anim );
    }

    public static void stopSprite( Object[] sprite )
    {
        // Clearing the running flag freezes the current frame, because updateSprite and
        // Anim.update skip a record that is not running.
        getSpriteData( sprite )[1] = 0;
    }

    public static void resetSprite( Object[] sprite )
    {
        // Without a record, renderSprite draws nothing; the visible flag itself is left as it was.
        sprite[1] = null;
        clearList( getSpriteQueue( sprite ) );
    }

    public static Object[] getSpriteQueue( Object[] sprite )
    {
        return (Object[])sprite[2];
    }

    public static void moveSprite( Object[] sprite, int time, int x, int y, int speed )
    {
        Object[] queue = getSpriteQueue( sprite );
        // The start point and time are recorded only when the queue is empty; queued moves start
        // where the one before them ends, through startMove after each arrival.
        if ( size( queue ) == 0 )
            startMove( sprite, time );
        add( queue, new int[] { x, y, speed } );
    }

    private static void startMove( Object[] sprite, int time )
    {
        int[] state = (int[])sprite[3];
        state[1] = getSpriteX( sprite );
        state[2] = getSpriteY( sprite );
        state[3] = time;
    }

    public static boolean isSpriteMoving( Object[] sprite )
    {
        return size( getSpriteQueue( sprite ) ) > 0;
    }

    public static int getSpriteTargetX( Object[] sprite )
    {
        return ( (int[])get( getSpriteQueue( sprite ), 0 ) )[0];
    }

    public static int getSpriteTargetY( Object[] sprite )
    {
        return ( (int[])get( getSpriteQueue( sprite ), 0 ) )[1];
    }

    // Plays the animation and carries the sprite along its moves, one after another.
    public static void updateSprite( Object[] sprite, int time )
    {
        if ( getSpriteData( sprite ) != null && getSpriteData( sprite )[1] != 0 )
            Anim.update( time, getSpriteData( sprite ) );

        Object[] queue = getSpriteQueue( sprite );
        if ( size( queue ) > 0 )
        {
            int[] state = (int[])sprite[3];
            int[] move = (int[])get( queue, 0 );
            // The length is in fixed-point pixels, and ms * speed (fixed-point pixels per ms) is
            // in the same units. For example, for 10 px at 8192 (1 px/ms), the length is 81920;
            // after 5 ms, 40960 has been travelled, and the sprite sits 5 px along.
            int[] path = { toFixed( move[0] - state[1] ), toFixed( move[1] - state[2] ) };
            int length = vectorLength( path );
            int travelled = ( time - state[3] ) * move[2];
            // On arrival, the sprite snaps exactly onto the target, and a zero-length move ends at
            // once. At most one move ends per update, and the next one starts timing from this
            // update's time.
            if ( travelled >= length )
            {
                setSpritePos( sprite, move[0], move[1] );
                remove( queue, 0 );
                startMove( sprite, time );
            }
            else
                setSpritePos( sprite, state[1] + (int)( (long)( move[0] - state[1] ) * travelled / length ), state[2] + (int)( (long)( move[1] - state[2] ) * travelled / length ) );
        }
    }

    public static void renderSprite( Object[] sprite )
    {
        if ( isSpriteVisible( sprite ) && getSpriteData( sprite ) != null )
            Anim.draw( getSpriteData( sprite ), getSpriteX( sprite ), getSpriteY( sprite ) );
    }

    public static void pushClip()
    {
        // Saves the clip in force now, so that popClip can restore it after clipRect narrows it.
        int[] clip = clips[clipDepth++];
        clip[0] = Gfx.g.getClipX();
        clip[1] = Gfx.g.getClipY();
        clip[2] = Gfx.g.getClipWidth();
        clip[3] = Gfx.g.getClipHeight();
    }

    public static void popClip()
    {
        int[] clip = clips[--clipDepth];
        Gfx.g.setClip( clip[0], clip[1], clip[2], clip[3] );
    }

    // Narrows the current clip to its intersection with the rectangle.
    public static void clipRect( int[] rect )
    {
        Gfx.g.clipRect( rect[0], rect[1], rect[2], rect[3] );
    }

    // The alignments are 13-bit fractions of the free space: 0 is left or top, 0x1000 centred.
    public static void drawTextInRect( int font, String text, int[] rect, int dx, int dy, int alignX, int alignY )
    {
        int x = rect[0] + dx + alignOffset( text, font, rect[2], alignX );
        // For example, a 40-px-high rect with a 16-px font and alignY 0x1000 puts the text (24 *
        // 4096) >> 13 = 12 px below the top; 0x2000 puts it at the bottom.
        int y = rect[1] + dy + ( ( rect[3] - Gfx.fontHeight( font ) ) * alignY >> 13 );
        Gfx.drawText( font, text, x, y );
    }

    public static int alignOffset( String text, int font, int width, int align )
    {
        // The result is negative when the text is wider than the width, which shifts the text left
        // of the rect.
        return ( width - Gfx.textWidth( font, text ) ) * align >> 13;
    }

    // Text lines are { String[] lines, int[] { font } }.
    public static String getLine( Object[] lines, int index )
    {
        String[] text = (String[])lines[0];
        // An index past the end gives null rather than throwing.
        return index < text.length ? text[index] : null;
    }

    public static int getLineHeight( Object[] lines )
    {
        return Gfx.fontHeight( ( (int[])lines[1] )[0] );
    }

    // The save buffer is { byte[] data, int[] { position } }.
    public static Object[] createBuffer( byte[] data )
    {
        return new Object[] { data, new int[1] };
    }

    public static int readInt( Object[] buffer )
    {
        // Big-endian: Java evaluates the left readShort first, so the high half is read first, and
        // the low half is masked because readShort sign-extends.
        return readShort( buffer ) << 16 | readShort( buffer ) & 0xffff;
    }

    public static int readShort( Object[] buffer )
    {
        byte[] data = (byte[])buffer[0];
        int[] position = (int[])buffer[1];
        // The short cast sign-extends: the bytes 0xFF and 0xFE read as -2.
        int value = (short)( data[position[0]] << 8 | data[position[0] + 1] & 0xff );
        position[0] += 2;
        return value;
    }

    public static void writeInt( Object[] buffer, int value )
    {
        writeShort( buffer, value >> 16 );
        writeShort( buffer, value );
    }

    public static void writeShort( Object[] buffer, int value )
    {
        int[] position = (int[])buffer[1];
        // When fewer than 2 bytes remain, the data grows to position + 64 bytes, copying only the
        // bytes written so far. buffer[0] is replaced, so callers must take the data from the
        // buffer after writing.
        if ( position[0] + 2 > ( (byte[])buffer[0] ).length )
        {
            byte[] grown = new byte[position[0] + 64];
            System.arraycopy( buffer[0], 0, grown, 0, position[0] );
            buffer[0] = grown;
        }
        byte[] data = (byte[])buffer[0];
        // The high byte is written first, which matches readShort; only the low 16 bits of value
        // are kept.
        data[position[0]] = (byte)( value >> 8 );
        data[position[0] + 1] = (byte)value;
        position[0] += 2;
    }
}
