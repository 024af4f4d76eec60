/*
 * Parses a packed sprite entry into a flat frame table, a list of animations and one image, then
 * draws and measures regions of that image. The constructor reads the fields in the order the
 * class comment gives, and every getter relies on it having finished. Frame lookups index the
 * table at frame * 4, and getFrameBounds follows drawFrame's anchor rules, so callers can learn
 * where a frame will land without drawing it. release drops the image and empties both tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, each with its own size, and the animations (frame sequences) that
 * actors play. Entry format: a short frame count, per frame four shorts (x, y, width, height),
 * a short animation count, per animation a short length and its frame indices, then the PNG as
 * an int length and its bytes.
 */
public class SpriteSheet
{
    private Image image = null;
    /**
     * Four shorts per frame (x, y, width, height), so frame 3's height is frames[15].
     */
    private short[] frames = new short[0];
    private short[][] animations = new short[0][];

    public SpriteSheet(final byte[] data)
    {
        try
        {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A count of 5 frames makes a 20-short table.
            frames = new short[in.readShort() * 4];
            for (int idx = 0; idx < frames.length; idx++)
            {
                frames[idx] = in.readShort();
            }
            animations = new short[in.readShort()][];
            for (int anim = 0; anim < animations.length; anim++)
            {
                animations[anim] = new short[in.readShort()];
                for (int idx = 0; idx < animations[anim].length; idx++)
                {
                    animations[anim][idx] = in.readShort();
                }
            }
            final byte[] png = new byte[in.readInt()];
            in.readFully(png);
            // Only IOException, such as a truncated entry, is turned into the RuntimeException
            // below; exceptions from createImage are not caught here.
            image = Image.createImage(png, 0, png.length);
        }
        catch (final IOException ex)
        {
            throw new RuntimeException("Bad sprite sheet: " + ex);
        }
    }

    public int getFrameWidth(final int frame)
    {
        return frames[frame * 4 + 2];
    }

    public int getFrameHeight(final int frame)
    {
        return frames[frame * 4 + 3];
    }

    public int getAnimationLength(final int anim)
    {
        return animations[anim].length;
    }

    public int getAnimationFrame(final int anim, final int step)
    {
        return animations[anim][step];
    }

    public void drawFrame(final Graphics g, final int frame, final int x, final int y, final int anchor)
    {
        drawFrame(g, frame, 0, x, y, anchor);
    }

    /**
     * transform is one of the Sprite.TRANS_ values; 0 draws the frame as it is.
     */
    public void drawFrame(final Graphics g, final int frame, final int transform, final int x, final int y,
                          final int anchor)
    {
        // An anchor of 0 becomes TOP | LEFT, so callers can pass 0 for the usual placement;
        // drawRegion applies both the transform and the anchor.
        g.drawRegion(image, frames[frame * 4], frames[frame * 4 + 1], getFrameWidth(frame), getFrameHeight(frame),
                     transform, x, y, (anchor == 0) ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Fills out with the x, y, width and height that drawFrame with the same values covers.
     */
    public void getFrameBounds(final int[] out, final int frame, final int transform, final int x, final int y,
                               final int anchor)
    {
        // The transforms 4 to 7 turn the frame by a quarter, which swaps its width and height.
        final boolean turned = (transform & 4) != 0;
        out[2] = turned ? getFrameHeight(frame) : getFrameWidth(frame);
        out[3] = turned ? getFrameWidth(frame) : getFrameHeight(frame);
        // HCENTER is checked before RIGHT, and anchor 0 moves nothing, which matches drawFrame's
        // TOP | LEFT. A 20-wide frame at x 100 starts at 90 with HCENTER and at 80 with RIGHT.
        out[0] = x - (((anchor & Graphics.HCENTER) != 0) ? out[2] / 2 : ((anchor & Graphics.RIGHT) != 0) ? out[2] : 0);
        // Example: with transform 5, a frame 10 wide and 30 high is reported as 10 high, so
        // anchored VCENTER at y 60 its top is 55.
        out[1] = y - (((anchor & Graphics.VCENTER) != 0) ? out[3] / 2 : ((anchor & Graphics.BOTTOM) != 0) ? out[3] : 0);
    }

    public void release()
    {
        // Once the tables are empty, every frame or animation index is out of range.
        image = null;
        frames = new short[0];
        animations = new short[0][];
    }
}
