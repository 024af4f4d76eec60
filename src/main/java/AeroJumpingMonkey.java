/*
 * Starts the game on the first startApp: it creates the MonkeyGameScreen, shows it and starts its
 * frame thread. A later startApp, as after a pause, only shows the existing screen again, so no
 * second thread is started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the screen controller once and shows it again after a
 * pause; the frame loop destroys the MIDlet when the game ends.
 */
public class AeroJumpingMonkey extends MIDlet
{
    public static AeroJumpingMonkey midlet = null;
    public static MonkeyGameScreen canvas = null;

    protected void startApp()
    {
        if (canvas == null)
        {
            midlet = this;
            // The MIDlet also serves as the resource loader: its class reads from the JAR.
            canvas = new MonkeyGameScreen(this, this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(final boolean unconditional)
    {
    }
}
