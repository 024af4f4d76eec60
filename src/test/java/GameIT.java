import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Runs of the game from the level select to the records, and the rules they rest on. The state of
 * a run is set between frames only where a player would need many jumps to get there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameIT
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // The default 320 x 240 screen, so taps at 160, 120 hit the middle.
        Emulator.start();
        Emulator.toMainMenu(false);
    }

    private static int session(final String field)
    {
        return Emulator.getInt("GameSession", field);
    }

    private static boolean waiting() throws Exception
    {
        // isWaiting returns a boolean, which reflection hands back as a Boolean.
        return (Boolean) Emulator.call("GameSession", "isWaiting");
    }

    private static void set(final String field, final int value) throws Exception
    {
        Emulator.set("GameSession", field, value);
    }

    private static void waitForPlay() throws Exception
    {
        // Up to 15 s for the stage to reach screen 10, then 300 ms so it has been drawn before the
        // wait is checked.
        Emulator.waitFor(() -> Emulator.screen() == 10, 15000);
        Thread.sleep(300);
        assertTrue(waiting());
        // FIRE ends the wait, after which isWaiting must be false.
        Emulator.press(Emulator.FIRE);
        assertFalse(waiting());
    }

    @Test
    public void a_levelSelectStartsTheTappedWorldAndWaits() throws Exception
    {
        // Goes into the level select and back out with RIGHT_SOFT, checking that way back before
        // entering again.
        Emulator.pick(0, 21);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
        Emulator.pick(0, 21);
        // The tap at the screen's centre leads through screens 9 and 15 before play; the asserts
        // then expect level 0 and stage 0.
        Emulator.tap(160, 120);
        Emulator.waitScreen(9);
        Emulator.waitScreen(15);
        Emulator.waitFor(() -> Emulator.screen() == 10, 15000);
        assertEquals(0, session("level"));
        assertEquals(0, session("stageIndex"));
        assertTrue(waiting());
        // Nothing moves while the stage waits for the player.
        final int x = session("monkeyX");
        Emulator.press(Emulator.RIGHT);
        assertEquals(x, session("monkeyX"));
        // LEFT_SOFT here only ends the wait: the game stays on screen 10 instead of opening the
        // pause menu.
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(waiting());
        assertEquals(10, Emulator.screen());
    }

    @Test
    public void b_keysAndTouchThirdsSteerAndJump() throws Exception
    {
        final int x = session("monkeyX");
        Emulator.press(Emulator.RIGHT);
        assertTrue(session("monkeyX") > x);
        // A hold at x 30, in the left third, steers left for 300 ms and must undo the earlier
        // RIGHT press and then some.
        Emulator.hold(30, 120, 300);
        assertTrue(session("monkeyX") < x);
        final int y = session("monkeyY");
        Emulator.press(Emulator.FIRE);
        // A jump shows as monkeyY dropping by more than 20; standingOn going back to 0 or above
        // means the monkey has landed.
        Emulator.waitFor(() -> session("monkeyY") < y - 20, 2000);
        Emulator.waitFor(() -> session("standingOn") >= 0, 3000);
        final int landed = session("monkeyY");
        // A tap in the middle third jumps as FIRE does.
        Emulator.tap(160, 120);
        Emulator.waitFor(() -> session("monkeyY") < landed - 20, 2000);
        Emulator.waitFor(() -> session("standingOn") >= 0, 3000);
    }

    @Test
    public void c_pauseHelpAndContinueResumeWhereItStopped() throws Exception
    {
        // Help and back, then the item 1 path and its first choice, all return to the pause menu,
        // and Continue resumes; the unchanged monkeyX shows that no frames ran in between.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(8);
        final int x = session("monkeyX");
        Emulator.pick(2, 7);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(8);
        Emulator.pick(1, 18);
        Emulator.pick(0, 8);
        Emulator.pick(0, 10);
        assertEquals(x, session("monkeyX"));
        assertFalse(waiting());
        // Another screen over the game, as an incoming call shows, sends it to the pause menu.
        final Object canvas = Emulator.get("AeroJumpingMonkey", "canvas");
        // Making another Displayable current hides the canvas; once the canvas is back, the game
        // must be on the pause menu.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("Call"));
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(1000);
        Emulator.waitScreen(8);
        // Keys are dropped for five frames after the interruption.
        Thread.sleep(500);
        Emulator.pick(0, 10);
    }

    @Test
    public void d_topBranchCompletesTheStageAndOpensTheNext() throws Exception
    {
        Emulator.betweenFrames(() ->
        {
            // The top branch is the last in the arrays. The monkey is placed one pixel below it,
            // 10 pixels in from its left end, with no support and rising at speed -6, and the
            // camera sits 120 above it so the scene is on screen.
            final int top = ((int[]) Emulator.get("GameSession", "branchY")).length - 1;
            set("monkeyX", ((int[]) Emulator.get("GameSession", "branchX"))[top] + 10);
            set("monkeyY", ((int[]) Emulator.get("GameSession", "branchY"))[top] + 1);
            set("cameraY", session("monkeyY") - 120);
            set("standingOn", -1);
            set("speedY", -6);
            return true;
        });
        Emulator.waitFor(() -> (Boolean) Emulator.call("GameSession", "isLevelComplete"), 3000);
        assertTrue(waiting());
        // The first item of screen 16 goes through screen 15 into play on stage 1.
        Emulator.pick(0, 16);
        Emulator.waitScreen(15);
        waitForPlay();
        assertEquals(1, session("stageIndex"));
    }

    @Test
    public void e_nextStageFromThePauseMenuAsksFirst() throws Exception
    {
        // Skipping a stage from the pause menu must keep the score.
        final int score = session("score");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(8);
        Emulator.pick(1, 18);
        // Item 1 of screen 16 confirms the skip.
        Emulator.pick(1, 16);
        waitForPlay();
        assertEquals(2, session("stageIndex"));
        assertEquals(score, session("score"));
    }

    @Test
    public void f_gameOverWithARecordAsksForANameAndKeepsIt() throws Exception
    {
        // 5000 is expected to be a record after a first start, so the name screen, 19, comes up.
        Emulator.loseLastLife(5000);
        Emulator.waitScreen(19);
        // Six RIGHT_SOFT presses on an empty name must leave it empty.
        for (int key = 0; key < 6; key++)
        {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        assertEquals("", Emulator.get("MonkeyGameScreen", "playerName"));
        // A blank name is not saved; the screen then holds still for a second.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(19, Emulator.screen());
        // Waits out the one-second hold before typing.
        Thread.sleep(1200);
        for (final char letter : "ZOE123".toCharArray())
        {
            Emulator.press(letter);
        }
        // Six characters typed and five kept: the name is capped at five.
        assertEquals("ZOE12", Emulator.get("MonkeyGameScreen", "playerName"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        Emulator.pick(1, 22);
        // The first records page starts with the world's heading and the new name in first place.
        assertTrue(((String[]) Emulator.get("MonkeyGameScreen", "highScorePages"))[0].startsWith("Jungle:\n1-ZOE12"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(4);
        Emulator.pick(0, 21);
        // The level select shows the record just saved for this world.
        assertEquals("High scores: 5000", Emulator.get("MonkeyGameScreen", "levelScoreText"));
    }

    @Test
    public void g_gameOverWithoutARecordShowsTheScoreScreen() throws Exception
    {
        // RIGHT on the level select moves to the next world, which the level 1 assertion confirms.
        Emulator.press(Emulator.RIGHT);
        Thread.sleep(800);
        Emulator.press(Emulator.FIRE);
        waitForPlay();
        assertEquals(1, session("level"));
        Emulator.loseLastLife(100);
        Emulator.waitScreen(17);
        // 100 is below the saved 5000, so the plain game-over screen, 17, shows instead of the
        // name screen.
        assertTrue(((String) Emulator.get("MonkeyGameScreen", "scoreText")).startsWith("Game over\nHigh scores\n"));
        // The other key plays the same world again; OK returns to the main menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForPlay();
        assertEquals(1, session("level"));
        // Playing again starts the same world with the score back at 0.
        assertEquals(0, session("score"));
        Emulator.loseLastLife(100);
        Emulator.waitScreen(17);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
    }

    @Test
    public void h_rulesOfLandingFallingAndLives() throws Exception
    {
        Emulator.pick(0, 21);
        Emulator.press(Emulator.FIRE);
        waitForPlay();
        Emulator.betweenFrames(() ->
        {
            final int[] branchX = (int[]) Emulator.get("GameSession", "branchX");
            final int[] branchY = (int[]) Emulator.get("GameSession", "branchY");
            // Dropped from above branch 2 onto it: two branches climbed score 10 each.
            set("monkeyX", branchX[2] + 5);
            set("monkeyY", branchY[2] - 30);
            set("standingOn", -1);
            set("speedY", 0);
            // update is called directly while the lock is held, so frames are stepped by hand and
            // the loop adds none in between; 12 frames is the limit for the drop to land.
            for (int frame = 0; frame < 12 && session("standingOn") < 0; frame++)
            {
                Emulator.call("GameSession", "update");
            }
            assertEquals(2, session("standingOn"));
            assertEquals(branchY[2], session("monkeyY"));
            assertEquals(20, session("score"));
            // Walking off the branch's end falls; landing on branch 1 below scores nothing more.
            final int[] branchWidth = (int[]) Emulator.get("GameSession", "branchWidth");
            set("monkeyX", branchX[2] > 0 ? branchX[2] - 1 : branchX[2] + branchWidth[2]);
            Emulator.call("GameSession", "update");
            assertEquals(-1, session("standingOn"));
            set("monkeyX", branchX[1] + 5);
            set("monkeyY", branchY[1] - 30);
            for (int frame = 0; frame < 12 && session("standingOn") < 0; frame++)
            {
                Emulator.call("GameSession", "update");
            }
            assertEquals(1, session("standingOn"));
            assertEquals(20, session("score"));
            // Falling off the bottom costs a life and waits, back on the last branch.
            set("standingOn", -1);
            set("monkeyY", session("cameraY") + 300);
            Emulator.call("GameSession", "update");
            assertEquals(2, session("lives"));
            assertTrue(waiting());
            // The monkey is put back on branch 1, the last branch it stood on.
            assertEquals(1, session("standingOn"));
            assertFalse((Boolean) Emulator.call("GameSession", "isGameOver"));
            return true;
        });
    }

    @Test
    public void i_mainMenuFromThePauseMenuEndsTheGame() throws Exception
    {
        // FIRE ends the wait left by the lost life before the pause menu is opened.
        Emulator.press(Emulator.FIRE);
        Emulator.quitGame();
        // With the game ended, the text pages go back to the options menu, not to a pause menu.
        Emulator.pick(2, 6);
        Emulator.pick(2, 7);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(6);
    }
}
