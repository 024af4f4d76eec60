/*
 * Runs a game's screens on a 320 by 240 canvas: renderFrame calls updateState and then, once the
 * screen's setup has run, drawScreen, and both pick their work by currentScreen. switchScreen
 * first lets leaveScreen release what the old screen loaded, then resets screenStage to
 * STATE_READY so the new screen runs its setup on the next update. Shared static state links the
 * helpers: stateFlags bits let each screen's draw and update helpers run, redrawFlags bits ask for
 * one-time repaints, and panelShown with layoutDirty control the soft key panels painted by
 * drawPanels and read by handlePanelInput. Loading goes one step per frame before switching to its
 * target, and play passes from the opening transition (15) to the game (10) and the closing
 * transition (16). Scores live in the saveData buffer, packed by saveRecord, read by
 * readRecordName and readRecordScore, and copied to and from a record store by persistScores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MonkeyGameScreen extends GameEngine
{
    static
    {
        // Runs when the class is loaded, before the constructor, so the engine already has the 320
        // by 240 size that every fixed coordinate in this class assumes.
        GameEngine.setScreenWidth(320);
        GameEngine.setScreenHeight(240);
    }

    /**
     * Chooses the second text of each pair: message 24 instead of 23 while waiting for the
     * display, prompt 13 instead of 12, and helpPageIdsAlt instead of helpPageIdsNormal. Within
     * this class only the field initializer and the constructor assign it, both to false.
     */
    private static boolean altTextMode = false;

    /**
     * Number of coming updateState calls that throw away key input; onShow sets it to 5, so a key
     * still held when the canvas returns does not act on the screen shown next.
     */
    public static int delayFrames = 0;
    /**
     * Raw key code from the last keyPressed, saved before mapKeyCode changes it; appendTypedChar
     * turns it into a name character and then sets it to -99, so one press is added only once.
     */
    public static int lastKeyCode = -99;
    public static boolean readyFlag = true;
    public static boolean pendingExit = false;
    public static int lastMenuItem = -1;
    /**
     * Set on every frame while the display is not ready; the first frame after that calls
     * showNotify, restarts music for the listed screens and clears it.
     */
    private static boolean resumePending = false;

    /**
     * Bit set of active screen helpers. Each setup routine sets its bit and the matching exit
     * routine clears it, and the draw and update helpers return at once without it, so a helper
     * called after its screen was left does nothing.
     */
    public static int stateFlags = 0;
    public static int STATE_SPLASH = 1;
    public static int STATE_ABOUT = 2;
    public static int STATE_GAME = 4;
    public static int STATE_LOADING = 8;
    public static int STATE_MESSAGE = 16;
    public static int STATE_HELP = 32;
    public static int STATE_BIT_6 = 64;
    public static int STATE_BIT_7 = 128;
    public static int STATE_BIT_8 = 256;
    public static int STATE_HIGH_SCORES = 512;

    /**
     * Uses the same bit values as stateFlags, but each bit only asks for one repaint of a part
     * that is not painted every frame, such as a background image or the loading label; the draw
     * helper clears the bit after painting.
     */
    public static int redrawFlags = 0;
    public static Image backgroundImage = null;

    /**
     * Screen stages work as follows. STATE_READY runs a screen's full setup, STATE_READY_UPDATE
     * re-enters it after goBack or an interruption, and STATE_RUNNING means it is running.
     * Drawing happens only at 512 or above.
     */
    static final int STATE_READY                    = 0;
    static final int STATE_READY_UPDATE             = 512;
    static final int STATE_RUNNING                  = 513;

    /**
     * Set by switchScreen to the screen being left. goBack returns to it, and the language menu
     * reads it to tell whether it was opened from the options menu (6) or at startup.
     */
    private static int previousScreen = 0;
    private static int screenTimer    = 0;
    private static int screenStage    = STATE_READY;

    /**
     * Time in milliseconds when the splash appeared; updateSplash leaves the splash once
     * SPLASH_DELAY has passed since then.
     */
    private static long splashStartTime = 0L;
    private static Image splashImage    = null;

    /**
     * One loading animation slot, created on demand by setupLoadingSprite and released and nulled
     * by endLoading. updateLoading only finishes while slot 0 is not null.
     */
    private static Actor[] loadingSprites = new Actor[1];
    private static int LOADING_NOTHING = 0;
    /**
     * 0 means nothing to load, 1 loads the startup resources (font, language, pack, sounds) and 4
     * runs the GameSession load steps; updateLoading switches on it.
     */
    private static int loadMode = LOADING_NOTHING;
    /**
     * Load progress from 0 to 100; each updateLoading call does the step for the current range and
     * moves it on, and 100 or more ends the loading screen.
     */
    private static int loadTick   = 0;
    private static int loadTarget = 0;
    /**
     * Indexed by selectedLanguage, so the order must match the language numbers 0, 1 and 2 set in
     * onLanguageMenu.
     */
    private static String[] loadingLabels =
    {
        "LOADING"       ,
        "CHARGEMENT"    ,
        "CARGANDO"
    };

    private static Image messageImage = null;

    public static int menuCursor = 0;

    /**
     * Each array holds text ids handed to MenuController.open. The handlers below switch on the
     * selected position rather than the id, except onLanguageMenu, so reordering an array changes
     * which action a row runs.
     */
    private static final int[] languageMenuItems = { 3, 4, 5 };
    private static final int[] soundMenuItems = { 17, 16 };
    /**
     * Positions as onMainMenuChoice reads them: 0 level select, 1 high scores, 2 options, 3 quit
     * confirmation.
     */
    public static final int[] mainMenuItems = { 11, 36, 14, 0 };
    /**
     * Positions as onOptionsMenu reads them: 0 toggles sound, 1 language menu, 2 help pages, 3
     * about screen.
     */
    public static int[] optionsMenuItems = { 8, 2, 1, 19 };
    public static final int[] yesNoItems = { 16, 17 };
    /**
     * Positions as onPauseMenu reads them: 0 resumes the game, 1 opens confirmation 18, 2 opens
     * the help pages, 3 opens confirmation 20.
     */
    public static final int[] pauseMenuItems = { 18, 27, 1, 6 };
    /**
     * Shared by screens 14, 18 and 20; in the confirmation handlers position 0 calls goBack and
     * position 1 carries out the action.
     */
    private static final int[] confirmMenuItems = { 17, 16 };

    /**
     * playMusic does nothing while this is false. persistScores stores it as header byte 0 when
     * saving.
     */
    public static boolean soundOn = false;
    /**
     * 0, 1 or 2 selects a language for UiDrawer.loadLanguage and loadingLabels; -1 means
     * persistScores found no saved record, which sends startup to the language menu.
     */
    public static int selectedLanguage = 0;

    /**
     * Panel size comes from frame 6 of the panel sprite sheet in loadPanelSprites; until then it
     * is 0.
     */
    public static int panelWidth = 0;
    public static int panelHeight = 0;
    /**
     * Evaluated once when the class loads, while panelWidth is still 0, so it starts at 320;
     * loadPanelSprites recomputes it and panelY from the real frame size.
     */
    private static int panelRightX = 320 - panelWidth;
    public static int panelY = 240 - panelHeight;
    /**
     * drawPanels repaints the soft key panels only while this is true and then clears it;
     * updatePanelHover sets it on every call, so panels with a choice are repainted each frame.
     */
    public static boolean layoutDirty = true;
    /**
     * True between loadPanelSprites and releasePanelSprites. handlePanelInput ignores all soft key
     * input while it is false, and showTextPanel reads it to decide whether the panel row cuts off
     * the tap area.
     */
    private static boolean panelShown = false;
    /**
     * Panel content ids after drawPanels has placed them; -1 leaves that side empty and also stops
     * updatePanelHover from testing the pointer there.
     */
    private static int leftChoice    = -1;
    private static int rightChoice   = -1;
    /**
     * True while the pointer is held on that panel; panelFrameIndex then picks the hover frame.
     */
    private static boolean leftPressed  = false;
    private static boolean rightPressed = false;
    private static SpriteSheet panelSprites = null;
    private static boolean leftHover = false;
    private static boolean rightHover = false;

    private static String statusText = null;
    private static String helpTitle = null;

    /**
     * Text ids of the help pages, one per page; helpPictureFrames is indexed by the same page
     * number, so the lists need the same length.
     */
    private static final int[] helpPageIdsNormal = { 42, 46, 44, 45 };
    private static final int[] helpPageIdsAlt = { 43, 47, 44, 45 };
    /**
     * Frames of sprite sheet 4 shown above the text of each help page; the first two pages show
     * none.
     */
    private static final int[][] helpPictureFrames =
    {
        new int[0],
        new int[0],
        { 0 },
        { 1 }
    };

    private static int[] helpPageIds;
    private static int helpPage;

    /**
     * Starting box height for the help pages; enterHelp may make it smaller.
     */
    private static int helpHeight   = 120;
    private static int helpX        = 32;
    private static int helpY        = 0;
    private static int helpTitleY   = 0;

    /**
     * linesPerPage, pageCount and pageIndex describe the text panel set up by showTextPanel, which
     * the help pages and the high score pages share; only one of those screens is active at a
     * time.
     */
    private static int linesPerPage;
    private static int pageCount;
    private static int textWidth    = 213;
    private static int textHeight   = 160;
    private static int lineSpacing  = 1;
    private static int pageIndex;

    /**
     * Text as wrapped by UiDrawer.wrapText; drawScrollText draws nothing while it is null, which
     * clearTextPanel arranges.
     */
    private static String wrappedText;
    /**
     * Lower edge of the two tap zones read by readScrollInput: the top of the panel row when
     * panels are shown, otherwise the screen bottom.
     */
    private static int textBottom   = 160;
    private static int scrollOffset = 0;
    private static int extrasX;
    private static int extrasY;
    /**
     * extrasSize holds the total width and the tallest height of the page pictures; extrasBounds
     * is a scratch array filled by getFrameBounds, whose entries 2 and 3 are read as width and
     * height.
     */
    private static int[] extrasSize;
    private static int[] extrasBounds;
    private static int[] extraIds;
    private static SpriteSheet extraSprites;

    private static int     textAreaHeight;
    private static int     textDrawX;
    private static int     textDrawY;
    private static int     textAlign;

    /**
     * Positions of the two swinging page arrows below the text box, computed in showTextPanel and
     * moved by drawTextFrame.
     */
    private static int     scrollLeftX;
    private static int     scrollLeftLimit;
    private static int     scrollRightX;
    private static int     scrollRange;
    private static int     scrollPos = 0;
    private static boolean scrollForward;

    /**
     * Size of the clear window during the opening transition; everything outside it is painted
     * black.
     */
    private static int irisWidth;
    private static int irisHeight;
    /**
     * Frames counted by drawIrisOpen before the window starts growing; updateIrisOpen waits until
     * it passes 40.
     */
    private static int irisDelay;
    /**
     * Width of each black strip in the closing transition; drawBlinds adds 2 per drawn frame.
     */
    private static int wipeWidth;

    /**
     * Actors of the result screen 13; initActors creates one empty slot, and the update and draw
     * loops skip null slots.
     */
    public static Actor[] actors;

    public static boolean optionFlag = false;
    public static boolean debugMode = false;
    public static int lastSelection = 0;
    public static int pendingSelection = -1;
    public static int optionValue = 0;
    /**
     * Size of the score screen's text box, set by loadScoreScreen when it loads sprite 9 itself.
     */
    public static int textBoxWidth  = 0;
    public static int textBoxHeight = 0;

    private static Image scoreBackground;
    private static String scoreText;

    /**
     * Time at which the game screen last started or resumed.
     */
    static long lastTickMillis = 0L;

    private static int idleCounter = 0;
    private static int lastSaveSlot = 35;
    private static boolean saveFlag = false;

    // Two header bytes, then 24 bytes per entry: a 20 byte name and a 4 byte score
    static byte[] saveData = new byte[482];

    /**
     * Five levels by four slots. The first time persistScores saves into an empty store, it writes
     * these into every record of the buffer under one fixed name.
     */
    private final static int[][] defaultScores =
    {
        { 1600, 1800, 2000, 2300 },
        { 1200, 1500, 1700, 2000 },
        { 1000, 1300, 1500, 1600 },
        { 500, 600, 800, 900 },
        { 300, 400, 500, 600 }
    };
    /**
     * Name shown and edited on the name screen. appendTypedChar only adds characters while it is
     * shorter than 5, so the six-letter default must lose two characters to the back key before
     * typing adds anything.
     */
    public static String playerName = "Player";
    static int nameCursorX = 0;
    static int nameCursorY = 0;
    static int nameSlot = -1;
    static final String[][] nameCharTable =
    {
        { ".", "!", "?", "@", "1" },
        { "a", "b", "c", "2" },
        { "d", "e", "f", "3" },
        { "g", "h", "i", "4" },
        { "j", "k", "l", "5" },
        { "m", "n", "o", "6" },
        { "p", "q", "r", "s", "7" },
        { "t", "u", "v", "8" },
        { "w", "x", "y", "z", "9" },
    };

    private static MenuBackdrop menuOverlay = null;

    /**
     * Background of the name screen; loaded by initNameScreen and dropped when the screen is left.
     */
    private static Image nameBackground = null;

    private static SpriteSheet levelArrowSprites     = null;
    /**
     * Level preview images and each level's highest stored score, filled by initLevelSelect with
     * five entries each and released by releaseLevelSelect.
     */
    private static Image[]     levelImages           = null;
    private static int[]       levelBestScores       = null;
    private static Image       levelSelectBackground = null;

    /**
     * levelSelected is the level shown; levelTarget differs from it only while a slide to another
     * level is running.
     */
    private static int levelSelected       = 0;
    private static int levelTarget         = 0;
    /**
     * +1 slides the images right toward the previous level, -1 slides left toward the next level,
     * 0 means still.
     */
    private static int levelSlideDirection = 0;

    private static int levelImageWidth  = 0;
    private static int levelImageHeight = 0;
    private static int levelImageX      = 0;
    private static int levelImageY      = 0;
    private static int levelSlideX      = 0;
    private static int levelArrowLeftX  = 0;
    private static int levelArrowRightX = 0;
    private static int levelArrowY      = 0;
    private static int levelArrowWidth  = 0;
    private static int levelArrowHeight = 0;
    /**
     * Pixels moved per update while sliding.
     */
    private static int levelSlideSpeed  = 32;
    /**
     * Text ids of the five level names, used as captions in the level select and as headings of
     * the high score pages.
     */
    private final static int[] levelNameIds = { 37, 38, 39, 40, 41 };

    private static String levelScoreText = null;

    /**
     * One text page per level, built by initHighScores; highScorePage picks the one shown.
     */
    private static String highScoresTitle = null;
    private static String[] highScorePages = null;
    private static int highScorePage;
    private static int highScoresHeight = 120;
    private static int highScoresX      = 32;
    private static int highScoresY      = 0;
    private static int highScoresTitleY = 0;

    /**
     * Milliseconds the splash stays on screen.
     */
    private final static long SPLASH_DELAY = 3000;

    /**
     * Binds the codes mapKeyCode can produce to engine action numbers: number keys 1 to 9 become 7
     * to 15, star 16, pound 17, the four directions 1 to 4, fire 5, and the soft key codes -6 and
     * -7 become 18 and 19, which handlePanelInput treats as the confirm key and the back key.
     */
    public void start()
    {
        super.start();
        resetKeyBindings();

        bindKey(false, Canvas.KEY_NUM1,  7);
        bindKey(false, Canvas.KEY_NUM2,  8);
        bindKey(false, Canvas.KEY_NUM3,  9);
        bindKey(false, Canvas.KEY_NUM4,  10);
        bindKey(false, Canvas.KEY_NUM5,  11);
        bindKey(false, Canvas.KEY_NUM6,  12);
        bindKey(false, Canvas.KEY_NUM7,  13);
        bindKey(false, Canvas.KEY_NUM8,  14);
        bindKey(false, Canvas.KEY_NUM9,  15);
        bindKey(false, Canvas.KEY_POUND, 17);
        bindKey(false, Canvas.KEY_STAR,  16);

        // These use the game action values that mapKeyCode returns for direction keys, not the raw
        // device codes.
        bindKey(false, Canvas.UP,    1);
        bindKey(false, Canvas.DOWN,  2);
        bindKey(false, Canvas.LEFT,  3);
        bindKey(false, Canvas.RIGHT, 4);
        bindKey(false, Canvas.FIRE,  5);
        // -6 and -7 are the codes keyPressed passes to mapKeyCode as soft keys, and
        // updatePanelHover sends the same codes when a panel is tapped, so a tap and a key press
        // take one path.
        bindKey(false, -6, 18);
        bindKey(false, -7, 19);

        GameEngine.setFrameRate(15);
        GameEngine.setIdleTimeout(1000);
    }

    // Number keys and the soft keys pass through, direction keys become game actions
    private final int mapKeyCode(final int input, final int leftSoftKey, final int rightSoftKey)
    {
        // Checked before getGameAction, so a soft key code always reaches the engine unchanged.
        if (input == leftSoftKey || input == rightSoftKey)
        {
            return input;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; the
        // catch then passes the raw code on.
        try
        {
            switch (input)
            {
                case Canvas.KEY_POUND:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    return input;
                default:
                    break;
            }
            final int gameActionInput = getGameAction(input);
            // Only directions and fire become game actions. Fire is accepted only when the raw
            // code is -5, so another key that the device also maps to fire keeps its own code; -5
            // comes back as Canvas.FIRE, which start binds to action 5.
            if (gameActionInput == Canvas.UP
                || gameActionInput == Canvas.DOWN
                || gameActionInput == Canvas.LEFT
                || gameActionInput == Canvas.RIGHT
                || (gameActionInput == Canvas.FIRE && input == -5))
            {
                return gameActionInput;
            }
            return input;
        }
        catch (final Exception ex)
        {
            return input;
        }
    }

    /**
     * Hands both objects to GameEngine and resets the text mode; screen setup happens later,
     * through updateState.
     */
    public MonkeyGameScreen(final Object midlet, final Object imgLoader)
    {
        super(midlet, imgLoader);
        altTextMode = false;
    }

    public void onHide()
    {
        // Key state is cleared so no key counts as held while the canvas is hidden.
        super.onHide();
        GameEngine.clearKeys();
    }

    public void onShow()
    {
        super.onShow();

        // A screen that was already drawing is blanked and put back to STATE_READY_UPDATE, so the
        // next update reopens its menu or panels without the full first-time setup.
        if (screenStage >= STATE_READY_UPDATE)
        {
            UiDrawer.drawBackground(screenGraphics, 0, 0, 320, 240);
            screenGraphics.setColor(0x0);
            screenGraphics.fillRect(0, 0, 320, 240);
            screenStage = STATE_READY_UPDATE;
        }

        GameEngine.clearKeys();
        // A game interrupted during play comes back in the pause menu; switchScreen runs the leave
        // step for the game screen and gives the pause menu a full setup.
        if (currentScreen == 10)
        {
            switchScreen(8);
        }
        switch (currentScreen)
        {
            // The press-key message screen also asks for its image to be repainted, then shares
            // the menu music below.
            case 3:
                redrawFlags |= STATE_MESSAGE;
                // falls through
            case 4:
            case 6:
            case 7:
            case 11:
                playMusic(1, 0);
                break;
            case 10:
                switchScreen(8);
                GameSession.pause();
                break;
            default:
                break;
        }
        // Drops key input for the next five updates.
        delayFrames = 5;
    }

    public void keyPressed(final int input)
    {
        // The raw code is kept for name entry before mapping, since mapping turns direction and
        // fire keys into game actions.
        lastKeyCode = input;
        super.keyPressed(mapKeyCode(input, -6, -7));
    }

    /**
     * Repeats and releases go through the same mapping as presses, so the engine sees matching
     * codes for one key.
     */
    public void keyRepeated(final int input)
    {
        super.keyRepeated(mapKeyCode(input, -6, -7));
    }

    public void keyReleased(final int input)
    {
        super.keyReleased(mapKeyCode(input, -6, -7));
    }

    /**
     * Called once per frame: while the display is not ready it shows a waiting message instead,
     * otherwise updateState advances the current screen and drawScreen paints it.
     */
    public void renderFrame()
    {
        // Shows a waiting message until the display is ready again and the user reacts
        if (currentScreen != -1 && !UiDrawer.isDisplayReady(instance))
        {
            resumePending = true;
            screenGraphics.setClip(0, 0, getWidth(), getHeight());
            screenGraphics.setColor(0x0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());

            // Language and font may not be loaded yet if the interruption came before loading
            // finished, so language 0 and font 0 are loaded here.
            if (!UiDrawer.isLanguageLoaded())
            {
                UiDrawer.loadLanguage(0);
            }
            if (!UiDrawer.isFontLoaded(0))
            {
                UiDrawer.loadFont(0);
            }
            UiDrawer.setFont(0);
            int textId = 23;
            if (altTextMode)
            {
                textId = 24;
            }
            UiDrawer.drawString(UiDrawer.getText(textId), screenGraphics, getWidth(), getWidth() / 2, getHeight() / 2,
                                Graphics.VCENTER | Graphics.HCENTER);

            // Until the user taps or presses a key, all sound is stopped and the frame ends here,
            // before any screen update runs.
            if (!isPointerReleased(0, 0, getWidth(), getHeight()) && !isAnyKeyPressed())
            {
                SoundManager.stopAll();
                return;
            }
            // After the input currentScreen becomes -1, which also keeps this block from running
            // on later frames; -1 is the same value the exit screen sets, and no screen case
            // handles it.
            currentScreen = -1;
        }

        // Runs once, on the frame after the waiting block ends: showNotify is called and, for a
        // screen listed below, its music starts again.
        if (resumePending)
        {
            resumePending = false;
            showNotify();

            switch (currentScreen)
            {
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 11:
                    playMusic(1, 0);
                    break;
                case 10:
                    playMusic(GameSession.getMusicTrack(), 0);
                    break;
                default:
                    break;
            }
        }

        updateState();

        if (screenStage >= STATE_READY_UPDATE)
        {
            drawScreen(screenGraphics);
        }
    }

    // Screen ids: 0 splash, 1 language menu, 2 sound prompt, 3 press-key message, 4 main menu,
    // 5 exit, 6 options menu, 7 text pages, 8 pause menu, 9 loading, 10 game, 11 about,
    // 13 result, 14 quit confirmation, 15 and 16 transitions, 17 scores, 18 and 20 confirmations,
    // 19 name entry, 21 level select, 22 high scores
    static final void drawScreen(final Graphics g)
    {
        // Draws the current screen; state changes happen in updateState, which renderFrame calls
        // first in the same frame, except that the level select starts a game from its draw
        // helper.
        switch (currentScreen)
        {
            case 0:
                drawSplash(g);
                break;
            case 1:
                MenuController.draw(g);
                UiDrawer.setFont(0);
                UiDrawer.drawBackground(g, 0, 0, 320, UiDrawer.getFontHeight() * 2);
                UiDrawer.drawString(UiDrawer.getText(21), g, 320, 160, 1, Graphics.TOP | Graphics.HCENTER);
                // Opened from options, the language menu also shows panel 1, which drawPanels
                // moves to the right where the back key acts; at startup only panel 0 appears.
                if (previousScreen == 6)
                {
                    drawPanels(g, 0, 1);
                    break;
                }
                drawPanels(g, 0, -1);
                break;
            case 2:
                MenuController.draw(g);
                UiDrawer.setFont(0);
                UiDrawer.drawBackground(g, 0, 0, 320, UiDrawer.getFontHeight() * 2);
                UiDrawer.drawString(UiDrawer.getText(22), g, 320, 160, UiDrawer.getFontHeight(),
                                    Graphics.VCENTER | Graphics.HCENTER);
                drawPanels(g, 0, -1);
                break;
            case 3:
                drawMessage(g);
                break;
            case 4:
                MenuController.draw(g);
                drawPanels(g, 0, -1);
                break;
            case 6:
                MenuController.draw(g);
                drawPanels(g, 0, 1);
                break;
            case 7:
                drawHelp(g);
                break;
            case 8:
                // The pause menu is drawn over the game screenshot held by GameSession.
                g.drawImage(GameSession.screenshot, 0, 0, 0);
                MenuController.draw(g);
                drawPanels(g, 0, -1);
                break;
            case 9:
                drawLoading(g);
                drawPanels(g, -1, -1);
                break;
            case 10:
                drawGameField(g);
                // During play the game shows panel 2; while the session waits it shows panel 0,
                // which drawPanels moves to the left; once the level is complete no panel is
                // drawn.
                if (!GameSession.isLevelComplete())
                {
                    if (!GameSession.isWaiting())
                    {
                        drawPanels(g, 2, -1);
                        break;
                    }
                    drawPanels(g, -1, 0);
                }
                break;
            case 11:
                drawAbout(g);
                break;
            case 13:
                drawActors(g);
                drawPanels(g, -1, 3);
                break;
            case 14:
                MenuController.draw(g);
                UiDrawer.setFont(0);
                UiDrawer.drawBackground(g, 0, 0, 320, 240);
                UiDrawer.drawString(UiDrawer.getText(25), g, 320, 160, UiDrawer.getFontHeight(),
                                    Graphics.TOP | Graphics.HCENTER);
                drawPanels(g, 0, 1);
                break;
            case 15:
                drawIrisOpen(g);
                break;
            case 16:
                drawBlinds(g);
                break;
            case 17:
                drawScoreScreen(g);
                drawPanels(g, 0, 4);
                break;
            case 18:
            case 20:
                // Both confirmation screens draw over backgroundImage, which onPauseMenu sets to
                // the game screenshot, or over black once it has been cleared.
                if (backgroundImage != null)
                {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                else
                {
                    g.setColor(0x0);
                    g.fillRect(0, 0, 320, 240);
                }
                MenuController.draw(g);
                UiDrawer.setFont(0);
                UiDrawer.drawBackground(g, 0, 0, 320, 240);
                UiDrawer.drawString(UiDrawer.getText(28), g, 320, 160, UiDrawer.getFontHeight(),
                                    Graphics.TOP | Graphics.HCENTER);
                drawPanels(g, 0, 1);
                break;
            case 19:
                drawNameScreen(g);
                break;
            case 21:
                drawLevelSelect(g);
                break;
            case 22:
                drawHighScores(g);
                break;
            default:
                break;
        }
    }

    static final void updateState()
    {
        // Key input is cleared and counted down here, before the current screen reads any key.
        if (delayFrames > 0)
        {
            GameEngine.clearKeys();
            delayFrames--;
        }

        switch (currentScreen)
        {
            case 0:
                // The splash only reacts to STATE_READY, so after an interruption it stays at
                // STATE_READY_UPDATE, keeps its start time and is still drawn.
                if (screenStage == STATE_READY)
                {
                    screenStage = STATE_RUNNING;
                    startSplash();
                }
                updateSplash();
                break;
            case 1:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    endSplash();
                    MenuController.open(0, 0, 320, 240, languageMenuItems, false, true);
                    loadPanelSprites();
                }
                MenuController.update();
                handlePanelInput();
                break;
            case 2:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    MenuController.open(0, 0, 320, 240, soundMenuItems, false, true);
                    loadPanelSprites();
                }
                MenuController.update();
                handlePanelInput();
                break;
            case 3:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    startMessage();
                    screenStage = STATE_RUNNING;
                }
                updateMessage();
                break;
            case 4:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    MenuController.open(0, 0, 320, 240, mainMenuItems, false, true);
                    loadPanelSprites();
                }
                MenuController.update();
                handlePanelInput();
                break;
            case 5:
                // The exit screen sets currentScreen to -1, a value no case here or in drawScreen
                // handles.
                currentScreen = -1;
                break;
            case 6:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    MenuController.open(0, 0, 320, 240, optionsMenuItems, false, false);
                    loadPanelSprites();
                }
                MenuController.update();
                handlePanelInput();
                break;
            case 7:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    // Text pages, the about screen and high scores run their full setup only on
                    // STATE_READY; a return with STATE_READY_UPDATE keeps their page state and
                    // only asks for the background repaint.
                    redrawFlags |= STATE_HELP;
                    if (screenStage == STATE_READY)
                    {
                        enterHelp();
                    }
                    screenStage = STATE_RUNNING;
                }
                updateHelp();
                break;
            case 8:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    // Unlike the other menus, the pause menu handles panel input before
                    // MenuController.update.
                    MenuController.open(0, 0, 320, 240, pauseMenuItems, true, false);
                }
                handlePanelInput();
                MenuController.update();
                break;
            case 9:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                }
                updateLoading();
                break;
            case 10:
                // A fresh start marks the game running; a resume through STATE_READY_UPDATE does
                // the same in the branch below. Both reload the panel sprites that the loading
                // screen released and record the start time.
                if (screenStage == STATE_READY)
                {
                    screenStage = STATE_RUNNING;
                    markRunning();
                    loadPanelSprites();
                    lastTickMillis = System.currentTimeMillis();
                }
                else if (screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    stateFlags |= STATE_GAME;
                    markRunningAgain();
                    loadPanelSprites();
                    lastTickMillis = System.currentTimeMillis();
                }
                handlePanelInput();
                updateInGame();
                // Game over moves on to the closing transition, screen 16.
                if (GameSession.isGameOver())
                {
                    switchScreen(16);
                }
                break;
            case 11:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    redrawFlags |= STATE_ABOUT;
                    if (screenStage == STATE_READY)
                    {
                        enterAboutScreen();
                    }
                    screenStage = STATE_RUNNING;
                }
                updateAbout();
                break;
            case 13:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    // initActors replaces the actor array each time the result screen opens or
                    // resumes.
                    initActors();
                }
                updateActors();
                handlePanelInput();
                break;
            case 14:
            case 18:
            case 20:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    MenuController.open(0, 0, 320, 240, confirmMenuItems, false, false);
                    loadPanelSprites();
                }
                MenuController.update();
                handlePanelInput();
                break;
            case 15:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    startIrisOpen();
                }
                updateIrisOpen();
                break;
            case 16:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    startBlinds();
                }
                updateBlinds();
                break;
            case 17:
                // The score screen loads its data only on STATE_READY; a resumed visit keeps what
                // loadScoreScreen built.
                if (screenStage == STATE_READY)
                {
                    loadScoreScreen();
                    screenStage = STATE_RUNNING;
                }
                handlePanelInput();
                break;
            case 19:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    initNameScreen();
                }
                processNameInput();
                handlePanelInput();
                break;
            case 21:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    screenStage = STATE_RUNNING;
                    initLevelSelect();
                }
                updateLevelSelect();
                handlePanelInput();
                break;
            case 22:
                if (screenStage == STATE_READY || screenStage == STATE_READY_UPDATE)
                {
                    redrawFlags |= STATE_HIGH_SCORES;
                    if (screenStage == STATE_READY)
                    {
                        initHighScores();
                    }
                    screenStage = STATE_RUNNING;
                }
                updateHighScores();
                break;
            default:
                break;
        }

        // Runs for every screen, including those the switch ignores.
        SoundManager.update();
    }

    /**
     * Input is cleared first so the press that caused the switch does not act on the new screen.
     * leaveScreen runs while currentScreen still names the old screen, and only then is the stage
     * reset, so the new screen's setup branch runs on the next updateState call.
     */
    public static final void switchScreen(final int newScreen)
    {
        GameEngine.clearKeys();
        GameEngine.clearPointer();
        leaveScreen(newScreen);

        screenStage = STATE_READY;
        previousScreen = currentScreen;
        currentScreen = newScreen;
        screenTimer = 0;
        // Music for the new screen: the main menu plays track 1, pause and loading stop all sound,
        // and the game plays its session track and begins the session.
        switch (currentScreen)
        {
            case 4:
                playMusic(1, 0);
                break;
            case 8:
                SoundManager.stopAll();
                break;
            case 9:
                SoundManager.stopAll();
                break;
            case 10:
                playMusic(GameSession.getMusicTrack(), 0);
                GameSession.begin();
                break;
            default:
                break;
        }
    }

    private static final void goBack()
    {
        // Some screens have fixed return targets: options always return to the main menu, and
        // while a game is running help returns to the pause menu and the pause menu returns to the
        // game.
        if (currentScreen == 6)
        {
            previousScreen = 4;
        }
        if (currentScreen == 7 && (stateFlags & STATE_GAME) != 0)
        {
            previousScreen = 8;
        }
        if (currentScreen == 8 && (stateFlags & STATE_GAME) != 0)
        {
            previousScreen = 10;
        }
        switchScreen(previousScreen);
        // Must come after switchScreen, which resets the stage to STATE_READY. STATE_READY_UPDATE
        // makes the target resume instead of running its full setup: screen 7 skips enterHelp,
        // and screen 10 takes its resume branch.
        screenStage = STATE_READY_UPDATE;
    }

    /**
     * Releases what the old screen loaded, with the target deciding whether game data must stay
     * for the next screen, then applies the cleanup that depends only on the target.
     */
    private static final void leaveScreen(final int newScreen)
    {
        switch (currentScreen)
        {
            case 0:
            {
                endSplash();
                int target = 2;
                persistScores(false);
                // selectedLanguage is -1 only when persistScores found no saved data.
                if (selectedLanguage == -1)
                {
                    target = 1;
                }
                // Mode 1 loads the startup resources; when loading ends, updateLoading switches to
                // the target chosen here.
                beginLoading(target, 1);
                break;
            }
            case 2:
                MenuController.close();
                break;
            case 3:
                endMessage();
                break;
            case 4:
                // The main menu is closed only when the level select follows.
                if (newScreen == 21)
                {
                    MenuController.close();
                }
                break;
            case 7:
                exitHelp();
                break;
            case 8:
            case 13:
            case 20:
                // Leaving pause, the result screen or confirmation 20 drops the screenshot
                // background; only a return to the main menu also releases the session and the
                // panel sprites.
                messageImage = null;
                backgroundImage = null;
                if (newScreen == 4)
                {
                    GameSession.release();
                    clearRunning();
                    releasePanelSprites();
                }
                break;
            case 10:
                // Pause (8) and the closing transition (16) still need the session, so only other
                // targets release it.
                if (newScreen != 8 && newScreen != 16)
                {
                    GameSession.release();
                    clearRunning();
                    releasePanelSprites();
                }
                break;
            case 11:
                exitAbout();
                break;
            case 15:
                endIrisOpen();
                break;
            case 16:
                endBlinds();
                // Only the main menu, the score screen and name entry release the session; any
                // other target, such as the opening transition of the next level, keeps it.
                if (newScreen != 4 && newScreen != 17 && newScreen != 19)
                {
                    break;
                }
                GameSession.release();
                clearRunning();
                releasePanelSprites();
                break;
            case 17:
                // Sprites 9 and 8 were loaded by loadScoreScreen.
                GameSession.unloadSprite(9);
                GameSession.unloadSprite(8);
                scoreBackground = null;
                scoreText = null;
                break;
            case 19:
                nameBackground = null;
                break;
            case 21:
                releaseLevelSelect();
                break;
            case 22:
                releaseHighScores();
                break;
            default:
                break;
        }

        switch (newScreen)
        {
            // The loading screen releases the panel sprites, so the game screen reloads them
            // afterwards; the game and the opening transition close any open menu.
            case 9:
                releasePanelSprites();
                break;
            case 10:
            case 15:
                MenuController.close();
                break;
            default:
                break;
        }
    }

    private static final void startSplash()
    {
        splashStartTime = System.currentTimeMillis();
        splashImage     = UiDrawer.loadImage("/3", 0);

        // The flag lets drawSplash and updateSplash run; endSplash clears it along with the image.
        stateFlags |= STATE_SPLASH;
    }

    private static final void endSplash()
    {
        stateFlags &= ~STATE_SPLASH;
        splashImage = null;
        UiDrawer.releaseImages();
    }

    private static final void drawSplash(final Graphics g)
    {
        if ((stateFlags & STATE_SPLASH) == 0)
        {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 320, 240);
        // Centres the image; a 200 by 100 image is drawn at 60, 70.
        g.drawImage(splashImage,
                    (320 - splashImage.getWidth()) / 2,
                    (240 - splashImage.getHeight()) / 2,
                    0);
    }

    private static final void updateSplash()
    {
        if ((stateFlags & STATE_SPLASH) == 0)
        {
            return;
        }
        // After three seconds the loading screen starts; switchScreen calls leaveScreen for the
        // splash, which reads the save data and starts mode 1 loading.
        if (System.currentTimeMillis() >= splashStartTime + SPLASH_DELAY)
        {
            switchScreen(9);
        }
    }

    private static final void beginLoading(final int target, final int mode)
    {
        // Called from the splash's leave step and from beginNewGame before the switch to screen 9,
        // so the loading state is ready before updateLoading first runs.
        loadTarget = target;
        setupLoadingSprite();
        loadMode = mode;
        loadTick = 0;

        stateFlags |= STATE_LOADING;
        redrawFlags |= STATE_LOADING;
    }

    private static final void endLoading()
    {
        stateFlags &= ~STATE_LOADING;
        loadMode = LOADING_NOTHING;

        // Each slot must be non-null here; updateLoading calls this only after checking slot 0.
        for (int idx = 0; idx < loadingSprites.length; idx++)
        {
            loadingSprites[idx].sprite.release();
            loadingSprites[idx] = null;
        }
        backgroundImage = null;
        UiDrawer.releaseImages();
    }

    private static final void setupLoadingSprite()
    {
        if (loadingSprites[0] == null)
        {
            short[] data = { 7, 0, 0 };
            loadingSprites[0] = new Actor(data);
        }
        loadingSprites[0].setState(0);
        loadingSprites[0].setAnimation(0, -1);

        // Centres the animation using frame 0; a 40 by 30 frame lands at 140, 105.
        loadingSprites[0].x = (short) (160 - loadingSprites[0].sprite.getFrameWidth(0) / 2);
        loadingSprites[0].y = (short) ((240 - loadingSprites[0].sprite.getFrameHeight(0)) / 2);

        loadingSprites[0].prevX = loadingSprites[0].x;
        loadingSprites[0].prevY = loadingSprites[0].y;

        // Loaded only while unset, so an image already in backgroundImage is kept.
        if (backgroundImage == null)
        {
            backgroundImage = UiDrawer.loadImage("/3", 7);
        }
    }

    private static final void drawLoading(final Graphics g)
    {
        if ((stateFlags & STATE_LOADING) == 0)
        {
            return;
        }

        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, 0, 0, 0);
        }

        for (int idx = 0; idx < loadingSprites.length; idx++)
        {
            if (loadingSprites[idx] != null)
            {
                loadingSprites[idx].draw(g, 0, 0);
            }
        }

        // The label is drawn only after updateLoading has asked for it, which it does on each step
        // that does not finish loading.
        if ((redrawFlags & STATE_LOADING) != 0)
        {
            String txtLoading = "Loading";
            UiDrawer.setFont(0);
            if (selectedLanguage != -1)
            {
                // Languages 0, 1 and 2 pick the three labels, and -1 keeps the default text.
                txtLoading = loadingLabels[selectedLanguage];
            }
            UiDrawer.drawString(txtLoading, g, 320, 160, 40, Graphics.TOP | Graphics.HCENTER);
            redrawFlags &= ~STATE_LOADING;
        }
    }

    // Loads resources step by step, one step per frame
    private static final void updateLoading()
    {
        if ((stateFlags & STATE_LOADING) == 0)
        {
            return;
        }

        switch (loadMode)
        {
            // Mode 1 finishes in four updates: ticks 0, 20 and 30 load the font, the language and
            // the resources, and at tick 50 the last branch moves the tick to 70 and then to 100
            // in the same call.
            case 1:
                if (0 <= loadTick && loadTick < 20)
                {
                    if (!UiDrawer.isFontLoaded(0))
                    {
                        UiDrawer.loadFont(0);
                    }
                    loadTick += 20;
                }
                else if (20 <= loadTick && loadTick < 30)
                {
                    if (selectedLanguage != -1)
                    {
                        UiDrawer.loadLanguage(selectedLanguage);
                    }
                    else
                    {
                        UiDrawer.loadLanguage(0);
                    }
                    loadTick += 10;
                }
                else if (30 <= loadTick && loadTick < 40)
                {
                    // A failure while loading the pack or the sounds is printed and loading goes
                    // on, so startup still reaches its target.
                    try
                    {
                        GameEngine.setPreload(true);
                        loadPack("/0");
                        SoundManager.init(6);
                        SoundManager.load("/5", 0);
                        SoundManager.load("/5", 1);
                        SoundManager.load("/5", 2);
                        SoundManager.load("/5", 3);
                        SoundManager.load("/5", 4);
                        SoundManager.load("/5", 5);
                    }
                    catch (final Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    loadTick += 20;
                }
                else
                {
                    if (40 <= loadTick && loadTick < 60)
                    {
                        loadTick += 20;
                    }
                    if (60 <= loadTick && loadTick < 100)
                    {
                        loadTick = 100;
                    }
                }
                break;

            // Mode 4 runs load steps 0 to 6 at ticks 0 to 60 and step 8 at tick 80, one per
            // update; ticks 70 and 90 do nothing, and the tick reaches 100 after the tenth update.
            case 4:
                if (loadTick == 0)
                {
                    GameSession.loadStep(0);
                }
                else if (loadTick >= 10 && loadTick < 20)
                {
                    GameSession.loadStep(1);
                }
                else if (loadTick >= 20 && loadTick < 30)
                {
                    GameSession.loadStep(2);
                }
                else if (loadTick >= 30 && loadTick < 40)
                {
                    GameSession.loadStep(3);
                }
                else if (loadTick >= 40 && loadTick < 50)
                {
                    GameSession.loadStep(4);
                }
                else if (loadTick >= 50 && loadTick < 60)
                {
                    GameSession.loadStep(5);
                }
                else if (loadTick >= 60 && loadTick < 70)
                {
                    GameSession.loadStep(6);
                }
                else if (loadTick >= 70 && loadTick < 80)
                {
                }
                else if (loadTick >= 80 && loadTick < 90)
                {
                    GameSession.loadStep(8);
                }
                loadTick += 10;
                break;

            default:
                break;
        }

        // Switching first lets leaveScreen close the menu for targets 10 and 15; endLoading then
        // releases the loading sprite and background.
        if (loadTick >= 100 && loadingSprites[0] != null)
        {
            switchScreen(loadTarget);

            endLoading();

            // Steps 7 and 9 run only when the next screen is the opening transition, after the
            // screen switch.
            if (loadTarget == 15)
            {
                GameSession.loadStep(7);
                GameSession.loadStep(9);
            }

            return;
        }

        for (int idx = 0; idx < loadingSprites.length; idx++)
        {
            if (loadingSprites[idx] != null)
            {
                loadingSprites[idx].update();
            }
        }
        // Asks drawLoading to paint the label again.
        redrawFlags |= STATE_LOADING;
    }

    private static final void startMessage()
    {
        messageImage = UiDrawer.loadImage("/3", 1);
        UiDrawer.prepareAnimation(10, 0, 0);

        // stateFlags lets drawMessage and updateMessage run; redrawFlags makes the first draw
        // paint the image.
        stateFlags |= STATE_MESSAGE;
        redrawFlags |= STATE_MESSAGE;
    }

    private static final void endMessage()
    {
        stateFlags &= ~STATE_MESSAGE;
        messageImage = null;
        UiDrawer.releaseImages();
    }

    private static final void drawMessage(final Graphics g)
    {
        if ((stateFlags & STATE_MESSAGE) == 0)
        {
            return;
        }

        UiDrawer.drawBackground(g, 0, 0, 320, 240);

        if ((redrawFlags & STATE_MESSAGE) != 0)
        {
            // The image is painted only while its bit is set: on the first frame and after each
            // blink change of the prompt.
            g.drawImage(messageImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        }
        redrawFlags &= ~STATE_MESSAGE;

        String str = UiDrawer.texts[12];
        if (altTextMode)
        {
            str = UiDrawer.texts[13];
        }

        final boolean previousBlink = UiDrawer.blinkState;
        UiDrawer.drawPrompt(g,
                            str,
                            320,
                            160,
                            240 - UiDrawer.getFontHeight(0) / 8,
                            Graphics.BOTTOM | Graphics.HCENTER);

        // The image is redrawn whenever the prompt changes its blink state
        if (previousBlink != UiDrawer.blinkState)
        {
            redrawFlags |= STATE_MESSAGE;
        }
    }

    private static final void updateMessage()
    {
        if ((stateFlags & STATE_MESSAGE) == 0)
        {
            return;
        }

        // Any key or tap leads to the main menu; input is cleared again after the switch so it
        // does not also select a menu row.
        if (isAnyKeyPressed() || isScreenTapped())
        {
            switchScreen(4);
            clearKeys();
            clearPointer();
        }
    }

    public static final void onMainMenuChoice()
    {
        // Called through MenuController with the chosen row; the high score background is loaded
        // after switchScreen, so the main menu's leave step runs before it is set.
        switch (MenuController.selectedIndex)
        {
            case 0:
                switchScreen(21);
                SoundManager.stopAll();
                break;
            case 1:
                switchScreen(22);
                backgroundImage = UiDrawer.loadImage("/3", 7);
                break;
            case 2:
                switchScreen(6);
                break;
            case 3:
                switchScreen(14);
                break;
            default:
                break;
        }
    }

    public static final void playMusic(final int track, final int attenuation)
    {
        // Every music start in this class goes through here, so no music starts while sound is
        // off.
        if (soundOn)
        {
            SoundManager.play(0, track, attenuation, 100, 1);
        }
    }

    public static final void onSoundMenu()
    {
        switch (MenuController.selectedIndex)
        {
            case 0:
                soundOn = false;
                // Both choices lead on to the press-key message screen.
                switchScreen(3);
                break;
            case 1:
                soundOn = true;
                switchScreen(3);
                // The music plays only because soundOn was set to true first.
                playMusic(1, 0);
                break;
            default:
                break;
        }
    }

    public static final void onOptionsMenu()
    {
        switch (MenuController.selectedIndex)
        {
            case 0:
                // Toggling sound starts or stops the menu music at once and asks the menu to
                // redraw so the row can show the new state.
                soundOn = !soundOn;
                if (soundOn)
                {
                    playMusic(1, 0);
                }
                else
                {
                    SoundManager.stopAll();
                }
                MenuController.redraw = true;
                break;
            case 1:
                switchScreen(1);
                break;
            case 2:
                switchScreen(7);
                backgroundImage = UiDrawer.loadImage("/3", 7);
                break;
            case 3:
                switchScreen(11);
                break;
            default:
                break;
        }
    }

    public static final void onLanguageMenu()
    {
        // Switches on the item id, not the position, so ids 3, 4 and 5 map to languages 0, 2 and 1
        // whatever order the menu uses.
        switch (MenuController.getItemIds()[MenuController.selectedIndex])
        {
            case 3:
                selectedLanguage = 0;
                break;
            case 4:
                selectedLanguage = 2;
                break;
            case 5:
                selectedLanguage = 1;
                break;
            default:
                break;
        }

        // Saves the header bytes, including the new language, before loading its texts.
        persistScores(true);

        UiDrawer.loadLanguage(selectedLanguage);
        // Opened from options it returns there; at startup the sound prompt comes next.
        if (previousScreen == 6)
        {
            switchScreen(6);
        }
        else
        {
            switchScreen(2);
        }
    }

    public static final void onPauseMenu()
    {
        switch (MenuController.selectedIndex)
        {
            case 0:
                // The flag is cleared and the stage set to STATE_READY_UPDATE after switchScreen,
                // so updateState takes the resume branch, which sets the flag again and reloads
                // the panels.
                stateFlags &= ~STATE_GAME;
                switchScreen(10);
                screenStage = STATE_READY_UPDATE;
                break;
            case 1:
                switchScreen(18);
                // The confirmation and help screens draw over the game screenshot.
                backgroundImage = GameSession.screenshot;
                break;
            case 2:
                switchScreen(7);
                backgroundImage = GameSession.screenshot;
                break;
            case 3:
                switchScreen(20);
                backgroundImage = GameSession.screenshot;
                break;
            default:
                break;
        }
    }

    public static final void beginNewGame(final int level, final int stage)
    {
        // After the session is prepared, persistScores reads the saved data and hands GameSession
        // the records of GameSession.level; loading then runs in mode 4 toward the opening
        // transition.
        GameSession.prepare(level, stage);
        persistScores(false);
        beginLoading(15, 4);
        switchScreen(9);
    }

    public static final void onQuitMenu()
    {
        // Position 0 returns to the screen before the quit question; position 1 goes to the exit
        // screen.
        switch (MenuController.selectedIndex)
        {
            case 0:
                goBack();
                break;
            case 1:
                switchScreen(5);
                break;
            default:
                break;
        }
    }

    public static final void onLeaveGameMenu()
    {
        // Position 0 returns to the previous screen; position 1 goes to the main menu, whose leave
        // step releases the session.
        switch (MenuController.selectedIndex)
        {
            case 0:
                goBack();
                break;
            case 1:
                switchScreen(4);
                break;
            default:
                break;
        }
    }

    public static final void onNextStageMenu()
    {
        // Position 0 returns to the previous screen; position 1 starts the closing transition.
        switch (MenuController.selectedIndex)
        {
            case 0:
                goBack();
                break;
            case 1:
                switchScreen(16);
                break;
            default:
                break;
        }
    }

    public static final void noAction()
    {
    }

    private static final void loadPanelSprites()
    {
        // The sheet is loaded from pack /1 only once and kept until releasePanelSprites.
        if (panelSprites == null)
        {
            openPack("/1");
            GameSession.loadSprite(2);
            panelSprites = GameSession.sprites[2];
            closePack();
        }

        // The sizes are recomputed on every call; a 64 by 24 frame 6 gives panelRightX 256 and
        // panelY 216.
        panelWidth  = panelSprites.getFrameWidth(6);
        panelHeight = panelSprites.getFrameHeight(6);
        panelRightX = 320 - panelWidth;
        panelY      = 240 - panelHeight;

        layoutDirty = true;
        // Showing the panels also asks for their first paint.
        panelShown  = true;
    }

    /**
     * Later screens must call loadPanelSprites again before their panels appear.
     */
    private static final void releasePanelSprites()
    {
        panelShown   = false;
        panelSprites = null;
        GameSession.unloadSprite(2);
        UiDrawer.releaseImages();
    }

    /**
     * Each choice has a normal and a hover frame; on the right, choice 3 gives frame 8, or 9 while
     * held. Choices outside 0 to 4 fall back to frame 0.
     */
    private static final int panelFrameIndex(final boolean left, final boolean hover)
    {
        if (left)
        {
            switch (leftChoice)
            {
                case 0:
                    return (hover) ? 3 : 2;
                case 1:
                    return 7;
                case 2:
                    return (hover) ? 1 : 0;
                case 3:
                    return (hover) ? 7 : 6;
                case 4:
                    return (hover) ? 5 : 4;
                default:
                    break;
            }
        }
        else
        {
            switch (rightChoice)
            {
                case 0:
                    return (hover) ? 3 : 2;
                case 1:
                    return (hover) ? 7 : 6;
                case 2:
                    return (hover) ? 1 : 0;
                case 3:
                    return (hover) ? 9 : 8;
                case 4:
                    return (hover) ? 5 : 4;
                default:
                    break;
            }
        }
        return 0;
    }

    // Assigns the two choices to the soft key panels, swapping them for some combinations
    private static final void drawPanels(final Graphics g, final int left, final int right)
    {
        // Worked cases: (1, -1) becomes left -1 and right 1, and (-1, 0) becomes left 0 and right
        // -1, while (0, 1), (2, -1), (-1, 3) and (0, 4) stay as given; in every call this class
        // makes, choice 0 ends on the left and choice 1 on the right.
        if ((left != 1 && left != -1 && left != 2 || right != 0 && right != -1 && right != 2)
            && (left != 0 && left != -1 && left != 2 || right != 1 && right != -1 && right != 2))
        {
            leftChoice  = left;
            rightChoice = right;
        }
        else if (left != 1 && right != 2 && right != 0)
        {
            leftChoice  = left;
            rightChoice = right;
        }
        else
        {
            leftChoice  = right;
            rightChoice = left;
        }

        if (layoutDirty && panelShown)
        {
            layoutDirty = false;
            UiDrawer.setFont(0);
            if (leftChoice != -1)
            {
                UiDrawer.drawBackground(g, 0,
                                        panelY,
                                        panelWidth,
                                        panelHeight);
                final int index = panelFrameIndex(true, leftPressed);
                final int width = panelSprites.getFrameWidth(index);
                // The frame is centred in the left panel; a 40 wide frame in a 64 wide panel
                // starts at x 12.
                panelSprites.drawFrame(g, index,
                                       (panelWidth - width) / 2,
                                       panelY, 0);
            }
            if (rightChoice != -1)
            {
                UiDrawer.drawBackground(g, panelRightX,
                                        panelY,
                                        panelWidth,
                                        panelHeight);
                final int index = panelFrameIndex(false, rightPressed);
                final int width = panelSprites.getFrameWidth(index);
                panelSprites.drawFrame(g, index,
                                       panelRightX + (panelWidth - width) / 2,
                                       panelY, 0);
            }
        }
    }

    /**
     * Reads actions 18 and 19, including panel taps that updatePanelHover turns into soft key
     * releases, and acts on them for the current screen.
     */
    private static final void handlePanelInput()
    {
        if (!panelShown)
        {
            return;
        }

        updatePanelHover();

        // Action 19, from the right soft key, is the back key.
        if (isKeyTriggered(19))
        {
            switch (currentScreen)
            {
                case 1:
                    if (previousScreen == 6)
                    {
                        goBack();
                    }
                    break;
                case 6:
                    goBack();
                    break;
                case 7:
                case 18:
                case 20:
                case 22:
                    goBack();
                    break;
                case 11:
                    goBack();
                    break;
                case 13:
                    switchScreen(4);
                    break;
                case 14:
                    switchScreen(4);
                    break;
                case 17:
                    // Restarts the level just played.
                    beginNewGame(GameSession.level, 0);
                    break;
                case 19:
                    try
                    {
                        // Removes the last character; on an empty name substring throws, the catch
                        // ignores it, and the name stays empty.
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    catch (final Exception e)
                    {
                    }
                    break;
                case 21:
                    switchScreen(4);
                    break;
                default:
                    break;
            }
            clearKeys();
        }
        else if (isKeyTriggered(18))
        {
            switch (currentScreen)
            {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 14:
                case 18:
                case 20:
                    MenuController.confirmRequested = true;
                    break;
                case 10:
                    if (!GameSession.isLevelComplete())
                    {
                        if (!GameSession.isWaiting())
                        {
                            switchScreen(8);
                        }
                        else
                        {
                            GameSession.proceed();
                        }
                    }
                    break;
                case 13:
                    if (GameSession.isGameOver())
                    {
                        switchScreen(4);
                        break;
                    }
                    // A completed stage prepares the session at 0, 0, saves, and loads straight
                    // into the game screen (10), without the opening transition.
                    if (GameSession.isLevelComplete() && GameSession.stageIndex >= 0)
                    {
                        GameSession.prepare(0, 0);
                        persistScores(true);
                        beginLoading(10, 4);
                        switchScreen(9);
                    }
                    break;
                case 17:
                    backToMenu();
                    break;
                case 19:
                    if (playerName.trim().length() > 0)
                    {
                        // The new name replaces the lowest record of the current level, and the
                        // whole buffer is saved.
                        saveRecord(GameSession.level,
                                   findBestSlot(GameSession.level, false),
                                   playerName,
                                   GameSession.score);

                        persistScores(true);

                        switchScreen(4);
                    }

                    // Pauses the calling thread for one second after every confirm on this screen,
                    // whether or not a name was saved.
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (final Exception ex)
                    {
                    }
                    break;
                case 21:
                    beginNewGame(levelSelected, 0);
                    break;
                default:
                    break;
            }
            // Cleared so one press acts only once.
            clearKeys();
        }
    }

    /**
     * Turns pointer input on the panels into hover state and soft key releases. Holding the left
     * panel returns early, so the right panel is not tested in that frame.
     */
    private static final void updatePanelHover()
    {
        if (leftChoice != -1)
        {
            if (isPointerHeld(0,
                              panelY,
                              panelWidth,
                              panelHeight))
            {
                leftPressed  = true;
                rightPressed = false;
                layoutDirty  = true;
                return;
            }
            leftPressed  = false;
            rightPressed = false;
            layoutDirty  = true;
            if (isPointerReleased(0,
                                  panelY,
                                  panelWidth,
                                  panelHeight))
            {
                leftPressed  = false;
                rightPressed = false;
                layoutDirty  = true;
                // A release inside the left panel is fed in as the -6 soft key code, which start
                // bound to action 18.
                instance.keyReleased(-6);
                clearPointer();
                return;
            }
        }

        if (rightChoice != -1)
        {
            if (isPointerHeld(panelRightX,
                              panelY,
                              panelWidth,
                              panelHeight))
            {
                leftPressed  = false;
                rightPressed = true;
                layoutDirty  = true;
            }
            else
            {
                leftPressed  = false;
                rightPressed = false;
                layoutDirty  = true;
            }
            // A release on the right panel likewise becomes -7, action 19.
            if (isPointerReleased(panelRightX,
                                  panelY,
                                  panelWidth,
                                  panelHeight))
            {
                leftPressed  = false;
                rightPressed = false;
                layoutDirty  = true;
                instance.keyReleased(-7);
                clearPointer();
                return;
            }
        }
    }

    /**
     * Sheet 4 holds the help pictures; enterHelp loads it.
     */
    private static SpriteSheet getHelpSprites()
    {
        return GameSession.sprites[4];
    }

    /**
     * Sets up the help pages: chooses the page list, loads the panel and picture sprites and the
     * font, places the box between the title and the panel row, and opens the first page.
     */
    private static void enterHelp()
    {
        stateFlags |= STATE_HELP;
        helpTitle   = UiDrawer.getText(1);

        if (altTextMode)
        {
            helpPageIds = helpPageIdsAlt;
        }
        else
        {
            helpPageIds = helpPageIdsNormal;
        }

        linesPerPage = 0;
        helpPage     = 0;

        // The panel sprites must be loaded first, since the layout below uses panelHeight and
        // panelY.
        loadPanelSprites();
        GameSession.loadSprite(4);

        UiDrawer.loadFont(0);

        int y = 5;
        helpTitleY = 5;
        // minY keeps the box below the title, which is drawn at y 5 and is one font line high.
        int minY = y + (UiDrawer.getFontHeight() + 1);

        // With helpHeight 120 and a 24 high panel at y 216, (240 - 120 - 24) / 2 - 48 gives 0,
        // which is raised to minY; minY + 120 + 48 stays below 216, so the height is kept.
        helpY = (240 - helpHeight - panelHeight) / 2 - 2 * panelHeight;
        if (helpY < minY)
        {
            helpY = minY;
        }
        if (helpY + helpHeight + 2 * panelHeight > panelY)
        {
            // If the box would reach into the panel area it is shrunk. helpHeight is static, so
            // the smaller height carries over to later visits.
            helpHeight = panelY - helpY - 2 * panelHeight;
            helpY = (240 - helpHeight) / 2 - 2 * panelHeight;
        }

        showTextPanel
        (
            UiDrawer.getText(helpPageIds[helpPage]),
            256,
            helpHeight,
            true,
            helpPictureFrames[0],
            GameSession.sprites[4],
            1
        );

        // Centres the box using the size UiDrawer reports for the 256 wide panel.
        helpX = (320 - UiDrawer.getBoxSize(true, 256)) / 2;
    }

    private static final void exitHelp()
    {
        stateFlags &= ~STATE_HELP;
        GameSession.unloadSprite(4);
        clearTextPanel();
    }

    private static final void drawHelp(final Graphics g)
    {
        if ((stateFlags & STATE_HELP) == 0)
        {
            return;
        }

        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, 0, 0, 0);
        }
        UiDrawer.setFont(0);
        UiDrawer.drawString(helpTitle, g, 320, 160, helpTitleY, Graphics.TOP | Graphics.HCENTER);

        drawScrollText(g, helpX, helpY);

        // Panel 1 alone, which drawPanels moves to the right side, where the back key acts.
        drawPanels(g, 1, -1);
    }

    private static final void updateHelp()
    {
        if ((stateFlags & STATE_HELP) == 0)
        {
            return;
        }

        // handlePanelInput may leave the screen, after which exitHelp has run, so the page code
        // below must not.
        handlePanelInput();
        if (currentScreen != 7)
        {
            return;
        }

        int scroll = readScrollInput();

        // Past the last text page the next help page opens at its first text page; before the
        // first, the previous help page opens at its last text page.
        if (scroll > 0 && helpPage + 1 < helpPageIds.length)
        {
            helpPage++;
            showTextPanel
            (
                UiDrawer.getText(helpPageIds[helpPage]),
                256,
                helpHeight,
                true,
                helpPictureFrames[helpPage],
                getHelpSprites(),
                1
            );
        }
        else if (scroll < 0 && helpPage > 0)
        {
            helpPage--;
            showTextPanel
            (
                UiDrawer.getText(helpPageIds[helpPage]),
                256,
                helpHeight,
                false,
                helpPictureFrames[helpPage],
                getHelpSprites(),
                1
            );
        }
    }

    // Wraps the text into pages and lays out the frame, the optional frame images and the scroll arrows
    private static final void showTextPanel(final String text, final int width, final int height,
                                            final boolean fromStart, final int[] ids,
                                            final SpriteSheet sprites, final int align)
    {
        GameSession.loadSprite(9);
        // border is the frame width of sheet 9 plus one; a 7 wide frame gives 8, leaving 256 - 16
        // = 240 pixels for wrapped text.
        int border = GameSession.sprites[9].getFrameWidth(0) + 1;
        wrappedText = UiDrawer.wrapText(text, width - 2 * border);
        textAreaHeight = UiDrawer.getBoxSize(false, height);
        extraIds = ids;
        extraSprites = sprites;
        if (extraIds != null)
        {
            if (extrasSize == null)
            {
                extrasSize = new int[2];
                extrasBounds = new int[4];
            }
            measureExtras(extrasSize);
            // Pictures are centred across 256 pixels and take at most 48 pixels from the text
            // area.
            if (extrasSize[0] > 0)
            {
                extrasX = (256 - extrasSize[0]) / 2;
                extrasY = border;
                textAreaHeight -= Math.min(48, extrasSize[1]);
            }
        }
        int lineHeight = UiDrawer.getLineHeight(0);
        // With an area of 120, border 8 and line height 16, (120 - 24) / 16 gives 6 lines per
        // page; 14 wrapped lines then make 2 full pages plus 1 more, 3 in all.
        int lines = (textAreaHeight - 3 * border) / lineHeight;
        textWidth = width;
        textHeight = height;
        lineSpacing = border;
        linesPerPage = lines;
        int lineCount = UiDrawer.getLineCount();
        pageCount = lineCount / lines + (lineCount % lines > 0 ? 1 : 0);
        // Moving back opens the new text on its last page.
        if (fromStart)
        {
            pageIndex = 0;
        }
        else
        {
            pageIndex = pageCount - 1;
        }
        SpriteSheet keySprites = GameSession.sprites[2];
        int arrowWidth = keySprites.getFrameWidth(8);
        // With a 30 wide arrow: gap 10, scrollLeftX 155, scrollLeftLimit 115, scrollRightX 175 and
        // scrollRange min(7, 114) = 7.
        int gap = arrowWidth / 3;
        scrollPos = 0;
        scrollForward = true;
        scrollLeftX = (320 - gap) / 2;
        scrollLeftLimit = scrollLeftX - arrowWidth - gap;
        scrollRightX = scrollLeftX + gap * 2;
        scrollRange = Math.min(arrowWidth / 4, scrollLeftLimit - 1);
        scrollOffset = 0;
        textBottom = 240;
        // Shown panels cut off the bottom of the tap area.
        if (panelShown)
        {
            textBottom = panelY;
        }
        textAlign = align;
        textDrawX = lineSpacing;
        textDrawY = lineSpacing;
        // align uses the Graphics anchor bits: 1 centres horizontally, 8 aligns right, 2 centres
        // vertically and 0x20 aligns to the bottom; the help pages pass 1 and the high scores 3.
        if ((align & 1) != 0)
        {
            textDrawX = textWidth / 2;
        }
        else if ((align & 8) != 0)
        {
            textDrawX = textWidth - lineSpacing;
        }
        if ((align & 2) != 0)
        {
            textDrawY += textHeight / 2;
        }
        else if ((align & 0x20) != 0)
        {
            textDrawY = textHeight - lineSpacing;
        }
        // Text starts below the pictures.
        if (extraIds != null && extraIds.length > 0)
        {
            textDrawY += extrasSize[1] + lineSpacing;
        }
    }

    /**
     * Releases what showTextPanel created, including sprite 9.
     */
    private static final void clearTextPanel()
    {
        wrappedText = null;
        extrasSize = null;
        extrasBounds = null;
        extraSprites = null;
        GameSession.unloadSprite(9);
    }

    private static final void drawScrollText(final Graphics g, final int x, final int y)
    {
        if (wrappedText != null && pageIndex < pageCount)
        {
            drawTextFrame(g, wrappedText, x, y);
            if (extraIds != null && extraIds.length > 0)
            {
                drawExtras(g, x + extrasX, y + extrasY);
            }
            int firstLine = pageIndex * linesPerPage;
            UiDrawer.drawTextLines(wrappedText, g, textWidth - 2 * lineSpacing, x + textDrawX, y + textDrawY,
                                   firstLine, linesPerPage, textAlign);
        }
    }

    // Draws the text frame and the two scroll arrows, which swing back and forth
    public static final void drawTextFrame(final Graphics g, final String text, final int x, final int y)
    {
        // The frame is drawn from sheet 9's frames; the arrows sit three spacings below the box.
        SoundManager.drawBorder(g, GameSession.sprites[9], x, y, x + textWidth, y + textHeight, 8, 0, 1, 3, 2, 4, 5, 6, 7);
        int arrowY = y + textHeight + lineSpacing * 3;
        SpriteSheet keySprites = GameSession.sprites[2];
        keySprites.drawFrame(g, 6, scrollLeftLimit + scrollPos, arrowY, 0);
        keySprites.drawFrame(g, 8, scrollRightX - scrollPos, arrowY, 0);
        // scrollPos moves one step per draw between -scrollRange - 1 and scrollRange + 1; the left
        // arrow adds it and the right subtracts it, so the two arrows move as mirror images.
        if (scrollForward)
        {
            scrollPos--;
            if (scrollPos < -scrollRange)
            {
                scrollForward = false;
            }
        }
        else
        {
            scrollPos++;
            if (scrollPos > scrollRange)
            {
                scrollForward = true;
            }
        }
    }

    // Turns the page; returns -1 or +1 when scrolling past the first or last page
    private static final int readScrollInput()
    {
        int scroll = 0;
        boolean left    = false;
        boolean right   = false;

        // Two tap zones above textBottom: the left one from scrollOffset, the right one from 160,
        // each 160 - scrollOffset wide.
        int width = 160 - scrollOffset;

        if (isPointerReleased(scrollOffset,
                              0,
                              width,
                              textBottom))
        {
            left = true;
            clearPointer();
        }
        else if (isPointerReleased(160,
                                   0,
                                   width,
                                   textBottom))
        {
            right = true;
            clearPointer();
        }

        // Left and right keys act like taps on the matching zone.
        if (isLeftTriggered())
        {
            left = true;
        }
        else if (isRightTriggered())
        {
            right = true;
        }

        // A page turn inside the text is handled here; only at an edge does the caller get -1 or
        // +1.
        if (left)
        {
            if (pageIndex > 0)
            {
                pageIndex--;
            }
            else
            {
                scroll = -1;
            }
        }
        if (right)
        {
            if (pageIndex + 1 < pageCount)
            {
                pageIndex++;
            }
            else
            {
                scroll = +1;
            }
        }
        return scroll;
    }

    private static void measureExtras(final int[] size)
    {
        if (extraIds != null)
        {
            // Starting at -6 leaves 6 pixel gaps only between frames: widths 20 and 30 give -6 +
            // 26 + 36 = 56. An empty list gives -6, so showTextPanel adds no picture space.
            int totalWidth = -6;
            int maxHeight = 0;
            for (int idx = 0; idx < extraIds.length; idx++)
            {
                extraSprites.getFrameBounds(extrasBounds, extraIds[idx], 0, 0, 0, 0);
                totalWidth += extrasBounds[2] + 6;
                if (extrasBounds[3] > maxHeight)
                {
                    maxHeight = extrasBounds[3];
                }
            }
            size[0] = totalWidth;
            size[1] = maxHeight;
        }
    }

    private static void drawExtras(final Graphics g, final int x, final int y)
    {
        if (extraIds != null)
        {
            int drawX = x;
            for (int idx = 0; idx < extraIds.length; idx++)
            {
                int frame = extraIds[idx];
                extraSprites.getFrameBounds(extrasBounds, frame, 0, 0, 0, 0);
                extraSprites.drawFrame(g, frame, 0, drawX, y, 0);
                // Steps right by the same width and gap that measureExtras counted.
                drawX += extrasBounds[2] + 6;
            }
        }
    }

    /**
     * Puts the MIDlet-Version property into text 20 in place of the version marker and upper-cases
     * the result before it is measured and scrolled.
     */
    private static final void enterAboutScreen()
    {
        stateFlags  |= STATE_ABOUT;
        redrawFlags |= STATE_ABOUT;
        backgroundImage = UiDrawer.loadImage("/3", 7);
        loadPanelSprites();
        String text = UiDrawer.replace(UiDrawer.getText(20), "{_V_}",
                                       AeroJumpingMonkey.midlet.getAppProperty("MIDlet-Version")).toUpperCase();
        UiDrawer.setFont(0);
        // Splits the web address over three lines when it is too wide
        if (UiDrawer.getStringWidth("WWW.GAMESTUDIO.EXAMPLE") >= 280)
        {
            text = UiDrawer.replace(text, "WWW.GAMESTUDIO.EXAMPLE", "WWW.\nGAMESTUDIO\n.EXAMPLE");
        }
        UiDrawer.startScrollText(text, 160);
    }

    private static final void exitAbout()
    {
        stateFlags &= ~STATE_ABOUT;
        backgroundImage = null;
        UiDrawer.stopScrollText();
    }

    private static final void drawAbout(final Graphics g)
    {
        if ((stateFlags & STATE_ABOUT) == 0)
        {
            return;
        }
        // The background is painted once per request; the scrolling text is then drawn with the
        // same image passed in.
        if ((redrawFlags & STATE_ABOUT) != 0)
        {
            g.drawImage(backgroundImage, 0, 0, 0);
            redrawFlags &= ~STATE_ABOUT;
        }
        UiDrawer.setFont(0);
        UiDrawer.drawString(UiDrawer.getText(19), g, 320, 160, 5, Graphics.TOP | Graphics.HCENTER);
        if (UiDrawer.isScrollTextActive())
        {
            UiDrawer.drawScrollingText(g, backgroundImage, 0);
        }
        drawPanels(g, 1, -1);
    }

    private static final void updateAbout()
    {
        if ((stateFlags & STATE_ABOUT) == 0)
        {
            return;
        }
        handlePanelInput();
    }

    // Opening transition: a black frame around a window that grows until it fills the screen
    public static void startIrisOpen()
    {
        layoutDirty = true;
        // Starts with an 80 by 80 window: the bands above and below are 80 high and the side bars
        // 120 wide.
        irisWidth = 80;
        irisHeight = irisWidth;
        GameSession.draw(screenGraphics, false);
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, (240 - irisHeight) / 2);
        screenGraphics.fillRect(0, (240 + irisHeight) / 2, 320, (240 - irisHeight) / 2);
        screenGraphics.fillRect(0, 0, (320 - irisWidth) / 2, 240);
        screenGraphics.fillRect((320 + irisWidth) / 2, 0, (320 - irisWidth) / 2, 240);
        irisDelay = 0;
    }

    public static void updateIrisOpen()
    {
        // Growth waits for drawIrisOpen, which counts the delay over 41 draws; updateState runs
        // before drawScreen in each frame.
        if (irisDelay <= 40)
        {
            return;
        }
        // Width grows 32 and height 24 per update, keeping 4 to 3; from 80 the width passes 320 on
        // the eighth step (80 + 8 * 32 = 336).
        irisWidth += 32;
        irisHeight += 24;
        if (irisWidth >= 320)
        {
            switchScreen(10);
            GameSession.setState(GameSession.STATE_PLAY);
            // Level 4 skips startLevel.
            if (GameSession.level != 4)
            {
                GameSession.startLevel();
            }
        }
    }

    public static void drawIrisOpen(final Graphics g)
    {
        if (irisDelay <= 40)
        {
            irisDelay++;
            return;
        }
        GameSession.draw(screenGraphics, false);
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, (240 - irisHeight) / 2);
        screenGraphics.fillRect(0, (240 + irisHeight) / 2, 320, (240 - irisHeight) / 2);
        screenGraphics.fillRect(0, 0, (320 - irisWidth) / 2, 240);
        screenGraphics.fillRect((320 + irisWidth) / 2, 0, (320 - irisWidth) / 2, 240);
    }

    public static void endIrisOpen()
    {
        System.gc();
    }

    public static void startBlinds()
    {
        layoutDirty = true;
        wipeWidth = 0;
        // The game is drawn once; drawBlinds then covers it strip by strip.
        GameSession.draw(screenGraphics, true);
    }

    // After the closing transition: next level, or name entry when the score beats the lowest record
    public static void updateBlinds()
    {
        layoutDirty = true;
        // wipeWidth passes 32 once 17 draws have raised it to 34; at 32 the ten strips already
        // cover the screen.
        if (wipeWidth > 32)
        {
            if (!GameSession.isGameOver())
            {
                // Reading the save data again refreshes the session's records before the next
                // level starts with the opening transition.
                persistScores(false);
                GameSession.nextLevel();
                switchScreen(15);
            }
            else
            {
                // The score must beat the lowest of the four records: with 500, 600, 800 and 900
                // stored, 550 leads to name entry and 500 to the score screen.
                int lowestScore = readRecordScore(GameSession.level, findBestSlot(GameSession.level, false));
                if (GameSession.score > lowestScore)
                {
                    switchScreen(19);
                }
                else
                {
                    switchScreen(17);
                }
            }
        }
    }

    public static void drawBlinds(final Graphics g)
    {
        int stripWidth = 32;
        g.setColor(0);
        // Ten strips placed 32 pixels apart cover all 320 pixels once wipeWidth reaches 32.
        for (int idx = 0; idx < 10; idx++)
        {
            g.fillRect(idx * stripWidth, 0, wipeWidth, 240);
        }
        wipeWidth += 2;
    }

    public static void endBlinds()
    {
    }

    /**
     * Called on each entry to the result screen, replacing the array and reloading its background.
     */
    public static void initActors()
    {
        actors = new Actor[1];
        backgroundImage = UiDrawer.loadImage("/3", 7);
    }

    public static void updateActors()
    {
        for (int idx = 0; idx < actors.length; idx++)
        {
            if (actors[idx] != null)
            {
                actors[idx].update();
            }
        }
    }

    public static void drawActors(final Graphics g)
    {
        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, 0, 0, 0);
        }
        for (int idx = 0; idx < actors.length; idx++)
        {
            if (actors[idx] != null)
            {
                actors[idx].draw(g, 0, 0);
            }
        }
    }

    private static final void markRunning()
    {
        stateFlags |= STATE_GAME;
    }

    private static final void clearRunning()
    {
        stateFlags &= ~STATE_GAME;
        UiDrawer.releaseImages();
    }

    private static final void markRunningAgain()
    {
        stateFlags |= STATE_GAME;
    }

    private static final void drawGameField(final Graphics g)
    {
        if ((stateFlags & STATE_GAME) == 0)
        {
            return;
        }
        GameSession.draw(g, true);
    }

    private static final void loadScoreScreen()
    {
        if (GameSession.sprites[9] == null)
        {
            GameSession.loadSprite(9);
            textBoxWidth = 256;
            textBoxHeight = 120;
        }
        if (GameSession.sprites[8] == null)
        {
            GameSession.loadSprite(8);
        }
        // Background chosen by the session's current background index.
        scoreBackground = UiDrawer.loadImage("/3", GameSession.backgroundIds[GameSession.backgroundIndex]);
        scoreText = UiDrawer.getText(34);
        scoreText = scoreText + "\n" + UiDrawer.getText(36);
        int level = GameSession.level;
        int slot = findBestSlot(level, false);
        // The record shown is the lowest of the level's four slots, as chosen by findBestSlot with
        // highest false.
        scoreText = scoreText + "\n" + readRecordName(level, slot) + " - " + readRecordScore(level, slot);
        loadPanelSprites();
    }

    private static final void drawScoreScreen(final Graphics g)
    {
        int boxX = 21;
        int boxY = 48;
        UiDrawer.setFont(0);
        g.drawImage(scoreBackground, 0, 0, 0);
        UiDrawer.drawTextBox(g, scoreText, "", boxX, boxY, textBoxWidth, textBoxHeight, textBoxWidth / 10);
        // With a 256 by 120 box at 21, 48, the picture lands at 234, 96.
        GameSession.sprites[8].drawFrame(g, 0, boxX + textBoxWidth * 5 / 6, boxY + textBoxHeight * 2 / 5, 0);
    }

    private static void backToMenu()
    {
        switchScreen(4);
    }

    private static final void updateInGame()
    {
        if ((stateFlags & STATE_GAME) == 0)
        {
            return;
        }
        handleTouchControls();
        GameSession.update();
        // While the session waits, fire (action 5) or number key 5 (action 11) lets it proceed.
        if (GameSession.isWaiting() && (GameEngine.isKeyTriggered(5) || GameEngine.isKeyTriggered(11)))
        {
            GameSession.proceed();
        }
    }

    public static final void saveRecord(final int level, final int slot, final String name, final int score)
    {
        // getBytes uses the platform's default encoding; names longer than 20 bytes are cut and
        // shorter ones padded with zero bytes.
        byte[] bytes = name.getBytes();
        // Level 1 slot 2 gives 2 + (2 + 4) * 24 = 146: name bytes 146 to 165, score 166 to 169;
        // the last entry, level 4 slot 3, ends at byte 481, the end of the buffer.
        int offset = 2 + (slot + level * 4) * 24;
        for (int pos = offset; pos < offset + 20; pos++)
        {
            if (pos - offset < bytes.length)
            {
                saveData[pos] = bytes[pos - offset];
            }
            else
            {
                saveData[pos] = 0;
            }
        }
        offset += 20;
        for (int pos = offset; pos < offset + 4; pos++)
        {
            if (pos - offset < 4)
            {
                // Writes the score big-endian; << binds tighter than &, so each byte is (score &
                // (255 << shift)) >> shift, and 1600 becomes 0, 0, 6, 64.
                saveData[pos] = (byte) ((score & 255 << 8 * (3 - (pos - offset))) >> 8 * (3 - (pos - offset)));
            }
        }
    }

    public static final String readRecordName(final int level, final int slot)
    {
        byte[] nameBytes = new byte[20];
        int offset = 2 + (slot + level * 4) * 24;
        for (int pos = offset; pos < offset + 20; pos++)
        {
            if (pos - offset < nameBytes.length)
            {
                nameBytes[pos - offset] = saveData[pos];
            }
        }
        // All 20 bytes are kept, padding included; callers that need the bare name trim it, since
        // trim removes the zero characters.
        return new String(nameBytes);
    }

    public static final int readRecordScore(final int level, final int slot)
    {
        int offset = 2 + (slot + level * 4) * 24 + 20;
        int score = 0;
        for (int pos = offset; pos < offset + 4; pos++)
        {
            if (pos - offset < 4)
            {
                int value = saveData[pos];
                // A byte read into an int is sign-extended, so negative values are masked back to
                // 0 to 255: -56 becomes 200.
                if (value < 0)
                {
                    value = value & 0xff | 0x80;
                }
                score |= value << 8 * (3 - (pos - offset));
            }
        }
        return score;
    }

    // Returns the slot with the highest score, or with the lowest one when highest is false
    public static int findBestSlot(final int level, final boolean highest)
    {
        // Strict comparisons keep the earliest slot on a tie; for 500, 500, 800 and 900 the lowest
        // is slot 0, and an all-equal level gives slot 0 either way.
        int best = highest ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        int bestSlot = 0;
        for (int slot = 0; slot < 4; slot++)
        {
            int score = readRecordScore(level, slot);
            if (!highest && score < best || highest && score > best)
            {
                bestSlot = slot;
                best = score;
            }
        }
        return bestSlot;
    }

    public static void persistScores(final boolean save)
    {
        // The two header bytes hold the sound flag and selectedLanguage. They are written into the
        // buffer only when saving.
        if (save)
        {
            writeByte(saveData, 0, (byte) (soundOn ? 1 : 0));
            writeByte(saveData, 1, (byte) selectedLanguage);
        }
        RecordStore store = null;
        try
        {
            // Opened with create true, so a missing store is created empty.
            store = RecordStore.openRecordStore("/jumping_monkey.sav", true);
            if (store.getNumRecords() <= 0)
            {
                if (!save)
                {
                    // Reading from an empty store leaves the buffer as it is and sets
                    // selectedLanguage to -1. Leaving the splash screen then goes to the language
                    // menu instead of the sound prompt.
                    store.closeRecordStore();
                    selectedLanguage = -1;
                    return;
                }
                // Saving into an empty store first fills every record of the buffer with the
                // default scores, replacing what it held, then adds it as the first record, which
                // has id 1 in a new store.
                for (int level = 0; level < 5; level++)
                {
                    for (int slot = 0; slot < 4; slot++)
                    {
                        saveRecord(level, slot, "CHIP", defaultScores[level][slot]);
                    }
                }
                store.addRecord(saveData, 0, 482);
            }
            else if (save)
            {
                // Later saves overwrite record 1, and loads read it back into the same buffer.
                store.setRecord(1, saveData, 0, 482);
            }
            else
            {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        }
        catch (final Exception e)
        {
            // A read or write that threw skipped the close above, so the store is closed here.
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (final Exception closeError)
                {
                }
            }
        }
        // This runs even when opening or reading the store threw, so selectedLanguage and the
        // session's records then come from whatever the buffer held.
        if (!save)
        {
            // Header byte 1 becomes the language, and the session receives the four records of its
            // current level with the padding trimmed.
            selectedLanguage = readByte(saveData, 1);
            for (int slot = 0; slot < 4; slot++)
            {
                GameSession.setRecord(slot, readRecordScore(GameSession.level, slot),
                                      readRecordName(GameSession.level, slot).trim());
            }
        }
    }

    /**
     * Releases all four direction codes on the canvas so only the newly pressed key counts as
     * held.
     */
    private static final void releaseArrowKeys()
    {
        AeroJumpingMonkey.canvas.keyReleased(Canvas.LEFT);
        AeroJumpingMonkey.canvas.keyReleased(Canvas.RIGHT);
        AeroJumpingMonkey.canvas.keyReleased(Canvas.UP);
        AeroJumpingMonkey.canvas.keyReleased(Canvas.DOWN);
    }

    // Maps a touch in the left, middle or right third of the screen to a key press
    public static void handleTouchControls()
    {
        if (GameEngine.pointerY >= 0 && GameEngine.pointerX >= 0)
        {
            int key;
            // Thirds of 320: x below 106 is left, below 213 is fire, the rest right; a tap at 150
            // presses fire.
            if (GameEngine.pointerX < 106)
            {
                key = Canvas.LEFT;
            }
            else if (GameEngine.pointerX < 213)
            {
                key = Canvas.FIRE;
            }
            else
            {
                key = Canvas.RIGHT;
            }
            if (key != -99)
            {
                releaseArrowKeys();
                AeroJumpingMonkey.canvas.keyPressed(key);
            }
            else
            {
                GameEngine.clearKeys();
            }
            // On release fire gets a matching key release, while left and right are ended by
            // clearing all keys.
            if (GameEngine.pointerReleased)
            {
                GameEngine.clearPointer();
                if (key == Canvas.FIRE)
                {
                    AeroJumpingMonkey.canvas.keyReleased(key);
                }
                else
                {
                    GameEngine.clearKeys();
                }
            }
        }
    }

    public static final void appendTypedChar()
    {
        // Only positive raw codes are taken; number keys report their digit characters, so key 7
        // (code 55) appends '7'.
        if (lastKeyCode > 0 && playerName.length() < 5)
        {
            playerName = playerName + (char) lastKeyCode;
            lastKeyCode = -99;
        }
    }

    private static final void initNameScreen()
    {
        nameBackground = UiDrawer.loadImage("/3", 7);
        loadPanelSprites();
        UiDrawer.loadFont(0);
    }

    private static final void drawNameScreen(final Graphics g)
    {
        g.drawImage(nameBackground, 0, 0, 0);
        UiDrawer.setFont(0);
        UiDrawer.drawString(UiDrawer.getText(35), g, 320, 160, 60, Graphics.HCENTER);
        UiDrawer.drawString(UiDrawer.getText(33), g, 320, 160, 120, Graphics.HCENTER);
        String shownName = playerName;
        // A '/' cursor shows on 2 of every 5 frames.
        if (GameEngine.frameCount % 5 > 2)
        {
            shownName = shownName + "/";
        }
        int fontHeight = UiDrawer.getFontHeight();
        UiDrawer.drawString(shownName, g, 320, 160 - 5 * fontHeight / 2, 120 + 2 * fontHeight, Graphics.VCENTER);
        // Panel 1, on the right where the back key deletes a character, is shown only while the
        // name is not empty.
        if (playerName.length() > 0)
        {
            drawPanels(g, 0, 1);
        }
        else
        {
            drawPanels(g, 0, -1);
        }
    }

    private static final void processNameInput()
    {
        appendTypedChar();
    }

    /**
     * Loads the arrow sprites, five previews from images 8 to 12 of /3 and each level's best
     * score, then centres the image and places each arrow in the middle of its side margin.
     */
    private static void initLevelSelect()
    {
        GameSession.loadSprite(17);
        levelArrowSprites = GameSession.sprites[17];
        levelImages = new Image[5];
        levelBestScores = new int[5];
        for (int idx = 0; idx < 5; idx++)
        {
            levelImages[idx] = UiDrawer.loadImage("/3", 8 + idx);
            // Each level shows its highest stored score.
            int bestSlot = findBestSlot(idx, true);
            levelBestScores[idx] = readRecordScore(idx, bestSlot);
        }
        levelSelectBackground = UiDrawer.loadImage("/3", 7);
        levelSelected = 0;
        levelTarget = 0;
        levelImageWidth = levelImages[0].getWidth();
        levelImageHeight = levelImages[0].getHeight();
        levelImageX = (320 - levelImageWidth) / 2;
        levelImageY = (240 - levelImageHeight) / 2;
        levelSlideX = levelImageX;
        levelArrowWidth = levelArrowSprites.getFrameWidth(3);
        levelArrowHeight = levelArrowSprites.getFrameHeight(3);
        // With a 160 wide image and 30 wide arrows: levelImageX 80, left arrow at 25, right arrow
        // at 265.
        levelArrowLeftX = (levelImageX - levelArrowWidth) / 2;
        levelArrowRightX = 320 - levelArrowLeftX - levelArrowWidth;
        levelArrowY = (240 - levelArrowHeight) / 2;
        levelScoreText = UiDrawer.getText(36) + ": " + levelBestScores[levelSelected];
    }

    private static void updateLevelSelect()
    {
        // A new slide starts only when none is running.
        if (levelSelected == levelTarget)
        {
            int touchWidth = levelArrowLeftX + levelArrowWidth;
            if (GameEngine.isPointerHeld(0, 0, touchWidth, panelY) || GameEngine.isLeftDown())
            {
                // Left wraps from level 0 to 4; right wraps from 4 to 0 through the % 5.
                levelTarget = levelSelected - 1;
                if (levelTarget < 0)
                {
                    levelTarget = 4;
                }
                levelSlideDirection = 1;
            }
            else if (GameEngine.isPointerHeld(levelArrowRightX, 0, touchWidth, panelY) || GameEngine.isRightDown())
            {
                levelTarget = levelSelected + 1;
                levelTarget %= 5;
                levelSlideDirection = -1;
            }
        }
        else
        {
            levelSlideX += levelSlideDirection * levelSlideSpeed;
            // The slide ends once the old image has left the screen: with levelImageX 80 and
            // direction +1 it runs from 80 to 400, ten updates of 32.
            if (levelSlideDirection > 0 && levelSlideX >= 320 + levelImageX
                || levelSlideDirection < 0 && levelSlideX <= -levelImageX - levelImageWidth)
            {
                levelSlideX = levelImageX;
                levelSlideDirection = 0;
                levelSelected = levelTarget;
                levelScoreText = UiDrawer.getText(36) + ": " + levelBestScores[levelSelected];
            }
        }
    }

    private static void drawLevelSelect(final Graphics g)
    {
        g.drawImage(levelSelectBackground, 0, 0, 0);
        g.drawImage(levelImages[levelSelected], levelSlideX, levelImageY, 0);
        if (levelTarget != levelSelected)
        {
            // The incoming image follows one screen width behind: -(160 + 160) = -320 with the
            // numbers above, or +320 when sliding left.
            int offset = -(2 * levelImageX + levelImageWidth);
            if (levelSlideDirection < 0)
            {
                offset *= -1;
            }
            g.drawImage(levelImages[levelTarget], levelSlideX + offset, levelImageY, 0);
        }
        else
        {
            int gap = levelImageHeight / 20;
            UiDrawer.drawString(UiDrawer.getText(levelNameIds[levelSelected]), g, 300, 160, levelImageY - gap,
                                Graphics.BOTTOM | Graphics.HCENTER);
            UiDrawer.drawString(levelScoreText, g, 300, 160, levelImageY + levelImageHeight + gap, Graphics.HCENTER);
        }
        int touchWidth = levelArrowLeftX + levelArrowWidth;
        if (!GameEngine.isPointerHeld(0, 0, touchWidth, panelY) && !GameEngine.isLeftDown())
        {
            levelArrowSprites.drawFrame(g, 2, levelArrowLeftX, levelArrowY, 0);
        }
        else
        {
            levelArrowSprites.drawFrame(g, 3, levelArrowLeftX, levelArrowY, 0);
        }
        if (!GameEngine.isPointerHeld(levelArrowRightX, 0, touchWidth, panelY) && !GameEngine.isRightDown())
        {
            levelArrowSprites.drawFrame(g, 0, levelArrowRightX, levelArrowY, 0);
        }
        else
        {
            levelArrowSprites.drawFrame(g, 1, levelArrowRightX, levelArrowY, 0);
        }
        // A tap on the image, fire or number key 5 starts the shown level; this check sits in the
        // draw helper, so it runs on each frame the screen is drawn.
        if (GameEngine.isPointerReleased(levelImageX, 0, levelImageWidth, panelY) || GameEngine.isFireDown()
            || GameEngine.isKeyDown(11))
        {
            beginNewGame(levelSelected, 0);
        }
        drawPanels(g, 0, 1);
    }

    private static void releaseLevelSelect()
    {
        levelArrowSprites = null;
        levelImages = null;
        levelSelectBackground = null;
        levelBestScores = null;
        levelScoreText = null;
    }

    public static boolean isAltTextMode()
    {
        return altTextMode;
    }

    private static void initHighScores()
    {
        stateFlags     |= STATE_HIGH_SCORES;
        highScoresTitle = UiDrawer.getText(36);
        linesPerPage    = 0;

        loadPanelSprites();
        UiDrawer.loadFont(0);

        int minY = 5 + (UiDrawer.getFontHeight() + 1);

        // Follows the same layout rule as enterHelp, with its own static height.
        highScoresY = (240 - highScoresHeight) / 2 - 2 * panelHeight;
        if (highScoresY < minY)
        {
            highScoresY = minY;
        }
        if (highScoresY + highScoresHeight + 2 * panelHeight > panelY)
        {
            highScoresHeight = panelY - highScoresY - 2 * panelHeight;
            highScoresY = (240 - highScoresHeight) / 2 - 2 * panelHeight;
        }
        // Builds one page per level: a heading with the level name, then four lines of rank, name
        // and score, highest first.
        highScorePages = new String[5];

        for (int j = 0; j < 5; j++)
        {
            int[] scores    = new int[4];
            String[] names  = new String[4];
            for (int i = 0; i < 4; i++)
            {
                scores[i] = readRecordScore(j, i);
                names[i]  = readRecordName(j, i);
            }

            sortByScore(scores, names);

            // levelNameIds supplies the level names, shared with the level select.
            highScorePages[j] = UiDrawer.getText(levelNameIds[j]) + ":\n";

            for (int i = 0; i < 4; i++)
            {
                highScorePages[j] = highScorePages[j] +
                                    (i + 1) + "-" +
                                    names[i] + " " +
                                    scores[i] + "\n";
            }
        }

        // The panel starts on level 0, 288 wide, with no pictures and the text centred both ways.
        showTextPanel
        (
            highScorePages[0],
            288,
            highScoresHeight,
            true,
            null,
            null,
            3
        );

        highScoresX = (320 - UiDrawer.getBoxSize(true, 288)) / 2;
        highScorePage = 0;
    }

    private static final void releaseHighScores()
    {
        stateFlags &= ~STATE_HIGH_SCORES;
        highScoresTitle = null;

        highScorePages = null;
        GameSession.unloadSprite(4);
        clearTextPanel();
    }

    private static final void drawHighScores(final Graphics g)
    {
        if ((stateFlags & STATE_HIGH_SCORES) == 0)
        {
            return;
        }

        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, 0, 0, 0);
        }

        UiDrawer.setFont(0);
        UiDrawer.drawString(highScoresTitle, g, 320, 160, highScoresTitleY, Graphics.TOP | Graphics.HCENTER);

        drawScrollText(g, highScoresX, highScoresY);

        drawPanels(g, 1, -1);
    }

    private static final void updateHighScores()
    {
        if ((stateFlags & STATE_HIGH_SCORES) == 0)
        {
            return;
        }

        // handlePanelInput may leave for another screen, after which releaseHighScores has cleared
        // the pages.
        handlePanelInput();
        if (currentScreen != 22)
        {
            return;
        }

        int scroll = readScrollInput();

        // Scrolling past the last page of one level's text opens the next level's page;
        // highScorePage is clamped to 0 to 4.
        if (scroll > 0)
        {
            highScorePage++;
            if (highScorePage < highScorePages.length)
            {
                showTextPanel
                (
                    highScorePages[highScorePage],
                    288,
                    highScoresHeight,
                    true,
                    null,
                    null,
                    3
                );
            }
            else
            {
                highScorePage = highScorePages.length - 1;
            }
        }
        else if (scroll < 0)
        {
            highScorePage--;
            if (highScorePage >= 0)
            {
                showTextPanel
                (
                    highScorePages[highScorePage],
                    288,
                    highScoresHeight,
                    false,
                    null,
                    null,
                    3
                );
            }
            else
            {
                highScorePage = 0;
            }
        }
    }

    // Sorts the scores in descending order and moves the names along with them
    public static void sortByScore(final int[] scores, final String[] names)
    {
        // Exchange sort in descending order: {500, 900, 600} becomes {900, 500, 600} and then
        // {900, 600, 500}; equal scores are not swapped, so they keep their order.
        int length = scores.length;
        for (int i = 0; i < length; i++)
        {
            for (int j = i + 1; j < length; j++)
            {
                int first = scores[i];
                int second = scores[j];
                if (second > first)
                {
                    scores[i] = second;
                    scores[j] = first;
                    String name = names[i];
                    names[i] = names[j];
                    names[j] = name;
                }
            }
        }
    }
}
