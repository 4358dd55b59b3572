import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's surroundings: app properties, records, texts, the menu's commands and the
 * screen. The game's texts are hidden: getText gives a placeholder built from the text id.
 */
public final class Platform
{
    // Ids and text ids of the commands that the open menu offers.
    private static int[] commands = new int[4];
    private static int[] commandTexts = new int[4];
    private static int commandCount;

    // The property of id n is named "P-n" in the JAD or manifest.
    public static String getAppProperty( int id )
    {
        return Midlet.instance.getAppProperty( "P-" + id );
    }

    public static byte[] loadRecord( String name )
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( name, false );
            byte[] data = store.getNumRecords() > 0 ? store.getRecord( 1 ) : null;
            store.closeRecordStore();
            return data;
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    public static void saveRecord( String name, byte[] data, int length )
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( name, true );
            if ( store.getNumRecords() > 0 )
                store.setRecord( 1, data, 0, length );
            else
                store.addRecord( data, 0, length );
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
        }
    }

    public static String getText( int id )
    {
        return "#" + id;
    }

    // Puts args[n] in place of each %n of the pattern.
    public static String format( String pattern, String[] args )
    {
        StringBuffer buffer = new StringBuffer( pattern );
        for ( int i = 0; i < args.length; ++i )
            Util.replaceAll( buffer, "%" + i, args[i] );
        return buffer.toString();
    }

    public static void addCommand( int id, int textId, Object icon, int priority )
    {
        commands[commandCount] = id;
        commandTexts[commandCount++] = textId;
    }

    // The label of a menu action: its command's text, else the placeholder of its id.
    public static String commandLabel( int id )
    {
        for ( int i = 0; i < commandCount; ++i )
            if ( commands[i] == id )
                return getText( commandTexts[i] );
        return getText( id );
    }

    public static void closeMenu()
    {
        commandCount = 0;
        Menu.shown = null;
    }

    public static void refresh()
    {
        App.instance.repaint();
    }

    public static int screenWidth()
    {
        return Gfx.width;
    }

    public static int screenHeight()
    {
        return Gfx.height;
    }
}
