/**
 * A sprite that walks to points using an animation set: the set's first id stands still, the
 * next four walk left, right, up and down.
 */
public final class Cursor
{
    public static void init( Object[] sprite, int time, int set )
    {
        ( (int[])sprite[3] )[4] = set;
        Engine.setSpriteAnimation( sprite, time, 0, set );
    }

    // A hidden sprite comes into view to walk.
    public static void moveTo( Object[] sprite, int time, int x, int y, int speed, int set )
    {
        ( (int[])sprite[3] )[4] = set;
        Engine.setSpriteVisible( sprite, true );
        Engine.moveSprite( sprite, time, x, y, speed );
    }

    // Steps the walk; a move that starts picks the walking animation, one that ends the still one.
    public static void update( Object[] sprite, int time )
    {
        int set = ( (int[])sprite[3] )[4];
        boolean wasMoving = Engine.isSpriteMoving( sprite );
        if ( wasMoving )
        {
            int dx = Engine.getSpriteTargetX( sprite ) - Engine.getSpriteX( sprite );
            int dy = Engine.getSpriteTargetY( sprite ) - Engine.getSpriteY( sprite );
            int walk = set + ( Engine.abs( dx ) >= Engine.abs( dy ) ? ( dx < 0 ? 1 : 2 ) : ( dy < 0 ? 3 : 4 ) );
            if ( Engine.getSpriteData( sprite )[0] != walk )
                Engine.setSpriteAnimation( sprite, time, 0, walk );
        }
        Engine.updateSprite( sprite, time );
        if ( wasMoving && !Engine.isSpriteMoving( sprite ) )
            Engine.setSpriteAnimation( sprite, time, 0, set );
    }
}
