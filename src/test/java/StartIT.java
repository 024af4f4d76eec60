import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT
{
    @Test
    public void startsAndReachesMainMenu() throws Exception
    {
        Emulator.start();
        Emulator.toMainMenu(false);
        assertEquals(4, Emulator.screen());
        assertTrue(Emulator.getInt("GameEngine", "frameCount") > 45);
    }
}
