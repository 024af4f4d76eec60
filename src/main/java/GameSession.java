/*
 * Holds one run of the climbing game in static state. prepare sets the world and stage, and
 * loadStep must then be called with steps 0 to 9 in order to load sheets and pictures, build the
 * stage and place the monkey. After that, update runs once a frame and draw paints the field. Each
 * update steers, jumps or drops the monkey, lands it on branches, collects bananas and scrolls the
 * view; falling out of view costs a life. The state and waiting flags tell the caller when the
 * stage is done, over or held. nextLevel builds the following stage in place and keeps score and
 * lives.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: a monkey climbs a stage by jumping from branch to branch. Left and right
 * steer, fire jumps; each new branch reached and each banana picked up scores. Falling off the
 * bottom of the screen costs a life and waits for the player; with no life left the run is over.
 * Reaching the top branch completes the stage, and the next one of the world is harder.
 */
public class GameSession
{
    public static final int STATE_PLAY = 0;
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_OVER = 2;

    /**
     * Units are pixels and pixels per frame, and y speeds are positive downwards.
     */
    static final int LIVES = 3;
    static final int GRAVITY = 1;
    /**
     * With GRAVITY 1, a jump rises 13+12+…+1 = 91 pixels before it starts to fall.
     */
    static final int JUMP_SPEED = 14;
    static final int MAX_FALL = 12;
    static final int STEER_SPEED = 4;
    static final int MONKEY_WIDTH = 24;
    static final int MONKEY_HEIGHT = 32;
    static final int BANANA_SIZE = 16;
    static final int CLIMB_POINTS = 10;
    static final int BANANA_POINTS = 50;

    // The game's own sheets in pack /0.
    static final int SHEET_MONKEY = 10;
    static final int SHEET_BRANCH = 11;
    static final int SHEET_BANANA = 12;

    public static int level = 0;
    public static int stageIndex = 0;
    public static int score = 0;
    public static int lives = LIVES;

    /**
     * Indexed by sheet number; an entry stays null until loadSprite fills it.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[18];
    public static Image screenshot = null;
    /**
     * prepare uses the level as an index into this array, so worlds run from 0 to 4.
     */
    public static final int[] backgroundIds = { 2, 3, 4, 5, 6 };
    public static int backgroundIndex = 0;
    private static Image background = null;

    private static int[] recordScores = new int[4];
    private static String[] recordNames = new String[4];

    static int state = STATE_PLAY;
    static boolean waiting = false;
    private static boolean paused = false;

    // The stage, in world pixels: y grows downwards and the ground branch is the lowest.
    static int[] branchX = new int[0];
    static int[] branchY = new int[0];
    static int[] branchWidth = new int[0];
    static boolean[] bananaTaken = new boolean[0];
    static int stageHeight = 0;

    // The monkey: x is its centre, y its feet.
    static int monkeyX;
    static int monkeyY;
    static int speedY;
    static int standingOn = -1;
    /**
     * lastBranch is where a lost life restarts. highestBranch is the top branch reached so far,
     * used for the climb score.
     */
    static int lastBranch = 0;
    static int highestBranch = 0;
    /**
     * World y of the top of the 240-pixel-high view.
     */
    static int cameraY;

    /**
     * Resets score and lives for a new run. The stage itself is built later, by loadStep 3.
     */
    public static void prepare(final int newLevel, final int stage)
    {
        level = newLevel;
        stageIndex = stage;
        score = 0;
        lives = LIVES;
        backgroundIndex = newLevel;
        state = STATE_PLAY;
    }

    /**
     * One step of loading a run, one a frame: sheets, pictures, the stage, the monkey's place and
     * the first picture of the field. The steps not named here have nothing to do.
     */
    public static void loadStep(final int step)
    {
        // Step 9 draws with the sheets, background, screenshot and stage made by the earlier
        // steps, so the steps must run in order.
        switch (step)
        {
            case 0:
                loadSprite(SHEET_MONKEY);
                loadSprite(SHEET_BRANCH);
                loadSprite(SHEET_BANANA);
                break;
            case 1:
                background = UiDrawer.loadImage("/3", backgroundIds[backgroundIndex]);
                break;
            case 2:
                // The field is 320 by 240 pixels, and everything in this class draws to that size.
                screenshot = Image.createImage(320, 240);
                break;
            case 3:
                buildStage();
                break;
            case 7:
                placeMonkey(0);
                break;
            case 9:
                draw(screenshot.getGraphics(), false);
                break;
            default:
                break;
        }
    }

    public static void setRecord(final int slot, final int recordScore, final String name)
    {
        recordScores[slot] = recordScore;
        recordNames[slot] = name;
    }

    public static void begin()
    {
        paused = false;
    }

    public static void pause()
    {
        paused = true;
    }

    public static void release()
    {
        unloadSprite(SHEET_MONKEY);
        unloadSprite(SHEET_BRANCH);
        unloadSprite(SHEET_BANANA);
        background = null;
    }

    public static void setState(final int newState)
    {
        state = newState;
    }

    /**
     * Holds the stage until the player goes on.
     */
    public static void startLevel()
    {
        waiting = true;
    }

    public static void nextLevel()
    {
        // Score and lives carry over. buildStage also resets highestBranch, so climb points count
        // again from the ground.
        stageIndex++;
        state = STATE_PLAY;
        buildStage();
        placeMonkey(0);
    }

    public static boolean isWaiting()
    {
        // A completed stage also counts as waiting, so the caller waits for the player's go there
        // too.
        return waiting || state == STATE_COMPLETE;
    }

    /**
     * The player goes on: a completed stage ends through the closing transition, else play
     * resumes.
     */
    public static void proceed()
    {
        if (state == STATE_COMPLETE)
        {
            MonkeyGameScreen.switchScreen(16);
            return;
        }
        waiting = false;
    }

    public static boolean isGameOver()
    {
        return state == STATE_OVER;
    }

    public static boolean isLevelComplete()
    {
        return state == STATE_COMPLETE;
    }

    /**
     * World 0 has tune 0; the others follow tune 1, the menus' tune.
     */
    public static int getMusicTrack()
    {
        // For example, level 2 gives tune 3.
        return (level == 0) ? 0 : level + 1;
    }

    // Later stages and worlds have more branches, farther apart and narrower.
    private static void buildStage()
    {
        // For level 0, stage 0 this gives 12 branches, a gap of 60 and a width of 96. stageHeight
        // is 11*60+224 = 884, and the top branch lies at y 224. Seeding with level and stage gives
        // the same layout every time that stage is played.
        final int count = 12 + 4 * stageIndex;
        final int gap = Math.min(95, 60 + 4 * level + 3 * stageIndex);
        final int width = Math.max(40, 96 - 8 * level - 4 * stageIndex);
        final Random random = new Random(level * 1000 + stageIndex);
        branchX = new int[count];
        branchY = new int[count];
        branchWidth = new int[count];
        bananaTaken = new boolean[count];
        stageHeight = (count - 1) * gap + 224;
        highestBranch = 0;
        // Branch 0 is the ground: full width at x 0, at the bottom of the stage, with no banana.
        branchWidth[0] = 320;
        branchY[0] = stageHeight;
        bananaTaken[0] = true;
        for (int idx = 1; idx < count; idx++)
        {
            // Each branch is within a jump's reach of the one below.
            final int centre = branchX[idx - 1] + branchWidth[idx - 1] / 2 + random.nextInt(161) - 80;
            // nextInt(161) - 80 moves the centre between -80 and +80 pixels from the centre of the
            // branch below. The clamp then keeps the whole branch on the 320-pixel screen.
            branchWidth[idx] = width;
            branchX[idx] = Math.max(0, Math.min(320 - width, centre - width / 2));
            branchY[idx] = stageHeight - idx * gap;
            // Every third branch carries a banana; the others, and the ground, count as picked.
            bananaTaken[idx] = idx % 3 != 0;
        }
    }

    private static void placeMonkey(final int branch)
    {
        // Centres the monkey on the branch with its feet on the top.
        monkeyX = branchX[branch] + branchWidth[branch] / 2;
        monkeyY = branchY[branch];
        speedY = 0;
        standingOn = branch;
        lastBranch = branch;
        // Aims to show the feet 160 pixels below the top of the view, clamped to the stage. For
        // the ground at 884, the aim of 724 is limited to 884+16-240 = 660, so the feet are drawn
        // at 224.
        cameraY = Math.max(0, Math.min(stageHeight + 16 - 240, monkeyY - 160));
    }

    /**
     * One frame of play.
     */
    public static void update()
    {
        if (paused || waiting || state != STATE_PLAY)
        {
            return;
        }
        // Steering works both standing and in the air, and keeps the whole monkey inside the
        // 320-pixel width.
        if (GameEngine.isLeftDown())
        {
            monkeyX = Math.max(MONKEY_WIDTH / 2, monkeyX - STEER_SPEED);
        }
        if (GameEngine.isRightDown())
        {
            monkeyX = Math.min(320 - MONKEY_WIDTH / 2, monkeyX + STEER_SPEED);
        }
        // Only a standing monkey can jump. A jump needs a fresh trigger of binding 5 or 11, which
        // lasts one frame.
        if (standingOn >= 0 && (GameEngine.isKeyTriggered(5) || GameEngine.isKeyTriggered(11)))
        {
            speedY = -JUMP_SPEED;
            standingOn = -1;
        }
        // This check comes after steering, so steering past the end of a branch drops the monkey
        // in the same frame.
        if (standingOn >= 0 && !isOver(standingOn, monkeyX))
        {
            // Walked off the end of the branch.
            standingOn = -1;
        }
        if (standingOn < 0)
        {
            // A jump made this frame already moves here: a speed of -14 plus gravity gives -13.
            fall();
        }
        takeBananas();
        // The view only goes up: what drops below it is lost.
        cameraY = Math.min(cameraY, monkeyY - 120);
        // A life is lost once the top of the monkey, 32 pixels above its feet, is more than 240
        // pixels below the top of the view, which means it is wholly off screen.
        if (monkeyY - MONKEY_HEIGHT - cameraY > 240)
        {
            loseLife();
        }
    }

    private static boolean isOver(final int branch, final int x)
    {
        // Half-open: the last column counted is branchX + width - 1.
        return x >= branchX[branch] && x < branchX[branch] + branchWidth[branch];
    }

    private static void fall()
    {
        final int before = monkeyY;
        // Falling speed is capped at 12, below the smallest gap of 60, so one frame can cross at
        // most one branch top.
        speedY = Math.min(MAX_FALL, speedY + GRAVITY);
        monkeyY += speedY;
        // While the monkey is still rising, no landing is tested, so a jump passes up through
        // branches from below.
        if (speedY <= 0)
        {
            return;
        }
        // Lands on a branch whose top the feet crossed during this frame.
        for (int idx = 0; idx < branchY.length; idx++)
        {
            if (before <= branchY[idx] && monkeyY >= branchY[idx] && isOver(idx, monkeyX))
            {
                land(idx);
                return;
            }
        }
    }

    private static void land(final int branch)
    {
        monkeyY = branchY[branch];
        speedY = 0;
        standingOn = branch;
        lastBranch = branch;
        if (branch > highestBranch)
        {
            // Every skipped branch scores: landing on branch 4 when the highest was 1 adds 30.
            score += (branch - highestBranch) * CLIMB_POINTS;
            highestBranch = branch;
        }
        // The last branch is the top one, and landing on it completes the stage.
        if (branch == branchY.length - 1)
        {
            state = STATE_COMPLETE;
        }
    }

    private static void takeBananas()
    {
        for (int idx = 0; idx < bananaTaken.length; idx++)
        {
            // Each banana sits 40 pixels above its branch top, centred on the branch, at the same
            // place draw paints it.
            final int bananaX = branchX[idx] + branchWidth[idx] / 2;
            final int bananaY = branchY[idx] - 40;
            // The two boxes must overlap. Horizontally, the centres are less than 20 pixels apart.
            // Vertically, the monkey's span from feet-32 to its feet meets the banana's 16 pixels.
            // Each banana scores only once.
            if (!bananaTaken[idx] && Math.abs(monkeyX - bananaX) < (MONKEY_WIDTH + BANANA_SIZE) / 2
                && monkeyY > bananaY && monkeyY - MONKEY_HEIGHT < bananaY + BANANA_SIZE)
            {
                bananaTaken[idx] = true;
                score += BANANA_POINTS;
            }
        }
    }

    private static void loseLife()
    {
        lives--;
        if (lives <= 0)
        {
            state = STATE_OVER;
            return;
        }
        // Respawns on the branch last landed on, not the highest, and holds play until proceed.
        placeMonkey(lastBranch);
        waiting = true;
    }

    /**
     * The record to beat: the lowest record above the score, else the best one.
     */
    private static int recordToBeat()
    {
        // Four records of 500, 300, 800 and 100 with a score of 350 give 500. With a score of 900,
        // no record is higher, so 800 is returned.
        int best = 0;
        int next = Integer.MAX_VALUE;
        for (int slot = 0; slot < 4; slot++)
        {
            best = Math.max(best, recordScores[slot]);
            if (recordScores[slot] > score)
            {
                next = Math.min(next, recordScores[slot]);
            }
        }
        return (next == Integer.MAX_VALUE) ? best : next;
    }

    /**
     * Draws the field into the screenshot and from there onto g; withScore adds the score line on
     * g, so the screenshot (the pause menu's backdrop) holds the field alone.
     */
    public static void draw(final Graphics g, final boolean withScore)
    {
        final Graphics field = screenshot.getGraphics();
        field.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        final SpriteSheet branchSheet = sprites[SHEET_BRANCH];
        final SpriteSheet bananaSheet = sprites[SHEET_BANANA];
        for (int idx = 0; idx < branchY.length; idx++)
        {
            final int y = branchY[idx] - cameraY;
            // Skips branches well outside the view. The margins leave room for the banana 40
            // pixels above and the sprite height below.
            if (y < -40 || y > 240 + branchSheet.getFrameHeight(0))
            {
                continue;
            }
            // Tiles are drawn whole, so the clip cuts the last tile at the end of the branch.
            field.setClip(branchX[idx], 0, branchWidth[idx], 240);
            for (int x = branchX[idx]; x < branchX[idx] + branchWidth[idx]; x += branchSheet.getFrameWidth(0))
            {
                branchSheet.drawFrame(field, 0, x, y, 0);
            }
            field.setClip(0, 0, 320, 240);
            if (!bananaTaken[idx])
            {
                bananaSheet.drawFrame(field, 0, branchX[idx] + (branchWidth[idx] - BANANA_SIZE) / 2, y - 40, 0);
            }
        }
        // Frame 0 is standing and frame 1 is in the air; the sprite is anchored bottom-centre at
        // the feet.
        sprites[SHEET_MONKEY].drawFrame(field, (standingOn >= 0) ? 0 : 1, monkeyX, monkeyY - cameraY,
                                        Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(screenshot, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (withScore)
        {
            UiDrawer.setFont(0);
            UiDrawer.drawString(score + "   x" + lives + "   " + recordToBeat(), g, 320, 160, 2,
                                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loads sheet n from the open pack, else /0, unless it is loaded.
     */
    public static void loadSprite(final int n)
    {
        if (sprites[n] == null)
        {
            // Sheets are cached by number, so a second load keeps the first copy until
            // unloadSprite.
            sprites[n] = new SpriteSheet(GameEngine.readEntry(null, n));
        }
    }

    public static void unloadSprite(final int n)
    {
        if (sprites[n] != null)
        {
            sprites[n].release();
            sprites[n] = null;
        }
    }
}
