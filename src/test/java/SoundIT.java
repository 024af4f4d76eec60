/*
 * Checks on one emulator session, in name order, that the tune SoundManager reports follows the
 * sound choice through the menus, a world and quitting. It also checks that the high-score and
 * help pages draw the framed box. startGame stops on the sound prompt, so test a makes the sound
 * choice. Test b toggles the sound off in options, and it stays off for c.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tunes follow the sound setting, and the text pages draw their framed box.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundIT
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(1);
        Emulator.pick(0, 2);
    }

    private static int tune()
    {
        // Slot 0 of playing is the current tune, -1 when none.
        return ((int[]) Emulator.get("SoundManager", "playing"))[0];
    }

    private static void toggleSoundInOptions() throws Exception
    {
        Emulator.pick(2, 6);
        // FIRE on the options screen toggles the sound.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(200);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
    }

    private static void playWorld(final int world) throws Exception
    {
        Emulator.pick(0, 21);
        for (int step = 0; step < world; step++)
        {
            Emulator.press(Emulator.RIGHT);
            // Pauses between RIGHT presses so each world change finishes before the next.
            Thread.sleep(800);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.screen() == 10, 15000);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void a_soundOnPlaysTheMenuTuneAndTheWorldsTune() throws Exception
    {
        Emulator.pick(1, 3);
        assertEquals(1, tune());
        Emulator.pick(0, 4);
        // The menu tune keeps playing from the press-key screen into the main menu.
        assertEquals(1, tune());
        playWorld(1);
        assertEquals(2, tune());
        Emulator.quitGame();
        // Quitting the world brings back the menu tune.
        assertEquals(1, tune());
    }

    @Test
    public void b_soundOffStopsTheTuneAndNoneStarts() throws Exception
    {
        toggleSoundInOptions();
        assertEquals(-1, tune());
        playWorld(0);
        assertEquals(-1, tune());
        Emulator.quitGame();
        assertEquals(-1, tune());
    }

    @Test
    public void c_helpAndHighScorePagesShowTheirFramedBox() throws Exception
    {
        Emulator.pick(1, 22);
        // The frame sheet's corners are this colour; the common background is not.
        final int frame = 0x3C508C;
        // Probes one pixel inside the box's top-left corner, taken from the game's own box
        // position.
        assertEquals(frame, Emulator.pixel(Emulator.getInt("MonkeyGameScreen", "highScoresX") + 1,
                                           Emulator.getInt("MonkeyGameScreen", "highScoresY") + 1));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
        Emulator.pick(2, 6);
        Emulator.pick(2, 7);
        assertEquals(frame, Emulator.pixel(Emulator.getInt("MonkeyGameScreen", "helpX") + 1,
                                           Emulator.getInt("MonkeyGameScreen", "helpY") + 1));
    }
}
