/**
 * Helpers of the screens: array fill, the soft-key bar height, the camera glide, frames,
 * panels, key directions and text wrapping.
 */
public final class Util
{
    public static void fill( int[] array, int offset, int count, int value )
    {
        for ( int i = offset; i < offset + count; ++i )
            array[i] = value;
    }

    // The height of the bar that the game draws for the soft keys at the bottom.
    public static int getSoftKeyHeight()
    {
        return Gfx.fontHeight( 1 ) + 4;
    }

    /**
     * Glides each coordinate toward its destination by ratio (13-bit fixed point) of the distance,
     * but by at least minStep, never past the destination.
     */
    public static void approach( int[] current, int[] destination, int ratio, int minStep )
    {
        for ( int i = 0; i < current.length; ++i )
        {
            int distance = destination[i] - current[i];
            int step = Engine.max( Engine.abs( (int)( (long)distance * ratio >> 13 ) ), minStep );
            if ( step >= Engine.abs( distance ) )
                current[i] = destination[i];
            else
                current[i] += distance < 0 ? -step : step;
        }
    }

    public static void beginFrame()
    {
        Engine.pushClip();
    }

    public static void endFrame()
    {
        Engine.popClip();
    }

    // A panel is { String text, int[] rect, String[] lines }.
    public static Object[] createPanel( String text, int[] rect )
    {
        Object[] panel = { text, new int[4], null };
        setPanelRect( panel, rect );
        refreshPanel( panel );
        return panel;
    }

    public static void setPanelRect( Object[] panel, int[] rect )
    {
        System.arraycopy( rect, 0, panel[1], 0, 4 );
    }

    // Wraps the panel's text again to its width.
    public static void refreshPanel( Object[] panel )
    {
        panel[2] = wrapText( (String)panel[0], 1, ( (int[])panel[1] )[2] );
    }

    public static void drawPanel( Object[] panel )
    {
        int[] rect = (int[])panel[1];
        String[] lines = (String[])panel[2];
        drawBox( rect, 0x203040 );
        int y = rect[1] + ( rect[3] - lines.length * Gfx.fontHeight( 1 ) >> 1 );
        for ( int i = 0; i < lines.length; ++i, y += Gfx.fontHeight( 1 ) )
            Gfx.drawText( 1, lines[i], rect[0] + ( rect[2] - Gfx.textWidth( 1, lines[i] ) >> 1 ), y );
    }

    // A box filled with the colour, framed in white; white stays the colour.
    public static void drawBox( int[] rect, int color )
    {
        Gfx.setColor( color );
        Gfx.fillRect( rect[0], rect[1], rect[2], rect[3] );
        Gfx.setColor( 0xffffff );
        Gfx.g.drawRect( rect[0], rect[1], rect[2] - 1, rect[3] - 1 );
    }

    // The game's soft-key bar at the bottom, with the labels of the left and right keys (or null).
    public static void drawSoftKeys( String left, String right )
    {
        int bar = Gfx.height - getSoftKeyHeight();
        Gfx.setClip( 0, 0, Gfx.width, Gfx.height );
        Gfx.setColor( 0 );
        Gfx.fillRect( 0, bar, Gfx.width, getSoftKeyHeight() );
        Gfx.setColor( 0xffffff );
        if ( left != null )
            Gfx.drawText( 1, left, 2, bar + 2 );
        if ( right != null )
            Gfx.drawText( 1, right, Gfx.width - 2 - Gfx.textWidth( 1, right ), bar + 2 );
    }

    // Keys 2 and 4 step back, 6 and 8 forward.
    public static int keyDirection( int keyCode )
    {
        if ( keyCode == 50 || keyCode == 52 )
            return -1;
        if ( keyCode == 54 || keyCode == 56 )
            return 1;
        return 0;
    }

    public static void replaceAll( StringBuffer buffer, String from, String to )
    {
        String text = buffer.toString();
        buffer.setLength( 0 );
        int start = 0;
        for ( int found; ( found = text.indexOf( from, start ) ) >= 0; start = found + from.length() )
            buffer.append( text.substring( start, found ) ).append( to );
        buffer.append( text.substring( start ) );
    }

    // Breaks the text at its line breaks and between words so that each line fits the width.
    public static String[] wrapText( String text, int font, int width )
    {
        Object[] lines = Engine.createList();
        int start = 0;
        while ( start <= text.length() )
        {
            int end = text.indexOf( '\n', start );
            if ( end < 0 )
                end = text.length();
            String paragraph = text.substring( start, end );
            do
            {
                int cut = paragraph.length();
                while ( cut > 0 && Gfx.textWidth( font, paragraph.substring( 0, cut ) ) > width )
                {
                    int space = paragraph.lastIndexOf( ' ', cut - 1 );
                    cut = space > 0 ? space : cut - 1;
                }
                if ( cut == 0 )
                    cut = Engine.min( 1, paragraph.length() );
                Engine.add( lines, paragraph.substring( 0, cut ).trim() );
                paragraph = paragraph.substring( cut ).trim();
            }
            while ( paragraph.length() > 0 );
            start = end + 1;
        }
        String[] result = new String[Engine.size( lines )];
        for ( int i = 0; i < result.length; ++i )
            result[i] = (String)Engine.get( lines, i );
        return result;
    }
}
