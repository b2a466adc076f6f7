/*
 * Controls the hero: act turns keys into walking, attacking, the special move, eating a potion or
 * opening the task view, and update advances a per-state frame counter that ends timed states and
 * moves a walking hero. move clamps each step to the map, rejects it if any corner of the feet
 * band lands on a tile the scene refuses, then lets the scene push the feet out of scenery before
 * enemy contact is checked. changeState is the only place frameInterval restarts, and turn copies
 * one row of the direction tables into the reach fields, so both must run whenever state or
 * direction changes.
 */
import javax.microedition.lcdui.Graphics;

// 主角: 曹操
public final class Player extends Sprite {

    static final byte SPEED = 4;
    static final byte FEET = 10;
    static final byte HEAL = 30;

    GameWorld game;
    short power;
    /**
     * Subtracted from each enemy hit in takeDamage, together with defense.
     */
    short armorTier;
    short powerShotChance;
    short critChance;
    int reachDown;
    int reachUp;

    // per direction (right, up, left, down): back reach, front reach, reach down, reach up
    byte[][] reaches = {{4, 20, 0, 0}, {4, 4, 0, 16}, {4, 20, 0, 0}, {4, 4, 16, 0}};
    /**
     * Unit steps indexed by direction; up is -1 because y grows downward on screen.
     */
    byte[] stepX = {1, 0, -1, 0};
    byte[] stepY = {0, -1, 0, 1};
    // sheet rows of the role image: side, up, side, down; the fourth row holds the special move and the fall
    byte[] sheetRows = {2, 1, 2, 0};
    // footprint of the scenery: trees, houses, tents, gates, statues, NPCs
    byte[][] sceneryBoxes = {{24, 10}, {48, 20}, {32, 12}, {40, 12}, {32, 12}, {10, 10}};

    /**
     * Size is set before init, which runs the first turn and changeState.
     */
    public Player(GameWorld gameWorld) {
        game = gameWorld;
        width = 16;
        height = 30;
        init();
    }

    /**
     * Restarts a new game: stats, spawn point and the world's progress and potion count, facing
     * down (3) and standing (9).
     */
    public void init() {
        maxHp = 100;
        hp = maxHp;
        attack = 5;
        defense = 0;
        level = 1;
        experience = 0;
        rage = 0;
        rageMax = 100;
        weaponLevel = 0;
        armorLevel = 0;
        gold = 100;
        x = 397;
        y = 40;
        game.progress = 1;
        game.potions = 3;
        turn((byte) 3);
        changeState((byte) 9);
    }

    /**
     * Only the state and counter are reset; the scene id is not read here.
     */
    public void loadSceneState(byte sceneId) {
        changeState((byte) 9);
        frameInterval = 0;
    }

    public void act(int keyCode) {
        // A fallen hero (state 14) ignores all keys until the game reloads.
        if (hp <= 0) {
            return;
        }
        switch (keyCode) {
            case GameCanvas.KEY_RIGHT:
                walk((byte) 0);
                break;
            case GameCanvas.KEY_UP:
                walk((byte) 1);
                break;
            case GameCanvas.KEY_LEFT:
                walk((byte) 2);
                break;
            case GameCanvas.KEY_DOWN:
                walk((byte) 3);
                break;
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                // In scene 0 the key first tries an interaction, and only attacks if none was
                // taken; elsewhere checkInteraction is not called. An attack or special move
                // already running is not restarted.
                if ((game.sceneId != 0 || !game.checkInteraction()) && state != 10 && state != 11) {
                    changeState((byte) 10);
                }
                break;
            case GameCanvas.KEY_1:
                // Needs a full rage bar; the effect is flipped when facing left (2).
                if (rage >= rageMax && state != 11) {
                    rage = 0;
                    changeState((byte) 11);
                    GameWorld.addEffect(x, y, 5, direction == 2 ? 1 : 0, 0);
                }
                break;
            case GameCanvas.KEY_3:
                if (game.potions > 0) {
                    game.potions--;
                    // addClamped keeps hp at or below maxHp, so 80 hp plus 30 gives 100.
                    game.addClamped(this, HEAL, 0);
                }
                break;
            case GameCanvas.KEY_STAR:
                GameCanvas.setState(GameCanvas.STATE_TASK_VIEW);
                break;
        }
    }

    /**
     * Direction can change only while standing (9) or walking (23), never mid-attack; re-entering
     * 23 keeps its counter because changeState ignores the same state.
     */
    private void walk(byte dir) {
        if (state == 9 || state == 23) {
            turn(dir);
            changeState((byte) 23);
        }
    }

    public void stopWalking() {
        // Only a walk is cancelled on key release, so a timed attack still runs to its end.
        if (state == 23) {
            changeState((byte) 9);
        }
    }

    public void update() {
        frameInterval++;
        switch (state) {
            case 23:
                // Moves SPEED pixels per frame: facing right from x 397, five frames give 417.
                move(stepX[direction] * SPEED, stepY[direction] * SPEED);
                break;
            case 10:
                // The attack lasts until the counter passes 10, that is eleven updates; the
                // special move passes 6.
                if (frameInterval > 10) {
                    changeState((byte) 9);
                }
                break;
            case 11:
                if (frameInterval > 6) {
                    changeState((byte) 9);
                }
                break;
            case 14:
                if (frameInterval > 10) {
                    // After the fall plays out, the closing state reloads the game.
                    GameCanvas.setState(GameCanvas.STATE_CLOSING);
                }
                break;
        }
    }

    void move(int dx, int dy) {
        LevelMap scene = game.scene;
        // y is the sprite's bottom, so it stays at least height (30) from the top; x keeps the
        // whole width inside, e.g. a 560-pixel map stops x at 544.
        int nx = Math.max(0, Math.min(x + dx, scene.mapCells[0] * LevelMap.tileWidth - width));
        int ny = Math.max(height, Math.min(y + dy, scene.mapCells[1] * LevelMap.tileHeight - 1));
        // Tests the four corners of the feet band, FEET pixels tall above y, at the new position.
        if (!scene.canEnter(nx, ny) || !scene.canEnter(nx + width, ny)
                || !scene.canEnter(nx, ny - FEET) || !scene.canEnter(nx + width, ny - FEET)) {
            return;
        }
        short[][][] scenery = {scene.trees, scene.houses, scene.tents, scene.gates, scene.statues, scene.npcs};
        // the feet are narrower than the body, so that he can stand beside an NPC and talk
        for (int i = 0; i < scenery.length; i++) {
            // The box is four pixels narrower than the body; when a group is hit the scene's
            // corrected position replaces the step, and later groups test that position.
            if (scene.checkCollision(nx, ny, width - 4, FEET, scenery[i], sceneryBoxes[i][0], sceneryBoxes[i][1], dx, dy)) {
                nx = scene.hitX;
                ny = scene.hitY;
            }
        }
        x = nx;
        y = ny;
        // The step is narrowed to bytes; a walk step is at most SPEED.
        game.checkEnemyCollisions((byte) dx, (byte) dy);
    }

    public void pushBy(int dx, int dy) {
        // Knockback takes the same path as walking, so walls and scenery still stop it.
        move(dx, dy);
    }

    public void takeDamage(int enemyAttack) {
        if (hp <= 0) {
            return;
        }
        // At least 1 damage per hit: attack 10 against defense 0 and armorTier 0 takes 10, attack
        // 1 against 3 still takes 1.
        int damage = Math.max(enemyAttack - defense - armorTier, 1);
        hp -= damage;
        GameWorld.addEffect(x + 4, y - 10, 2, 0, damage);
        if (hp <= 0) {
            hp = 0;
            changeState((byte) 14);
        }
    }

    public void addExperience(int amount) {
        experience += amount;
        // Experience is cumulative: level 1 needs 10, level 2 needs 30, so 15 points raise level 1
        // to 2 and stop; a large gain can climb several levels.
        while (experience >= level * (level + 1) * 5) {
            level++;
            maxHp += 10;
            hp += 10;
            attack++;
            defense++;
        }
    }

    public void draw() {
        int col = 0, row = sheetRows[direction];
        switch (state) {
            case 23:
                // Walk frames change every two updates: counter 0–1 gives column 0, 2–3 column 1,
                // 4–5 column 2, then 6 returns to 0.
                col = frameInterval / 2 % 3;
                break;
            case 10:
                col = 3;
                break;
            case 11:
                row = 3;
                col = 1;
                break;
            case 14:
                row = 3;
                break;
        }
        // Cells are 16 by 30, so offsets at most 48 and 90 fit in a byte; left-facing reuses the
        // side row mirrored.
        DrawQueue.addImageBytes(DrawQueue.roleImageId, x, y, new byte[]{(byte) (col * 16), (byte) (row * 30), 16, 30},
                Graphics.BOTTOM | Graphics.LEFT, direction == 2 ? (byte) 1 : (byte) 0, y + 20);
    }

    public void changeState(byte newState) {
        if (state != newState) {
            state = newState;
            // Restarting the counter here is what times each new state from zero.
            frameInterval = 0;
        }
    }

    public void turn(byte dir) {
        direction = dir;
        attackOffset = reaches[dir][0];
        reachX = reaches[dir][1];
        reachDown = reaches[dir][2];
        reachUp = reaches[dir][3];
    }
}
