/*
 * Keeps one MIDI player per channel, fed from sound bytes loaded into numbered slots, and also
 * draws nine-frame boxes from a sprite sheet. init gives the slot, player and playing arrays the
 * same length and must run before load or play, since both index those arrays directly. play
 * closes whatever the channel held, then builds, realizes and starts a new player. update, called
 * each frame, closes players that have left the STARTED state. The drawing part shares no state
 * with the sound part: drawBorder narrows the clip for each band, tiles frames through tile,
 * restores the clip and draws the corners last.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Tunes played with the MIDP media API, one player a channel. A failure to play is no failure of
 * the game: it goes on silently.
 */
public class SoundManager
{
    private static byte[][] sounds = new byte[0][];
    /**
     * Open player per channel, null while the channel is idle; its length bounds the loops in
     * stopAll and update.
     */
    private static Player[] players = new Player[0];
    /**
     * The sound each channel was last asked to play, -1 for none.
     */
    static int[] playing = new int[0];

    public static void init(final int slots)
    {
        // Closes the players in the old arrays first, since once the arrays are replaced nothing
        // refers to those players any more to close them.
        stopAll();
        sounds = new byte[slots][];
        players = new Player[slots];
        playing = new int[slots];
        for (int channel = 0; channel < slots; channel++)
        {
            // Every channel starts idle; a default of 0 would read as sound 0.
            playing[channel] = -1;
        }
    }

    /**
     * Reads sound index of the pack into slot index.
     */
    public static void load(final String pack, final int index)
    {
        // The slot number doubles as the entry number in the pack, so load(pack, 3) fills
        // sounds[3] from entry 3.
        sounds[index] = GameEngine.readEntry(pack, index);
    }

    /**
     * Plays a sound on a channel, replacing what it played: at volume less attenuation (0 to 100),
     * loopCount times (-1 for ever).
     */
    public static void play(final int channel, final int sound, final int attenuation, final int volume,
                            final int loopCount)
    {
        // Closing the old player first keeps at most one player per channel; stop also sets
        // playing to -1, which the next line overwrites.
        stop(channel);
        playing[channel] = sound;
        Player player = null;
        try
        {
            // Realized before the control lookup, because VolumeControl is asked of the realized
            // player.
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/midi");
            player.realize();
            final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                // Clamped at 0: volume 40 with attenuation 60 gives level 0, not -20, while volume
                // 80 with attenuation 30 gives 50.
                control.setLevel(Math.max(0, volume - attenuation));
            }
            player.setLoopCount(loopCount);
            player.start();
            // Stored only after start succeeds, so a player that failed part-way never sits in the
            // array where update would look at it.
            players[channel] = player;
        }
        catch (final Throwable ex)
        {
            // No sound device, or no MIDI: the game goes on silently, and the channel still
            // counts as playing the sound.
            if (player != null)
            {
                // This player never reached players, so stop could not close it later; it is
                // closed here instead.
                player.close();
            }
        }
    }

    private static void stop(final int channel)
    {
        if (players[channel] != null)
        {
            try
            {
                // Whatever close throws is swallowed, so the slot is cleared in any case.
                players[channel].close();
            }
            catch (final Throwable ex)
            {
            }
            players[channel] = null;
        }
        // Runs for idle channels too, so stop also clears a channel whose play failed but which
        // still records its sound.
        playing[channel] = -1;
    }

    public static void stopAll()
    {
        for (int channel = 0; channel < players.length; channel++)
        {
            stop(channel);
        }
    }

    /**
     * Each frame: channels whose tune has ended are freed.
     */
    public static void update()
    {
        for (int channel = 0; channel < players.length; channel++)
        {
            // A player that has played its loop count drops out of STARTED and is closed here,
            // which also sets playing back to -1; a player looping for ever stays STARTED.
            if (players[channel] != null && players[channel].getState() != Player.STARTED)
            {
                stop(channel);
            }
        }
    }

    /**
     * Draws a box from nine frames of a sheet: the middle tiled inside, the four corners, and the
     * four edges tiled between them.
     */
    public static void drawBorder(final Graphics g, final SpriteSheet sheet, final int x1, final int y1,
                                  final int x2, final int y2, final int middle, final int topLeft,
                                  final int topRight, final int bottomLeft, final int bottomRight, final int top,
                                  final int right, final int bottom, final int left)
    {
        // Every band offset uses the top-left frame's size, so the other corner frames are meant
        // to be the same size.
        final int cornerW = sheet.getFrameWidth(topLeft);
        final int cornerH = sheet.getFrameHeight(topLeft);
        // The caller's clip is saved because clipRect only intersects: without the reset before
        // each band, every band would also be cut to the one before it.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.clipRect(x1 + cornerW, y1 + cornerH, x2 - x1 - 2 * cornerW, y2 - y1 - 2 * cornerH);
        // Tiles that overhang the inner rectangle are cut by the clip. Example: a box from 0 to
        // 100 with 8-pixel corners and a 16-pixel middle frame starts tiles at 8, 24, ..., 88, and
        // the last one is clipped at 92.
        tile(g, sheet, middle, x1 + cornerW, y1 + cornerH, x2 - cornerW, y2 - cornerH);
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x1 + cornerW, y1, x2 - x1 - 2 * cornerW, y2 - y1);
        // An end of y1 + 1 lets exactly one row start, at y1.
        tile(g, sheet, top, x1 + cornerW, y1, x2 - cornerW, y1 + 1);
        // The bottom row sits flush with y2, raised by its own height; the end limit lets that
        // single start pass when the bottom frame is as tall as the corners.
        tile(g, sheet, bottom, x1 + cornerW, y2 - sheet.getFrameHeight(bottom), x2 - cornerW, y2 - cornerH + 1);
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x1, y1 + cornerH, x2 - x1, y2 - y1 - 2 * cornerH);
        // As with the top and bottom rows: x1 + 1 allows one column on the left, and the right
        // column sits flush with x2, moved in by its own width.
        tile(g, sheet, left, x1, y1 + cornerH, x1 + 1, y2 - cornerH);
        tile(g, sheet, right, x2 - sheet.getFrameWidth(right), y1 + cornerH, x2 - cornerW + 1, y2 - cornerH);
        g.setClip(clipX, clipY, clipW, clipH);
        // Corners are drawn with the full clip back in place, over the ends of the bands; each is
        // moved in from x2 and y2 by its own size.
        sheet.drawFrame(g, topLeft, x1, y1, 0);
        sheet.drawFrame(g, topRight, x2 - sheet.getFrameWidth(topRight), y1, 0);
        sheet.drawFrame(g, bottomLeft, x1, y2 - sheet.getFrameHeight(bottomLeft), 0);
        sheet.drawFrame(g, bottomRight, x2 - sheet.getFrameWidth(bottomRight), y2 - sheet.getFrameHeight(bottomRight), 0);
    }

    // Repeats a frame from (x1, y1) while it starts before x2 and y2.
    private static void tile(final Graphics g, final SpriteSheet sheet, final int frame, final int x1, final int y1,
                             final int x2, final int y2)
    {
        // Any tile that starts before x2 and y2 is drawn whole, so the last one may reach past
        // them unless the clip cuts it.
        for (int y = y1; y < y2; y += sheet.getFrameHeight(frame))
        {
            for (int x = x1; x < x2; x += sheet.getFrameWidth(frame))
            {
                sheet.drawFrame(g, frame, x, y, 0);
            }
        }
    }
}
