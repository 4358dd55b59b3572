/**
 * The saved game: the progress and CommandQueue's flags in the record "save".
 */
public final class SaveData
{
    private static boolean ready;

    // True once the save has been read at the start.
    public static boolean isReady()
    {
        return ready;
    }

    public static void load()
    {
        byte[] data = Platform.loadRecord( "save" );
        if ( data != null )
        {
            // Fields are read in the order store writes them: three shorts, one int of bonus bits,
            // then the queue's flags; changing one side alone shifts every later field.
            Object[] buffer = Engine.createBuffer( data );
            Progress.currentLevel = Engine.readShort( buffer );
            Progress.unlockedLevel = Engine.readShort( buffer );
            Progress.bonusCount = Engine.readShort( buffer );
            Progress.bonusCollected = Engine.readInt( buffer );
            CommandQueue.readFlags( buffer );
        }
        // Set even when no record exists, so a first start keeps the default progress.
        ready = true;
    }

    public static void store( int level )
    {
        Object[] buffer = Engine.createBuffer( new byte[96] );
        Engine.writeShort( buffer, level );
        Engine.writeShort( buffer, Progress.unlockedLevel );
        Engine.writeShort( buffer, Progress.bonusCount );
        Engine.writeInt( buffer, Progress.bonusCollected );
        CommandQueue.writeFlags( buffer );
        // Saves only the bytes written so far, whose count buffer[1][0] holds.
        Platform.saveRecord( "save", (byte[])buffer[0], ( (int[])buffer[1] )[0] );
    }
}
