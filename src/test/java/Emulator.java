/*
 * Test driver that boots the game JAR in MicroEmulator's headless host, then reads, writes and
 * calls the game's static members by reflection through the class loader of the running MIDlet.
 * start or startWith must run first, because type, and everything built on it, resolves classes
 * through gameLoader. Input goes through the display access as key and pointer events, with pauses
 * so the frame loop sees both the press and the release. waitFor polls a condition, and the
 * higher-level helpers chain presses with screen waits to walk through the menus.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's JAR in MicroEmulator's headless host and drives it as a player does: key
 * presses and taps go through the emulator's display to the canvas. The game's classes live in the
 * emulator's MIDlet class loader, so their state is read by reflection.
 */
public final class Emulator
{
    /**
     * Negative codes as the canvas receives them for the soft keys, arrows and fire; letters and
     * digits are sent as their character codes.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    /**
     * Set by startWith from the MIDlet it has just launched; while it is null, type resolves names
     * through the bootstrap loader.
     */
    private static ClassLoader gameLoader = null;

    private Emulator()
    {
    }

    /** Starts the JAR on a 320 x 240 screen; extra arguments (such as --rms file) go before it. */
    public static void start(final String... extra) throws Exception
    {
        // The three fixed arguments come first and the extras after them: start("--rms", f) runs
        // --resizableDevice 320 240 --rms f followed by the JAR.
        final String[] args = new String[extra.length + 3];
        args[0] = "--resizableDevice";
        args[1] = "320";
        args[2] = "240";
        System.arraycopy(extra, 0, args, 3, extra.length);
        startWith(args);
    }

    /** Starts the JAR after the given arguments: without any, on the emulator's own device. */
    public static void startWith(final String... options) throws Exception
    {
        final String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // The JAR path comes from the game.jar system property and always goes last.
        args[args.length - 1] = System.getProperty("game.jar");
        // The MIDlet from before the launch is kept so the wait below can tell when a new one has
        // replaced it, even on a second start in the same JVM.
        final Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous, 10000);
        gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Returns only once the MIDlet class's static canvas is set, so tests begin with the
        // game's canvas in place.
        waitFor(() -> get("AeroJumpingMonkey", "canvas") != null, 10000);
    }

    public static Class<?> type(final String name) throws Exception
    {
        return Class.forName(name, true, gameLoader);
    }

    public static Object get(final String type, final String field)
    {
        try
        {
            final Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            // The null receiver limits get, and set below, to static fields.
            return f.get(null);
        }
        catch (final Exception ex)
        {
            // Any reflection failure, such as a misspelt field name, becomes an unchecked
            // exception.
            throw new IllegalStateException(ex);
        }
    }

    public static int getInt(final String type, final String field)
    {
        // Going through Number lets int, short and byte fields all be read.
        return ((Number) get(type, field)).intValue();
    }

    public static void set(final String type, final String field, final Object value) throws Exception
    {
        final Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(final String type, final String method, final Object... args) throws Exception
    {
        for (final Method m : type(type).getDeclaredMethods())
        {
            // Matches on name and argument count only; when overloads share an arity, whichever
            // getDeclaredMethods returns first is used, and that order is not fixed.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                // Static methods only; primitive results come back boxed, as with isWaiting's
                // Boolean.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs the action between two frames, with the frame loop held off. */
    public static void betweenFrames(final Condition action) throws Exception
    {
        // The lock is the GameEngine class object from the game's loader, so this holds the frame
        // loop off only because both synchronize on that same object.
        synchronized (type("GameEngine"))
        {
            action.holds();
        }
    }

    /** The colour of a pixel of the game's off-screen picture, as 0xRRGGBB. */
    public static int pixel(final int x, final int y) throws Exception
    {
        final int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) get("GameEngine", "screenImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    public static int screen()
    {
        return getInt("GameEngine", "currentScreen");
    }

    public static String text(final int id)
    {
        return ((String[]) get("UiDrawer", "texts"))[id];
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, a few frames apart. */
    public static void press(final int keyCode) throws Exception
    {
        final DisplayAccess display = display();
        display.keyPressed(keyCode);
        // 150 ms on each side gives the frame loop time to see the key go down and then come up.
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    public static void tap(final int x, final int y) throws Exception
    {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    public static void hold(final int x, final int y, final long millis) throws Exception
    {
        // The pointer stays down for the whole span, for input that acts while touched, such as
        // steering.
        display().pointerPressed(x, y);
        Thread.sleep(millis);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(final Condition condition, final long millis) throws Exception
    {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            // The deadline is checked only after the condition has failed, so a condition that
            // holds at the deadline still passes; the message gives the screen it got stuck on.
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    public static void waitScreen(final int screen) throws Exception
    {
        waitFor(() -> screen() == screen, 10000);
        // A short pause after the switch lets the new screen's first frames run before the next
        // input arrives.
        Thread.sleep(200);
    }

    // The monkey drops below the screen with one life left and the given score.
    public static void loseLastLife(final int score) throws Exception
    {
        // All four fields change under one lock, so no frame sees only some of them.
        betweenFrames(() ->
        {
            set("GameSession", "lives", 1);
            set("GameSession", "score", score);
            set("GameSession", "standingOn", -1);
            set("GameSession", "monkeyY", getInt("GameSession", "cameraY") + 300);
            return true;
        });
        // Waits up to 3 s for the screen to change from 10, the screen the tests play on.
        waitFor(() -> screen() != 10, 3000);
    }

    /** Moves the menu down that many items, confirms with FIRE and waits for the next screen. */
    public static void pick(final int downs, final int screen) throws Exception
    {
        for (int step = 0; step < downs; step++)
        {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(screen);
    }

    /** From a game through the pause menu's last item, Main menu, and Yes to the main menu. */
    public static void quitGame() throws Exception
    {
        press(LEFT_SOFT);
        waitScreen(8);
        press(UP);
        pick(0, 20);
        pick(1, 4);
    }

    /** From the start to the main menu on a first start: English, sound as given. */
    public static void toMainMenu(final boolean sound) throws Exception
    {
        waitScreen(1);
        pick(0, 2);
        // Sound on takes one DOWN, sound off none.
        pick(sound ? 1 : 0, 3);
        pick(0, 4);
    }
}
