/**
 * Holds the static layout, animation and drawing state of a grid game board, sized to the screen
 * and read by every cell-to-screen conversion. initBoard allocates the per-cell arrays, startRound
 * resets them for a mode, and layoutBoard fits cells to the screen and places cursors and buttons.
 * update advances a shared animationTime by 20 per call and moves projectiles, effects, cell
 * animations and cursors; render draws from the same state. Per-cell arrays are indexed row-major
 * as row * Game.cols + column, and the scratch arrays area and point are overwritten by most
 * methods, so they hold nothing between calls. saveState and loadState write and read the same
 * fields in the same per-mode order.
 */
public final class GameBoard
{
    private static int cursorSpeed;
    private static int popupSpeed;
    private static int secondCursorSpeed;
    private static boolean freeCursor;

    /**
     * Scratch rectangle as x, y, width, height, filled by getCellRect and by layout code; any call
     * that uses it can overwrite it.
     */
    private static int[] area;
    public static int ww;
    public static int wh;
    /**
     * Screen rectangle x, y, width, height of the whole cell grid, set by layoutBoard as an exact
     * multiple of the cell size.
     */
    public static int[] boardRect;
    public static int bottomBarHeight;
    private static int bottomOffset;
    /**
     * Scratch x, y output of cellToScreen and cellToScreenClamped, read right after the call that
     * fills it.
     */
    private static int[] point;
    private static int[] endPoint;
    private static int[] targetCell;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Engine grid whose origin and cell size layoutBoard sets, so getCellRect returns on-screen
     * cell rectangles.
     */
    protected static int[][] cellGrid;
    /**
     * 1 by 3 grid into which layoutBoard writes the header height and the board height.
     */
    private static int[][] screenLayout;
    /**
     * Live projectiles, each an int[5][] record built by addProjectile and removed by update when
     * its steps run out.
     */
    private static Object[] projectiles;
    /**
     * One flag per cell, set while a projectile is heading to that cell; drawCells skips flagged
     * cells.
     */
    private static boolean[] busyCells;
    /**
     * Projectile step length per update, set by startRound from the mode and used to scale each
     * new velocity.
     */
    private static int speed;
    /**
     * effects and pos are parallel lists: entry i of pos is where effect i is drawn, so both must
     * be added and removed together.
     */
    private static Object[] effects;
    private static Object[] pos;
    /**
     * Count of live effects per effect type; its length, 30, bounds the types addEffect accepts
     * and the passes drawEffects makes.
     */
    private static int[] effectCounts;
    /**
     * One 11-int animation record per cell; element 1 nonzero means the animation is still
     * playing.
     */
    private static int[][] cellAnims;
    /**
     * Number of cells whose animation spawnUnit started and update has not yet seen finish.
     */
    private static int pendingEffects;
    /**
     * Slot 0 is the main cursor, slot 1 the second cursor used in mode 2, slot 2 the popup that
     * slides across a row in mode 1.
     */
    private static Object[][] sprites;
    /**
     * Cell the second cursor is at or moving to; the column can be -1 or Game.cols while it slides
     * off the board.
     */
    private static int[] hoveredCell;
    private static int[] oldHelpSprites_size;
    /**
     * Score shown in the header, which follows Scoring.getScore by at most 60 per update.
     */
    private static int shownScore;
    /**
     * Per-cell value added to a base tile sprite in mode 1, set randomly by startRound and kept in
     * saved state.
     */
    private static short[] tileVariants;
    /**
     * size is ww * wh / 4000, hw_2 its half and hw_4 its quarter, used as margins; a 240 by 320
     * screen gives 19, 9 and 4.
     */
    public static int hw_2;
    public static int size;
    public static int hw_4;
    /**
     * Clock that every animation, projectile delay and cursor move is timed against; update adds
     * 20 per call on screens 1 and 3.
     */
    private static int animationTime;
    /**
     * Button animation records for mode 0; update and render only touch the three while
     * leftButtonAnim[1] is nonzero.
     */
    private static int[] leftButtonAnim;
    private static int[] rightButtonAnim;
    private static int[] centerButtonAnim;
    /**
     * Button rectangles x, y, width, height computed by layoutBoard in mode 0.
     */
    private static int[] leftButtonRect;
    private static int[] rightButtonRect;
    private static int[] centerButtonRect;

    /**
     * Allocates the fixed-size scratch arrays and the projectile list once per class load; arrays
     * sized by the board are left to initBoard.
     */
    static
    {
        area = new int[4];
        boardRect = new int[4];
        point = new int[2];
        endPoint = new int[2];
        targetCell = new int[2];
        projectiles = Engine.createList();
        sprites = new Object[3][];
        hoveredCell = new int[2];
        oldHelpSprites_size = new int[] { 148, 139, 164 };

        int[] ids = { 27, 29, 36 };
        int[] sizes = { 1458176 / oldHelpSprites_size[0], 1359872 / oldHelpSprites_size[1], 1613824 / oldHelpSprites_size[2] };
        Engine.createGrid( 3, 3 );

        leftButtonRect = new int[4];
        rightButtonRect = new int[4];
        centerButtonRect = new int[4];
    }

    /**
     * Lists and counters are built for every screen, but screens below 3 return before any
     * per-cell array exists, so startRound and a screen-3 layoutBoard need initBoard(3) to have
     * run first.
     */
    public static void initBoard( int scrId )
    {
        effects = Engine.createList();
        pos = Engine.createList();
        effectCounts = new int[30];

        if ( scrId < 3 )
            return;

        // The per-cell arrays take Game.cols * Game.rows as it is now; changing board dimensions
        // needs another initBoard before drawing.
        busyCells = new boolean[Game.cols * Game.rows];
        FlagUtil.clearFlags( busyCells, 0, busyCells.length );

        cellGrid = Engine.createGrid( Game.cols, Game.rows );
        tileVariants = new short[Game.cols * Game.rows];
        // Each record has 11 ints, the same length spawnUnit builds and copies in.
        cellAnims = new int[Game.cols * Game.rows][11];
        // clearCellFlags walks cellAnims, so it has to come after the allocation above.
        clearCellFlags();

        for ( int i = 0; i < 3; ++i )
            sprites[i] = Engine.createSprite();

        screenLayout = Engine.createGrid( 1, 3 );

        leftButtonAnim = new int[11];
        rightButtonAnim = new int[11];
        centerButtonAnim = new int[11];

        // FlagUtil.values is filled once and kept on later calls: 50 waveValue samples, sample i
        // taken at angle 1029 * i, so sample 2 uses 2058.
        if ( FlagUtil.values == null )
        {
            FlagUtil.values = new int[50];
            int angle = 0;
            for ( int i = 0; i < 50; ++i )
            {
                FlagUtil.values[i] = Engine.waveValue( angle );
                angle += 1029;
            }
        }
    }

    /**
     * Resets all per-round state, picks projectile speed and cursor kind from mode, places
     * cursors, then lays the board out; initBoard(3) must have run because busyCells and cellAnims
     * are used.
     */
    public static void startRound( int mode )
    {
        Engine.clearList( effects );
        Engine.clearList( pos );
        Util.fill( effectCounts, 0, effectCounts.length, 0 );

        FlagUtil.clearFlags( busyCells, 0, busyCells.length );

        clearCellFlags();

        // Fresh sprites replace the previous round's, so no cursor or popup motion carries over;
        // each starts hidden.
        for ( int i = 0; i < 3; ++i )
        {
            sprites[i] = Engine.createSprite();
            Engine.setSpriteVisible( sprites[i], false );
        }

        Util.fill( leftButtonAnim, 0, leftButtonAnim.length, 0 );
        Util.fill( rightButtonAnim, 0, rightButtonAnim.length, 0 );
        if ( centerButtonAnim != null )
            Util.fill( centerButtonAnim, 0, centerButtonAnim.length, 0 );

        animationTime = 0;
        speed = 0;
        freeCursor = false;

        // Mode 0 gives speed 120, mode 1 speed 100 plus random tile variants, mode 2 speed 120
        // with the free-moving cursor; any other mode keeps speed 0 and a grid cursor.
        switch ( mode )
        {
            case 0:
                speed = 120;
                break;

            case 1:
                speed = 100;

                for ( int i = 0; i < Game.cols; ++i )
                    for ( int j = 0; j < Game.rows; ++j )
                        tileVariants[j * Game.cols + i] = ( short )Device.random( 3 );

                break;

            case 2:
                speed = 120;
                freeCursor = true;
                break;

            default:
                break;
        }

        // The 20 matches the step animationTime grows by per update, so speed ends as 120 or 100
        // times the fixed-point form of 20/1000.
        speed *= Engine.fixedDiv( Engine.toFixed( 20 ), Engine.toFixed( 1000 ) );

        shownScore = 0;

        for ( int i = 0; i < 3; ++i )
            Engine.setSpriteVisible( sprites[i], false );

        // The free cursor is driven by Cursor and sits at the bottom of its cell; the grid cursor
        // plays animation 11 and is centered in its cell.
        if ( freeCursor )
        {
            Cursor.init( sprites[0], animationTime, 0 );
            cellToScreen( point, Game.cursor[0], Game.cursor[1], freeCursor );
            Engine.setSpritePos( sprites[0], point[0], point[1] );
        }
        else
        {
            Engine.setSpriteAnimation( sprites[0], animationTime, 0, 11 );
            cellToScreen( point, Game.cursor[0], Game.cursor[1], freeCursor );
            Engine.setSpritePos( sprites[0], point[0], point[1] );
        }

        // The second cursor exists only when Game.mode is 2; BonusMode's target with flag 1 shows
        // it at that cell, any other flag hides it and parks hoveredCell at 0, 0.
        if ( Game.mode == 2 )
        {
            Cursor.init( sprites[1], animationTime, 5 );

            int[] target = BonusMode.getSecondCursorTarget();
            if ( target[2] == 1 )
            {
                hoveredCell[0] = target[0];
                hoveredCell[1] = target[1];
                Engine.setSpriteVisible( sprites[1], true );
            }
            else
            {
                hoveredCell[0] = 0;
                hoveredCell[1] = 0;
                Engine.setSpriteVisible( sprites[1], false );
            }
        }

        MessagePopup.resetElapsed();

        // In mode 0 the three button animations restart at the current clock; a nonzero element 1
        // in leftButtonAnim is what makes update and render handle them.
        if ( Game.mode == 0 )
        {
            leftButtonAnim = Anim.create( animationTime, 0, 0x1b );
            leftButtonAnim[9] = 1;
            rightButtonAnim = Anim.create( animationTime, 0, 0x1c );
            rightButtonAnim[9] = 1;
            if ( centerButtonAnim != null )
            {
                centerButtonAnim = Anim.create( animationTime, 0, 0x1a );
                centerButtonAnim[9] = 4;
            }
        }

        // Layout runs last so cursor sprites are positioned with the new cell sizes and the cursor
        // cells set above.
        layoutBoard( 3 );
    }

    /**
     * Screens below 3 only recompute the margin sizes and drop effects; screen 3 also clears
     * projectiles, messages, cell animations and busy flags, refits cells, and repositions cursors
     * and buttons.
     */
    public static void layoutBoard( int scrID )
    {
        ww = Gfx.getWidth();
        wh = Gfx.getHeight();
        size = ww * wh / 4000;
        hw_2 = size >> 1;
        hw_4 = hw_2 >> 1;
        if ( scrID < 3 )
        {
            Engine.clearList( effects );
            Engine.clearList( pos );
            Util.fill( effectCounts, 0, effectCounts.length, 0 );
            return;
        }

        Engine.clearList( projectiles );
        Engine.clearList( effects );
        Engine.clearList( pos );
        Util.fill( effectCounts, 0, effectCounts.length, 0 );

        MessagePopup.clearMessages();
        clearCellFlags();
        FlagUtil.clearFlags( busyCells, 0, busyCells.length );
        int buttonWidth = 0;
        int buttonHeight = 0;
        int buttonPos = 0;
        // Each mode sets the header size and buttonPos, the top edge the board is centered below;
        // with hw_2 9 and hw_4 4 the tops are 33, 31 and 34 for modes 0, 1 and 2.
        switch ( Game.mode )
        {
            case 0:
                buttonWidth = 178;
                buttonHeight = 33;
                buttonPos = 33;
                break;
            case 1:
                buttonWidth = 166;
                buttonHeight = 35;
                buttonPos = 35 - hw_4;
                break;
            case 2:
                buttonWidth = 197;
                buttonHeight = 43;
                buttonPos = 43 - hw_2;
                break;
            default:
                break;
        }

        area[0] = 0;
        area[1] = 0;
        area[2] = buttonWidth;
        area[3] = buttonHeight;
        Engine.setGridValue( screenLayout, 1, 0, area[3] );

        bottomBarHeight = 0;
        bottomOffset = 0;
        // The bottom bar starts as the soft-key height, or 0 if that is negative.
        bottomBarHeight = Engine.max( Util.getSoftKeyHeight(), bottomBarHeight );

        // The thresholds are half and seven tenths of 42 pixels per row; with 8 rows they are 168
        // and 235.
        int board_h = wh - buttonPos - bottomBarHeight;
        if ( board_h < Game.rows * 42 * 5 / 10 )
        {
            bottomOffset = 0;
            bottomBarHeight = Util.getSoftKeyHeight();
        }
        else if ( board_h < Game.rows * 42 * 7 / 10 )
        {
            bottomOffset -= bottomBarHeight - Util.getSoftKeyHeight();
            bottomBarHeight = Util.getSoftKeyHeight();
        }

        // Board width available after an hw_2 margin on each side.
        int bw = ww - ( hw_2 << 1 );
        int bh = wh - buttonPos - bottomBarHeight;

        // Scaling by cols / 8 and then dividing by cols makes each cell about an eighth of the
        // free width, capped at 51, whatever the column count; ww 240 and hw_2 9 give bw 222 and,
        // with 6 columns, 166 / 6 = 27. Heights work the same way with a cap of 63.
        int scaledBW = bw * Game.cols / 8;
        int scaledBH = bh * Game.rows / 8;

        int cellW = 51 * Game.cols;
        int cellH = 63 * Game.rows;
        cellWidth = Engine.min( cellW, scaledBW ) / Game.cols;
        cellHeight = Engine.min( cellH, scaledBH ) / Game.rows;

        // The board is an exact multiple of the cell size, centered across the screen and centered
        // vertically in the space below buttonPos.
        boardRect[2] = cellWidth * Game.cols;
        boardRect[3] = cellHeight * Game.rows;
        boardRect[0] = ( ww - boardRect[2] ) >> 1;
        boardRect[1] = buttonPos + ( ( bh - boardRect[3] ) >> 1 );

        // All later getCellRect calls, and so every cursor, icon and projectile position, depend
        // on this grid being updated here.
        Engine.setGridOrigin( cellGrid, boardRect[0], boardRect[1] );
        Engine.setGridCellSize( cellGrid, 0, cellWidth );
        Engine.setGridCellSize( cellGrid, 1, cellHeight );
        Engine.updateGrid( cellGrid );

        Engine.setGridValue( screenLayout, 1, 2, boardRect[3] );

        // In mode 0 the buttons sit on the top edge of the first bottom row: left of the board and
        // right of it, each overlapping it by hw_4 and centered vertically on that edge; the
        // center button is centered on the screen.
        if ( Game.mode == 0 )
        {
            Engine.getCellRect( cellGrid, area, 0, Game.rows - Level.getBottomRows() );

            leftButtonRect[2] = Gfx.spriteWidth( Anim.spriteOf( 27 ) );
            leftButtonRect[3] = Gfx.spriteHeight( Anim.spriteOf( 27 ) );
            leftButtonRect[0] = boardRect[0] - leftButtonRect[2] + hw_4;
            leftButtonRect[1] = area[1] - ( leftButtonRect[3] >> 1 );

            rightButtonRect[2] = Gfx.spriteWidth( Anim.spriteOf( 28 ) );
            rightButtonRect[3] = Gfx.spriteHeight( Anim.spriteOf( 28 ) );
            rightButtonRect[0] = boardRect[0] + boardRect[2] - hw_4;
            rightButtonRect[1] = area[1] - ( rightButtonRect[3] >> 1 );

            if ( centerButtonAnim != null )
            {
                centerButtonRect[2] = Gfx.spriteWidth( Anim.spriteOf( 26 ) );
                centerButtonRect[3] = Gfx.spriteHeight( Anim.spriteOf( 26 ) );
                centerButtonRect[0] = ( ww - centerButtonRect[2] ) >> 1;

                centerButtonRect[1] = area[1] - ( centerButtonRect[3] >> 1 );
            }
        }

        // Cursors are moved only when their sprites carry data, so layout can run before a cursor
        // has been set up.
        if ( Engine.getSpriteData( sprites[0] ) != null )
        {
            cellToScreen( point, Game.cursor[0], Game.cursor[1], freeCursor );

            Engine.setSpritePos( sprites[0], point[0], point[1] );
        }

        if ( Engine.getSpriteData( sprites[1] ) != null )
        {
            cellToScreenClamped( point, hoveredCell[0], hoveredCell[1] );
            Engine.setSpritePos( sprites[1], point[0], point[1] );
        }

        // Any popup in progress is hidden by a new layout.
        Engine.setSpriteVisible( sprites[2], false );
        // These speeds use 8192 as the unit and grow with cell size. For example, a largest cell
        // side of 30 gives a cursorSpeed of 819.
        cursorSpeed = 8192 * Engine.max( cellWidth, cellHeight ) / 300;

        // Scaled by the larger board side over 1500; a side of 189 gives 8192 * 189 / 1500 = 1032.
        popupSpeed = 8192 * Engine.max( boardRect[2], boardRect[3] ) / 1500;

        // A largest cell side of 30 gives 8192 * 30 / 500 = 491, slower than the main cursor's
        // 819.
        secondCursorSpeed = 8192 * Engine.max( cellWidth, cellHeight ) / 500;
    }

    /**
     * Clears the whole clip area with color 0.
     */
    public static void beginFrame()
    {
        Gfx.setColor( 0 );
        Gfx.clear();
    }

    public static void drawGradient( int clr_1, int y0, int h, int topColor, int bottomColor )
    {
        for (int i = 0; i < h; ++i)
        {
            int c = Engine.blendColor( topColor, bottomColor, ( i << 8 ) / h );
            Gfx.setColor( c );
            Gfx.drawHLine( 0, i, y0 );
        }
    }

    /**
     * Screen 0 does nothing; screen 1 advances the clock and, in screen mode 1, only the effects;
     * screen 3 runs projectiles, effects, cursors, popup, cell and button animations, messages and
     * the shown score.
     */
    public static void update( int scrId )
    {
        switch ( scrId )
        {
            case 0:
                return;

            case 1:
                animationTime += 20;
                if ( App.screenMode == 1 )
                {
                    updateEffects();
                    return;
                }
                break;

            case 3:
                animationTime += 20;
                // The size is read on every pass because finished projectiles are removed during
                // the loop.
                for ( int j = 0; j < Engine.size( projectiles ); ++j )
                {
                    int[][] proj = (int[][])Engine.get( projectiles, j );
                    // A delayed projectile waits until animationTime reaches its start time.
                    // After that, its started flag stays set until it is removed.
                    if ( proj[4][2] == 0 && proj[4][3] <= animationTime )
                        proj[4][2] = 1;

                    if ( proj[4][2] != 0 )
                    {
                        // A projectile moves by its velocity while more than one step is left and
                        // is removed on its last step; removal clears its target's busy flag so
                        // drawCells shows that cell again.
                        if ( proj[4][1] > 1 )
                        {
                            Engine.addVector( proj[0], proj[2] );
                            --proj[4][1];
                        }
                        else
                        {
                            busyCells[proj[3][1] * Game.cols + proj[3][0]] = false;
                            Engine.remove( projectiles, j );

                            // Steps j back so the loop looks at index j again after the removal.
                            --j;
                        }
                    }
                }

                updateEffects();

                if ( Engine.isSpriteVisible( sprites[0] ) )
                    Cursor.update( sprites[0], animationTime );

                if ( Game.mode == 2 && Engine.isSpriteVisible( sprites[1] ) )
                {
                    Cursor.update( sprites[1], animationTime );

                    // Once the second cursor stops it checks BonusMode again: flag 0 hides it and
                    // drops every queued move after the first, and a different target cell starts
                    // a new move, shown for flag 1 and slid off the board otherwise.
                    if ( !Engine.isSpriteMoving( sprites[1] ) )
                    {
                        int[] target = BonusMode.getSecondCursorTarget();

                        if ( target[2] == 0 )
                        {
                            Engine.setSpriteVisible( sprites[1], false );
                            Object[] queue = Engine.getSpriteQueue( sprites[1] );
                            if ( Engine.size( queue ) > 1 )
                                Engine.removeRange( queue, 1, Engine.size( queue ) - 1 );
                        }
                        else if ( target[0] != hoveredCell[0] || target[1] != hoveredCell[1] )
                            moveSecondCursor( target[0], target[1], target[2] == 1 );
                    }
                }

                // The mode 1 popup hides itself as soon as its slide ends.
                if ( Game.mode == 1 && Engine.isSpriteVisible( sprites[2] ) )
                {
                    Engine.updateSprite( sprites[2], animationTime );
                    if ( !Engine.isSpriteMoving( sprites[2] ) )
                        Engine.setSpriteVisible( sprites[2], false );
                }

                for ( int i = 0; i < Game.cols; ++i )
                    for ( int j = 0; j < Game.rows; ++j )
                    {
                        int[] cellAnim = cellAnims[j * Game.cols + i];
                        // Anim.update returning true marks a finished cell animation, which is
                        // made idle and taken off pendingEffects.
                        if ( cellAnim[1] != 0 && Anim.update( animationTime, cellAnim ) )
                        {
                            cellAnim[1] = 0;
                            --pendingEffects;
                        }
                    }

                if ( Game.mode == 0 )
                {
                    // The center button is advanced only when it exists.
                    if ( leftButtonAnim[1] != 0 )
                    {
                        Anim.update( animationTime, leftButtonAnim );
                        Anim.update( animationTime, rightButtonAnim );
                        if ( centerButtonAnim != null )
                            Anim.update( animationTime, centerButtonAnim );
                    }
                }

                MessagePopup.updateMessages();

                // shownScore closes on the real score by 60 per update, so from 100 toward 250 it
                // reads 160, 220, then 250; it is never shown below 0.
                if ( shownScore < Scoring.getScore() )
                    shownScore = Engine.min( Scoring.getScore(), shownScore + 60 );
                else if ( shownScore > Scoring.getScore() )
                    shownScore = Engine.max( Scoring.getScore(), shownScore - 60 );

                shownScore = Engine.max( shownScore, 0 );
                break;

            default:
                break;
        }
    }

    /**
     * Drawing sits between pushClip and popClip so the caller's clip comes back afterwards; screen
     * 3 draws background, mode 1 tiles, projectiles, cells, cell animations, effects, cursors,
     * header and messages in that order.
     */
    public static void render( int scrID )
    {
        Engine.pushClip();
        switch ( scrID )
        {
            case 1:
                if ( App.screenMode == 1 )
                    drawEffects();
                break;

            case 3:
            {
                Gfx.setClip( 0, 0, ww, wh );
                Engine.pushClip();
                area[0] = 0;
                area[1] = 0;
                area[2] = ww;
                area[3] = wh;

                Engine.clipRect( area );

                Gfx.setColor( 0x2cde3 );
                Gfx.fillRect( 0, 0, ww, wh );
                Engine.popClip();
                Engine.pushClip();

                if ( Game.mode == 1 )
                {
                    for ( int i = 0; i < Game.cols; ++i )
                        for ( int j = 0; j < Game.rows; ++j )
                            if ( !TileMode.isCleared( i, j ) )
                            {
                                int hSprite = 0xe5 + tileVariants[j * Game.cols + i];
                                Engine.getCellRect( cellGrid, area, i, j );
                                Gfx.drawSprite( hSprite, area[0] + ( ( area[2] - Gfx.spriteWidth( hSprite ) ) >> 1 ), area[1] + ( ( area[3] - Gfx.spriteHeight( hSprite ) ) >> 1 ) );
                            }
                }

                // The clip extends 42 pixels above and below the board so icons and projectiles
                // leaving a row are not cut off.
                Gfx.setClip( 0, boardRect[1] - 42, Gfx.getWidth(), boardRect[3] + 84 );

                for ( int i = 0; i < Engine.size( projectiles ); ++i )
                {
                    int[][] proj = (int[][])Engine.get( projectiles, i );
                    int[] proj_pos = proj[0];

                    int spriteId = proj[4][0];

                    // Only unit types 1 to 10 are drawn, at the projectile's fixed-point position
                    // turned into pixels.
                    if ( spriteId >= 1 && spriteId - 1 < 10 )
                    {
                        Engine.getCellRect( cellGrid, area, 0, 0 );
                        area[0] = Engine.fromFixed( proj_pos[0] );
                        area[1] = Engine.fromFixed( proj_pos[1] );
                        drawIconAt( spriteId, false, area[0], area[1] );
                    }
                }

                int cols = Engine.getGridCols( cellGrid );

                int rows = Engine.getGridRows( cellGrid );
                // Mode 0 draws the top rows, then the buttons, then the bottom rows, so buttons
                // cover top-row icons and bottom-row icons cover the buttons.
                if ( Game.mode == 0 )
                {
                    int topRows = Game.rows - Level.getBottomRows();

                    drawCells( 0, 0, cols, topRows );

                    if ( leftButtonAnim[1] != 0 )
                    {
                        if ( centerButtonAnim != null )
                        {
                            Engine.pushClip();
                            int centerWidth = Gfx.spriteWidth( Anim.spriteOf( 0x1a ) );

                            area[2] = Engine.min( boardRect[2] - ( hw_2 << 1 ), ( centerWidth << 3 ) / 8 );
                            area[3] = centerButtonRect[3];
                            area[0] = boardRect[0] + ( ( boardRect[2] - area[2] ) >> 1 );
                            area[1] = centerButtonRect[1];
                            Engine.clipRect( centerButtonRect );

                            Anim.draw( centerButtonAnim, centerButtonRect[0], centerButtonRect[1] );
                            Engine.popClip();
                        }

                        // With 6 columns the side buttons are pushed 13 pixels farther out.
                        if ( Game.cols == 6 )
                        {
                            Anim.draw( leftButtonAnim, leftButtonRect[0] - 13, leftButtonRect[1] );
                            Anim.draw( rightButtonAnim, rightButtonRect[0] + 13, rightButtonRect[1] );
                        }
                        else
                        {
                            Anim.draw( leftButtonAnim, leftButtonRect[0], leftButtonRect[1] );
                            Anim.draw( rightButtonAnim, rightButtonRect[0], rightButtonRect[1] );
                        }
                    }

                    drawCells( 0, topRows, cols, rows - topRows );
                }
                else
                    drawCells( 0, 0, cols, rows );

                // Playing cell animations are drawn over the cells, on the same 34 by 42 box the
                // icons use.
                for ( int i = 0; i < Game.cols; ++i )
                {
                    for ( int j = 0; j < Game.rows; ++j )
                    {
                        int[] cellAnim = cellAnims[j * Game.cols + i];
                        if ( cellAnim[1] != 0 )
                        {
                            Engine.getCellRect( cellGrid, area, i, j );
                            Anim.draw( cellAnim, area[0] + ( ( area[2] - 34 ) >> 1 ), area[1] + ( ( area[3] - 42 ) >> 1 ) );
                        }
                    }
                }

                drawEffects();

                Engine.popClip();

                // In mode 2 the cursor on the higher row number is drawn last, so it overlaps the
                // other.
                if ( Game.mode == 2 )
                {
                    if ( hoveredCell[1] > Game.cursor[1] )
                    {
                        drawCursor();
                        drawSecondCursor();
                    }
                    else
                    {
                        drawSecondCursor();
                        drawCursor();
                    }
                }
                else
                    drawCursor();

                Gfx.setClip( 0, 0, ww, wh );

                String scoreString = Integer.toString( shownScore );
                int scoreStringW = Gfx.textWidth( 2, scoreString );
                int scoreStringH = Gfx.fontHeight( 2 );
                int border = 15;
                // rightBorder is the padding added to the score text width to size each score box.
                int rightBorder = border + hw_4;
                switch ( Game.mode )
                {
                    case 0:
                    {
                        // The mode 0 box ends at the header's left edge plus 158 and grows left
                        // with the text; ww 240, text width 30 and hw_4 4 give boxW 49, boxX 31 +
                        // 158 - 49 = 140 and textX 159.
                        Gfx.drawSprite( 0xed, ( ww - 178 ) >> 1, 0 );

                        int boxW = scoreStringW + rightBorder;
                        int boxX = ( ( ww - 178 ) >> 1 ) + 158 - boxW;
                        int textX = boxX + border + hw_4;
                        int textY = 13 - ( scoreStringH >> 1 );

                        Gfx.drawSprite( 0xc5, boxX, 7 );
                        Gfx.drawText( 2, scoreString, textX, textY );

                        break;
                    }
                    case 1:
                    {
                        Gfx.drawSprite( 0xe9, ( ww - 166 ) >> 1, 0 );

                        int boxW = scoreStringW + rightBorder;
                        // The box starts at a fixed offset and is pushed left if its right edge
                        // would pass ww - hw_4.
                        int boxX = ( ( ww - 178 ) >> 1 ) + 97;
                        if ( boxX + boxW > ww - hw_4 )
                            boxX = ww - hw_4 - boxW;
                        // yBorder is half the line height, at least 13, plus hw_4, and never below
                        // 8.
                        int dh = Engine.max( 13, Gfx.fontHeight( 2 ) );
                        int yBorder = Engine.max( ( dh >> 1 ) + hw_4, 8 );
                        int textX = boxX + border + hw_4;
                        int textY = yBorder - ( scoreStringH >> 1 );
                        Gfx.drawSprite( 0xc5, boxX, yBorder - 6 );
                        Gfx.drawText( 2, scoreString, textX, textY );
                        break;
                    }
                    case 2:
                    {
                        Gfx.drawSprite( 0xf1, ( ww - 197 ) >> 1, -6 );

                        String s = Integer.toString( Game.lives );
                        int livesWidth = Gfx.textWidth( 2, s );
                        int pos_x = ( ww - 197 ) >> 1;
                        pos_x += 28;
                        // the lives icon blinks when few lives are left
                        if ( Game.lives > 2 || animationTime % 1000 <= 500 )
                            Gfx.drawSprite( 0xc6, pos_x, 0 );
                        pos_x += 16 + hw_4;
                        Gfx.drawText( 2, s, pos_x, 8 - ( scoreStringH >> 1 ) );
                        pos_x += livesWidth;

                        int points;
                        // The bonus total is shown only in phase 1 and only when positive, after
                        // the lives count.
                        if ( Game.getPhase() == 1 && ( points = BonusMode.getBonusPoints() ) > 0 )
                        {
                            String pointsString = Integer.toString( points );
                            int plus_x = pos_x + hw_4;
                            Gfx.drawText( 2, "+", plus_x, 8 - ( scoreStringH >> 1 ) );
                            Gfx.drawText( 2, pointsString, plus_x + ( Gfx.textWidth( 2, "+" ) + hw_4 ), 8 - ( scoreStringH >> 1 ) );
                        }

                        int boxW = scoreStringW + rightBorder;
                        int sx = ( ww - 197 ) >> 1;
                        sx += 113;
                        // The score box is kept inside ww - hw_4 the same way as in mode 1.
                        if ( sx + boxW > ww - hw_4 )
                            sx = ww - hw_4 - boxW;
                        int text_x = sx + border + hw_4;
                        int text_y = 11 - ( scoreStringH >> 1 );
                        Gfx.drawSprite( 0xc5, sx, 5 );
                        Gfx.drawText( 2, scoreString, text_x, text_y );
                        break;
                    }
                    default:
                        break;
                }

                // The popup is drawn after the header so it passes over it, and only while it is
                // moving.
                if ( Game.mode == 1 && Engine.isSpriteVisible( sprites[2] ) && Engine.isSpriteMoving( sprites[2] ) )
                    Engine.renderSprite( sprites[2] );

                MessagePopup.drawMessages();

                break;
            }
            default:
                break;
        }

        Engine.popClip();
    }

    /**
     * Start and end points are the top-left of the 34 by 42 icon box centered in each cell, the
     * same box drawCells uses, so a projectile flies from icon to icon.
     */
    public static void addProjectileBetweenCells( int unitType, int startX, int startY, int endX, int endY, int delay )
    {
        Engine.getCellRect( cellGrid, area, startX, startY );
        point[0] = ( area[0] + ( ( area[2] - 34 ) >> 1 ) );
        point[1] = ( area[1] + ( ( area[3] - 42 ) >> 1 ) );

        Engine.getCellRect( cellGrid, area, endX, endY );
        endPoint[0] = ( area[0] + ( ( area[2] - 34 ) >> 1 ) );
        endPoint[1] = ( area[1] + ( ( area[3] - 42 ) >> 1 ) );
        targetCell[0] = endX;
        targetCell[1] = endY;

        addProjectile( unitType, point, endPoint, targetCell, delay );
    }

    /**
     * Type 0 adds nothing and leaves busyCells unchanged.
     */
    public static void addProjectile( int unitType, int[] start, int[] end, int[] target, int delay )
    {
        if ( unitType != 0 )
        {
            // [0] position, [1] destination, [2] velocity, [3] target cell,
            // [4] type, steps left, started flag, start time
            int[][] projectile = new int[5][];
            projectile[0] = Engine.vector( Engine.toFixed( start[0] ), Engine.toFixed( start[1] ) );
            projectile[1] = Engine.vector( Engine.toFixed( end[0] ), Engine.toFixed( end[1] ) );
            // The velocity is the unit direction from start to end scaled by speed, so every
            // projectile moves the same length per update.
            int[] velocity = Engine.subtract( projectile[1], projectile[0] );
            Engine.normalize( velocity );
            Engine.scaleVector( velocity, speed );
            projectile[2] = velocity;
            projectile[3] = new int[] { target[0], target[1] };
            projectile[4] = new int[4];
            projectile[4][0] = unitType;
            // Steps are distance over step length; a distance 25 times the step gives 25, and
            // update moves on 24 of them and removes the projectile on the last.
            int[] distance = Engine.subtract( projectile[1], projectile[0] );
            projectile[4][1] = Engine.fromFixed( Engine.fixedDiv( Engine.vectorLength( distance ), Engine.vectorLength( velocity ) ) );
            if ( delay > 0 )
            {
                // delay puts the start after the current clock. animationTime grows by 20 per
                // update, so a delay of 100 waits 5 updates.
                projectile[4][3] = animationTime + delay;
                projectile[4][2] = 0;
            }
            else
            {
                projectile[4][3] = animationTime;
                projectile[4][2] = 1;
            }
            // Marks the target cell as busy. drawCells skips any cell whose busyCells entry is set,
            // and update clears the entry when the projectile lands, so the cell's icon stays
            // hidden while the projectile is in flight.
            busyCells[target[1] * Game.cols + target[0]] = true;
            Engine.add( projectiles, projectile );
        }
    }

    /**
     * True while any projectile is still in the list.
     */
    public static boolean hasProjectiles()
    {
        return Engine.size( projectiles ) > 0;
    }

    /**
     * True while a cell animation started by spawnUnit is still playing.
     */
    public static boolean hasPendingEffects()
    {
        return pendingEffects > 0;
    }

    /**
     * True while at least one type 16 effect, the kind drawHighlight adds, is still playing.
     */
    public static boolean hasBonusUnit()
    {
        return effectCounts[16] > 0;
    }

    /**
     * True while any effect is in the list.
     */
    public static boolean hasEffects()
    {
        return Engine.size( effects ) > 0;
    }

    /**
     * Queues a type 16 effect centered on cell x, y; nothing is drawn until drawEffects runs.
     */
    public static final void drawHighlight( int x, int y, int effect_id )
    {
        int w = Gfx.spriteWidth( Anim.spriteOf( 16 ) );
        int h = Gfx.spriteHeight( Anim.spriteOf( 16 ) );
        Engine.getCellRect( cellGrid, area, x, y );
        addEffect( 16, area[0] + ( ( area[2] - w ) >> 1 ), area[1] + ( ( area[3] - h ) >> 1 ), 0 );
    }

    /**
     * Queues a type 17 effect centered on cell x, y.
     */
    public static final void drawCellBadge( int x, int y )
    {
        int w = Gfx.spriteWidth( Anim.spriteOf( 17 ) );
        int h = Gfx.spriteHeight( Anim.spriteOf( 17 ) );
        Engine.getCellRect( cellGrid, area, x, y );
        addEffect( 17, area[0] + ( ( area[2] - w ) >> 1 ), area[1] + ( ( area[3] - h ) >> 1 ), 0 );
    }

    /**
     * The animation starts at the current animationTime, and its position is kept at the same
     * index in pos.
     */
    protected static void addEffect( int effectType, int posx, int posy, int spriteOffset )
    {
        int[] effect = Anim.create( animationTime, spriteOffset, effectType );
        Engine.add( effects, effect );

        Engine.add( pos, new int[] { posx, posy } );

        // effectCounts counts the live effects of each type. updateEffects decrements it when one
        // finishes, so types must stay below 30, the length of effectCounts.
        effectCounts[effectType]++;
    }

    /**
     * A finished effect comes out of effects and pos at the same index, keeping the two lists
     * aligned, and its type count drops by one.
     */
    private static void updateEffects()
    {
        for ( int j = 0; j < Engine.size( effects ); ++j )
        {
            int[] effectArr = (int[])Engine.get( effects, j );
            if ( effectArr[1] != 0 && Anim.update( animationTime, effectArr ) )
            {
                effectCounts[effectArr[0]]--;
                Engine.remove( effects, j );
                Engine.remove( pos, j );
                --j;
            }
        }
    }

    /**
     * Effects are drawn grouped by type in ascending order, so higher types cover lower ones; the
     * cost is 30 passes over the list.
     */
    private static void drawEffects()
    {
        Gfx.setClip( 0, 0, ww, wh );
        for ( int j = 0; j < effectCounts.length; ++j )
            for ( int i = 0; i < Engine.size( effects ); ++i )
            {
                int[] effect = (int[])Engine.get( effects, i );
                int[] position = (int[])Engine.get( pos, i );

                if ( effect[0] == j && effect[1] != 0 )
                    Anim.draw( effect, position[0], position[1] );
            }
    }

    /**
     * Starts a spawn animation on cell x, y using the large icon set with offset 2, timed from
     * now; the delay parameter is not used.
     */
    public static final void spawnUnit( int unitType, int x, int y, int delay )
    {
        int sprite = spriteIndexFor( unitType, true, 2 );

        int[] toAdd = new int[11];
        Anim.init( toAdd, animationTime, 0, 450, 0, 3, sprite, 0 );
        // A spawn on a cell whose animation still plays replaces it, so only an idle cell adds a
        // pending animation. The cell loop in update removes it when Anim.update reports the
        // animation finished.
        if ( cellAnims[y * Game.cols + x][1] == 0 )
            ++pendingEffects;
        // Copying into the existing record keeps the cellAnims row the loops in update and render
        // read.
        System.arraycopy( toAdd, 0, cellAnims[y * Game.cols + x], 0, 11 );
    }

    /**
     * Marks every cell animation idle and zeroes pendingEffects, keeping the counter in step with
     * the records.
     */
    private static void clearCellFlags()
    {
        for ( int i = 0; i < cellAnims.length; ++i )
            cellAnims[i][1] = 0;
        pendingEffects = 0;
    }

    /**
     * Busy cells, those awaiting a projectile, are skipped in both passes.
     */
    private static final void drawCells( int firstColumn, int firstRow, int columns, int rowCount )
    {
        // The first pass draws the icons. The second pass draws the text and markers, so a
        // neighbouring icon never covers an overlay. Rows run from firstRow for rowCount rows,
        // and columns run from 0 up to but not including columns.
        for ( int j = firstRow; j < firstRow + rowCount; ++j )
            for ( int i = 0; i < columns; ++i )
                if ( !busyCells[j * Game.cols + i] )
                {
                    boolean highlighted = Scoring.isHighlightedCell( i, j );
                    int unitType = Game.cells[i][j];
                    if ( unitType != 0 )
                    {
                        Engine.getCellRect( cellGrid, area, i, j );
                        int item_x = area[0] + ( ( area[2] - 34 ) >> 1 );
                        int item_y = area[1] + ( ( area[3] - 42 ) >> 1 );
                        Gfx.setClip( 0, 0, ww, wh );
                        // In mode 2 phase 1, bonus cells show sprite 77 in place of their unit
                        // icon.
                        if ( Game.mode == 2 && Game.getPhase() == 1 && BonusMode.isBonusCell( i, j ) )
                        {
                            Gfx.drawSprite( 77, item_x, item_y );
                        }
                        else
                        {
                            drawIconAt( unitType, highlighted, item_x, item_y );
                        }
                    }
                }

        for ( int j = firstRow; j < firstRow + rowCount; ++j )
            for ( int i = 0; i < columns; ++i )
                if ( !busyCells[j * Game.cols + i] )
                {
                    Engine.getCellRect( cellGrid, area, i, j );
                    int y = area[1] + ( ( area[3] - 42 ) >> 1 );
                    // Bonus cells show "+8" when the visible second cursor is on them and "+1"
                    // otherwise.
                    if ( Game.mode == 2 )
                    {
                        if ( Game.getPhase() == 1 && BonusMode.isBonusCell( i, j ) )
                        {
                            int h = Gfx.fontHeight( 1 );
                            String s;

                            if ( Engine.isSpriteVisible( sprites[1] ) && hoveredCell[0] == i && hoveredCell[1] == j )
                                s = "+8";
                            else
                                s = "+1";
                            Gfx.drawText( 1, s, area[0] + ( ( area[2] - Gfx.textWidth( 1, s ) ) >> 1 ), y + ( ( 42 - h ) >> 1 ) );
                        }

                        // A 20 by 20 marker goes on marked cells along an active edge: the outer
                        // columns when column edges are active, the outer rows when row edges are
                        // active, only in phase 1.
                        if ( ( BonusMode.isColumnEdgeActive() && ( i == 0 || i == Game.cols - 1 ) || BonusMode.isRowEdgeActive() && ( j == 0 || j == Game.rows - 1 ) ) && Game.markedCells[j * Game.cols + i] && Game.getPhase() == 1 )
                        {
                            Gfx.drawSprite( 78, area[0] + ( ( area[2] - 20 ) >> 1 ), area[1] + ( ( area[3] - 20 ) >> 1 ) );
                        }
                    }
                }
    }

    /**
     * For the free cursor the position is saved before renderSprite and written back afterwards,
     * so drawing leaves the stored position as it was.
     */
    private static void drawCursor()
    {
        if ( freeCursor )
        {
            int tmpX = Engine.getSpritePos( sprites[0] )[0];
            int tmpY = Engine.getSpritePos( sprites[0] )[1];
            Engine.renderSprite( sprites[0] );
            Engine.getSpritePos( sprites[0] )[0] = tmpX;
            Engine.getSpritePos( sprites[0] )[1] = tmpY;
        }
        else
            Engine.renderSprite( sprites[0] );
    }

    private static final void drawIconAt( int unitType, boolean large, int x, int y )
    {
        int sprite = spriteIndexFor( unitType, large, 0 );
        Gfx.drawSprite( sprite, x, y );
    }

    private static int spriteIndexFor( int unitType, boolean isLarge, int sizeOffset )
    {
        // Type 0 yields -1. Otherwise the index is 96, plus 50 for the large set, plus sizeOffset,
        // plus 5 per type after the first. For example, type 3 large with sizeOffset 2 gives 158.
        int res = -1;
        if ( unitType != 0 )
        {
            boolean special = Scoring.isSpecialType( unitType );
            if ( isLarge && special && !special )
            {
                res = 196;
            }
            else
            {
                unitType = unitType - 1;
                res = 96;
                if ( isLarge )
                    res += 50;
                res += sizeOffset + 5 * unitType;
            }
        }
        return res;
    }

    /**
     * True unless the free cursor is moving and still a third of a cell or more from its target on
     * either axis; with cellWidth 27 that means dx must be under 9.
     */
    public static boolean isCursorCentered()
    {
        Object[] cursor = sprites[0];
        boolean res = true;
        if ( freeCursor && Engine.isSpriteMoving( cursor ) )
        {
            int dx = Engine.abs( Engine.getSpriteTargetX( cursor ) - Engine.getSpriteX( cursor ) );
            int dy = Engine.abs( Engine.getSpriteTargetY( cursor ) - Engine.getSpriteY( cursor ) );
            res = dx < cellWidth / 3 && dy < cellHeight / 3;
        }
        return res;
    }

    /**
     * The free cursor glides to cell x, y at cursorSpeed; the grid cursor ignores x and y, shows
     * frame 1 and jumps to the cell in Game.cursor.
     */
    public static void moveCursor( int x, int y )
    {
        if ( freeCursor )
        {
            cellToScreen( point, x, y, freeCursor );
            Cursor.moveTo( sprites[0], animationTime, point[0], point[1], cursorSpeed, 0 );
        }
        else
        {
            Engine.setSpriteFrame( sprites[0], animationTime, 1 );
            cellToScreen( point, Game.cursor[0], Game.cursor[1], freeCursor );
            Engine.setSpritePos( sprites[0], point[0], point[1] );
        }
    }

    /**
     * For the free cursor the sprite is centered across the cell and its bottom sits 1 pixel above
     * the cell's bottom; for the grid cursor it is centered both ways.
     */
    private static final void cellToScreen( int[] out, int cell_x, int cell_y, boolean free )
    {
        if ( free )
        {
            int sprite = Anim.spriteOf( 0 );
            int w = Gfx.spriteWidth( sprite );
            int h = Gfx.spriteHeight( sprite );
            Engine.getCellRect( cellGrid, area, cell_x, cell_y );
            out[0] = area[0] + ( ( area[2] - w ) >> 1 );
            out[1] = area[1] + area[3] - h - 1;
        }
        else
        {
            int sprite = Anim.spriteOf( 11 );
            int w = Gfx.spriteWidth( sprite );
            int h = Gfx.spriteHeight( sprite );
            Engine.getCellRect( cellGrid, area, cell_x, cell_y );
            out[0] = area[0] + ( ( area[2] - w ) >> 1 );
            out[1] = area[1] + ( ( area[3] - h ) >> 1 );
        }
    }

    public static boolean isCursorMoving()
    {
        return Engine.isSpriteMoving( sprites[0] );
    }

    /**
     * Switches the grid cursor to animation 12 while keeping frame 0 if it was on 0 and frame 1
     * otherwise.
     */
    public static void toggleCursorIcon()
    {
        if ( !freeCursor )
        {
            int cur_frame = Engine.getSpriteFrame( sprites[0] ) == 0 ? 0 : 1;
            Engine.setSpriteAnimation( sprites[0], animationTime, 0, 12 );
            Engine.setSpriteFrame( sprites[0], animationTime, cur_frame );
        }
    }

    /**
     * Stops the grid cursor and restarts it on animation 13 from frame 0.
     */
    public static void flashCursor()
    {
        if ( !freeCursor )
        {
            Engine.stopSprite( sprites[0] );
            Engine.setSpriteFrame( sprites[0], animationTime, 0 );
            Engine.setSpriteAnimation( sprites[0], animationTime, 0, 13 );
        }
    }

    /**
     * Shows, moves or hides the second cursor along one axis per call; a newly shown cursor starts
     * just off the board on the nearer side, and hiding sends it off the board on the side nearer
     * its current x.
     */
    public static void moveSecondCursor( int x, int y, boolean visible )
    {
        boolean move = true;
        if ( visible )
        {
            if ( !Engine.isSpriteVisible( sprites[1] ) )
            {
                // With 6 columns, targets in columns 0 to 2 enter from column -1 and columns 3 to
                // 5 from column 6.
                int startColumn = x < Game.cols >> 1 ? -1 : Game.cols;
                cellToScreenClamped( point, startColumn, y );
                Engine.setSpritePos( sprites[1], point[0], point[1] );
            }
        }
        else if ( Engine.isSpriteVisible( sprites[1] ) )
        {
            x = Engine.getSpriteX( sprites[1] ) < ww >> 1 ? -1 : Game.cols;
            y = hoveredCell[1];
        }
        else
            move = false;

        if ( move )
        {
            cellToScreenClamped( point, x, y );

            int dx = point[0] - Engine.getSpriteX( sprites[1] );
            int dy = point[1] - Engine.getSpriteY( sprites[1] );
            // Only the axis with the larger difference moves and the other coordinate stays, so a
            // diagonal target takes two moves, the second started by update once the first ends.
            if ( Engine.abs( dx ) > Engine.abs( dy ) )
            {
                point[1] = Engine.getSpriteY( sprites[1] );
                y = hoveredCell[1];
            }
            else
            {
                point[0] = Engine.getSpriteX( sprites[1] );
                x = hoveredCell[0];
            }

            Cursor.moveTo( sprites[1], animationTime, point[0], point[1], secondCursorSpeed, 5 );
            hoveredCell[0] = x;
            hoveredCell[1] = y;
        }
    }

    public static boolean isSecondCursorVisible()
    {
        return Engine.isSpriteVisible( sprites[1] );
    }

    /**
     * Plays animation 10 when activated; if animation 10 is already playing, deactivating stops
     * it. A hidden second cursor is left as it is.
     */
    public static void setSecondCursorActive( boolean visible )
    {
        if ( sprites[1] != null && Engine.isSpriteVisible( sprites[1] ) )
        {
            if ( Engine.getSpriteData( sprites[1] )[0] == 10 )
            {
                if ( !visible )
                    Engine.stopSprite( sprites[1] );
            }
            else if ( visible )
                Engine.setSpriteAnimation( sprites[1], animationTime, 0, 10 );
        }
    }

    // cells outside the board are placed beyond its edge, one cell size per step
    private static final void cellToScreenClamped( int[] out, int cell_x, int cell_y )
    {
        // Size comes from the sprite index in element 10 of the sprite's data; the sprite sits 2
        // pixels above the cell's bottom, and cell -1 lands one cellWidth left of column 0 while
        // Game.cols lands one to the right of the last column.
        int[] data = Engine.getSpriteData( sprites[1] );
        int w = Gfx.spriteWidth( data[10] );
        int h = Gfx.spriteHeight( data[10] );

        int clamped_x = Engine.max( 0, Engine.min( Game.cols - 1, cell_x ) );
        int clamped_y = Engine.max( 0, Engine.min( Game.rows - 1, cell_y ) );
        Engine.getCellRect( cellGrid, area, clamped_x, clamped_y );
        out[0] = area[0] + ( ( area[2] - w ) >> 1 );
        out[1] = area[1] + area[3] - h - 2;
        if ( cell_x < 0 )
            out[0] -= Engine.abs( cell_x ) * cellWidth;
        else if ( cell_x >= Game.cols )
            out[0] += ( cell_x - ( Game.cols - 1 ) ) * cellWidth;

        if ( cell_y < 0 )
            out[1] -= Engine.abs( cell_y ) * cellHeight;
        else if ( cell_y >= Game.rows )
            out[1] += ( cell_y - ( Game.rows - 1 ) ) * cellHeight;
    }

    /**
     * Saves and restores the position around rendering, like drawCursor does for the free cursor.
     */
    private static final void drawSecondCursor()
    {
        if ( Engine.isSpriteVisible( sprites[1] ) )
        {
            int tmpX = Engine.getSpritePos( sprites[1] )[0];
            int tmpY = Engine.getSpritePos( sprites[1] )[1];
            Engine.renderSprite( sprites[1] );
            Engine.getSpritePos( sprites[1] )[0] = tmpX;
            Engine.getSpritePos( sprites[1] )[1] = tmpY;
        }
    }

    /**
     * Slides the popup across row's height from just past the board's right edge to just left of
     * it, or the other way when reverse, at popupSpeed; reverse uses animation 2 and otherwise
     * animation 1.
     */
    public static void showPopup( int row, boolean reverse )
    {
        int start_dir = reverse ? 1 : 0;

        int img = 1 + start_dir;
        Engine.resetSprite( sprites[2] );
        Engine.setSpriteAnimation( sprites[2], animationTime, 0, img );
        Engine.setSpriteVisible( sprites[2], true );
        int w = Gfx.spriteWidth( Anim.spriteOf( img ) );
        cellToScreen( point, 0, row, true );
        int init_x = reverse ? boardRect[0] - w : boardRect[0] + boardRect[2];
        int final_x = reverse ? boardRect[0] + boardRect[2] : boardRect[0] - w;
        Engine.setSpritePos( sprites[2], init_x, point[1] );
        Engine.moveSprite( sprites[2], animationTime, final_x, point[1], popupSpeed );
    }

    /**
     * Popup sprite width in the 8192 unit divided by popupSpeed; width 40 with popupSpeed 1032
     * gives 327680 / 1032 = 317.
     */
    public static int getSpriteScale( boolean reverse )
    {
        int start_dir = reverse ? 1 : 0;
        return ( Gfx.spriteWidth( Anim.spriteOf( 1 + start_dir ) ) << 13 ) / popupSpeed;
    }

    public static void drawCenteredText( String text, int[] screen_area, int clr )
    {
        Gfx.setColor( clr );
        Engine.drawTextInRect( 1, text, screen_area, 0, 0, 0x1000, 0x1000 );
    }

    /**
     * Reads lines until getLine returns null, moving down lineHeight each time and offsetting each
     * line by alignOffset within the area's width.
     */
    public static void drawTextLines( int font_id, Object[] lines, int[] screen_area, int step, int clr )
    {
        int lineHeight = Engine.getLineHeight( lines );
        int y = screen_area[1];
        int i = 0;
        for ( String s = null; ( s = Engine.getLine( lines, i++ ) ) != null; y += lineHeight )
        {
            int x = screen_area[0] + Engine.alignOffset( s, font_id, screen_area[2], 0x1000 );
            Gfx.setColor( clr );
            Gfx.drawText( font_id, s, x, y );
        }
    }

    /**
     * Mask value 4 draws sprite 0xe0 above rect, offset plus 10 pixels up; value 8 draws 0xe1
     * below it, offset pixels down; each is centered on an 11-pixel width.
     */
    public static void drawArrows( int[] rect, int mask, int offset )
    {
        int arrow_w = 11;

        if ( ( mask & 4 ) != 0 )
            Gfx.drawSprite( 0xe0, rect[0] + ( ( rect[2] - arrow_w ) >> 1 ), rect[1] - offset - 10 );

        if ( ( mask & 8 ) != 0 )
            Gfx.drawSprite( 0xe1, rect[0] + ( ( rect[2] - arrow_w ) >> 1 ), rect[1] + rect[3] + offset );
    }

    /**
     * Rebuilds the board with initBoard and startRound, which read Game.mode, and then reads
     * fields in saveState's order; the mode must already be restored or the reads fall out of
     * step.
     */
    public static void loadState( Object[] from )
    {
        initBoard( 3 );
        startRound( Game.mode );
        shownScore = Engine.readInt( from );

        if ( Game.mode == 1 )
        {
            for ( int i = 0; i < Game.cols * Game.rows; ++i )
                tileVariants[i] = ( short )Engine.readShort( from );
        }
        if ( Game.mode == 2 )
        {
            hoveredCell[0] = Engine.readShort( from );
            hoveredCell[1] = Engine.readShort( from );
        }
    }

    /**
     * Writes shownScore, then the tile variants in mode 1 or the second cursor cell in mode 2;
     * loadState reads them back in this order.
     */
    public static void saveState( Object[] to )
    {
        Engine.writeInt( to, shownScore );
        if ( Game.mode == 1 )
        {
            for ( int i = 0; i < Game.cols * Game.rows; ++i )
                Engine.writeShort( to, tileVariants[i] );
        }
        if ( Game.mode == 2 )
        {
            Engine.writeShort( to, hoveredCell[0] );
            Engine.writeShort( to, hoveredCell[1] );
        }
    }
}
