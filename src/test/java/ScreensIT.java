/*
 * Runs one emulator session through the picture and text screens, reading the game's drawing state
 * through Emulator.get and checking pixels where layout matters. startGame stops on the press-key
 * screen, which test a checks and leaves, so the other tests begin on the main menu. Tests run in
 * name order, not file order, so b (about) runs before c (help). toOptionsItem and turnToNextText
 * hold the key sequences for reaching an options entry and for flipping past a multi-page text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens that show pictures and texts: press-key message, help pages, about, high scores and
 * the level select. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensIT
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(1);
        // Takes the first item of each first-start menu, ending on the press-key screen.
        Emulator.pick(0, 2);
        Emulator.pick(0, 3);
    }

    @Test
    public void a_pressKeyScreenBlinksItsPromptUntilAKey() throws Exception
    {
        assertEquals("Press any key", Emulator.text(12));
        final boolean before = (Boolean) Emulator.get("UiDrawer", "blinkState");
        // Waits up to 3 s for the prompt's blink flag to flip, which proves the blink runs;
        // KEY_NUM0 has no binding yet still leaves the screen.
        Emulator.waitFor(() -> (Boolean) Emulator.get("UiDrawer", "blinkState") != before, 3000);
        Emulator.press('0');
        Emulator.waitScreen(4);
    }

    @Test
    public void c_helpTurnsFourPagesWithPicturesOnTheLastTwo() throws Exception
    {
        toOptionsItem(2);
        Emulator.waitScreen(7);
        assertEquals("Help", Emulator.get("MonkeyGameScreen", "helpTitle"));
        final int[] texts = { 42, 46, 44, 45 };
        for (int page = 0; page < 4; page++)
        {
            assertEquals(page, Emulator.getInt("MonkeyGameScreen", "helpPage"));
            final int[] pictures = (int[]) Emulator.get("MonkeyGameScreen", "extraIds");
            // Pages 0 and 1 carry no picture, pages 2 and 3 one each.
            assertEquals(page >= 2 ? 1 : 0, pictures.length);
            assertTrue(((String) Emulator.get("MonkeyGameScreen", "wrappedText")).startsWith(
                Emulator.text(texts[page]).substring(0, 10)));
            if (page < 3)
            {
                // The last page is not turned past, so the loop ends on page 3.
                turnToNextText();
            }
        }
        // Pages 3 and 4 show help pictures 0 and 1 of sheet 4.
        assertEquals(1, ((int[]) Emulator.get("MonkeyGameScreen", "extraIds"))[0]);
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor(() -> Emulator.getInt("MonkeyGameScreen", "helpPage") == 2, 3000);
        // A tap at (40, 60) turns back one page, as LEFT does.
        Emulator.tap(40, 60);
        Emulator.waitFor(() -> Emulator.getInt("MonkeyGameScreen", "helpPage") == 1, 3000);
        // The first RIGHT_SOFT leaves help for the options screen, the second the main menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(6);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
    }

    // Runs before the help pages, so the about screen opens with no picture left from another.
    @Test
    public void b_aboutScrollsTheTextWithTheJarVersion() throws Exception
    {
        toOptionsItem(3);
        Emulator.waitScreen(11);
        final String[] lines = (String[]) Emulator.get("UiDrawer", "scrollLines");
        // The version comes from the game.version system property, so the test needs it set.
        assertTrue(String.join(" ", lines).contains("VERSION " + System.getProperty("game.version")));
        final int y = Emulator.getInt("UiDrawer", "scrollY");
        // A scrollY more than 5 below its first reading shows the text moving up while the screen
        // stays 11.
        Emulator.waitFor(() -> Emulator.getInt("UiDrawer", "scrollY") < y - 5, 3000);
        assertEquals(11, Emulator.screen());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(6);
        // Leaving the about screen drops its scroll lines.
        assertNull(Emulator.get("UiDrawer", "scrollLines"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
    }

    @Test
    public void d_highScoresShowEachWorldsRecordsSorted() throws Exception
    {
        Emulator.pick(1, 22);
        final String[] pages = (String[]) Emulator.get("MonkeyGameScreen", "highScorePages");
        // One page per world, five worlds.
        assertEquals(5, pages.length);
        assertTrue(pages[0].startsWith("Jungle:\n1-CHIP"));
        assertTrue(pages[0].contains(" 2300\n2-CHIP"));
        assertTrue(pages[4].startsWith("Storm:\n1-CHIP"));
        assertTrue(pages[4].endsWith(" 300\n"));
        // The box stands on the common background: the main menu's last item is gone from below it.
        Emulator.waitFor(() -> Emulator.pixel(60, 157) == 0x1E1E3C, 2000);
        // A world's page ends with its last record: one RIGHT opens the next world.
        Emulator.press(Emulator.RIGHT);
        // highScorePage counts from 0, so 1 is the second world.
        assertEquals(1, Emulator.getInt("MonkeyGameScreen", "highScorePage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
    }

    @Test
    public void e_levelSelectShowsEachWorldWithItsBestScore() throws Exception
    {
        Emulator.pick(0, 21);
        // World 0's best matches the top record of the Jungle page in the previous test.
        assertEquals("High scores: 2300", Emulator.get("MonkeyGameScreen", "levelScoreText"));
        assertNotNull(Emulator.get("MonkeyGameScreen", "levelImages"));
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor(() -> Emulator.getInt("MonkeyGameScreen", "levelSelected") == 1, 3000);
        assertEquals("High scores: 2000", Emulator.get("MonkeyGameScreen", "levelScoreText"));
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor(() -> Emulator.getInt("MonkeyGameScreen", "levelSelected") == 0, 3000);
        // LEFT from world 0 wraps to world 4.
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor(() -> Emulator.getInt("MonkeyGameScreen", "levelSelected") == 4, 3000);
        assertEquals("High scores: 600", Emulator.get("MonkeyGameScreen", "levelScoreText"));
        // The world's picture fills the middle of the screen.
        assertNotEquals(Emulator.pixel(10, 120), Emulator.pixel(160, 120));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
    }

    private static void toOptionsItem(final int item) throws Exception
    {
        // The two UPs and the pick must end on the options screen, 6; then item DOWN presses and
        // FIRE open that entry, so 2 opens help (screen 7) and 3 about (screen 11).
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.pick(0, 6);
        for (int step = 0; step < item; step++)
        {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    // Right until the next text opens, past however many pages this one has.
    private static void turnToNextText() throws Exception
    {
        final Object text = Emulator.get("MonkeyGameScreen", "wrappedText");
        // Compares by reference, so any new string object counts as the next text; the cap of 10
        // presses turns a page that never changes into a failed assert instead of an endless loop.
        for (int presses = 0; presses < 10 && text == Emulator.get("MonkeyGameScreen", "wrappedText"); presses++)
        {
            Emulator.press(Emulator.RIGHT);
        }
        assertNotEquals(text, Emulator.get("MonkeyGameScreen", "wrappedText"));
    }
}
