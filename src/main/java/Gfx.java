import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing on the Graphics of the current paint. The game's art is not here: every image is a
 * blank placeholder, an outlined box of the image's size.
 */
public final class Gfx
{
    public static Graphics g;
    public static int width;
    public static int height;

    /**
     * Placeholder sizes: first image id, last image id, width, height.
     */
    private static final int[] sizes = {
        0, 21, 24, 32, 22, 27, 38, 46, 28, 31, 34, 42, 32, 35, 20, 20, 36, 40, 8, 8,
        41, 46, 20, 14, 49, 49, 30, 30, 50, 52, 64, 24, 53, 58, 24, 40,
        77, 77, 34, 42, 78, 78, 20, 20, 96, 180, 34, 42, 197, 197, 14, 14, 198, 198, 16, 16,
        224, 225, 11, 10, 229, 231, 36, 44, 233, 233, 166, 35, 237, 237, 178, 33,
        241, 241, 197, 43, 251, 251, 16, 320, 252, 252, 26, 41,
        253, 253, 180, 77, 254, 254, 180, 66, 255, 255, 180, 59, 256, 256, 180, 47,
        257, 257, 180, 48, 258, 258, 180, 50, 259, 259, 38, 12, 260, 260, 66, 46,
        261, 263, 27, 29, 271, 272, 11, 16 };

    private static Font[] fonts;

    public static int getWidth()
    {
        return width;
    }

    public static int getHeight()
    {
        return height;
    }

    public static void setColor( int rgb )
    {
        g.setColor( rgb );
    }

    public static void clear()
    {
        g.fillRect( 0, 0, width, height );
    }

    public static void fillRect( int x, int y, int w, int h )
    {
        g.fillRect( x, y, w, h );
    }

    // A line from x to the right edge, line rows below top.
    public static void drawHLine( int x, int line, int top )
    {
        g.drawLine( x, top + line, width - 1, top + line );
    }

    public static void setClip( int x, int y, int w, int h )
    {
        g.setClip( x, y, w, h );
    }

    // Draws the placeholder in grey, which stays the colour, as any drawing in a colour does.
    public static void drawSprite( int id, int x, int y )
    {
        g.setColor( 0x808080 );
        g.drawRect( x, y, spriteWidth( id ) - 1, spriteHeight( id ) - 1 );
    }

    public static int spriteWidth( int id )
    {
        return size( id, 2 );
    }

    public static int spriteHeight( int id )
    {
        return size( id, 3 );
    }

    private static int size( int id, int column )
    {
        for ( int i = 0; i < sizes.length; i += 4 )
            if ( id >= sizes[i] && id <= sizes[i + 1] )
                return sizes[i + column];
        return 0;
    }

    // Fonts 1 to 3: small, medium bold, medium.
    private static Font font( int id )
    {
        if ( fonts == null )
            fonts = new Font[] { Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ), Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ), Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) };
        return fonts[id - 1];
    }

    public static void drawText( int font, String text, int x, int y )
    {
        g.setFont( font( font ) );
        g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
    }

    public static int textWidth( int font, String text )
    {
        return font( font ).stringWidth( text );
    }

    public static int fontHeight( int font )
    {
        return font( font ).getHeight();
    }
}
