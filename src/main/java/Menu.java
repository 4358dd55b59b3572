/**
 * A dialog of one text and one button over the screen. actions[0] and actions[1] are what the
 * left and the right soft key choose; the button chooses the action of its soft key.
 */
public final class Menu
{
    // The menu that the screen draws, or null.
    public static Menu shown;

    public int[] actions;
    private String buttonLabel;
    private int buttonKey;
    private String text = "";
    private String[] lines;
    private int[] rect = new int[4];

    public void setup( int buttons, int softKeys, int style )
    {
        actions = new int[softKeys];
    }

    // key is the soft key, counted from 1, whose action the button chooses.
    public void addButton( String label, Object icon, int key )
    {
        buttonLabel = label;
        buttonKey = key;
    }

    public void addText( int column, int row, String text, Object icon, int align )
    {
        StringBuffer buffer = new StringBuffer( text );
        Util.replaceAll( buffer, "\\n", "\n" );
        this.text = buffer.toString();
    }

    // Centres the dialog on a screen of this size.
    public void layout( int width, int height, boolean full )
    {
        int lineHeight = Gfx.fontHeight( 1 );
        rect[2] = width - 16;
        lines = Util.wrapText( text, 1, rect[2] - 8 );
        rect[3] = ( lines.length + 1 ) * lineHeight + 16;
        rect[0] = ( width - rect[2] ) >> 1;
        rect[1] = ( height - rect[3] ) >> 1;
    }

    public void show()
    {
        shown = this;
    }

    /**
     * Takes a key code of the phone: -6 and -7 are the soft keys, -5 and 53 press the button.
     * Returns { key, action }, or null when the key chooses nothing.
     */
    public int[] handle( int key )
    {
        int action = 0;
        if ( key == -6 )
            action = actions[0];
        else if ( key == -7 )
            action = actions[1];
        else if ( ( key == -5 || key == 53 ) && buttonLabel != null )
            action = actions[buttonKey - 1];
        return action != 0 ? new int[] { key, action } : null;
    }

    public void draw()
    {
        int lineHeight = Gfx.fontHeight( 1 );
        Util.drawBox( rect, 0x203040 );
        int y = rect[1] + 4;
        for ( int i = 0; i < lines.length; ++i, y += lineHeight )
            Gfx.drawText( 1, lines[i], rect[0] + 4, y );
        if ( buttonLabel != null )
        {
            int w = Gfx.textWidth( 1, buttonLabel ) + 8;
            int x = rect[0] + ( rect[2] - w >> 1 );
            Gfx.g.drawRect( x, y + 4, w, lineHeight + 2 );
            Gfx.drawText( 1, buttonLabel, x + 4, y + 5 );
        }
        Util.drawSoftKeys( actions[0] != 0 ? Platform.commandLabel( actions[0] ) : null, actions[1] != 0 ? Platform.commandLabel( actions[1] ) : null );
    }
}
