/*
 * Plays one session on a file-backed record store: it chooses a language and sound, sets a record
 * of 700 for MAX on world 4, and quits. It then starts the MIDlet again on the same store. The
 * second start must skip the language menu and speak Spanish. It must also hold both choices in
 * the saved bytes and list the record first on the last world's high-score page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The language, the sound choice and a new record are kept in the record store and seen again
 * when the MIDlet starts anew.
 */
public class RestartIT
{
    @Test
    public void choicesAndRecordsSurviveARestart() throws Exception
    {
        // MicroEmulator keeps file record stores under the user's home.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // Because the home is a new temporary directory, the store starts empty and this run is a
        // true first start; the second start reuses that same home.
        Emulator.start("--rms", "file");
        Emulator.waitScreen(1);
        Emulator.pick(1, 2);
        Emulator.pick(1, 3);
        Emulator.pick(0, 4);
        Emulator.pick(0, 21);
        // From world 0, LEFT wraps to the last world, 4.
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor(() -> Emulator.getInt("MonkeyGameScreen", "levelSelected") == 4, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.screen() == 10, 15000);
        Emulator.loseLastLife(700);
        Emulator.waitScreen(19);
        Emulator.set("MonkeyGameScreen", "playerName", "MAX");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        Emulator.press(Emulator.UP);
        Emulator.pick(0, 14);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.screen() == -1, 3000);

        Emulator.start("--rms", "file");
        // The saved language sends the second start straight to screen 2 instead of the language
        // menu.
        Emulator.waitScreen(2);
        assertEquals("Salir", Emulator.text(0));
        final byte[] saved = (byte[]) Emulator.get("MonkeyGameScreen", "saveData");
        assertEquals(1, saved[0]);
        assertEquals(2, saved[1]);
        Emulator.pick(0, 3);
        Emulator.pick(0, 4);
        Emulator.pick(1, 22);
        final String[] pages = (String[]) Emulator.get("MonkeyGameScreen", "highScorePages");
        assertTrue(pages[4], pages[4].startsWith("Tormenta:\n1-MAX"));
        assertTrue(pages[4], pages[4].contains(" 700\n"));
    }
}
