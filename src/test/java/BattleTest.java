/*
 * Plays the game through Phone's keys and frames to check the world map, every scene's enemy and
 * door data, enemy approach and knockback, rewards from kills, the special move's reach, the boss
 * that unlocks the next place, and the final door that leads to the credits. enter puts the hero
 * somewhere and then lets the game's own closing and loading run, so each scene loads as it does
 * in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    // enters a scene the way a door does: through the curtain and the loading
    static GameCanvas enter(GameCanvas canvas, int sceneId, int x, int y) {
        canvas.game.sceneId = (byte) sceneId;
        canvas.game.player.x = x;
        canvas.game.player.y = y;
        // The closing state reloads the scene named by sceneId at the position set above.
        GameCanvas.setState(GameCanvas.STATE_CLOSING);
        Phone.until(canvas, GameCanvas.STATE_PLAY, 80);
        // One more frame so the first play frame has run before the test looks.
        Phone.frames(canvas, 1);
        return canvas;
    }

    @Test
    public void worldMapMovesOnlyBetweenUnlockedPlaces() {
        GameCanvas canvas = Phone.inXuchang();
        // This spot in Xuchang leads to stage select within 80 frames.
        canvas.game.player.x = 5;
        canvas.game.player.y = 120;
        Phone.frames(canvas, 1);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_STAGE_SELECT, 80));
        Phone.press(canvas, GameCanvas.KEY_UP);
        Phone.press(canvas, GameCanvas.KEY_RIGHT);
        Phone.press(canvas, GameCanvas.KEY_DOWN);
        // Up, right and down leave the cursor at 0; only left reaches place 1, whose entry puts
        // the hero at (15, 540) in scene 10.
        assertEquals(0, GameCanvas.mapIndex);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        assertEquals(1, GameCanvas.mapIndex);
        Phone.press(canvas, GameCanvas.KEY_5);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_PLAY, 80));
        assertEquals(10, canvas.game.sceneId);
        assertEquals(15, canvas.game.player.x);
        assertEquals(540, canvas.game.player.y);
    }

    @Test
    public void everySceneHoldsItsEnemiesAndDoorDestinations() {
        GameCanvas canvas = Phone.inXuchang();
        int[] scenes = {0, 10, 11, 20, 21, 30, 31, 40, 41, 42, 50, 51, 52, 53, 54, 55, 60};
        for (int s = 0; s < scenes.length; s++) {
            enter(canvas, scenes[s], 20, 100);
            assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
            LevelMap scene = canvas.game.scene;
            // The bounds assume 16-pixel tiles; each door's x plus its width must fit inside the
            // map.
            int width = scene.mapCells[0] * 16, height = scene.mapCells[1] * 16;
            assertNotNull(canvas.game.enemies);
            for (int i = 0; i < canvas.game.enemies.length; i++) {
                Soldier enemy = canvas.game.enemies[i];
                assertTrue(scenes[s] + ":" + i, enemy.x < width && enemy.y < height);
            }
            for (int i = 0; i < scene.exits.length; i++) {
                short[] door = scene.exits[i];
                assertTrue(scenes[s] + " door " + i, door[0] + door[2] <= width && door[1] <= height);
            }
            Phone.frames(canvas, 3);
        }
    }

    @Test
    public void enemiesCloseInAndHurtTheHero() {
        GameCanvas canvas = enter(Phone.inXuchang(), 10, 208 + 45, 565);
        Soldier enemy = canvas.game.enemies[0];
        Player hero = canvas.game.player;
        Phone.frames(canvas, 3);
        // Three frames after arrival the first enemy walks (23) facing 0, and its x grows over the
        // next three.
        assertEquals(23, enemy.state);
        assertEquals(0, enemy.facing);
        int start = enemy.x;
        Phone.frames(canvas, 3);
        assertTrue(enemy.x > start);
        for (int i = 0; i < 60 && hero.hp == hero.maxHp; i++) {
            Phone.frames(canvas, 1);
        }
        assertTrue(hero.hp < hero.maxHp);
        // Once hit, the hero is not left overlapping the enemy.
        assertTrue(hero.x >= enemy.x + enemy.width);
    }

    @Test
    public void generalsKnockTheHeroBack() {
        GameCanvas canvas = Phone.inXuchang();
        // Progress is set before entering so scene 51 loads for that stage, with a dialog to talk
        // through first.
        canvas.game.progress = 5;
        enter(canvas, 51, 165 + 25, 190);
        Player hero = canvas.game.player;
        Phone.talkThrough(canvas);
        int start = hero.x;
        for (int i = 0; i < 40 && hero.hp == hero.maxHp; i++) {
            Phone.frames(canvas, 1);
        }
        assertTrue(hero.hp < hero.maxHp);
        assertTrue(hero.x > start);
    }

    @Test
    public void killsGiveExperienceDropsAndComeBackOutOfSight() {
        GameCanvas canvas = enter(Phone.inXuchang(), 10, 208 + 18, 565);
        Soldier enemy = canvas.game.enemies[0];
        Player hero = canvas.game.player;
        // Faces left (2) so the attack reaches the enemy; one hit gives 5 rage and at least one
        // effect.
        hero.turn((byte) 2);
        Phone.press(canvas, GameCanvas.KEY_5);
        Phone.frames(canvas, 3);
        assertTrue(enemy.hp < enemy.maxHp);
        assertEquals(5, hero.rage);
        assertTrue(GameWorld.effects.size() > 0);
        enemy.takeDamage(1000, false);
        // Killing it gives 15 experience, enough for level 2 (10 needed at level 1).
        assertEquals(2, hero.level);
        assertEquals(15, hero.experience);
        assertEquals(1, GameWorld.pickups.size());
        int[] drop = (int[]) GameWorld.pickups.elementAt(0);
        int gold = hero.gold, buns = canvas.game.potions;
        // Standing on the drop collects it on the next frame, as gold or a potion.
        hero.x = drop[0];
        hero.y = drop[1];
        Phone.frames(canvas, 1);
        assertEquals(0, GameWorld.pickups.size());
        assertTrue(hero.gold > gold || canvas.game.potions > buns);
        // Moving away for two frames respawns the enemy at full hp and clears its sixth data slot.
        hero.x = 400;
        hero.y = 100;
        Phone.frames(canvas, 2);
        assertEquals(enemy.maxHp, enemy.hp);
        assertEquals(0, canvas.game.enemyData[0][6]);
    }

    @Test
    public void specialMoveHurtsAllInItsBox() {
        GameCanvas canvas = enter(Phone.inXuchang(), 10, 208 + 20, 565);
        Player hero = canvas.game.player;
        hero.rage = hero.rageMax;
        Phone.press(canvas, GameCanvas.KEY_1);
        // The first enemy is inside the special move's box and hurt at once; the second is outside
        // and keeps full hp.
        assertTrue(canvas.game.enemies[0].hp < canvas.game.enemies[0].maxHp);
        assertEquals(canvas.game.enemies[1].maxHp, canvas.game.enemies[1].hp);
    }

    @Test
    public void bossFallOpensDoorsAndTheNextPlace() {
        GameCanvas canvas = enter(Phone.inXuchang(), 11, 344 + 30, 104);
        // This entry starts the story dialog at stage 6.
        assertTrue(GameCanvas.inDialog);
        assertEquals(6, GameCanvas.storyStage);
        Phone.talkThrough(canvas);
        Player hero = canvas.game.player;
        hero.x = 2;
        hero.y = 100;
        Phone.frames(canvas, 1);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.currentState);
        // The boss's death raises progress to 2, and the next frame already moves the game to
        // scene 100.
        canvas.game.enemies[0].takeDamage(1000, false);
        assertEquals(2, canvas.game.progress);
        Phone.frames(canvas, 1);
        assertEquals(100, canvas.game.sceneId);
        enter(canvas, 11, 344 + 30, 104);
        // Coming back, the dialog does not repeat and the boss stays dead.
        assertFalse(GameCanvas.inDialog);
        assertEquals(0, canvas.game.enemies[0].hp);
        enter(canvas, 100, 0, 0);
        Phone.until(canvas, GameCanvas.STATE_STAGE_SELECT, 40);
        Phone.press(canvas, GameCanvas.KEY_LEFT);
        // The newly opened place is now reachable with left from stage select.
        assertEquals(2, GameCanvas.mapIndex);
    }

    @Test
    public void yuanShaosDoorPlaysTheCredits() {
        GameCanvas canvas = Phone.inXuchang();
        canvas.game.progress = 6;
        enter(canvas, 60, 409, 72);
        Phone.talkThrough(canvas);
        // With progress 6 the dead foe opens the door at (5, 300), which sets scene -1 and leads
        // to the credits and then the title.
        canvas.game.enemies[0].takeDamage(10000, false);
        canvas.game.player.x = 5;
        canvas.game.player.y = 300;
        Phone.frames(canvas, 1);
        assertEquals(-1, canvas.game.sceneId);
        assertTrue(Phone.until(canvas, GameCanvas.STATE_CREDITS, 40));
        assertTrue(Phone.until(canvas, GameCanvas.STATE_TITLE, 60));
    }
}
