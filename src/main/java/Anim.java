/**
 * Animation records of 11 ints: [0] animation id, [1] running flag, [2] start time, [3] frame
 * time, [4] first image, [5] frame count, [6] current frame, [8] time offset, [9] repeat count
 * (-1 repeats forever), [10] current image id (-1 before the start).
 */
public final class Anim
{
    /**
     * Four ints per animation id: first image, frame time in ms, frame count, repeat count. Ids
     * 0 to 4 and 5 to 9 are the two cursors' sets (still, left, right, up, down).
     */
    public static final int[] animationData = {
        0, 200, 2, -1, 2, 150, 2, -1, 4, 150, 2, -1, 6, 150, 2, -1, 8, 150, 2, -1,
        10, 200, 2, -1, 12, 150, 2, -1, 14, 150, 2, -1, 16, 150, 2, -1, 18, 150, 2, -1,
        20, 150, 2, -1, 22, 300, 2, -1, 24, 300, 2, -1, 26, 100, 2, 3,
        0, 100, 1, 0, 0, 100, 1, 0,
        28, 100, 4, 0, 32, 100, 4, 0, 36, 100, 5, 0,
        0, 100, 1, 0, 0, 100, 1, 0, 0, 100, 1, 0, 0, 100, 1, 0,
        41, 250, 2, -1, 43, 250, 2, -1, 45, 250, 2, -1,
        50, 200, 3, 0, 53, 200, 3, 0, 56, 200, 3, 0 };

    public static int[] create( int time, int offset, int id )
    {
        int[] anim = new int[11];
        int row = id << 2;
        init( anim, time, offset, animationData[row + 1], id, animationData[row + 2], animationData[row], animationData[row + 3] );
        return anim;
    }

    public static void init( int[] anim, int time, int offset, int frameTime, int id, int frameCount, int firstImage, int repeats )
    {
        anim[0] = id;
        anim[3] = frameTime;
        anim[4] = firstImage;
        anim[5] = frameCount;
        anim[9] = repeats;
        start( anim, time, offset );
    }

    public static void start( int[] anim, int time, int offset )
    {
        anim[1] = 1;
        anim[2] = time;
        anim[8] = offset;
        update( time, anim );
    }

    /**
     * Moves the animation to the time; true only on the update that finishes it.
     */
    public static boolean update( int time, int[] anim )
    {
        if ( anim[1] == 0 )
            return false;
        int elapsed = time - anim[2] + anim[8];
        if ( elapsed < 0 )
        {
            anim[10] = -1;
            return false;
        }
        int frame = elapsed / anim[3];
        if ( anim[9] >= 0 && frame / anim[5] > anim[9] )
        {
            anim[1] = 0;
            anim[6] = anim[5] - 1;
            anim[10] = anim[4] + anim[6];
            return true;
        }
        anim[6] = frame % anim[5];
        anim[10] = anim[4] + anim[6];
        return false;
    }

    public static void draw( int[] anim, int x, int y )
    {
        if ( anim[10] >= 0 )
            Gfx.drawSprite( anim[10], x, y );
    }

    public static int spriteOf( int id )
    {
        return animationData[id << 2];
    }
}
