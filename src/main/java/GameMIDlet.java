/*
 * Runs one GameCanvas and redraws it from a background thread about every 80 ms until the running
 * flag is cleared; exitGame uses the static instance to stop that loop and end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable {

    static final int FRAME_MILLIS = 80;
    static int frameTick = 0;
    static GameMIDlet instance;

    GameCanvas canvas;
    boolean running = false;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // Prevents a second loop thread when the platform calls startApp again after a pause.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            canvas.repaint();
            // Waits for the paint to finish so the frame time includes drawing.
            canvas.serviceRepaints();
            frameTick++;
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                // If a frame overran, for example taking 95 ms, left is -15 and the thread still
                // sleeps 1 ms.
                Thread.sleep(Math.max(left, 1));
            } catch (InterruptedException e) {
            }
        }
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
