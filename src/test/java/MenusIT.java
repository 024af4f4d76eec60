/*
 * Walks one emulator session through the menus, from the first-start language menu to quitting,
 * with soft keys, the number pad and taps. The emulator is started once in startGame and never
 * reset, so each test begins on the screen the previous one left. The letter prefixes with
 * NAME_ASCENDING fix that order. Results are read back from game fields through Emulator.get, and
 * screens are told apart by their numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus from the first start on, driven with keys and taps; each handler is reached through
 * MenuController's confirmation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(1);
    }

    /**
     * Asks MenuController where the item is drawn and taps 4 pixels below that y at x 160, the
     * middle of a 320-pixel-wide screen, so the tap lands inside the item.
     */
    private static void tapItem(final int item) throws Exception
    {
        final int y = (Integer) Emulator.call("MenuController", "getItemY", item);
        Emulator.tap(160, y + 4);
    }

    @Test
    public void a_rightSoftKeyOnTheFirstLanguageMenuDoesNothing() throws Exception
    {
        Emulator.press(Emulator.RIGHT_SOFT);
        // Gives any screen change time to happen before checking that the game still shows screen
        // 1.
        Thread.sleep(300);
        assertEquals(1, Emulator.screen());
    }

    @Test
    public void b_languageChoiceSwitchesTextsAndIsSaved() throws Exception
    {
        // Items: English, Español, Français; Français is language 1.
        tapItem(2);
        Emulator.waitScreen(2);
        assertEquals("Quitter", Emulator.text(0));
        // Byte 1 of the saved data holds the chosen language.
        assertEquals(1, ((byte[]) Emulator.get("MonkeyGameScreen", "saveData"))[1]);
    }

    @Test
    public void c_soundPromptYesLeadsToThePressKeyScreen() throws Exception
    {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(3);
        assertTrue((Boolean) Emulator.get("MonkeyGameScreen", "soundOn"));
        // Any tap leaves the press-key screen.
        Emulator.tap(160, 120);
        Emulator.waitScreen(4);
    }

    @Test
    public void d_optionsToggleSoundAndReopenTheLanguageMenu() throws Exception
    {
        tapItem(2);
        Emulator.waitScreen(6);
        // The sound prompt in the previous test switched sound on, so FIRE on the options screen
        // turns it off; the pause lets the toggle land before it is read.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(200);
        assertFalse((Boolean) Emulator.get("MonkeyGameScreen", "soundOn"));
        assertEquals(6, Emulator.screen());
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitScreen(1);
        Emulator.pick(0, 6);
        // Text 0 back in English shows the language menu really changed the language again.
        assertEquals("Exit", Emulator.text(0));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
    }

    @Test
    public void e_exitAsksFirstAndNoReturnsToTheMainMenu() throws Exception
    {
        Emulator.press(Emulator.UP);
        Emulator.pick(0, 14);
        Emulator.pick(0, 4);
    }

    @Test
    public void f_exitYesEndsTheMidlet() throws Exception
    {
        Emulator.press(Emulator.UP);
        Emulator.pick(0, 14);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Screen -1 marks an ended MIDlet; a frame count that stays put over 300 ms then shows the
        // frame loop has stopped too.
        Emulator.waitFor(() -> Emulator.screen() == -1, 3000);
        final int frames = Emulator.getInt("GameEngine", "frameCount");
        Thread.sleep(300);
        assertEquals(frames, Emulator.getInt("GameEngine", "frameCount"));
    }
}
