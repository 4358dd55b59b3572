/**
 * The state of a mode-2 level: the second cursor's target, the bonus cells and edges, and the
 * bonus points.
 */
public final class BonusMode
{
    // { col, row, shown }: the second cursor is shown while shown is 1.
    public static int[] target = new int[3];
    // Indexed row * cols + col.
    public static boolean[] bonusCells;
    public static boolean columnEdges;
    public static boolean rowEdges;
    public static int points;

    public static int[] getSecondCursorTarget()
    {
        return target;
    }

    public static boolean isBonusCell( int col, int row )
    {
        return bonusCells[row * Game.cols + col];
    }

    public static boolean isColumnEdgeActive()
    {
        return columnEdges;
    }

    public static boolean isRowEdgeActive()
    {
        return rowEdges;
    }

    public static int getBonusPoints()
    {
        return points;
    }
}
