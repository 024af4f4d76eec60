/*
 * Plays a looping or counted animation from a sprite sheet at a screen position: setAnimation
 * picks the animation and its play count, update advances one frame per call and keeps the
 * previous position, and draw paints the current frame shifted by an offset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A figure on screen that plays an animation of its own sprite sheet.
 */
public class Actor
{
    public SpriteSheet sprite;
    public short x;
    public short y;
    public short prevX;
    public short prevY;

    private int animation = 0;
    private int step = 0;
    private int loopsLeft = 0;

    /**
     * data holds the sheet number, x and y. The sheet is read on its own, from the open pack
     * else /0, so it works before any pack is preloaded and releasing it touches no shared sheet.
     */
    public Actor(final short[] data)
    {
        sprite = new SpriteSheet(GameEngine.readEntry(null, data[0]));
        x = data[1];
        y = data[2];
        prevX = x;
        prevY = y;
    }

    /**
     * A new state restarts the current animation from its first frame.
     */
    public void setState(final int newState)
    {
        step = 0;
    }

    /**
     * loops is how many times the animation plays; -1 plays it for ever.
     */
    public void setAnimation(final int anim, final int loops)
    {
        animation = anim;
        loopsLeft = loops;
        step = 0;
    }

    public void update()
    {
        prevX = x;
        prevY = y;
        // The step advances within the animation. At the last frame a further play starts unless
        // loopsLeft is 0 or 1, in which case the last frame stays. With loops 2, the first end
        // drops loopsLeft to 1 and restarts, and the second end holds. A negative count is never
        // decremented, so -1 loops for ever.
        if (step + 1 < sprite.getAnimationLength(animation))
        {
            step++;
        }
        else if (loopsLeft != 0 && loopsLeft != 1)
        {
            if (loopsLeft > 0)
            {
                loopsLeft--;
            }
            step = 0;
        }
    }

    public void draw(final Graphics g, final int offsetX, final int offsetY)
    {
        sprite.drawFrame(g, sprite.getAnimationFrame(animation, step), x + offsetX, y + offsetY, 0);
    }
}
