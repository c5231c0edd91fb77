import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one canvas, which runs the whole game, and ends
 * when the canvas's frame loop stops.
 */
public class SanguoMidlet extends MIDlet {
    /**
     * Set when the MIDlet is created, so the canvas can reach it for resources and for exit.
     */
    public static SanguoMidlet instance = null;
    SanguoCanvas canvas = null;

    public SanguoMidlet() {
        instance = this;
    }

    /**
     * Also called on resume, which shows the same canvas again.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new SanguoCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
