/**
 * The text box of CommandQueue: { String[] lines, int[] bounds, int[] { first shown line },
 * saved copy }. The box last given a text is the one the screen draws.
 */
public final class Buffers
{
    private static Object[] shown;

    public static Object[] newTextBox()
    {
        return new Object[] { new String[0], new int[4], new int[1], null };
    }

    public static void setText( Object[] box, String text, int[] bounds )
    {
        StringBuffer buffer = new StringBuffer( text );
        Util.replaceAll( buffer, "\\n", "\n" );
        setBounds( box, bounds );
        box[0] = Util.wrapText( buffer.toString(), IntArrays.font(), bounds[2] - ( GameBoard.hw_4 << 1 ) );
        ( (int[])box[2] )[0] = 0;
        shown = box;
    }

    public static void setBounds( Object[] box, int[] bounds )
    {
        System.arraycopy( bounds, 0, box[1], 0, 4 );
    }

    private static int visibleLines( Object[] box )
    {
        return Engine.max( 1, ( ( (int[])box[1] )[3] - ( GameBoard.hw_4 << 1 ) ) / Gfx.fontHeight( IntArrays.font() ) );
    }

    // Keys 2 and 8 scroll a text longer than the box by a line.
    public static void handleKey( Object[] box, int event, int code )
    {
        if ( event == 0 && ( code == 50 || code == 56 ) )
        {
            int[] scroll = (int[])box[2];
            int last = Engine.max( 0, ( (String[])box[0] ).length - visibleLines( box ) );
            scroll[0] = Engine.max( 0, Engine.min( last, scroll[0] + ( code == 50 ? -1 : 1 ) ) );
        }
    }

    public static void saveBox( Object[] box )
    {
        box[3] = new Object[] { box[0], ( (int[])box[1] ).clone(), ( (int[])box[2] ).clone() };
    }

    public static void restoreBox( Object[] box )
    {
        Object[] saved = (Object[])box[3];
        if ( saved != null )
        {
            box[0] = saved[0];
            System.arraycopy( saved[1], 0, box[1], 0, 4 );
            System.arraycopy( saved[2], 0, box[2], 0, 1 );
            shown = box;
        }
    }

    public static int textHeight( int font, int padding )
    {
        return Gfx.fontHeight( font ) + ( padding << 1 );
    }

    // Draws the box that was last given a text, with the lines that fit from its scroll on.
    public static void draw()
    {
        int[] rect = (int[])shown[1];
        String[] lines = (String[])shown[0];
        int first = ( (int[])shown[2] )[0];
        int lineHeight = Gfx.fontHeight( IntArrays.font() );
        int end = first + visibleLines( shown );
        Gfx.setClip( 0, 0, Gfx.width, Gfx.height );
        Util.drawBox( rect, 0x102030 );
        int y = rect[1] + GameBoard.hw_4;
        for ( int i = first; i < Engine.min( lines.length, end ); ++i, y += lineHeight )
            Gfx.drawText( IntArrays.font(), lines[i], rect[0] + GameBoard.hw_4, y );
        GameBoard.drawArrows( rect, ( first > 0 ? 4 : 0 ) | ( end < lines.length ? 8 : 0 ), -12 );
    }
}
