/*
 * MIDlet entry point that creates the game canvas once at construction, shows it on each start,
 * and reports pause and destroy straight back to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
    
    /**
     * Null until the platform constructs this MIDlet.
     */
    public static MainMidlet instance;

    public MainMidlet() {
        instance = this;
        // The canvas registers itself in GameCanvas.instance when constructed
        new GameCanvas();
    }

    public final void startApp() throws MIDletStateChangeException {
        // Relies on the constructor having already set GameCanvas.instance.
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
