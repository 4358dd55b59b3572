/**
 * The score and the highlighted cells of the level.
 */
public final class Scoring
{
    public static int score;
    // Indexed row * cols + col.
    public static boolean[] highlighted;

    public static int getScore()
    {
        return score;
    }

    public static boolean isHighlightedCell( int col, int row )
    {
        return highlighted[row * Game.cols + col];
    }

    // Types past the level's unit types are special.
    public static boolean isSpecialType( int type )
    {
        return type > Game.types;
    }
}
