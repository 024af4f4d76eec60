/*
 * Starts the emulator through startWith and lets a few frames draw. Through messageShown and text
 * 23, it checks that the size message is on screen with a resume pending. A lone key release must
 * leave both the MIDlet and the message in place. A FIRE press must end the MIDlet, after which
 * the frame count no longer moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * On a screen of another size than 320 x 240 the game says so and ends at the next key.
 */
public class ScreenSizeIT
{
    // The canvas cleared to black, with white text pixels (text 23) in the rows around its middle.
    private static boolean messageShown() throws Exception
    {
        final Canvas canvas = (Canvas) Emulator.get("AeroJumpingMonkey", "canvas");
        // A left-edge pixel that is not black means the canvas was not cleared, so no message.
        if (Emulator.pixel(0, canvas.getHeight() / 2) != 0)
        {
            return false;
        }
        // Scans only the 20 rows centred on the middle for a pure white pixel.
        for (int y = canvas.getHeight() / 2 - 10; y < canvas.getHeight() / 2 + 10; y++)
        {
            for (int x = 0; x < canvas.getWidth(); x++)
            {
                if (Emulator.pixel(x, y) == 0xFFFFFF)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anotherScreenSizeShowsTheMessageUntilAKeyPress() throws Exception
    {
        Emulator.startWith();
        // Waiting for more than 5 frames makes sure the message has been drawn before the pixels
        // are read.
        Emulator.waitFor(() -> Emulator.getInt("GameEngine", "frameCount") > 5, 10000);
        assertTrue(messageShown());
        assertTrue((Boolean) Emulator.get("MonkeyGameScreen", "resumePending"));
        assertTrue(Emulator.text(23).startsWith("The screen must be 320 x 240"));
        // A lone release, such as that of the launcher's key, is no key press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.RIGHT_SOFT);
        Thread.sleep(500);
        assertTrue(Emulator.screen() != -1);
        assertTrue(messageShown());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.screen() == -1, 3000);
        final int frames = Emulator.getInt("GameEngine", "frameCount");
        Thread.sleep(300);
        assertEquals(frames, Emulator.getInt("GameEngine", "frameCount"));
    }
}
