/*
 * Draws only the part of a full-screen picture that falls inside a rectangle. The picture is drawn
 * at the origin with the clip narrowed to the rectangle, then the caller's clip is restored, so
 * the picture must line up with the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The picture behind menus that are opened with a backdrop, drawn whole or in part.
 */
public class MenuBackdrop
{
    private final Image picture;

    public MenuBackdrop(final Image picture)
    {
        this.picture = picture;
    }

    public void draw(final Graphics g, final int x, final int y, final int w, final int h)
    {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
