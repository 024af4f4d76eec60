/*
 * Holds the text state the screens share: the loaded language's strings, the fonts and the current
 * font, a blink timer, one scrolling text and a cache of pack images. setFont must run before any
 * wrapping or drawing, because wrapText and drawLines both measure with currentFont. Drawn text
 * goes through wrapText, which records lineCount, then through split, and then through drawLines,
 * which places the block from the anchor. drawTextLines skips the wrapping and expects text that
 * is already broken into lines. drawTextBox and getBoxSize take their frames from the same sheet.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts, fonts and pictures, and the ways the screens draw text.
 */
public class UiDrawer
{
    public static String[] texts = null;

    private static final int TEXT_COLOR = 0xFFFFFF;
    /**
     * Room for a single font, so 0 is the only valid index for loadFont, setFont and the per-font
     * getters.
     */
    private static Font[] fonts = new Font[1];
    private static Font currentFont = null;
    /**
     * Set by every wrapText call and read by getLineCount, so it always describes the text wrapped
     * last, whoever wrapped it.
     */
    private static int lineCount = 0;

    /**
     * Keyed by "pack/index"; entries stay until releaseImages.
     */
    private static Hashtable images = new Hashtable();

    public static boolean blinkState = false;
    private static int blinkPeriod = 10;
    private static int blinkCounter = 0;

    private static String[] scrollLines = null;
    private static int scrollX = 0;
    private static int scrollY = 0;

    /**
     * Languages 0 English, 1 French, 2 Spanish: one UTF-8 resource each, a text a line in id
     * order, with \n standing for a line break inside a text.
     */
    public static void loadLanguage(final int language)
    {
        try
        {
            // The resource name is built from the number, so language 2 reads /lang2.txt.
            final InputStreamReader in = new InputStreamReader(GameEngine.openResource("/lang" + language + ".txt"),
                                                               "UTF-8");
            final StringBuffer all = new StringBuffer();
            final char[] buffer = new char[1024];
            // read returns -1 at the end of the stream, and the loop stops on any count that is
            // not positive.
            for (int count = in.read(buffer); count > 0; count = in.read(buffer))
            {
                all.append(buffer, 0, count);
            }
            in.close();
            // Only '\n' splits, and a newline at the end of the file yields an empty last entry;
            // ids still count lines from 0.
            final String[] lines = split(all.toString(), '\n');
            for (int idx = 0; idx < lines.length; idx++)
            {
                // The two characters backslash and n become a real line break, which wrapText and
                // the drawing methods then break on.
                lines[idx] = replace(lines[idx], "\\n", "\n");
            }
            // Assigned only after every line is converted, so a failed read leaves the previous
            // language in place.
            texts = lines;
        }
        catch (final Exception ex)
        {
            throw new RuntimeException("Cannot read language " + language + ": " + ex);
        }
    }

    public static boolean isLanguageLoaded()
    {
        return texts != null;
    }

    public static String getText(final int id)
    {
        return texts[id];
    }

    /**
     * Fonts are MIDP's own; font 0 is the bold medium system font.
     */
    public static void loadFont(final int font)
    {
        fonts[font] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static boolean isFontLoaded(final int font)
    {
        return fonts[font] != null;
    }

    public static void setFont(final int font)
    {
        currentFont = fonts[font];
    }

    public static int getFontHeight()
    {
        return currentFont.getHeight();
    }

    public static int getFontHeight(final int font)
    {
        return fonts[font].getHeight();
    }

    public static int getLineHeight(final int font)
    {
        // One pixel of spacing per line, the same step drawLines uses.
        return fonts[font].getHeight() + 1;
    }

    public static int getStringWidth(final String text)
    {
        return currentFont.stringWidth(text);
    }

    public static String replace(final String text, final String from, final String to)
    {
        final StringBuffer out = new StringBuffer();
        int start = 0;
        // The search resumes after each match and never looks inside inserted text: replacing "aa"
        // with "b" in "aaa" gives "ba".
        for (int found = text.indexOf(from); found >= 0; found = text.indexOf(from, start))
        {
            out.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return out.append(text.substring(start)).toString();
    }

    private static String[] split(final String text, final char separator)
    {
        final Vector parts = new Vector();
        int start = 0;
        // Every separator ends a part, so "a\n\nb" gives three parts with an empty middle one, a
        // trailing separator gives an empty last part, and empty text gives one empty part.
        for (int found = text.indexOf(separator); found >= 0; found = text.indexOf(separator, start))
        {
            parts.addElement(text.substring(start, found));
            start = found + 1;
        }
        parts.addElement(text.substring(start));
        final String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Breaks the text into lines no wider than width in the current font, at spaces where it can
     * and at "\n" always; a closing "\n" ends the last line and starts none. getLineCount tells
     * how many lines came out.
     */
    public static String wrapText(final String text, final int width)
    {
        final StringBuffer out = new StringBuffer();
        // Only one closing "\n" is dropped before splitting: "a\n" wraps to one line, but "a\n\n"
        // still gives a second, empty line.
        final String[] paragraphs = split(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text, '\n');
        lineCount = 0;
        for (int p = 0; p < paragraphs.length; p++)
        {
            String rest = paragraphs[p];
            // A do-while loop, so an empty paragraph still produces one empty line and blank lines
            // in the text are kept.
            do
            {
                int cut = rest.length();
                // Each pass moves the cut to the last space before it, or back one character when
                // there is none past position 0. With "ab cd" and room for "ab" only, the cut goes
                // from 5 to 2. Narrowing stops at one character, so a single character wider than
                // width is still placed.
                while (cut > 1 && currentFont.stringWidth(rest.substring(0, cut)) > width)
                {
                    final int space = rest.lastIndexOf(' ', cut - 1);
                    cut = (space > 0) ? space : cut - 1;
                }
                // The break is written before every line except the very first of the whole text,
                // so there is no leading or trailing break.
                if (lineCount > 0)
                {
                    out.append('\n');
                }
                out.append(rest.substring(0, cut));
                lineCount++;
                // trim removes the space at the cut and any other spaces at either end of what is
                // left.
                rest = rest.substring(cut).trim();
            }
            while (rest.length() > 0);
        }
        return out.toString();
    }

    public static int getLineCount()
    {
        return lineCount;
    }

    /**
     * Draws the text in the room width may take, breaking lines at "\n" and where it is too
     * wide. VCENTER and BOTTOM place the whole block; HCENTER and RIGHT each line.
     */
    public static void drawString(final String text, final Graphics g, final int width, final int x, final int y,
                                  final int anchor)
    {
        // Wrapped and then split again, because wrapText returns a single string; lineCount
        // changes as a side effect.
        final String[] lines = split(wrapText(text, width), '\n');
        drawLines(g, lines, 0, lines.length, x, y, anchor);
    }

    /**
     * Draws lines firstLine to firstLine + lines - 1 of a wrapped text.
     */
    public static void drawTextLines(final String text, final Graphics g, final int width, final int x, final int y,
                                     final int firstLine, final int lines, final int align)
    {
        final String[] all = split(text, '\n');
        drawLines(g, all, firstLine, Math.min(lines, all.length - firstLine), x, y, align);
    }

    private static void drawLines(final Graphics g, final String[] lines, final int first, final int count,
                                  final int x, final int y, final int anchor)
    {
        final int lineHeight = currentFont.getHeight() + 1;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // Example: 3 lines with a 16-pixel step, anchored VCENTER at y 100, start at 100 - 24
            // = 76.
            top -= count * lineHeight / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            top -= count * lineHeight;
        }
        // Vertical bits are dropped because every line is drawn with TOP; LEFT is filled in when
        // no horizontal bit is given, so each call gets one vertical and one horizontal bit.
        int horizontal = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == 0)
        {
            horizontal = Graphics.LEFT;
        }
        g.setFont(currentFont);
        // The colour is always white, whatever the caller last set on g.
        g.setColor(TEXT_COLOR);
        for (int idx = 0; idx < count; idx++)
        {
            g.drawString(lines[first + idx], x, top + idx * lineHeight, Graphics.TOP | horizontal);
        }
    }

    /**
     * The prompt shows on every other period of the blink; prepareAnimation(period, counter,
     * state) restarts it.
     */
    public static void prepareAnimation(final int period, final int counter, final int state)
    {
        blinkPeriod = period;
        blinkCounter = counter;
        blinkState = state != 0;
    }

    public static void drawPrompt(final Graphics g, final String text, final int width, final int x, final int y,
                                  final int anchor)
    {
        // The counter runs from 1 to the period, so with period 10 the state flips on every tenth
        // call: shown for 10 frames, hidden for 10.
        if (++blinkCounter >= blinkPeriod)
        {
            blinkCounter = 0;
            blinkState = !blinkState;
        }
        if (blinkState)
        {
            drawString(text, g, width, x, y, anchor);
        }
    }

    /**
     * A framed box (the nine frames of sheet 9) with the title on its top line and the text
     * below, margin pixels inside the frame.
     */
    public static void drawTextBox(final Graphics g, final String text, final String title, final int x,
                                   final int y, final int w, final int h, final int margin)
    {
        // Frame roles on sheet 9, in drawBorder's order: middle 8; corners 0, 1, 3, 2 (top-left,
        // top-right, bottom-left, bottom-right); edges 4 top, 5 right, 6 bottom, 7 left.
        SoundManager.drawBorder(g, GameSession.sprites[9], x, y, x + w, y + h, 8, 0, 1, 3, 2, 4, 5, 6, 7);
        // An empty title adds no blank first line.
        final String all = (title.length() > 0) ? title + "\n" + text : text;
        drawString(all, g, w - 2 * margin, x + margin, y + margin, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The room a framed box of that size takes: whole tiles of the frame sheet (sheet 9).
     */
    public static int getBoxSize(final boolean horizontal, final int size)
    {
        final SpriteSheet frame = GameSession.sprites[9];
        final int tile = horizontal ? frame.getFrameWidth(0) : frame.getFrameHeight(0);
        // Rounded down to whole tiles of frame 0: 100 with a 16-pixel frame gives 96.
        return size - size % tile;
    }

    /**
     * Text that scrolls up between the title and the panels, centred on x, and starts again from
     * the bottom once it has gone.
     */
    public static void startScrollText(final String text, final int x)
    {
        scrollLines = split(text, '\n');
        scrollX = x;
        // Starts at the panels' top, the bottom edge of the window, so the text rises into view
        // from below.
        scrollY = MonkeyGameScreen.panelY;
    }

    public static void stopScrollText()
    {
        scrollLines = null;
    }

    public static boolean isScrollTextActive()
    {
        return scrollLines != null;
    }

    /**
     * Draws the background at (0, backgroundY) behind the window, then the lines, and moves them
     * up one pixel.
     */
    public static void drawScrollingText(final Graphics g, final Image background, final int backgroundY)
    {
        // The window runs from two font heights below the screen's top down to the panels' top.
        final int top = getFontHeight() * 2;
        final int bottom = MonkeyGameScreen.panelY;
        // The clip keeps the background and the lines inside the window; afterwards it is set to
        // the full screen, not back to the caller's clip.
        g.setClip(0, top, GameEngine.screenWidth, bottom - top);
        g.drawImage(background, 0, backgroundY, Graphics.TOP | Graphics.LEFT);
        drawLines(g, scrollLines, 0, scrollLines.length, scrollX, scrollY, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        scrollY--;
        // Restarts once the block's bottom edge has risen above the window. With 4 lines at a
        // 16-pixel step and top 30, that happens when scrollY reaches -35.
        if (scrollY + scrollLines.length * (getFontHeight() + 1) < top)
        {
            scrollY = bottom;
        }
    }

    /**
     * Loads a PNG entry of a pack; pictures are kept until releaseImages.
     */
    public static Image loadImage(final String pack, final int index)
    {
        final String key = pack + "/" + index;
        Image image = (Image) images.get(key);
        // A failed read or a bad PNG throws before put, so nothing is cached under that key.
        if (image == null)
        {
            final byte[] data = GameEngine.readEntry(pack, index);
            image = Image.createImage(data, 0, data.length);
            images.put(key, image);
        }
        return image;
    }

    public static void releaseImages()
    {
        images.clear();
    }

    /**
     * Paints that part of the open menu's backdrop; nothing when no menu with a backdrop is open.
     */
    public static void drawBackground(final Graphics g, final int x, final int y, final int w, final int h)
    {
        // backdrop is read on every call, so this follows whichever menu is currently open.
        if (MenuController.backdrop != null)
        {
            MenuController.backdrop.draw(g, x, y, w, h);
        }
    }

    public static boolean isDisplayReady(final Canvas canvas)
    {
        // True only when the canvas is exactly the size the engine draws for.
        return canvas.getWidth() == GameEngine.screenWidth && canvas.getHeight() == GameEngine.screenHeight;
    }
}
