/*
 * Runs the game for the tests: the first start boots MicroEmulator headless with a 176 by 220
 * off-screen image, and every start builds a new MIDlet and canvas after clearing the static state
 * an earlier test left behind. The game advances only when frames paints the canvas, so press,
 * hold, until and talkThrough are all built from key events plus painted frames, and atMenu and
 * inXuchang chain them to reach the title or the first town.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The phone for the tests: MicroEmulator's device set up headless, and a canvas driven by keys and frames.
final class Phone {

    static boolean started;
    static Image screen;

    static GameCanvas start() {
        // The emulator context is set up once per test run; later calls only rebuild the game.
        if (!started) {
            started = true;
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            EmulatorContext context = new EmulatorContext() {
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Vector args = new Vector();
            // Asks the emulator for its in-memory record store, so a test's saves live only for
            // this run.
            args.add("--rms");
            args.add("memory");
            new Common(context).initParams(args, new DeviceEntry("Motorola", null, "device/device.xml", true, false), J2SEDevice.class);
            // Every frame is painted into this image, which HeroTest samples pixel by pixel.
            screen = Image.createImage(176, 220);
        }
        new GameMIDlet();
        // These fields are static and outlive a canvas, so each test resets them before building a
        // new one.
        GameCanvas.setState(GameCanvas.STATE_SPLASH);
        GameCanvas.inDialog = false;
        GameCanvas.menuCursor = 0;
        GameCanvas.mapIndex = 0;
        GameWorld.effects.removeAllElements();
        GameWorld.pickups.removeAllElements();
        LevelMap.setViewOffset(0, 0);
        MusicPlayer.muted = 0;
        Soldier.game = null;
        return new GameCanvas();
    }

    static void frames(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            Graphics g = screen.getGraphics();
            // One paint is one game frame; frameTick is raised by hand after it.
            canvas.paint(g);
            GameMIDlet.frameTick++;
        }
    }

    static void press(GameCanvas canvas, int key) {
        // Press and release, then one frame so the game handles the key.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(canvas, 1);
    }

    static void hold(GameCanvas canvas, int key, int count) {
        // The key stays down for count frames, so walking repeats each frame.
        canvas.keyPressed(key);
        frames(canvas, count);
        canvas.keyReleased(key);
    }

    static boolean until(GameCanvas canvas, byte state, int most) {
        // Stops as soon as the state is reached; returns false if most frames pass without it.
        for (int i = 0; i < most && GameCanvas.currentState != state; i++) {
            frames(canvas, 1);
        }
        return GameCanvas.currentState == state;
    }

    // presses 5 until the dialog is over
    static void talkThrough(GameCanvas canvas) {
        // At most 200 presses, then one extra frame for the state that follows the dialog.
        for (int i = 0; i < 200 && GameCanvas.inDialog; i++) {
            canvas.keyPressed(GameCanvas.KEY_5);
            frames(canvas, 1);
        }
        frames(canvas, 1);
    }

    // splash, logo and the scrolls of the main menu
    static GameCanvas atMenu() {
        GameCanvas canvas = start();
        until(canvas, GameCanvas.STATE_TITLE, 40);
        // Twenty frames let the scrolls finish sliding in, so the cursor accepts keys.
        frames(canvas, 20);
        return canvas;
    }

    // 新游戏: the loading, the interlude and its dialog, the curtain, then Xuchang
    static GameCanvas inXuchang() {
        GameCanvas canvas = atMenu();
        // Fire on the first menu choice starts a new game.
        press(canvas, GameCanvas.KEY_FIRE);
        until(canvas, GameCanvas.STATE_CUTSCENE, 60);
        talkThrough(canvas);
        until(canvas, GameCanvas.STATE_PLAY, 100);
        return canvas;
    }
}
