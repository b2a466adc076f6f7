import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsSplashLogoThenMenu() {
        GameCanvas canvas = Phone.start();
        Phone.frames(canvas, 5);
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.currentState);
        Phone.frames(canvas, 10);
        assertEquals(GameCanvas.STATE_LOGO, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_5);
        assertEquals(GameCanvas.STATE_MAP, GameCanvas.currentState);
    }
}
