/*
 * Runs a fixed-rate frame loop on its own thread. Each pass calls the subclass's renderFrame into
 * an off-screen image under the GameEngine.class lock, clears the one-frame trigger flags, then
 * repaints the canvas from that image. Key, pointer and show or hide callbacks take the same lock,
 * so input state changes only between frames. Bindings map key codes to small key numbers that
 * game code polls. Packs of byte entries are either kept for good, held as the single open pack,
 * or read on demand. Setting currentScreen to -1 ends the loop and destroys the MIDlet.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The base of the screen controller: the frame loop on its own thread, the off-screen picture,
 * key and pointer state, and the numbered resource packs.
 */
public abstract class GameEngine extends Canvas implements Runnable
{
    /**
     * Both sizes must be set to positive values before the constructor runs, because the
     * off-screen image is created at that size and Image.createImage rejects a size of zero.
     */
    static int screenWidth  = 0;
    static int screenHeight = 0;

    public static GameEngine instance = null;
    public static Graphics screenGraphics = null;
    /**
     * -1 ends the frame loop. Other values are read by subclasses and by MenuController to pick
     * the current screen's behaviour.
     */
    public static int currentScreen = 0;
    public static int frameCount = 0;

    /**
     * -1 when no pointer is down or pending. A release stays pending until clearPointer.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static boolean pointerReleased = false;

    private static Image screenImage = null;
    private static MIDlet owner = null;
    private static Object resourceLoader = null;

    /**
     * Target milliseconds per frame; 66 is about 15 frames per second.
     */
    private static int frameDelay = 66;
    private static int idleTimeout = 1000;
    private static boolean hidden = false;

    // Key codes (after mapKeyCode) and the binding numbers they stand for.
    private static int[] boundCodes = new int[32];
    private static int[] boundKeys = new int[32];
    private static boolean[] boundRepeats = new boolean[32];
    private static int bindingCount = 0;

    // Indexed by binding number, 1 to 19.
    private static boolean[] keyDown = new boolean[20];
    private static boolean[] keyTriggered = new boolean[20];
    private static boolean anyKeyTriggered = false;
    // Keys that were down when the keys were cleared: their release is no press.
    private static boolean[] releaseSwallowed = new boolean[20];

    // Packs read in whole: the ones kept for good while preload is on, and the open one.
    private static boolean preload = false;
    private static Hashtable preloadedPacks = new Hashtable();
    private static String openPackName = null;
    private static byte[][] openPackEntries = null;

    public static void setScreenWidth(final int width)
    {
        screenWidth = width;
    }

    public static void setScreenHeight(final int height)
    {
        screenHeight = height;
    }

    /**
     * Keeps the MIDlet so the loop can notify its destruction, keeps the object whose class loads
     * resources, and creates the off-screen image that every frame is drawn to.
     */
    public GameEngine(final Object midlet, final Object imgLoader)
    {
        owner = (MIDlet) midlet;
        resourceLoader = imgLoader;
        instance = this;
        setFullScreenMode(true);
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
    }

    public abstract void renderFrame();

    public void start()
    {
        new Thread(this).start();
    }

    public static void setFrameRate(final int framesPerSecond)
    {
        // Integer division: 15 fps gives 66 ms and 30 fps gives 33 ms.
        frameDelay = 1000 / framesPerSecond;
    }

    /**
     * How long the loop sleeps between checks while the canvas is hidden, in milliseconds.
     */
    public static void setIdleTimeout(final int millis)
    {
        idleTimeout = millis;
    }

    public void run()
    {
        while (currentScreen != -1)
        {
            final long begin = System.currentTimeMillis();
            // While hidden, no frame is drawn and input is not cleared. The loop only polls at
            // idleTimeout intervals until showNotify clears the flag.
            if (hidden)
            {
                sleep(idleTimeout);
                continue;
            }
            // Input handlers take the same lock, so a key never lands in the middle of a frame.
            synchronized (GameEngine.class)
            {
                renderFrame();
                frameCount++;
                // Triggered flags live exactly one frame. Whatever input set them since the
                // previous frame is seen by this renderFrame and then dropped.
                for (int key = 0; key < keyTriggered.length; key++)
                {
                    keyTriggered[key] = false;
                }
                anyKeyTriggered = false;
            }
            // serviceRepaints waits until the pending paint has copied the image, so the copy
            // reaches the screen before the next frame is drawn.
            repaint();
            serviceRepaints();
            // Only the remainder of the frame time is slept. With a 66 ms delay and 20 ms of work
            // it sleeps 46 ms; work longer than the delay still sleeps 1 ms.
            sleep(frameDelay - (System.currentTimeMillis() - begin));
        }
        owner.notifyDestroyed();
    }

    private static void sleep(final long millis)
    {
        try
        {
            // Math.max keeps the sleep at 1 ms or more even when a frame overran, so the thread
            // always yields.
            Thread.sleep(Math.max(1, millis));
        }
        catch (final InterruptedException ex)
        {
        }
    }

    protected void paint(final Graphics g)
    {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify()
    {
        // The frame lock makes onShow and onHide run between frames, never while renderFrame is
        // running.
        synchronized (GameEngine.class)
        {
            hidden = false;
            onShow();
        }
    }

    protected void hideNotify()
    {
        synchronized (GameEngine.class)
        {
            hidden = true;
            onHide();
        }
    }

    /**
     * These are hooks for subclasses, and they are called with the frame lock held.
     */
    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public static void resetKeyBindings()
    {
        bindingCount = 0;
    }

    /**
     * Binds a mapped key code to a key number; with repeat, held keys trigger again on each repeat.
     */
    public static void bindKey(final boolean repeat, final int code, final int key)
    {
        // Up to 32 bindings fit between resets. The key must be below 20 because it indexes the
        // key-state arrays. Several codes may share one key number.
        boundCodes[bindingCount] = code;
        boundKeys[bindingCount] = key;
        boundRepeats[bindingCount] = repeat;
        bindingCount++;
    }

    private static int findBinding(final int code)
    {
        // If a code was bound twice, the first binding wins.
        for (int idx = 0; idx < bindingCount; idx++)
        {
            if (boundCodes[idx] == code)
            {
                return idx;
            }
        }
        return -1;
    }

    public void keyPressed(final int code)
    {
        synchronized (GameEngine.class)
        {
            // Any press, bound or not, counts for isAnyKeyPressed.
            anyKeyTriggered = true;
            final int binding = findBinding(code);
            if (binding >= 0)
            {
                // A fresh press cancels a pending swallow, so this press's own release is handled
                // normally.
                releaseSwallowed[boundKeys[binding]] = false;
                keyDown[boundKeys[binding]] = true;
                keyTriggered[boundKeys[binding]] = true;
            }
        }
    }

    public void keyRepeated(final int code)
    {
        synchronized (GameEngine.class)
        {
            final int binding = findBinding(code);
            if (binding >= 0 && boundRepeats[binding])
            {
                // Repeats set only the trigger, not anyKeyTriggered, and only for bindings made
                // with repeat.
                keyTriggered[boundKeys[binding]] = true;
            }
        }
    }

    public void keyReleased(final int code)
    {
        synchronized (GameEngine.class)
        {
            final int binding = findBinding(code);
            if (binding >= 0)
            {
                // A release with no press before it, such as a tap on a soft key panel, triggers
                // its binding, but is no "any key" press: the release of a key pressed elsewhere
                // (the launcher's) must not end a wait for a key.
                if (releaseSwallowed[boundKeys[binding]])
                {
                    // Consumes the one release owed by a key that was held when clearKeys ran;
                    // nothing is triggered.
                    releaseSwallowed[boundKeys[binding]] = false;
                }
                else if (!keyDown[boundKeys[binding]])
                {
                    // A normal press already triggered on the way down, so only a release without
                    // a matching press triggers here.
                    keyTriggered[boundKeys[binding]] = true;
                }
                keyDown[boundKeys[binding]] = false;
            }
        }
    }

    protected void pointerPressed(final int x, final int y)
    {
        synchronized (GameEngine.class)
        {
            // A press records the position and marks the pointer as held. No trigger flag is set,
            // so hit tests work from the position alone until the release.
            pointerX = x;
            pointerY = y;
            pointerReleased = false;
        }
    }

    protected void pointerDragged(final int x, final int y)
    {
        // A drag is handled as a fresh press at the new position, so isPointerHeld follows the
        // finger.
        pointerPressed(x, y);
    }

    protected void pointerReleased(final int x, final int y)
    {
        synchronized (GameEngine.class)
        {
            pointerX = x;
            pointerY = y;
            // Unlike keys, a release is not cleared each frame. A caller that acts on a tap clears
            // it so that it acts only once.
            pointerReleased = true;
        }
    }

    public static boolean isKeyDown(final int key)
    {
        return keyDown[key];
    }

    public static boolean isKeyTriggered(final int key)
    {
        return keyTriggered[key];
    }

    // Left, right and fire are the direction bindings 3, 4, 5 and the number keys 4, 6, 5
    // (bindings 10, 12, 11).
    public static boolean isLeftTriggered()
    {
        return keyTriggered[3] || keyTriggered[10];
    }

    public static boolean isRightTriggered()
    {
        return keyTriggered[4] || keyTriggered[12];
    }

    public static boolean isLeftDown()
    {
        return keyDown[3] || keyDown[10];
    }

    public static boolean isRightDown()
    {
        return keyDown[4] || keyDown[12];
    }

    public static boolean isFireDown()
    {
        return keyDown[5] || keyDown[11];
    }

    public static boolean isAnyKeyPressed()
    {
        return anyKeyTriggered;
    }

    public static void clearKeys()
    {
        for (int key = 0; key < keyDown.length; key++)
        {
            // A key that is down now owes one release that must not count. The OR keeps a swallow
            // that was already pending.
            releaseSwallowed[key] = releaseSwallowed[key] || keyDown[key];
            keyDown[key] = false;
            keyTriggered[key] = false;
        }
        anyKeyTriggered = false;
    }

    private static boolean isInside(final int x, final int y, final int w, final int h)
    {
        // The rectangle is half-open: it spans x to x+w-1. With no pointer at (-1, -1) the test
        // fails for any rectangle at non-negative coordinates.
        return pointerX >= x && pointerY >= y && pointerX < x + w && pointerY < y + h;
    }

    public static boolean isPointerHeld(final int x, final int y, final int w, final int h)
    {
        return !pointerReleased && isInside(x, y, w, h);
    }

    public static boolean isPointerReleased(final int x, final int y, final int w, final int h)
    {
        return pointerReleased && isInside(x, y, w, h);
    }

    public static boolean isScreenTapped()
    {
        // This is true after a release anywhere on the screen, until clearPointer.
        return pointerReleased;
    }

    public static void clearPointer()
    {
        pointerX = -1;
        pointerY = -1;
        pointerReleased = false;
    }

    public static void writeByte(final byte[] buffer, final int offset, final byte value)
    {
        buffer[offset] = value;
    }

    /**
     * The byte as a signed value, so a stored -1 reads back as -1.
     */
    public static int readByte(final byte[] buffer, final int offset)
    {
        return buffer[offset];
    }

    public static void setPreload(final boolean keep)
    {
        preload = keep;
    }

    /**
     * Reads a pack whole; with preload on it stays in memory for good, else it becomes the open
     * pack.
     */
    public static void loadPack(final String name)
    {
        // A last of -1 reads every entry.
        final byte[][] entries = readPack(name, -1);
        if (preload)
        {
            // Preloading a pack leaves the open pack unchanged.
            preloadedPacks.put(name, entries);
            return;
        }
        openPackName = name;
        openPackEntries = entries;
    }

    public static void openPack(final String name)
    {
        openPackName = name;
        // A preloaded pack is shared rather than read again; otherwise the whole pack is read from
        // its resource.
        openPackEntries = (byte[][]) preloadedPacks.get(name);
        if (openPackEntries == null)
        {
            openPackEntries = readPack(name, -1);
        }
    }

    public static void closePack()
    {
        openPackName = null;
        openPackEntries = null;
    }

    /**
     * One entry of a pack; a null pack means the open one, else /0. A pack that is neither open
     * nor preloaded is read from its resource up to that entry.
     */
    public static byte[] readEntry(final String pack, final int index)
    {
        String name = pack;
        if (name == null)
        {
            name = (openPackName != null) ? openPackName : "/0";
        }
        if (name.equals(openPackName))
        {
            // Entries of the open pack and of preloaded packs are returned as held, so repeated
            // calls give the same array.
            return openPackEntries[index];
        }
        final byte[][] kept = (byte[][]) preloadedPacks.get(name);
        if (kept != null)
        {
            return kept[index];
        }
        // Reads entries 0 through index and returns the last one. For readEntry("/3", 7), eight
        // entries are read and none are cached, so each such call reads the resource again.
        return readPack(name, index)[index];
    }

    public static InputStream openResource(final String name)
    {
        // Resources load through the loader object's class, so names beginning with / are looked
        // up from the root of the JAR.
        return resourceLoader.getClass().getResourceAsStream(name);
    }

    // A short entry count, then per entry an int length and the bytes; stops after entry last
    // unless last is -1.
    private static byte[][] readPack(final String name, final int last)
    {
        try
        {
            // Integers are big-endian, as DataInputStream reads them. Any failure, including a
            // missing resource that gives a null stream, is reported as a RuntimeException naming
            // the pack.
            final DataInputStream in = new DataInputStream(openResource(name));
            final byte[][] entries = new byte[in.readShort()][];
            // Entries after end stay null in the returned array.
            final int end = (last < 0) ? entries.length - 1 : last;
            for (int idx = 0; idx <= end; idx++)
            {
                entries[idx] = new byte[in.readInt()];
                in.readFully(entries[idx]);
            }
            in.close();
            return entries;
        }
        catch (final Exception ex)
        {
            throw new RuntimeException("Cannot read pack " + name + ": " + ex);
        }
    }
}
