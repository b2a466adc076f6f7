/*
 * Checks the title side of the game: splash and logo timing, the scrolls sliding in, cursor
 * wrapping, the sound switch, help paging, the about page, and exit. The media Player imported
 * here shadows the game's Player, and players() reads the music player's private static array by
 * reflection so tests can see, and briefly replace, its playback state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

    static Player[] players() throws Exception {
        // The field is private and static, so access is opened first and it is read with a null
        // receiver.
        Field players = MusicPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return (Player[]) players.get(null);
    }

    static int musicState() throws Exception {
        return players()[0].getState();
    }

    @Test
    public void splashAndLogoPassThenTheScrollsSlideInWithMusic() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.frames(canvas, 5);
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.currentState);
        // Five frames are still the splash; ten more reach the logo, and 5 skips it to the title
        // with music started.
        Phone.frames(canvas, 10);
        assertEquals(GameCanvas.STATE_LOGO, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_5);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
        assertEquals(Player.STARTED, musicState());
        int before = GameCanvas.menuIndex;
        Phone.frames(canvas, 3);
        // While the scrolls slide in, menuIndex grows by one per frame.
        assertEquals(before + 3, GameCanvas.menuIndex);
    }

    @Test
    public void cursorWrapsAndWaitsForTheScrolls() {
        GameCanvas canvas = Phone.start();
        Phone.until(canvas, GameCanvas.STATE_TITLE, 40);
        // Right after the title appears, a press does not move the cursor; after 20 frames up
        // wraps from 0 to 5.
        Phone.press(canvas, GameCanvas.KEY_DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.frames(canvas, 20);
        Phone.press(canvas, GameCanvas.KEY_UP);
        assertEquals(5, GameCanvas.menuCursor);
        // 8 works as down and 2 as up, with the same wrapping.
        Phone.press(canvas, GameCanvas.KEY_8);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(canvas, GameCanvas.KEY_8);
        Phone.press(canvas, GameCanvas.KEY_2);
        Phone.press(canvas, GameCanvas.KEY_2);
        assertEquals(5, GameCanvas.menuCursor);
    }

    @Test
    public void soundOnOffAndBack() throws Exception {
        GameCanvas canvas = Phone.atMenu();
        GameCanvas.menuCursor = 2;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_SOUND, GameCanvas.currentState);
        // Down then fire picks the second choice, turning music off: back at the title the player
        // is prefetched, not started.
        Phone.press(canvas, GameCanvas.KEY_DOWN);
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
        assertEquals(Player.PREFETCHED, musicState());
        Phone.frames(canvas, 20);
        // Fire opens the sound screen and fire again picks the first choice, restarting the music.
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
        assertEquals(Player.STARTED, musicState());
        Phone.frames(canvas, 20);
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        Phone.press(canvas, GameCanvas.KEY_DOWN);
        // Soft-left backs out without changing the setting.
        Phone.press(canvas, GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
        assertEquals(Player.STARTED, musicState());

        // a phone that could not make the music player
        Player kept = players()[0];
        // The array is static and shared, so the player is put back in finally for the tests that
        // follow.
        players()[0] = null;
        try {
            Phone.frames(canvas, 20);
            Phone.press(canvas, GameCanvas.KEY_FIRE);
            Phone.press(canvas, GameCanvas.KEY_FIRE);
            assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
        } finally {
            players()[0] = kept;
        }
    }

    @Test
    public void helpPagesStopAtBothEnds() {
        GameCanvas canvas = Phone.atMenu();
        GameCanvas.menuCursor = 3;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        assertEquals(0, GameCanvas.menuIndex);
        for (int i = 0; i < 6; i++) {
            Phone.press(canvas, GameCanvas.KEY_RIGHT);
        }
        // Six lines to a page: six presses right stop on the last page, (length - 1) / 6, so 20
        // lines stop on page 3.
        assertEquals((GameCanvas.helpLines.length - 1) / 6, GameCanvas.menuIndex);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        assertEquals((GameCanvas.helpLines.length - 1) / 6 - 1, GameCanvas.menuIndex);
        Phone.press(canvas, GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
    }

    @Test
    public void aboutReturns() {
        GameCanvas canvas = Phone.atMenu();
        GameCanvas.menuCursor = 4;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
    }

    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.atMenu();
        GameMIDlet midlet = GameMIDlet.instance;
        midlet.running = true;
        GameCanvas.menuCursor = 5;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        // The exit choice clears the MIDlet's running flag and leaves the music not started.
        assertFalse(midlet.running);
        assertTrue(musicState() != Player.STARTED);
    }
}
