/**
 * The text box's font, and the set-up of the current level.
 */
public final class IntArrays
{
    public static int font()
    {
        return 1;
    }

    /**
     * Sets up Progress.currentLevel from its TileData row: column 0 is the mode, columns 4 and 5
     * the columns and rows, column 7 the number of unit types; cells start as random types.
     */
    public static void restart()
    {
        int[] row = TileData.tileTable[Progress.currentLevel];
        Game.mode = row[0];
        Game.cols = row[4];
        Game.rows = row[5];
        Game.types = row[7];
        Game.cells = new int[Game.cols][Game.rows];
        for ( int i = 0; i < Game.cols; ++i )
            for ( int j = 0; j < Game.rows; ++j )
                Game.cells[i][j] = 1 + Device.random( Game.types );
        int count = Game.cols * Game.rows;
        Game.markedCells = new boolean[count];
        Game.cursor[0] = Game.cols >> 1;
        Game.cursor[1] = Game.rows >> 1;
        Game.lives = 3;
        Game.phase = 0;
        Scoring.score = 0;
        Scoring.highlighted = new boolean[count];
        TileMode.cleared = new boolean[count];
        BonusMode.bonusCells = new boolean[count];
        BonusMode.target = new int[3];
        BonusMode.points = 0;
        Level.completed = false;
        Level.active = true;
        GameBoard.initBoard( 3 );
        GameBoard.startRound( Game.mode );
    }
}
