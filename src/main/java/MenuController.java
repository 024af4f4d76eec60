/*
 * Keeps one open menu in static state. open lays it out in a rectangle, update moves the selection
 * and confirms from keys, the left soft key or a tap, and draw paints the items. Confirming
 * dispatches on GameEngine.currentScreen, so open must be paired with the screen whose handler
 * applies. close makes update and draw do nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A vertical menu of text items. Confirming an item calls the handler that MonkeyGameScreen holds
 * for the current screen.
 */
public class MenuController
{
    public static int selectedIndex = 0;
    /**
     * Makes the next draw paint the menu's ground again, as after opening.
     */
    public static boolean redraw = false;
    /**
     * Set by the left soft key: the next update confirms the selected item.
     */
    public static boolean confirmRequested = false;
    /**
     * The picture behind the open menu, or null when it has none.
     */
    public static MenuBackdrop backdrop = null;

    private static final int ITEM_COLOR = 0x203060;
    private static final int SELECTED_COLOR = 0xE0A020;
    private static final int CLEAR_COLOR = 0x000000;

    private static int[] itemIds = null;
    private static int menuX;
    private static int menuY;
    private static int menuW;
    private static int menuH;
    private static boolean overlay;

    /**
     * With overlay the items are drawn over what is already there; with onBackdrop the menu
     * stands on the common background. Without either it clears its area first.
     */
    public static void open(final int x, final int y, final int w, final int h, final int[] ids,
                            final boolean drawOver, final boolean onBackdrop)
    {
        menuX = x;
        menuY = y;
        menuW = w;
        menuH = h;
        itemIds = ids;
        overlay = drawOver;
        // The backdrop picture is loaded from pack /3 every time a menu with a backdrop is opened.
        backdrop = onBackdrop ? new MenuBackdrop(UiDrawer.loadImage("/3", 7)) : null;
        selectedIndex = 0;
        confirmRequested = false;
        redraw = true;
    }

    public static void close()
    {
        itemIds = null;
        backdrop = null;
    }

    public static int[] getItemIds()
    {
        return itemIds;
    }

    private static int getItemHeight()
    {
        return UiDrawer.getFontHeight(0) + 8;
    }

    private static int getItemY(final int item)
    {
        // Items are stacked and centred vertically. With a font height of 16 each item is 24 high,
        // and three items in a 120-pixel menu start 24 pixels below menuY.
        return menuY + (menuH - itemIds.length * getItemHeight()) / 2 + item * getItemHeight();
    }

    public static void update()
    {
        if (itemIds == null)
        {
            return;
        }
        // Up (bindings 1 and 8) and down (bindings 2 and 14) wrap around.
        if (GameEngine.isKeyTriggered(1) || GameEngine.isKeyTriggered(8))
        {
            // Adding the length before the modulo keeps the result non-negative: moving up from
            // item 0 of 3 gives 2.
            selectedIndex = (selectedIndex + itemIds.length - 1) % itemIds.length;
        }
        else if (GameEngine.isKeyTriggered(2) || GameEngine.isKeyTriggered(14))
        {
            selectedIndex = (selectedIndex + 1) % itemIds.length;
        }
        // Fire (bindings 5 and 11) confirms the same way a tap does.
        boolean confirm = GameEngine.isKeyTriggered(5) || GameEngine.isKeyTriggered(11) || confirmRequested;
        for (int item = 0; item < itemIds.length; item++)
        {
            if (GameEngine.isPointerReleased(menuX, getItemY(item), menuW, getItemHeight()))
            {
                selectedIndex = item;
                confirm = true;
                // Clearing the pointer makes one tap confirm once, rather than on every frame
                // while the release is pending.
                GameEngine.clearPointer();
            }
        }
        if (confirm)
        {
            // The request is cleared before the handler runs, so a handler that sets it again
            // confirms on the next update.
            confirmRequested = false;
            confirmItem();
        }
    }

    private static void confirmItem()
    {
        switch (GameEngine.currentScreen)
        {
            case 1:
                MonkeyGameScreen.onLanguageMenu();
                break;
            case 2:
                MonkeyGameScreen.onSoundMenu();
                break;
            case 4:
                MonkeyGameScreen.onMainMenuChoice();
                break;
            case 6:
                MonkeyGameScreen.onOptionsMenu();
                break;
            case 8:
                MonkeyGameScreen.onPauseMenu();
                break;
            case 14:
                MonkeyGameScreen.onQuitMenu();
                break;
            case 18:
                MonkeyGameScreen.onNextStageMenu();
                break;
            case 20:
                MonkeyGameScreen.onLeaveGameMenu();
                break;
            default:
                MonkeyGameScreen.noAction();
                break;
        }
    }

    public static void draw(final Graphics g)
    {
        if (itemIds == null)
        {
            return;
        }
        // The ground is painted only on the first draw after open or a redraw request; later draws
        // repaint just the items over it.
        if (redraw && backdrop != null)
        {
            backdrop.draw(g, menuX, menuY, menuW, menuH);
        }
        else if (redraw && !overlay)
        {
            g.setColor(CLEAR_COLOR);
            g.fillRect(menuX, menuY, menuW, menuH);
        }
        redraw = false;
        UiDrawer.setFont(0);
        // Item bars are two thirds of the menu width and centred, with one pixel left free above
        // and below each bar.
        final int itemW = menuW * 2 / 3;
        final int itemX = menuX + (menuW - itemW) / 2;
        for (int item = 0; item < itemIds.length; item++)
        {
            final int y = getItemY(item);
            g.setColor((item == selectedIndex) ? SELECTED_COLOR : ITEM_COLOR);
            g.fillRect(itemX, y + 1, itemW, getItemHeight() - 2);
            UiDrawer.drawString(UiDrawer.getText(itemIds[item]), g, itemW, menuX + menuW / 2,
                                y + getItemHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
