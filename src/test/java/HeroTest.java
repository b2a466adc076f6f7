/*
 * Plays the hero's side of the game: a new game arriving in Xuchang with its HUD, walking limits,
 * the bun shop and the blacksmith, attack timing, potions and rage, the status, task and pause
 * screens, saving and continuing, and defeat. Each test starts from Phone, which rebuilds the
 * game's shared static state, then drives it only with key presses and painted frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HeroTest {

    /**
     * Reads one pixel from Phone's off-screen image; the mask drops the alpha byte so the test
     * compares RGB alone.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Phone.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void newGameArrivesInXuchangWithTheHud() {
        GameCanvas canvas = Phone.atMenu();
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_CUTSCENE, 60));
        Phone.frames(canvas, 1);
        assertTrue(GameCanvas.inDialog);
        // The first story stage has three dialog lines, after which the curtain closes and play
        // begins at init's spawn point.
        assertEquals(3, GameCanvas.dialogLines[GameCanvas.storyStage].length);
        Phone.talkThrough(canvas);
        assertEquals(GameCanvas.STATE_CLOSING, GameCanvas.currentState);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_PLAY, 100));
        Player hero = canvas.game.player;
        assertEquals(0, canvas.game.sceneId);
        assertEquals(397, hero.x);
        assertEquals(40, hero.y);
        assertEquals(hero.maxHp, hero.hp);
        Phone.frames(canvas, 1);
        // One painted frame is needed before the HUD pixels can be sampled.
        assertEquals(0xc82828, pixel(60, 192));
        assertEquals(0x78a0dc, pixel(5, 200));
        assertEquals(0xf0c878, pixel(150, 200));
        assertEquals(0xfad228, pixel(5, 5));
    }

    @Test
    public void walkingStopsAtEdgesWaterAndScenery() {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        canvas.keyPressed(GameCanvas.KEY_RIGHT);
        // Five frames of SPEED 4 carry the hero from 397 to 417.
        Phone.frames(canvas, 5);
        assertEquals(417, hero.x);
        assertEquals(0, hero.direction);
        assertEquals(23, hero.state);
        canvas.keyReleased(GameCanvas.KEY_RIGHT);
        // Two frames after release he stands still in state 9.
        Phone.frames(canvas, 2);
        assertEquals(417, hero.x);
        assertEquals(9, hero.state);
        // The view's left edge sits 82 pixels left of the hero's middle, x plus half of his width
        // 16.
        assertEquals(417 + 8 - 82, LevelMap.viewX);
        Phone.hold(canvas, GameCanvas.KEY_RIGHT, 60);
        // Holding right for 60 frames stops at the map edge less his width.
        assertEquals(560 - 16, hero.x);
        hero.x = 360;
        hero.y = 170;
        Phone.hold(canvas, GameCanvas.KEY_DOWN, 5);
        // From y 170 only one step of 4 gets through before the way down is blocked.
        assertEquals(174, hero.y);
        hero.x = 80;
        hero.y = 120;
        Phone.hold(canvas, GameCanvas.KEY_DOWN, 10);
        // The expected stop is written as 146 minus FEET minus 1, so the feet band ends just above
        // y 146.
        assertEquals(146 - 10 - 1, hero.y);
    }

    @Test
    public void bunShopSellsWhatTheGoldPaysFor() {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        // Facing the bun seller and pressing 5 opens story stage 1, then the shop.
        hero.x = 145;
        hero.y = 50;
        Phone.press(canvas, GameCanvas.KEY_5);
        assertEquals(1, GameCanvas.storyStage);
        Phone.talkThrough(canvas);
        assertEquals(GameCanvas.STATE_BUN_SHOP, GameCanvas.currentState);
        for (int i = 0; i < 8; i++) {
            Phone.press(canvas, GameCanvas.KEY_RIGHT);
        }
        // Eight presses stop the count at 6, which the test writes as 9 minus the 3 potions held.
        assertEquals(9 - 3, canvas.potionCount);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
        assertEquals(5, canvas.game.potions);
        // Four presses back leave 2, and buying them spends all 100 gold, giving 5 potions.
        assertEquals(0, hero.gold);
        Phone.press(canvas, GameCanvas.KEY_5);
        Phone.talkThrough(canvas);
        Phone.press(canvas, GameCanvas.KEY_RIGHT);
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        // A second visit with no gold buys nothing.
        assertEquals(5, canvas.game.potions);
        canvas.game.potions = 9;
        Phone.press(canvas, GameCanvas.KEY_5);
        // Holding 9 potions makes the seller give story stage 5 instead of the shop.
        assertEquals(5, GameCanvas.storyStage);
    }

    @Test
    public void blacksmithRaisesTiersWhenPaid() {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        hero.x = 220;
        hero.y = 163;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertEquals(2, GameCanvas.storyStage);
        Phone.talkThrough(canvas);
        assertEquals(GameCanvas.STATE_SMITHY, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        // The first upgrade raises the weapon to level 1 and costs 50 gold.
        assertEquals(1, hero.weaponLevel);
        assertEquals(50, hero.gold);
        Phone.press(canvas, GameCanvas.KEY_5);
        Phone.talkThrough(canvas);
        Phone.press(canvas, GameCanvas.KEY_DOWN);
        // Down moves the smithy cursor to the armor line; buying it spends the last 50.
        assertEquals(2, GameCanvas.menuIndex);
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(1, hero.armorLevel);
        assertEquals(0, hero.gold);
        Phone.press(canvas, GameCanvas.KEY_5);
        Phone.talkThrough(canvas);
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        // With no gold a third purchase changes nothing.
        assertEquals(1, hero.weaponLevel);
        hero.weaponLevel = 9;
        hero.armorLevel = 6;
        // At the top levels (weapon 9, armor 6) the smith speaks story stage 4 instead.
        Phone.press(canvas, GameCanvas.KEY_5);
        assertEquals(4, GameCanvas.storyStage);
        Phone.talkThrough(canvas);
        hero.x = 425;
        hero.y = 84;
        Phone.press(canvas, GameCanvas.KEY_5);
        assertEquals(3, GameCanvas.storyStage);
        Phone.talkThrough(canvas);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
    }

    @Test
    public void attackPassesItsHitFramesThenStands() {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        Phone.press(canvas, GameCanvas.KEY_5);
        String seen = "";
        // Records the counter each frame while attacking; it must pass 2, 5 and 9 before returning
        // to standing.
        for (int i = 0; i < 12 && hero.state == 10; i++) {
            seen += hero.frameInterval + ",";
            Phone.frames(canvas, 1);
        }
        assertTrue(seen, seen.contains(",2,") && seen.contains(",5,") && seen.contains(",9,"));
        assertEquals(9, hero.state);
    }

    @Test
    public void bunsHealUpToMaxAndSpecialNeedsFullRage() {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        hero.hp = 50;
        Phone.press(canvas, GameCanvas.KEY_3);
        // A potion adds 30 hp and uses one of the three; a second stops at maxHp 100.
        assertEquals(80, hero.hp);
        assertEquals(2, canvas.game.potions);
        Phone.press(canvas, GameCanvas.KEY_3);
        assertEquals(100, hero.hp);
        canvas.game.potions = 0;
        hero.hp = 50;
        Phone.press(canvas, GameCanvas.KEY_3);
        assertEquals(50, hero.hp);
        hero.rage = 95;
        // 95 rage is short of rageMax, so the key changes neither state nor rage.
        Phone.press(canvas, GameCanvas.KEY_1);
        assertEquals(9, hero.state);
        assertEquals(95, hero.rage);
        hero.rage = hero.rageMax;
        // keyPressed without a frame, so state 11 and zero rage are seen before any update; eight
        // frames later the hero stands again.
        canvas.keyPressed(GameCanvas.KEY_1);
        assertEquals(11, hero.state);
        assertEquals(0, hero.rage);
        Phone.frames(canvas, 8);
        assertEquals(9, hero.state);
    }

    @Test
    public void statusTaskAndPauseReturnToPlay() {
        GameCanvas canvas = Phone.inXuchang();
        Phone.press(canvas, GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.STATE_HERO_STATUS, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_STAR);
        assertEquals(GameCanvas.STATE_TASK_VIEW, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_9);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
        // hideNotify takes effect on the next frame, which shows the pause screen; soft-left
        // resumes.
        canvas.hideNotify();
        Phone.frames(canvas, 1);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.currentState);
        Phone.press(canvas, GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
    }

    @Test
    public void saveAndQuitThenContinue() throws Exception {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        hero.x = 300;
        hero.gold = 777;
        canvas.game.potions = 7;
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_OPTIONS, GameCanvas.currentState);
        // Three presses right then soft-right pick the save-and-quit choice, which returns to the
        // title.
        Phone.press(canvas, GameCanvas.KEY_RIGHT);
        Phone.press(canvas, GameCanvas.KEY_RIGHT);
        Phone.press(canvas, GameCanvas.KEY_RIGHT);
        Phone.press(canvas, GameCanvas.KEY_SOFT_RIGHT);
        Phone.frames(canvas, 1);
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.currentState);
        // Resets the hero so that the continue must load x, gold and potions back from the record
        // store.
        hero.init();
        Phone.frames(canvas, 20);
        GameCanvas.menuCursor = 1;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_PLAY, 60));
        assertEquals(300, hero.x);
        assertEquals(777, hero.gold);
        assertEquals(7, canvas.game.potions);

        // With the store deleted, a continue from a fresh menu falls back to a new game at x 397.
        RecordStore.deleteRecordStore("cao");
        canvas = Phone.atMenu();
        GameCanvas.menuCursor = 1;
        Phone.press(canvas, GameCanvas.KEY_FIRE);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_PLAY, 60));
        assertEquals(397, canvas.game.player.x);
        // the failed continue closed the store again
        RecordStore.deleteRecordStore("cao");
    }

    @Test
    public void hurtThenDefeatReturnsToXuchangAtFullHealth() {
        GameCanvas canvas = Phone.inXuchang();
        Player hero = canvas.game.player;
        int effects = GameWorld.effects.size();
        hero.takeDamage(10);
        // A 10-point hit removes 9 here; a 1-point hit still removes 1, and each hit adds one
        // effect.
        assertEquals(100 - 9, hero.hp);
        assertEquals(effects + 1, GameWorld.effects.size());
        hero.takeDamage(1);
        assertEquals(100 - 10, hero.hp);
        hero.x = 100;
        // 500 damage floors hp at 0 and starts the fall (state 14), which reaches the closing
        // state within 20 frames.
        hero.takeDamage(500);
        assertEquals(0, hero.hp);
        assertEquals(14, hero.state);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_CLOSING, 20));
        assertTrue(Phone.until(canvas, GameCanvas.STATE_PLAY, 60));
        // After reloading the hero is back at the spawn point at full hp, standing, with no
        // dialog.
        assertEquals(397, hero.x);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(9, hero.state);
        assertFalse(GameCanvas.inDialog);
    }
}
