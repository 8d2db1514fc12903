import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static GameMidlet midlet;
    public static Display display;

    /**
     * The phone calls startApp again after a pause, and the canvas is made only on the first call.
     */
    public final void startApp() {
        if (midlet == null) {
            midlet = this;
            display = Display.getDisplay(this);
            display.setCurrent(new GameCanvas());
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Uses the midlet stored by the first startApp, so this must not be called before the game has
     * started.
     */
    static void exitApp() {
        midlet.notifyDestroyed();
    }
}
