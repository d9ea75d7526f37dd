/*
 * Creates the single canvas on the first start and ties its drawing thread to the MIDlet's life:
 * the thread starts on every startApp and stops on pause and on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows one BattleCanvas, which runs every screen, and keeps its loop running
 * only while the MIDlet is active.
 */
public class CovertMIDlet extends MIDlet {

    public Display display;

    private BattleCanvas canvas;

    /**
     * The first start creates the canvas; every start shows it and starts its loop.
     */
    protected void startApp() {
        // startApp also runs when the MIDlet resumes after a pause; the null check keeps the one
        // canvas and its game state across resumes.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new BattleCanvas(this);
        }
        display.setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.stopThread();
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before any start has created the canvas.
        if (canvas != null) {
            canvas.stopThread();
        }
    }

    /**
     * Called by the main menu's exit item: ends the MIDlet.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
