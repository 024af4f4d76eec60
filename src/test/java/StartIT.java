/*
 * Starts the MIDlet once and checks the screen order of a first start and that the frame loop has
 * run. It also checks that key codes reach the language menu through the bindings, read back
 * through MenuController's selected index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts in the host, its frame loop runs the screens, and keys reach the bindings.
 */
public class StartIT
{
    private static int selected()
    {
        return Emulator.getInt("MenuController", "selectedIndex");
    }

    @Test
    public void frameLoopRunsTheScreensAndKeysReachTheBindings() throws Exception
    {
        Emulator.start();
        // Splash (0), then loading (9), then the language menu of a first start.
        assertEquals(0, Emulator.screen());
        Emulator.waitScreen(9);
        Emulator.waitScreen(1);
        // More than 40 frames by the language menu shows the loop drove the splash and loading
        // screens.
        assertTrue(Emulator.getInt("GameEngine", "frameCount") > 40);
        assertTrue(Emulator.get("AeroJumpingMonkey", "midlet") != null);
        // DOWN is a game action (binding 2), KEY_NUM8 passes through as itself (binding 14),
        // KEY_NUM2 (binding 8) moves up; KEY_NUM0 has no binding.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, selected());
        Emulator.press('8');
        assertEquals(2, selected());
        Emulator.press('0');
        assertEquals(2, selected());
        Emulator.press('2');
        assertEquals(1, selected());
        // Confirms the first language so the session ends past the language menu.
        Emulator.pick(0, 2);
    }
}
