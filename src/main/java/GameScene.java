/*
 * Runs a level from loading to play. loadStep builds the level over a series of calls, one step
 * per call, and sets up the shared GameScreen state: the player, counters, camera and panels.
 * runScript reads level script commands that move entities, show panels, set checkpoints and test
 * conditions. Each frame, onUpdate advances scripts, entities and the camera. drawHud paints the
 * sky, backdrop and world layers, and drawBackground paints the cursor, energy bar, item icons and
 * letterbox bars. Loading must get past step 7 before the prompt, cursor and player are used, and
 * onReset releases what loading acquired.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameScreen {

    /**
     * Created in loadStep step 7 only if null, so it survives later loads. onReset releases it and
     * sets it to null. drawHud paints it only while onScreen is true.
     */
    private static MovingEntity pushPrompt;
    /**
     * Every method that touches this field checks it for null. loadStep step 7 creates it, and
     * onReset sets it back to null. Its moveType holds the last direction code passed to
     * setCursorDirection.
     */
    private static MovingEntity cursor;
    /**
     * Set by script command 26 to the jump operand when the move type test holds, and to 0
     * otherwise. Command 6 and loadStep step 9 also clear it.
     */
    static int scriptInput;
    /**
     * Set by the constructor so that static loadStep can hand the screen object to
     * buildSpriteTable.
     */
    private static GameScene instance = null;
    /**
     * Sine in 10-degree steps scaled by 10000. The 46 entries span 0 to 450 degrees, so both
     * heading / 10 (0..36) and (450 - heading) / 10 (45 down to 9) stay in range for headings
     * 0..360. The second lookup gives the cosine, since sin(450 - h) equals cos h.
     */
    private static int[] sineTable = new int[]{
            0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000,
            9848, 9397, 8660, 7660, 6428, 5000, 3420, 1736, 1, -1736,
            -3420, -5000, -6428, -7660, -8660, -9397, -9848, -10000, -9848, -9397,
            -8660, -7660, -6428, -5000, -3420, -1736, 0, 1736, 3420, 5000,
            6428, 7660, 8660, 9397, 9848, 10000};

    /**
     * Lays out touch zones for the canvas size at construction. loadStep step 5 lays them out
     * again before each level loads.
     */
    public GameScene() {
        // loadStep step 6 passes this instance to buildSpriteTable.
        instance = this;
        layoutTouchZones(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Takes pixel coordinates and stores them in 16.16 fixed point by shifting left 16; for
     * example, x = 40 becomes 2621440. Setting onScreen makes drawHud paint and animate the prompt
     * from the next frame on.
     */
    public static void placePushPrompt(int id, int x, int y) {
        pushPrompt.setAction(0);
        pushPrompt.posX = x << 16;
        pushPrompt.posY = y << 16;
        pushPrompt.onScreen = true;
    }

    // Turns the actor's heading towards the target in steps and derives its velocity from the heading.
    public static void steerToward(MovingEntity actor, int targetX, int targetY, int step, int speed) {
        // Positions are 16.16 fixed point. dx and dy are longs, so the products with targetDx and
        // targetDy below are formed in 64 bits.
        long dx = targetX - actor.posX;
        long dy = targetY - actor.posY;
        // Scales the atan2 result by 360/256 into degrees and offsets it by -90. The next line
        // lifts negative values by 360 so targetHeading can be compared with heading.
        int angle = DrawUtil.atan2((int) (-dy >> 16), (int) (-dx >> 16)) * 360 / 256 - 90;
        int targetHeading = angle + (angle < 0 ? 360 : 0);
        int diff = Math.abs(actor.heading - targetHeading);
        // Only turns when targetHeading and heading differ by at least step on both sides of the
        // 0/360 seam, or when targetDx is still 0. Otherwise the current velocity is left as is.
        if (diff >= step && diff <= 360 - step || actor.targetDx == 0) {
            // Keeps the division in the projected calculation from dividing by zero when the
            // target is straight above or below.
            if (dx == 0L) {
                dx = 1L;
            }

            // Adds 20 for each axis where the current velocity points away from the target, so an
            // actor moving away swings round faster. Example: step 5 with both axes opposed gives
            // a turn of 45.
            int turn = step + (actor.targetDx * dx < 0L ? 20 : 0) + (actor.targetDy * dy < 0L ? 20 : 0);
            // Heading grows when targetDx*dy - targetDy*dx is positive. Dividing by dx turns that
            // test into projected compared with targetDy, and the comparison flips for negative dx
            // because dividing by a negative number reverses the inequality. Integer division
            // truncates projected first.
            long projected = dy * actor.targetDx / dx;
            long currentDy = actor.targetDy;
            if (dx > 0L) {
                if (projected > currentDy) {
                    actor.heading += turn;
                } else {
                    actor.heading -= turn;
                }
            } else if (projected < currentDy) {
                actor.heading += turn;
            } else {
                actor.heading -= turn;
            }

            // A single wrap brings heading back into 0..360. 360 itself is kept, which still
            // indexes 36 and 9. This holds while step + 40 stays below 360.
            actor.heading = actor.heading > 360 ? actor.heading - 360 : (actor.heading < 0 ? actor.heading + 360 : actor.heading);
            // x velocity is sin(heading) * speed * 36 / 10000, converted to 16.16 and divided by
            // 100. y is minus cos(heading), so heading 0 moves up the screen. Example: heading 90
            // and speed 100 give 3600 << 16 / 100 = 2359296, which is 36.0 in 16.16, and y = 0.
            actor.setVelocity((sineTable[actor.heading / 10] * speed * 36 / 10000 << 16) / 100,
                    (-1 * sineTable[(450 - actor.heading) / 10] * speed * 36 / 10000 << 16) / 100);
        }
    }

    /**
     * Does nothing before step 7 creates the cursor or after onReset clears it.
     */
    public static void setCursorVisible(boolean visible) {
        if (cursor != null) {
            cursor.sprite.visible = visible;
        }
    }

    /**
     * The clip is reset to the whole canvas first because drawBackground calls this last, after
     * narrowing the clip to the cooldown gauge. Without the reset, the bars would be cut to that
     * gauge.
     */
    public static void drawLetterbox(Painter painter) {
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // letterboxStep (+10 or -10, set by script command 27) is added every frame. letterboxHeight is the
        // bar height, kept within 0..50, and reaching either limit stops the motion and unlocks
        // the world. Example from 0 with +10: 10, 20, 30, 40, 50, then 60 clamps to 50 on the
        // sixth frame.
        GameScreen.letterboxHeight += GameScreen.letterboxStep;
        if (GameScreen.letterboxHeight > 50) {
            GameScreen.letterboxStep = 0;
            GameScreen.letterboxHeight = 50;
            World.setLocked(false);
        } else if (GameScreen.letterboxHeight < 0) {
            GameScreen.letterboxStep = 0;
            GameScreen.letterboxHeight = 0;
            World.setLocked(false);
        }

        // Draws a black bar of letterboxHeight pixels at the top and another at the bottom. When
        // the height is 0, neither bar is drawn.
        if (GameScreen.letterboxHeight > 0) {
            painter.setColor(0);
            painter.fillRect(0, 0, GameCanvas.screenWidth, GameScreen.letterboxHeight);
            painter.fillRect(0, GameCanvas.screenHeight - GameScreen.letterboxHeight, GameCanvas.screenWidth, GameScreen.letterboxHeight);
        }
    }

    /**
     * Event codes not listed here, and the fall-through from 7, change nothing.
     */
    public static void onEvent(int event, int amount) {
        switch (event) {
            case 1:
            case 2:
            case 3:
            case 8:
                // Slots 0 and 1 hold the counters from events 4 and 6. Collected items are
                // appended from nextKeySlot, which is reset to 2, so keyCollected.length - 2 items fit
                // between resets. The HUD and script condition 8 both scan from index 2.
                GameScreen.keyCollected[GameScreen.nextKeySlot++] = event;
                return;
            case 4:
                // Event 4 counts up event4Count and writes the new count both to slot 0, which
                // drawBackground prints as a number, and to levelStats[4]. For example, the third
                // event 4 stores 3 in both places.
                GameScreen.keyCollected[0] = GameScreen.levelStats[4] = ++GameScreen.event4Count;
                return;
            case 5:
                // Event 5 adds amount to the player's timer, or 25 when amount is 0 or negative,
                // then caps the timer at duration. Example: timer 90, duration 100, amount 0 gives
                // 115, which is capped to 100.
                if (amount > 0) {
                    GameScreen.player.timer = (short) (GameScreen.player.timer + amount);
                } else {
                    GameScreen.player.timer = (short) (GameScreen.player.timer + 25);
                }

                if (GameScreen.player.timer > GameScreen.player.duration) {
                    GameScreen.player.timer = GameScreen.player.duration;
                }

                return;
            case 6:
                // Event 6 only counts into slot 1 and does not touch levelStats.
                GameScreen.keyCollected[1] = ++GameScreen.event6Count;
                return;
            case 7:
                // Event 7 passes amount to tickTimer, or 15 when amount is 0 or negative.
                if (amount > 0) {
                    GameScreen.player.tickTimer(amount);
                } else {
                    GameScreen.player.tickTimer(15);
                }
            default:
        }
    }

    /**
     * Direction codes 2, 4, 8, 16, 32 and 128 pick animation frames 5, 1, 2, 3, 4 and 0. Any other
     * code except -1 shows frame 0, and its value is still stored as moveType. -1 only hides the
     * cursor and returns, so moveType keeps its previous value. onUpdate reads moveType 4 and 8 to
     * clamp the cursor.
     */
    public static void setCursorDirection(int direction) {
        if (cursor != null) {
            int frame = 0;
            switch (direction) {
                case -1:
                    setCursorVisible(false);
                    return;
                case 2:
                    frame = 5;
                    break;
                case 4:
                    frame = 1;
                    break;
                case 8:
                    frame = 2;
                    break;
                case 16:
                    frame = 3;
                    break;
                case 32:
                    frame = 4;
                    break;
                case 128:
                    frame = 0;
                    break;
                default:
                    break;
            }

            cursor.showAnim(frame);
            cursor.moveType = (byte) direction;
        }
    }

    // Runs one step of level loading per call.
    static final void loadStep() {
        // Set on every call and cleared only by step 12, so transitioning stays true across the
        // whole multi-call load.
        GameCanvas.transitioning = true;
        // levelLoadStep picks the step and is incremented after every call, so steps run in numeric
        // order, one per call. Values with no case (1, 2, above 12) pass without work. Steps 8, 9,
        // 11 and 12 use the player, which only step 7 assigns, from an entity whose actionState is 3
        // or 4.
        switch (GameCanvas.levelLoadStep) {
            // Step 0 sets gameState 4, stops all music and releases the menu images before
            // anything of the level is touched.
            case 0:
                GameScreen.gameState = 4;
                MusicManager.stopAll();
                MenuScreen.releaseMenuImages();
                break;
            // Step 3 drops the previous level: the old player's sprite, the scripts and all
            // entities. The null check lets the very first load pass through.
            case 3:
                if (GameScreen.player != null) {
                    GameScreen.player.releaseSprite();
                    GameScreen.player = null;
                }

                World.clearScripts();
                EntityManager.clearAll();
                break;
            case 4:
                // Runs between step 3 releasing the old level and step 5 loading the new one.
                Platform.gc();
                Platform.sleep(150);
                break;
            case 5:
                // Camera mode 0 is set before loading. Step 7 may raise it to 5 for a state 3
                // player.
                layoutTouchZones(GameCanvas.screenWidth, GameCanvas.screenHeight);
                World.cameraMode = 0;
                // A levelIndex past the end of levelTileLayer skips loading but still resets the
                // letterbox.
                if (GameScreen.levelIndex < GameScreen.levelTileLayer.length) {
                    World.loadLevel("/a", GameScreen.levelMainLayer[GameScreen.levelIndex], GameScreen.levelTileLayer[GameScreen.levelIndex], GameScreen.levelOverlayLayer[GameScreen.levelIndex]);
                }

                GameScreen.letterboxStep = 0;
                GameScreen.letterboxHeight = 0;
                break;
            case 6:
                buildSpriteTable(null, instance);
                break;
            case 7:
                // Both helpers are created once and kept across loads. onReset sets them to null
                // so that the next load recreates them.
                if (pushPrompt == null) {
                    pushPrompt = new MovingEntity((short) 0);
                    pushPrompt.createSprite();
                }

                if (cursor == null) {
                    cursor = new MovingEntity((short) 1);
                    cursor.createSprite();
                }

                // Each actor's entityId records its index in this entity array.
                MovingEntity[] actors = World.tileMap.entities;

                for (short index = 0; index < actors.length; ++index) {
                    MovingEntity actor = actors[index];
                    actor.entityId = index;
                    byte state = actor.actionState;
                    // State 3 makes the player with camera mode 5, a pending scroll and rocket
                    // shots, and places the camera so the player sits a quarter of the view width
                    // from its left edge. State 4 makes the player with lobbed shots and no
                    // pending scroll. Any other state goes to sortEntity. If several actors have
                    // state 3 or 4, the last one in the array becomes the player.
                    switch (state) {
                        case 3:
                            GameScreen.player = actor;
                            GameScreen.player.createSprite();
                            Sprite.acquire(3);
                            Sprite.acquire(8);
                            EntityManager.initRocketShots(16);
                            World.pendingScroll = 138782;
                            World.cameraMode = 5;
                            World.setPosition((GameScreen.player.posX >> 16) - GameScreen.viewWidth / 4, GameScreen.player.centerY());
                            break;
                        case 4:
                            GameScreen.player = actor;
                            GameScreen.player.createSprite();
                            Sprite.acquire(2);
                            EntityManager.initLobbedShots(3);
                            World.pendingScroll = 0;
                            break;
                        default:
                            EntityManager.sortEntity(actor, state);
                            break;
                    }

                    // Every actor, the player included, acquires the sprite for its typeId. After
                    // the loop, unloadUnused can release any sprite that no actor acquired.
                    Sprite.acquire(actor.typeId);
                }

                EntityManager.promoteWaiting();
                EntityManager.updateAll();
                Sprite.unloadUnused();
                break;
            case 8:
                // The background index, vertical offset, alignment and repeat flag all come from
                // per-level arrays indexed by levelIndex. drawHud later reads the alignment and
                // repeat flags through World.
                World.loadBackground(GameScreen.levelBgIndex[GameScreen.levelIndex], GameScreen.levelBgOffsetY[GameScreen.levelIndex], GameScreen.levelBgTopAligned[GameScreen.levelIndex], GameScreen.levelBgRepeat[GameScreen.levelIndex]);
                // The images loaded into slots 8..14 here are the ones onReset clears.
                if (GameScreen.player.actionState == 4) {
                    MenuScreen.loadImage(4, 8);
                    MenuScreen.loadImage(3, 10);
                    MenuScreen.loadImage(0, 9);
                    MenuScreen.loadImage(1, 11);
                    MenuScreen.loadImage(2, 12);
                } else if (GameScreen.player.actionState == 3) {
                    MenuScreen.loadImage(5, 8);
                    MenuScreen.loadImage(6, 13);
                    MenuScreen.loadImage(7, 14);
                }
                break;
            case 9:
                // Clears any jump left by command 26 in the previous level before the player gets
                // its first event.
                scriptInput = 0;
                GameScreen.player.handleEvent(0, World.tileMap);
                // -1 marks no checkpoint for respawnOrEnd. hidePushPrompt below needs the prompt
                // created in step 7.
                GameScreen.checkpointX = -1;
                GameScreen.checkpointY = -1;
                setCursorVisible(true);
                setCursorDirection(-1);
                hidePushPrompt();
                break;
            case 10:
                // Step 10 zeroes the per-level counters. nextKeySlot returns to 2 so that onEvent
                // appends items after the two counter slots, and both arrays are cleared to 0.
                GameScreen.timer = 0;
                GameScreen.lives = 0;
                GameScreen.hangTicks = 0;
                GameScreen.crouchTicks = 0;
                GameScreen.nextKeySlot = 2;
                GameScreen.event4Count = 0;
                GameScreen.event6Count = 0;
                GameScreen.healthLeft = 0;
                DrawUtil.fill(GameScreen.keyCollected, 0);
                DrawUtil.fill(GameScreen.levelStats, 0);
                break;
            case 11:
                // Step 11 runs one camera update for the player and recenters, so the first frame
                // starts already framed on the player.
                World.updateCamera(GameScreen.player, GameScreen.viewWidth, GameScreen.viewHeight);
                World.recenterCamera();
                break;
            case 12:
                // Step 12 ends the load: it sets phase and mode 3, clears transitioning and input,
                // and restarts scripts from the start script.
                GameCanvas.phase = 3;
                GameCanvas.mode = 3;
                GameCanvas.transitioning = false;
                GameScreen.resetInput();
                SoundManager.close();
                World.clearScripts();
                World.runStartScript();
                // If queued panel 0 shows, the level begins in state 3 with the player frozen
                // until onUpdate drains the queue. Otherwise it goes straight to state 1.
                // pausedGameState keeps whichever was chosen.
                if (SoundManager.showQueued((byte) 0)) {
                    GameScreen.gameState = 3;
                    GameScreen.player.active = false;
                } else {
                    GameScreen.gameState = 1;
                }

                GameScreen.pausedGameState = GameScreen.gameState;
                GameScreen.loadCurrentTrack();
                // viewWidth/viewHeight serve as the view size elsewhere (the drawHud clip). The
                // frame is laid out again when viewWidth no longer matches the canvas width.
                if (GameCanvas.screenWidth != GameScreen.viewWidth) {
                    GameScreen.updateFrame(GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                break;
            default:
                break;
        }

        // Advances even on steps that have no case, so callers only need to keep calling until the
        // step count passes 12.
        ++GameCanvas.levelLoadStep;
    }

    /**
     * A checkpoint counts only when both coordinates are above 0. The -1 set in step 9 fails this
     * test, and so does a checkpoint saved at pixel 0 on either axis. Without a checkpoint, level
     * type 8 switches to mode 5 and every other type to mode 3.
     */
    static final void respawnOrEnd() {
        if (GameScreen.checkpointX > 0 && GameScreen.checkpointY > 0) {
            // Respawning also resets every entity of type 7.
            GameScreen.player.resetPosition(GameScreen.checkpointX, GameScreen.checkpointY);
            EntityManager.resetByType(7);
        } else if (GameScreen.levelType[GameScreen.levelIndex] == 8) {
            GameScreen.setMode(5);
        } else {
            GameScreen.setMode(3);
        }

    }

    // Executes level script commands until the script has to wait or ends.
    static final void runScript() {
        // Each command reads its operands with readScriptByte in the order written. Java evaluates
        // call arguments left to right, so in calls such as startPan, setEntityMode, startFollow
        // and addLink the operands are consumed in argument order.
        while (World.tickScriptCounter() && !World.checkScriptEnd()) {
            switch (World.readScriptWord()) {
                case 0: {
                    short textId = World.readScriptByte();
                    short layout = World.readScriptByte();
                    short blocking = World.readScriptByte();
                    short icon = World.readScriptByte();
                    // A blocking panel sets gameState 2 and freezes the player. onUpdate sets
                    // gameState back to 1 and reactivates the player when SoundManager.tick
                    // reports the panel finished. A non-blocking panel leaves play running.
                    if (blocking == 1) {
                        GameScreen.gameState = 2;
                        GameScreen.player.active = false;
                        SoundManager.show(textId, layout, 66, icon);
                        GameScreen.resetInput();
                    } else {
                        SoundManager.show(textId, layout, -1, icon);
                    }
                    break;
                }
                case 1:
                    World.disableObject(World.readScriptByte());
                    break;
                case 3:
                    SoundManager.hideCurrent();
                    break;
                case 4: {
                    short shift = World.readScriptByte();
                    short textId = World.readScriptByte();
                    short layout = World.readScriptByte();
                    GameScreen.player.active = false;
                    // Freezes the player and shows the text with a key mask built from the first
                    // operand. Example: operand 3 gives the mask 8.
                    SoundManager.show(textId, layout, 1 << shift, -1);
                    break;
                }
                case 5:
                    GameScreen.player.active = false;
                    break;
                case 6:
                    GameScreen.player.active = true;
                    scriptInput = 0;
                    break;
                case 7:
                    World.startPan((int) World.readScriptByte(), (int) World.readScriptByte());
                    break;
                case 8:
                    World.startTransition(World.readScriptByte());
                    break;
                case 9:
                    EntityManager.setEntityMode(World.readScriptByte(), World.readScriptByte());
                    break;
                case 10: {
                    short condition = World.readScriptByte();
                    short entityId = World.readScriptByte();
                    short value = World.readScriptByte();
                    short skip = World.readScriptByte();
                    short fallback = World.readScriptByte();
                    // An id with no entity leaves matched false, so the script jumps to fallback
                    // exactly as if the test had failed.
                    boolean matched = false;
                    MovingEntity actor = EntityManager.getEntityById(entityId);
                    if (actor != null) {
                        switch (condition) {
                            case 0:
                                if (actor.sprite.visible == (value == 1)) {
                                    matched = true;
                                }
                                break;
                            case 1: {
                                int objectIndex = World.findObjectForScript(World.currentScript);
                                // The actor's tile column comes from its x in pixels, and its row
                                // from a point half the sprite height above posY. The test passes
                                // when the object at that tile is the one tied to the running
                                // script.
                                int column = (actor.posX >> 16) / World.tileMap.tileSize;
                                int row = ((actor.posY >> 16) - actor.sprite.getHeight() / 2) / World.tileMap.tileSize;
                                if (objectIndex == World.tileMap.findObjectAt(column, row)) {
                                    matched = true;
                                }
                                break;
                            }
                            case 2:
                                // Passes when the player is within the actor's right extent plus
                                // 36 pixels. Example: with getRight 20, a distance of 56 or less
                                // matches.
                                if (DrawUtil.distance(actor.posX >> 16, actor.posY >> 16, GameScreen.player.posX >> 16, GameScreen.player.posY >> 16) <= actor.sprite.getRight() + 36) {
                                    matched = true;
                                }
                                break;
                            case 3:
                                if (actor.sprite.getSequence() == value) {
                                    matched = true;
                                }
                                break;
                            case 4:
                                // Conditions 4 and 5 are opposites: 4 passes when moveType differs
                                // from value, and 5 passes when it equals value.
                                if (actor.moveType != value) {
                                    matched = true;
                                }
                                break;
                            case 5:
                                if (actor.moveType == value) {
                                    matched = true;
                                }
                                break;
                            case 6:
                                if (actor.sprite.flipped == GameScreen.player.sprite.flipped) {
                                    matched = true;
                                }
                                break;
                            case 7:
                                if (actor.facing == value) {
                                    matched = true;
                                }
                                break;
                            case 8:
                                // Like the HUD, this search starts at slot 2, past the two counter
                                // slots, and stops at the first slot equal to value.
                                for (int index = 2; index < GameScreen.keyCollected.length; index++) {
                                    if (GameScreen.keyCollected[index] == value) {
                                        matched = true;
                                        break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (!matched) {
                        World.resetScript(fallback);
                    } else if (skip > 0) {
                        World.advanceScript((short) -7, skip);
                    }
                    break;
                }
                case 11: {
                    short entityId = World.readScriptByte();
                    short tile = World.readScriptByte();
                    short flag = World.readScriptByte();
                    short speed = World.readScriptByte();
                    MovingEntity actor = EntityManager.getEntityById(entityId);
                    if (actor != null) {
                        // An actor in state 10 only records the waypoint and speed. Other actors
                        // start moving at once. A state 5 actor moving faster than 25 takes action
                        // 3, one faster than 5 takes action 2, and one at 5 or slower keeps its
                        // action.
                        if (actor.actionState == 10) {
                            actor.waypoint = tile;
                            actor.saveWaypoint = tile;
                            actor.speedPercent = speed;
                        } else {
                            actor.moveToWaypoint(tile, speed);
                            if (actor.actionState == 5) {
                                if (speed > 25) {
                                    actor.setAction(3);
                                } else if (speed > 5) {
                                    actor.setAction(2);
                                }
                            } else if (actor.actionState == 13) {
                                actor.setAction(2);
                            }
                        }

                        // Flag 1 stores the script link returned by setScriptLink in the actor's
                        // pendingAction.
                        if (flag == 1) {
                            actor.pendingAction = World.setScriptLink(true, (short) -1);
                        }
                    }
                    break;
                }
                case 12:
                    World.activateScript(World.readScriptByte());
                    break;
                case 13: {
                    short followerId = World.readScriptByte();
                    short leaderId = World.readScriptByte();
                    // This command and most commands after it use getEntityById's result directly.
                    // The script must therefore name ids of existing entities there.
                    EntityManager.getEntityById(followerId).attachTo(EntityManager.getEntityById(leaderId));
                    break;
                }
                case 14:
                    // The operand is read and ignored so that the read position stays on the next
                    // command.
                    World.readScriptByte();
                    GameScreen.setMode(2);
                    break;
                case 15: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    actor.sprite.visible = false;
                    actor.onScreen = false;
                    break;
                }
                case 16: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    actor.sprite.visible = true;
                    actor.onScreen = true;
                    break;
                }
                case 17: {
                    short entityId = World.readScriptByte();
                    short targetId = World.readScriptByte();
                    short value = World.readScriptByte();
                    // Only actors in state 5 or 6 receive the trigger, each through its own class.
                    // Actors in other states are left alone.
                    if (EntityManager.getEntityById(entityId).actionState == 5) {
                        ((EnemyAgent) EntityManager.getEntityById(entityId)).setTrigger(targetId, false, value);
                    } else if (EntityManager.getEntityById(entityId).actionState == 6) {
                        ((Player2) EntityManager.getEntityById(entityId)).setTrigger(targetId, false, value);
                    }
                    break;
                }
                case 18: {
                    short entityId = World.readScriptByte();
                    short moveType = World.readScriptByte();
                    short value = World.readScriptByte();
                    EntityManager.getEntityById(entityId).setMoveType(moveType, value);
                    break;
                }
                case 19:
                    World.readScriptByte();
                    // Stores the player's position in whole pixels, which respawnOrEnd tests and
                    // passes to resetPosition.
                    GameScreen.checkpointX = GameScreen.player.posX >> 16;
                    GameScreen.checkpointY = GameScreen.player.posY >> 16;
                    break;
                case 20: {
                    short amount = World.readScriptByte();
                    // Unlike event 5 in onEvent, an operand of 0 adds nothing here. The result is
                    // still capped at duration.
                    GameScreen.player.timer = (short) (GameScreen.player.timer + amount);
                    if (GameScreen.player.timer > GameScreen.player.duration) {
                        GameScreen.player.timer = GameScreen.player.duration;
                    }
                    break;
                }
                case 21: {
                    short entityId = World.readScriptByte();
                    short state = World.readScriptByte();
                    MovingEntity actor = EntityManager.getEntityById(entityId);
                    // Changing the state also clears leaderId. Only state 7 additionally sets
                    // alive.
                    actor.actionState = (byte) state;
                    actor.leaderId = -1;
                    switch (actor.actionState) {
                        case 7:
                            actor.alive = true;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 22:
                    // The first operand is skipped. The device vibrates for 100 only when the
                    // second operand is 1.
                    World.readScriptByte();
                    if (World.readScriptByte() == 1) {
                        GameScreen.vibrate(100);
                    }
                    break;
                case 23: {
                    short entityId = World.readScriptByte();
                    short value = World.readScriptByte();
                    MovingEntity actor = EntityManager.getEntityById(entityId);
                    ((Frog) GameScreen.player).landOn(actor, value);
                    break;
                }
                case 24:
                    ((Frog) GameScreen.player).finishLandOn();
                    break;
                case 25:
                    World.enableObject(World.readScriptByte());
                    break;
                case 26: {
                    short jump = World.readScriptByte();
                    boolean equal = World.readScriptByte() == 1;
                    short moveType = World.readScriptByte();
                    if (equal) {
                        if (moveType == GameScreen.player.moveType) {
                            // jump is stored only when the move type test holds; otherwise
                            // scriptInput is cleared to 0.
                            scriptInput = jump;
                            World.advanceScript((short) -5, (short) 1);
                        } else {
                            scriptInput = 0;
                        }
                    } else if (moveType != GameScreen.player.moveType) {
                        scriptInput = jump;
                        World.advanceScript((short) -5, (short) 1);
                    } else {
                        scriptInput = 0;
                    }
                    break;
                }
                case 27: {
                    boolean opening = World.readScriptByte() == 1;
                    World.setLocked(World.readScriptByte() == 1);
                    // The first operand selects +10 or -10 for letterboxStep. drawLetterbox then
                    // moves the bars 10 pixels per frame and unlocks the world when they stop.
                    GameScreen.letterboxStep = (opening ? 1 : -1) * 10;
                    break;
                }
                case 28: {
                    short entityId = World.readScriptByte();
                    short waypoint = World.readScriptByte();
                    EntityManager.getEntityById(entityId).linkedTile = waypoint;
                    break;
                }
                case 29: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    MovingEntity target = EntityManager.getEntityById(World.readScriptByte());
                    actor.posX = target.posX;
                    actor.posY = target.posY;
                    actor.leaderId = -1;
                    break;
                }
                case 30:
                    World.startFollow(World.readScriptByte(), World.readScriptByte());
                    break;
                case 31: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    byte flipped = (byte) World.readScriptByte();
                    actor.sprite.flipped = flipped;
                    break;
                }
                case 32:
                    // The last value packs two operands: the first is shifted left 12 and ORed
                    // with the second. Example: 2 and 5 give 8197.
                    EntityManager.addLink(World.readScriptByte(), World.readScriptByte(), World.readScriptByte(), World.readScriptByte(), World.readScriptByte(), World.readScriptByte(), World.readScriptByte() << 12 | World.readScriptByte());
                    break;
                case 33:
                    // inView becomes true when the operand is 0 and false for any other value.
                    EntityManager.getEntityById(World.readScriptByte()).inView = (byte) World.readScriptByte() == 0;
                    break;
                case 34:
                    ChaserAi.launchAt(EntityManager.getEntityById(World.readScriptByte()), World.readScriptByte(), World.readScriptByte());
                    break;
                case 35:
                    World.deactivateScript(World.readScriptByte());
                    break;
                case 36: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    ((Frog) GameScreen.player).landOn(actor, (short) -1);
                    break;
                }
                case 37: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    short target = World.readScriptByte();
                    // Waypoint coordinates are in pixels and are shifted into 16.16 to match posX
                    // and posY.
                    actor.posX = World.getWaypointX(target) << 16;
                    actor.posY = World.getWaypointY(target) << 16;
                    break;
                }
                case 38:
                    EntityManager.getEntityById(World.readScriptByte()).resetPosition(-99, -99);
                    break;
                case 39: {
                    MovingEntity actor = EntityManager.getEntityById(World.readScriptByte());
                    short variant = World.readScriptByte();
                    // The operand is narrowed to a byte. drawBackground reads a nonzero variant on
                    // a state 4 player to draw an extra HUD image.
                    actor.sprite.variant = (byte) variant;
                    break;
                }
                default:
                    break;
            }
        }

    }

    public static void hidePushPrompt() {
        // The prompt is created in loadStep step 7. Calling this earlier dereferences null, and the
        // same holds for placePushPrompt and drawHud.
        pushPrompt.sprite.visible = false;
        pushPrompt.onScreen = false;
    }

    @Override
    protected final void drawHud(Painter painter) {
        // The sky is two flat bands: the level's top color over the upper half of the screen and
        // its bottom color over the lower half.
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        painter.setColor(GameScreen.levelTopColor[GameScreen.levelIndex]);
        painter.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
        painter.setColor(GameScreen.levelBottomColor[GameScreen.levelIndex]);
        painter.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
        // In state 3, the opening panel queue, only the backdrop is drawn: a flat color when there
        // is no background image, otherwise the image centered at the top or in the middle of the
        // screen.
        if (GameScreen.gameState == 3) {
            if (World.background == null) {
                painter.setColor(15590866);
                painter.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                if (World.bgTopAligned) {
                    painter.drawImage(World.background, GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    painter.drawImage(World.background, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                int width = World.background.image.getWidth();
                // A non-repeating image narrower than the screen gets a copy on each side.
                // Example: screen 240 and image 200 put the center copy at 20..220, the left copy
                // ending at x 21 (one pixel of overlap) and the right copy starting at x 220.
                if (width < GameCanvas.screenWidth && !World.bgRepeat) {
                    if (World.bgTopAligned) {
                        painter.drawImage(World.background, (GameCanvas.screenWidth - width >> 1) + 1, 0, Graphics.TOP | Graphics.RIGHT);
                        painter.drawImage(World.background, GameCanvas.screenWidth + width >> 1, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        painter.drawImage(World.background, (GameCanvas.screenWidth - width >> 1) + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.RIGHT);
                        painter.drawImage(World.background, GameCanvas.screenWidth + width >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
            }
        } else {
            // Layers are drawn back to front: the background, the main layer, the tile map with
            // its entities and the player, the deferred entities, then the overlay map on top.
            World.drawBackground(painter);
            if (World.mainLayer != null) {
                World.mainLayer.drawMap(World.scrollX, World.scrollY);
            }

            if (World.tileMap != null) {
                World.tileMap.drawMap(World.scrollX, World.scrollY);
                EntityManager.renderAll(painter, World.scrollX, World.scrollY);
                // An enabled player is painted above the dynamic entities. A player that is not
                // enabled is painted beneath them.
                if (GameScreen.player.enabled) {
                    EntityManager.renderDynamic(painter, World.scrollX, World.scrollY);
                    GameScreen.player.paint(painter, World.scrollX, World.scrollY);
                } else {
                    GameScreen.player.paint(painter, World.scrollX, World.scrollY);
                    EntityManager.renderDynamic(painter, World.scrollX, World.scrollY);
                }

                // The tongue is drawn only for a state 4 player and only while it exists.
                if (GameScreen.player.actionState == 4 && Frog.tongue != null) {
                    Frog.tongue.paint(painter, World.scrollX, World.scrollY);
                }

                EntityManager.renderDeferred(painter, World.scrollX, World.scrollY);
            }

            if (World.overlayMap != null) {
                World.overlayMap.drawMap(World.scrollX, World.scrollY);
            }

            // The prompt is clipped to the view size, and its animation advances only while it is on
            // screen.
            painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            if (pushPrompt.onScreen) {
                pushPrompt.paint(painter, World.scrollX, World.scrollY);
                pushPrompt.sprite.advance();
            }
        }

    }

    @Override
    protected final void drawBackground(Painter painter) {
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The cursor is drawn at screen coordinates that onUpdate derives from the player and the
        // scroll position. The clip is reset afterwards for the HUD.
        if (cursor != null) {
            cursor.sprite.draw(cursor.posX, cursor.posY);
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // The energy bar is a 134-pixel dark frame, 4 pixels tall, at (46, 15). Its fill uses
        // three color rows of 1, 2 and 1 pixels, with a width from scaleByProgress(134).
        int barWidth = GameScreen.player.scaleByProgress(134);
        painter.setColor(5922928);
        painter.fillRect(46, 15, 134, 4);
        painter.setColor(15710393);
        painter.fillRect(46, 15, barWidth, 1);
        painter.setColor(13709106);
        painter.fillRect(46, 16, barWidth, 2);
        painter.setColor(10888488);
        painter.fillRect(46, 18, barWidth, 1);
        if (GameScreen.player.actionState == 4) {
            painter.drawImage(GameCanvas.tiles[8], 0, 5, Graphics.TOP | Graphics.LEFT);
            // The collected counter from slot 0 is shown only for level types other than 2, 4, 6,
            // 7 and 8.
            if (GameScreen.levelType[GameScreen.levelIndex] != 4 && GameScreen.levelType[GameScreen.levelIndex] != 6 && GameScreen.levelType[GameScreen.levelIndex] != 7 && GameScreen.levelType[GameScreen.levelIndex] != 2 && GameScreen.levelType[GameScreen.levelIndex] != 8) {
                DrawUtil.drawFrame(GameCanvas.tiles[11], 44, 27, 5, 1, 0, 0);
                DrawUtil.drawNumber(GameCanvas.tiles[12], GameScreen.keyCollected[0], 1, 57, 34, 0, false);
            }

            int iconX = 63;
            boolean hasSpecialKey = false;

            // Items 1 to 3 get one icon each, placed left to right from x 63 in 15-pixel steps;
            // for example, items 2 and 3 land at 63 and 78. Item 8 gets no icon here and only
            // marks the fixed slot used on level type 5.
            for (int index = 2; index < GameScreen.keyCollected.length; ++index) {
                if (GameScreen.keyCollected[index] == 1 || GameScreen.keyCollected[index] == 2 || GameScreen.keyCollected[index] == 3) {
                    DrawUtil.drawFrame(GameCanvas.tiles[11], iconX, 26, 5, 1, GameScreen.keyCollected[index], 0);
                    iconX += 15;
                } else if (GameScreen.keyCollected[index] == 8) {
                    hasSpecialKey = true;
                }
            }

            if (GameScreen.levelType[GameScreen.levelIndex] == 5) {
                painter.drawImage(GameCanvas.tiles[10], 96, 25, Graphics.TOP | Graphics.LEFT);
                if (hasSpecialKey) {
                    DrawUtil.drawFrame(GameCanvas.tiles[11], 96, 27, 5, 1, 4, 0);
                }
            }
        } else {
            painter.drawImage(GameCanvas.tiles[8], 0, 5, Graphics.TOP | Graphics.LEFT);
        }

        if (GameScreen.player.actionState == 4) {
            if (GameScreen.player.sprite.variant != 0) {
                painter.drawImage(GameCanvas.tiles[9], 1, 5, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // The clip shows the gauge in proportion to 13 - fireCooldown. Example: a 26-pixel
            // image with cooldown 6 shows 26 * 7 / 13 = 14 pixels, and cooldown 0 shows all of it.
            painter.setClip(35, 36, GameCanvas.tiles[13].image.getWidth() * (13 - Tank.fireCooldown) / 13, GameCanvas.tiles[13].image.getHeight());
            painter.drawImage(GameCanvas.tiles[13], 35, 36, Graphics.TOP | Graphics.LEFT);
        }

        if (GameScreen.player.actionState == 3) {
            Tank.drawMarkers(painter);
        }

        // The letterbox comes last so the bars cover the HUD beneath them.
        drawLetterbox(painter);
    }

    @Override
    public final void onReset() {
        // Undoes loading: it stops the letterbox, clears entities and the level, zeroes the item
        // counters, then releases the player, prompt and cursor.
        GameScreen.letterboxStep = 0;
        GameScreen.letterboxHeight = 0;
        EntityManager.clearAll();
        World.unloadLevel();
        GameScreen.nextKeySlot = 2;
        GameScreen.event4Count = 0;
        GameScreen.event6Count = 0;
        if (GameScreen.player != null) {
            GameScreen.player.releaseSprite();
            GameScreen.player = null;
        }

        if (pushPrompt != null) {
            pushPrompt.releaseSprite();
            pushPrompt = null;
        }

        if (cursor != null) {
            cursor.releaseSprite();
            cursor = null;
        }

        // Runs after the three releases so that sprites no longer in use can be dropped.
        Sprite.unloadUnused();
        OptionMenu.clearCache();
        MenuScreen.clearImage(8);
        MenuScreen.clearImage(9);
        MenuScreen.clearImage(10);
        MenuScreen.clearImage(11);
        MenuScreen.clearImage(12);
        MenuScreen.clearImage(13);
        MenuScreen.clearImage(14);
    }

    @Override
    protected final void onUpdate() {
        // A true result means the current panel finished. State 2 returns to play. State 3 shows
        // the next queued panel, or switches to mode modeAfterQueue, or returns to play. The early
        // returns skip reactivating the player.
        if (SoundManager.tick(GameScreen.lastKey)) {
            if (GameScreen.gameState == 2) {
                GameScreen.gameState = 1;
                GameScreen.resetInput();
            }

            if (GameScreen.gameState == 3) {
                GameScreen.resetInput();
                if (SoundManager.showQueued((byte) -1)) {
                    return;
                }

                if (SoundManager.modeAfterQueue != -1) {
                    GameScreen.setMode(SoundManager.modeAfterQueue);
                    return;
                }

                GameScreen.gameState = 1;
            }

            GameScreen.player.active = true;
        }

        // The world advances only while activeCloseKeys is -1, that is, while no panel blocks it.
        if (SoundManager.activeCloseKeys == -1) {
            // tickCount advances on every unblocked frame, while timer skips frames when paused is
            // set.
            GameScreen.tickCount++;
            if (!GameScreen.paused) {
                ++GameScreen.timer;
            }

            World.runActiveScripts();
            // Objects are triggered only when the player's state allows it: state 4 unless
            // moveType is 15, 16 or 20, and state 3 unless moveType is 4. The probe point is 18
            // pixels above the player's position.
            if (GameScreen.player.actionState == 4 && GameScreen.player.moveType != 15 && GameScreen.player.moveType != 20 && GameScreen.player.moveType != 16 || GameScreen.player.actionState == 3 && GameScreen.player.moveType != 4) {
                World.triggerObjectAt(GameScreen.lastKey, GameScreen.player.posX >> 16, (GameScreen.player.posY >> 16) - 18);
            }

            EntityManager.updateAllEntities(GameScreen.player);
            GameScreen.player.animate(GameScreen.pressedKeys | GameScreen.lastKey);
            World.updateCamera(GameScreen.player, GameScreen.viewWidth, GameScreen.viewHeight);
            // The cursor follows the player in screen coordinates. With moveType 4 its x is held
            // at 108 or more, and with moveType 8 at screenWidth - 108 or less.
            if (cursor != null) {
                cursor.posX = (GameScreen.player.posX >> 16) - World.scrollX;
                cursor.posY = GameScreen.player.centerY() - World.scrollY;
                if (cursor.posX < 108 && cursor.moveType == 4) {
                    cursor.posX = 108;
                } else if (cursor.posX > GameCanvas.screenWidth - 108 && cursor.moveType == 8) {
                    cursor.posX = GameCanvas.screenWidth - 108;
                }

                cursor.sprite.advance();
            }
        }

        // lastKey lasts one frame. pressedKeys is cleared only when touchState was 2, and
        // touchState is reset for the next frame.
        GameScreen.lastKey = 0;
        if (touchState == 2) {
            GameScreen.pressedKeys = 0;
        }

        touchState = 0;
    }
}
