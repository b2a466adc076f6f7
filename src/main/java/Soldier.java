/*
 * Models one enemy soldier: loadConfig fills its stats from a short array, and each tick update
 * runs the chase logic, advances the animation for the current state, moves through move with tile
 * collision, and computes the anchor that draw then uses to queue sprite parts. The type code
 * splits into a family (type / 10), which picks hitbox size, animation tables and behaviour, and a
 * variant (type % 10), which picks the image bank. Direction and state changes are buffered: turn
 * and changeState only record a request, and update applies it at its next call. takeDamage feeds
 * hits back into the state machine or, on death, into the world's rewards and progress.
 */
import javax.microedition.lcdui.Graphics;

public final class Soldier extends Sprite {

    /**
     * Shared by every soldier: only the first constructor's world is stored, and later arguments
     * are ignored.
     */
    static GameWorld game;
    /**
     * drawFrame indexes the family's drawData and stateData rows; hurtTimer counts the draw calls
     * left that show the health bar.
     */
    byte drawFrame, hurtTimer;
    /**
     * Directions follow move: 0 is +x, 1 is -y, 2 is -x, 3 is +y. command is the requested
     * direction and is copied into facing at the start of update.
     */
    byte type, step, facing, command;
    /**
     * drawOffsetX and drawOffsetY are the drawing anchor, rebuilt on each update; offsetAdjust is
     * the current frame's vertical anchor shift from loadFrameData.
     */
    int nextState, drawOffsetX, drawOffsetY, offsetAdjust;
    byte[] frameSequence;
    /**
     * When true, the mirrored side is facing 0 instead of facing 2, for both the anchor and the
     * part transforms.
     */
    boolean flipped;
    /**
     * Indexed first by family (type / 10, so 0 to 4), then by frame; drawData rows hold five-byte
     * part records for draw, and stateData rows hold anchor values read by loadFrameData.
     */
    static byte[][][] drawData = new byte[5][][], stateData = new byte[5][][];
    public Soldier(GameWorld gameWorld) {
        if (game == null) {
            game = gameWorld;
        }
    }

    /**
     * The bars sit 51 pixels in from the view's right edge: a full-width red bar, then a yellow
     * bar scaled to health over it, then the name right-aligned six pixels lower. Multiplying
     * before dividing keeps precision, e.g. hp 30 of maxHp 120 gives 50*30/120 = 12 pixels.
     */
    public void drawStatus() {
        DrawQueue.drawRect((byte) 1, LevelMap.viewX + LevelMap.viewWidth - 51, LevelMap.viewY, 50, 5, true, 20, 0xff0000, y + 101);
        DrawQueue.drawRect((byte) 1, LevelMap.viewX + LevelMap.viewWidth - 51, LevelMap.viewY, 50*hp / maxHp, 5, true, 20, 0xffff00, y + 101);
        DrawQueue.drawText((byte) 4, name, LevelMap.viewX + LevelMap.viewWidth,LevelMap.viewY + 6, Graphics.RIGHT | Graphics.TOP, 0xbfff6, y + 101);
    }

    /**
     * Expects at least six entries, read as x, y, type, maxHp, attack and defense. The type must
     * give a family from 0 to 4, because update, draw and loadFrameData index tables by type / 10.
     */
    public void loadConfig(short[] data) {
        x = data[0];
        y = data[1];
        type = (byte) data[2];
        maxHp = data[3];
        attack = data[4];
        defense = data[5];
        hp = maxHp;
        // Pixels moved per tick while walking in state 23, doubled for family 4's dash in state
        // 10.
        step = 3;
        state = 9;
        // Keeping nextState equal to state means the first update sees no pending change.
        nextState = state;
        facing = 3;
        // The command starts equal to facing, so the first update does not turn the soldier.
        command = facing;
        velocityX = 60;
        velocityY = 30;
        hurtTimer = 0;
        frameInterval = 0;
        // families 0, 2 and 4 have sprites drawn facing the other way
        if ((type / 10) == 0 || (type / 10) == 2 || (type / 10) == 4) {
            flipped = true;
        }
        // A type without a case here keeps whatever name was already set.
        switch(type) {
            case 0:
                name = "黄巾贼";
                break;
            case 1:
                name = "张宝";
                break;
            case 10:
                name = "近卫军";
                break;
            case 11:
                name = "董府亲兵";
                break;
            case 12:
                name = "李傕";
                break;
            case 13:
                name = "亲卫兵";
                break;
            case 20:
                name = "长枪兵";
                break;
            case 21:
                name = "长矛兵";
                break;
            case 22:
                name = "华雄";
                break;
            case 23:
                name = "御林军";
                break;
            case 31:
                name = "步兵大将";
                break;
            case 32:
                name = "步兵队长";
                break;
            case 33:
                name = "颜良";
                break;
            case 34:
                name = "文丑";
                break;
            case 40:
                name = "袁潭";
                break;
            case 41:
                name = "袁熙";
                break;
            case 42:
                name = "袁尚";
                break;
            case 43:
                name = "袁绍";
                break;
        }
    }

    /**
     * Only records the request; update swaps it in and resets frameInterval again at its next
     * call. The check compares against the running state, not a pending one, so asking for the
     * current state does nothing and its counter keeps climbing.
     */
    public void changeState(byte state) {
        if (this.state != state) {
            frameInterval = 0;
           nextState = state;
        }
    }

    /**
     * Takes effect at the next update, when command is copied into facing.
     */
    public void turn(byte direction) {
        command = direction;
    }

    /**
     * Called by move whenever the way ahead is blocked, dropping the requested direction in favour
     * of phase.
     */
    public void resetCommand() {
        command = phase;
    }

    /**
     * Moves by the given offset unless blocked, snapping against the blocking tile, then lets the
     * world separate the soldier from the player and clamps the result to the map. The command
     * direction is probed one step ahead first, so a blocked command is cancelled even when called
     * with (0, 0). Collision samples a 10-pixel band at the feet: for horizontal motion the
     * leading edge at y and at y - 10, for vertical motion the left and right edges at the band's
     * leading row.
     */
    public void move(int xOffset, int yOffset) {
        // Loads the hitbox and anchor for the frame update just chose, so the width used in the
        // probes and the final anchor both match this frame.
        loadFrameData(drawFrame);
        byte destX = 0, destY = 0;
        switch (command) {
            case 0:
                destX = step;
                destY = 0;
                break;
            case 1:
                destX = 0;
                destY = (byte) (-step);
                break;
            case 2:
                destX = (byte) (-step);
                destY = 0;
                break;
            case 3:
                destX = 0;
                destY = (byte) (step);
                break;
        }
        // A command with an x component is checked horizontally; the vertical probe runs only when
        // it has none.
        if (destX != 0) {
            if (!(game.scene.canEnemyEnter(x + (destX > 0 ? width : 0) + destX, y))
                    || !(game.scene.canEnemyEnter(x + (destX > 0 ? width : 0) + destX, y - 10))) {
                resetCommand();
            }
        }
        else {            
            if (destY != 0) {
                if (!(game.scene.canEnemyEnter(x, y + (destY < 0 ? -10 : 0) + destY))
                    || !(game.scene.canEnemyEnter(x + width, y + (destY < 0 ? -10 : 0) + destY))) {
                    resetCommand();
                }
            }
        }
        // aheadX is the leading edge after the move: the left edge for negative offsets, the right
        // edge (x + width) for positive ones. aheadY is the band top (y - 10) when going up and
        // the feet when going down.
        int aheadX = x + (xOffset > 0 ? width : 0) + xOffset, aheadY = y + (yOffset < 0 ? -10 : 0) + yOffset;
        if (xOffset < 0) {
            if (!(game.scene.canEnemyEnter(aheadX, y)))
            {
                // Blocked on the left: the left edge is snapped to the start of the tile after the
                // blocking one; with a tile width of 16 and aheadX 37, x becomes 37/16*16+16 = 48.
                x = (short) (aheadX / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth);
                resetCommand();
            }
            else if (!(game.scene.canEnemyEnter(aheadX, y - 10)))
            {
                x = (short) (aheadX / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth);
                resetCommand();
            }
            else {
                x += xOffset;
            }
        }
        else if (xOffset > 0) {
            if (!(game.scene.canEnemyEnter(aheadX, y)))
            {
                // Blocked on the right: the right edge is placed one pixel before the blocking
                // tile; with a tile width of 16, aheadX 37 and width 14, x becomes 32-14-1 = 17,
                // so x + width is 31.
                x = (short) (aheadX / LevelMap.tileWidth * LevelMap.tileWidth - width - 1);
                resetCommand();
            }
            else if (!(game.scene.canEnemyEnter(aheadX, y - 10)))
            {
                x = (short) (aheadX / LevelMap.tileWidth * LevelMap.tileWidth - width - 1);
                resetCommand();
            }
            else {
                x += xOffset;
            }
        }
        else {
            // Vertical motion is handled only when xOffset is 0, so a diagonal offset moves along
            // x alone.
            if (yOffset < 0) {
                if (!(game.scene.canEnemyEnter(x, aheadY)))
                {
                    // Blocked above: the band top (y - 10) is put at the start of the tile below
                    // the blocking one, hence the extra 10.
                    y = (short) (aheadY / LevelMap.tileHeight * LevelMap.tileHeight + LevelMap.tileHeight + 10);
                    resetCommand();
                }
                else if (!(game.scene.canEnemyEnter(x + width, aheadY)))
                {
                    y = (short) (aheadY / LevelMap.tileHeight * LevelMap.tileHeight + LevelMap.tileHeight + 10);
                    resetCommand();
                }
                else {
                    y += yOffset;
                }
            }
            else if (yOffset > 0) {
                if (!(game.scene.canEnemyEnter(x, aheadY)))
                {
                    // Blocked below: the feet end one pixel above the blocking tile's top edge.
                    y = (short) (aheadY / LevelMap.tileHeight * LevelMap.tileHeight - 1);
                    resetCommand();
                }
                else if (!(game.scene.canEnemyEnter(x + width, aheadY)))
                {
                    y = (short) (aheadY / LevelMap.tileHeight * LevelMap.tileHeight - 1);
                    resetCommand();
                }
                else {
                    y += yOffset;
                }
            }
        }
        // The offsets are narrowed to byte here, so they must stay within -128 to 127.
        game.resolveBlock(this, game.player, (byte) xOffset, (byte) yOffset);        
        // The clamps keep the hitbox on the map: x runs from 0 to mapCells[0]*16 - width, and y is
        // at least 10, so the band top y - 10 never goes below 0.
        x = (short) Math.max(0, x);
        x = (short) Math.min(x, game.scene.mapCells[0] * 16 - width);
        y = (short) Math.max(10, y);
        y = (short) Math.min(y, game.scene.mapCells[1] * 16 - 1);        
    }


    /**
     * Sets the family's fixed hitbox size, then reads the frame's anchor values: column 0 into
     * attackOffset, column 1 into reachX and column 3 into offsetAdjust. Column 2 is not read
     * here. frameIndex must be a valid row of the family's stateData.
     */
    public void loadFrameData(int frameIndex) {
        switch(type / 10) {
            case 0:
                width = 15;
                height = 30;
                break;
            case 1:
                width = 15;
                height = 32;
                break;
            case 2:
                width = 14;
                height = 32;
                break;
            case 3:
                width = 14;
                height = 31;
                break;
            case 4:
                width = 14;
                height = 31;
                break;
        }
        attackOffset = stateData[type / 10][frameIndex][0];
        reachX = stateData[type / 10][frameIndex][1];
        offsetAdjust = stateData[type / 10][frameIndex][3];
    }

    /**
     * Runs one tick; a soldier with hp at or below 0 is skipped entirely. Pending state and
     * command are applied first, so the switch below sees them. Each state branch picks drawFrame,
     * calls move (which loads that frame's data), sets the anchor from x and y, and advances
     * frameInterval toward the state's exit.
     */
    public void update() {
        if (hp <= 0) {
            return;
        }
        if (nextState != state) {
            frameInterval = 0;
            state = nextState;
        }
        if (command != facing) {
            facing = command;
        }
        // Reset each tick, so branches that add x with += and those that assign it with = give the
        // same anchor.
        drawOffsetX = 0;
        drawOffsetY = 0;
        int dx = 0, dy = 0;
        byte[] shakeX = null,shakeY = null;
        // Families 0, 1 and 3 share one state machine; 2 and 4 have their own.
        switch(type / 10) {
            case 0:
            case 1:
            case 3:
                // Types 33 and 34 use the simpler chase; other types in these families use the
                // full one.
                if (type != 33 && type != 34) {
                    game.updateChase(this, game.player);
                } else {
                    game.updateChaseSimple(this, game.player);
                }
                switch(state) {
                    // Standing: facings 0 and 2 share frame 6, and the mirroring at the end of
                    // update tells them apart. move(0, 0) still probes the command direction.
                    case 9:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                break;
                            case 1:
                                drawFrame = 3;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        break;
                    // Four-frame sequence indexed directly by frameInterval, so it depends on the
                    // counter starting at 0; once all 4 entries have been shown, state 16 follows.
                    case 10:
                        switch(facing) {
                            case 0:
                            case 2:
                                frameSequence = new byte[]{17, 19, 20, 18};
                                break;
                            case 1:
                                frameSequence = new byte[]{13, 15, 16, 14};
                                break;
                            case 3:
                                frameSequence = new byte[]{9, 11, 12, 10};
                                break;
                        }
                        drawFrame = frameSequence[frameInterval];
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval == frameSequence.length) {
                            changeState((byte) 16);
                        }
                        break;
                    // Two-tick shake: shakeX and shakeY are indexed by frameInterval, then the
                    // soldier returns to state 9. Facings 0 and 2 jog one pixel up, the others one
                    // pixel left.
                    case 14:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                shakeX = new byte[]{0, 0};
                                shakeY = new byte[]{-1, 0};
                                break;
                            case 1:
                                drawFrame = 3;
                                shakeX = new byte[]{-1, 0};
                                shakeY = new byte[]{0, 0};
                                break;
                            case 3:
                                shakeX = new byte[]{-1, 0};
                                shakeY = new byte[]{0, 0};
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX = x;
                        drawOffsetY = y;
                        drawOffsetX += shakeX[frameInterval];
                        drawOffsetY += shakeY[frameInterval];
                        frameInterval++;
                        if (frameInterval >= shakeX.length) {
                            changeState((byte) 9);
                        }
                        break;
                    // Holds the standing frame until frameInterval passes 10, i.e. 11 ticks after
                    // entry, then returns to state 9.
                    case 16:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                break;
                            case 1:
                                drawFrame = 3;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval > 10) {
                            changeState((byte) 9);
                        }
                        break;
                    // Standing pose for 16 ticks (frameInterval > 15), then state 9; draw shows
                    // the dizzy icon during this state.
                    case 19:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                break;
                            case 1:
                                drawFrame = 3;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval > 15) {
                            changeState((byte) 9);
                        }
                        break;
                    // Walk cycle: eight entries, each pose held two ticks, moving step pixels
                    // along facing. frameInterval wraps to 0 at 50 and restarts the sequence from
                    // its first entry.
                    case 23:
                        dx = 0;
                        dy = 0;
                        switch(facing) {
                            case 0:
                                frameSequence = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                dx = step;
                                dy = 0;
                                break;
                            case 1:
                                frameSequence = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                                dx = 0;
                                dy = (byte) -step;
                                break;
                            case 2:
                                frameSequence = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                dx = (byte) -step;
                                dy = 0;
                                break;
                            case 3:
                                frameSequence = new byte[]{1, 1, 0, 0, 2, 2, 0, 0};
                                dx = 0;
                                dy = step;
                                break;
                        }
                        // The modulo keeps the index inside the eight entries while the counter
                        // runs up to 49.
                        drawFrame = frameSequence[frameInterval % frameSequence.length];
                        move(dx, dy);
                        drawOffsetX = x;
                        drawOffsetY = y;
                        frameInterval++;
                        if (frameInterval >= 50) {
                            frameInterval = 0;
                        }
                        break;
                }
                break;
            // Family 2 reverses the usual choice: type 21 uses the simple chase, the others the
            // full one.
            case 2:
                if (type == 21) {
                    game.updateChaseSimple(this, game.player);
                } else {
                    game.updateChase(this, game.player);
                }
                switch(state) {
                    // State 9 shares the state 16 code; in state 9 the changeState(9) call is
                    // ignored because it matches the running state.
                    case 9:
                    case 16:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                break;
                            case 1:
                                drawFrame = 3;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval > 10) {
                            changeState((byte) 9);
                        }
                        break;
                    // Same timing as families 0, 1 and 3, with this family's frames.
                    case 10:
                        switch(facing) {
                            case 0:
                            case 2:
                                frameSequence = new byte[]{14, 13, 13, 13};
                                break;
                            case 1:
                                frameSequence = new byte[]{11, 12, 12, 12};
                                break;
                            case 3:
                                frameSequence = new byte[]{9, 10, 10, 10};
                                break;
                        }
                        drawFrame = frameSequence[frameInterval];
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval == frameSequence.length) {
                            changeState((byte) 16);
                        }
                        break;
                    case 14:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                shakeX = new byte[]{0, 0};
                                shakeY = new byte[]{-1, 0};
                                break;
                            case 1:
                                drawFrame = 3;
                                shakeX = new byte[]{-1, 0};
                                shakeY = new byte[]{0, 0};
                                break;
                            case 3:
                                shakeX = new byte[]{-1, 0};
                                shakeY = new byte[]{0, 0};
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX = x;
                        drawOffsetY = y;
                        drawOffsetX += shakeX[frameInterval];
                        drawOffsetY += shakeY[frameInterval];
                        frameInterval++;
                        if (frameInterval >= shakeX.length) {
                            changeState((byte) 9);
                        }
                        break;
                    case 19:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 6;
                                break;
                            case 1:
                                drawFrame = 3;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval > 15) {
                            changeState((byte) 9);
                        }
                        break;
                    case 23:
                        dx = 0;
                        dy = 0;
                        switch(facing) {
                            case 0:
                                frameSequence = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                dx = step;
                                dy = 0;
                                break;
                            case 1:
                                frameSequence = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                                dx = 0;
                                dy = (byte) -step;
                                break;
                            case 2:
                                frameSequence = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                dx = (byte) -step;
                                dy = 0;
                                break;
                            case 3:
                                frameSequence = new byte[]{1, 1, 0, 0, 2, 2, 0, 0};
                                dx = 0;
                                dy = step;
                                break;
                        }
                        drawFrame = frameSequence[frameInterval % frameSequence.length];
                        move(dx, dy);
                        drawOffsetX = x;
                        drawOffsetY = y;
                        frameInterval++;
                        if (frameInterval >= 50) {
                            frameInterval = 0;
                        }
                        break;
                }
                break;
            // Family 4 always uses the simple chase, and its states 14, 16 and 19 lead into
            // walking state 23 rather than 9. Its standing frames for facing 1 and for facings 0
            // and 2 are swapped compared with the other families.
            case 4:
                game.updateChaseSimple(this, game.player);
                switch(state) {
                    // Standing here does not advance frameInterval.
                    case 9:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 3;
                                break;
                            case 1:
                                drawFrame = 6;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        break;
                    // Dash: moves 2 * step per tick (6 pixels with the step of 3 set by
                    // loadConfig) along facing for 5 ticks, then state 16.
                    case 10:
                        dx = 0;
                        dy = 0;
                        switch(facing) {
                            case 0:
                                drawFrame = 10;
                                dx = (byte) (step * 2);
                                dy = 0;
                                break;
                            case 1:
                                drawFrame = 11;
                                dx = 0;
                                dy = (byte) (-step * 2);
                                break;
                            case 2:
                                drawFrame = 10;
                                dx = (byte) (-step * 2);
                                dy = 0;
                                break;
                            case 3:
                                drawFrame = 9;
                                dx = 0;
                                dy = (byte) (step * 2);
                                break;
                        }
                        move(dx, dy);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval == 5) {
                            changeState((byte) 16);
                        }
                        break;
                    case 14:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 3;
                                shakeX = new byte[]{0, 0};
                                shakeY = new byte[]{-1, 0};
                                break;
                            case 1:
                                drawFrame = 6;
                                shakeX = new byte[]{-1, 0};
                                shakeY = new byte[]{0, 0};
                                break;
                            case 3:
                                shakeX = new byte[]{-1, 0};
                                shakeY = new byte[]{0, 0};
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX = x;
                        drawOffsetY = y;
                        drawOffsetX += shakeX[frameInterval];
                        drawOffsetY += shakeY[frameInterval];
                        frameInterval++;
                        if (frameInterval >= shakeX.length) {
                            changeState((byte) 23);
                        }
                        break;
                    // Rests 21 ticks (frameInterval > 20) before walking again.
                    case 16:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 3;
                                break;
                            case 1:
                                drawFrame = 6;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval > 20) {
                            changeState((byte) 23);
                        }
                        break;
                    case 19:
                        switch(facing) {
                            case 0:
                            case 2:
                                drawFrame = 3;
                                break;
                            case 1:
                                drawFrame = 6;
                                break;
                            case 3:
                                drawFrame = 0;
                                break;
                        }
                        move(0, 0);
                        drawOffsetX += x;
                        drawOffsetY += y;
                        frameInterval++;
                        if (frameInterval > 15) {
                            changeState((byte) 23);
                        }
                        break;
                    // Walk cycle as in the other families, with this family's frames per facing.
                    case 23:
                        dx = 0;
                        dy = 0;
                        switch(facing) {
                            case 0:
                                frameSequence = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                                dx = step;
                                dy = 0;
                                break;
                            case 1:
                                frameSequence = new byte[]{7, 7, 6, 6, 8, 8, 6, 6};
                                dx = 0;
                                dy = (byte) -step;
                                break;
                            case 2:
                                frameSequence = new byte[]{4, 4, 3, 3, 5, 5, 3, 3};
                                dx = (byte) -step;
                                dy = 0;
                                break;
                            case 3:
                                frameSequence = new byte[]{1, 1, 0, 0, 2, 2, 0, 0};
                                dx = 0;
                                dy = step;
                                break;
                        }
                        drawFrame = frameSequence[frameInterval % frameSequence.length];
                        move(dx, dy);
                        drawOffsetX = x;
                        drawOffsetY = y;
                        frameInterval++;
                        if (frameInterval >= 50) {
                            frameInterval = 0;
                        }
                        break;
                }
                break;
        }
        // shift by the frame's anchor, mirrored depending on facing
        drawOffsetX += (!(flipped) ? (facing == 2 ? -reachX : -attackOffset) : (facing == 0 ? -reachX : -attackOffset));
        drawOffsetY += offsetAdjust;
    }

    /**
     * Queues one image per five-byte part of the current frame at the anchor update computed, so
     * update must run before draw. The health bar shows while hurtTimer is positive, and the
     * countdown comes before the hp check, so the bar keeps showing for its remaining draws after
     * death.
     */
    public void draw() {
        if(hurtTimer > 0) {
            drawStatus();
            hurtTimer--;
        }
        if (hp <= 0) {
            return;
        }
        // The icon sits two pixels left of x and a full height above the feet.
        if (state == 19)
            game.drawDizzyIcon(x - 2, y - height);
        byte[] sprite = drawData[type / 10][drawFrame];
        // each part is 5 bytes: image, x offset, y offset, mirrored x offset, transform
        for (int k = 0; k < sprite.length; k += 5) {
            // flip is the part's transform with bit 0 toggled; it is used on the mirrored side
            // (facing 0 when flipped, facing 2 otherwise), the same side that reads the x offset
            // from index 3 instead of index 1.
            byte flip = (byte)(sprite[k + 4] ^ 1);
            flip = (flipped ? (facing == 0 ? flip : sprite[k + 4]) : (facing == 2 ? flip : sprite[k + 4]));
            // The image id is 200 * (variant + 3) + the part's image byte; for type 22 and part
            // image 4 that is 200*5+4 = 1004.
            int w = DrawQueue.getMapImage(200 * ((type % 10) + 3) + sprite[k]).getWidth(), h = DrawQueue.getMapImage(200 * ((type % 10) + 3) + sprite[k]).getHeight();
            DrawQueue.addImageClip(200 * ((type % 10) + 3) + sprite[k],
                    drawOffsetX + sprite[k + (!(flipped) ? (facing == 2 ? 3 : 1) : (facing == 0 ? 3 : 1))],
                    drawOffsetY + sprite[k + 2],
                    0, 0, w, h, Graphics.LEFT | Graphics.BOTTOM, flip, y + 20);
        }
    }


    /**
     * Each hit deals at least 1: amount 10 against defense 12 gives max(-2, 1) = 1. hurtTimer 5
     * shows the health bar for the next five draw calls.
     */
    public void takeDamage(int amount, boolean heavy) {
        hurtTimer = 5;
        int actual = Math.max(amount - defense, 1);
        hp -= actual;
        if (hp <= 0) {
            game.addEffect(x - 5, y + 4, 6, 0, 0);
            // Experience equals the soldier's maxHp.
            game.player.addExperience(maxHp);
            // The shift makes nextInt non-negative, so % 5 yields 0 to 4: pickup kind 0 comes one
            // time in five, else kind 1, with value maxHp plus 0 to 4.
            game.addPickup(x, y, (((game.random.nextInt() >>> 1) % 5 == 0) ? 0 : 1), maxHp + ((game.random.nextInt() >>> 1) % 5));
            // For these types, column 7 of every exit row is set to 0; only the inner list also
            // calls advanceProgress, so types 33, 40 and 41 clear the exits without advancing.
            if (type == 1 || type == 12 || type == 22 || type == 33 || type == 34
                || type == 40 || type == 41 || type == 42 || type == 43) {
                for (int m = 0; m < game.scene.exits.length; m++) {
                    game.scene.exits[m][7] = 0;
                }
                if (type == 1 || type == 12 || type == 22 || type == 34 || type == 42 || type == 43)
                    game.advanceProgress();
            }
        }
        else {
            game.addEffect(x - 15, y - 10, 0, 0, 0);
            game.addEffect(x + 4, y - 10, 2, 0, actual);
            // A heavy hit enters state 19, which lasts 16 ticks with the dizzy icon; other hits
            // enter the two-tick shake of state 14.
            if (heavy)
                changeState((byte) 19);
            else changeState((byte) 14);
        }


    }
}
