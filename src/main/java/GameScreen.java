/*
 * Holds the level state shared by all game screens in static fields, turns key codes and screen
 * touches into a bitmask in pressedKeys, and reads per-level tables from a DataReader. Subclasses
 * fill in onUpdate, drawBackground, drawHud and onReset. isFinished runs the update and starts a
 * queued track, paint draws the portrait control strip and the touch buttons, and reset frees
 * sprite templates outside baseIds. Touch hit tests and the drawn buttons both use the centres
 * that layoutTouchZones stores in touchZones. pause sets keysBlocked, and after that pressKey
 * ignores all input.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shared game state lives in static fields, and per-level data is kept in parallel arrays indexed
 * by level number, all sized by levelCount in loadLevel.
 */
public abstract class GameScreen {

    /**
     * Set by pause and tryPause. While it is true, pressKey drops every key code.
     */
    static boolean keysBlocked;
    /**
     * Five slots. Cheat 69 fills slots 2, 3 and 4 with 1, 2 and 3.
     */
    public static int[] keyCollected;
    public static int[] levelStats;
    public static int[] itemCounts;
    public static int[] enemyData;
    public int touchState = 0; // set to 1 by a touch and to 2 when that touch ends
    public static boolean immortal;
    public static boolean wallsPassable;
    static int levelCount;
    /**
     * setMode reads player.timer, so this must be set before setMode or cheat 102 runs.
     */
    static MovingEntity player;
    static int gameState;
    /**
     * A nonzero value makes isFinished return true. resetCounters clears it to 0.
     */
    static int pendingMode;
    static int lives;
    static int hangTicks;
    static int timer;
    /**
     * While above zero, the touch buttons are not drawn, the pause codes do nothing, and touches
     * skip the zone hit test.
     */
    public static int letterboxHeight;
    static int crouchTicks;
    /**
     * OR of the keyToMask masks for every key pressed and not yet released.
     */
    static int pressedKeys;
    /**
     * Mask of the most recent press. releaseKey and resetInput clear it.
     */
    static int lastKey;
    static byte[] levelNameText;
    static short[] levelType;
    static short[] levelBgIndex;
    static short[] levelMainLayer;
    static short[] levelTileLayer;
    static short[] levelOverlayLayer;
    static short[] levelHintText;
    static short[] entityHeight;
    static int[] levelTopColor;
    static int[] levelBottomColor;
    static int[] levelBgOffsetY;
    static boolean[] levelBgTopAligned;
    static boolean[] levelBgRepeat;
    private static int[] entityParam;
    protected static int event4Count;
    /**
     * Copy of player.timer, taken at the start of setMode.
     */
    public static int healthLeft = 0;
    /**
     * Set by layoutTouchZones. In portrait it leaves out the 180-pixel control strip.
     */
    static int viewWidth;
    static int viewHeight;
    protected static int nextKeySlot;
    static int letterboxStep = 0;
    static int tickCount;
    static int pausedGameState;
    /**
     * Moves the 3x2 pad to the right edge and the single button to the left edge.
     */
    public static boolean mirrored;
    /**
     * One fourteenth of tile 16's width. Each touch zone spans one cell on each side of its
     * centre.
     */
    private static int cellWidth;
    private static int cellHeight;
    static int checkpointX;
    public static int checkpointY;
    private static int[] levelTrack;
    static int levelIndex;
    /**
     * Track queued by loadCurrentTrack. isFinished plays it once and then sets it to -1, meaning
     * nothing is queued.
     */
    private static int currentTrack;
    /**
     * Key code sent when zone i is hit. Its centre is touchZones[2i], touchZones[2i+1].
     */
    private static int[] touchZoneIds;
    /**
     * Frame drawn for each pad button. There are seven entries, so zone 7 (code 15) is drawn
     * apart, at touchZones[14..15].
     */
    private static int[] spriteOrder;
    private static int[] touchZones;
    /**
     * Sprite ids placed first in every sprite table and kept by reset.
     */
    private static final int[] baseIds;
    static boolean paused;
    protected static int event6Count;

    static {
        // filled here but never kept
        int[] ptrKeyVals = new int[8];
        ptrKeyVals[0] = 4;
        ptrKeyVals[1] = 16;
        ptrKeyVals[2] = 8;
        ptrKeyVals[3] = 2;
        ptrKeyVals[4] = 32;
        ptrKeyVals[5] = 20;
        ptrKeyVals[6] = 24;
        ptrKeyVals[7] = -1;
        // Codes go through keyToMask: for example 5 gives mask 4 and 16 gives mask 2. Code 15
        // pauses instead.
        touchZoneIds = new int[]{5, 3, 7, 16, 9, 2, 4, 15};
        spriteOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        // Two ints, x and y, per zone, so 8 zones need 16 entries.
        touchZones = new int[touchZoneIds.length << 1];
        keysBlocked = false;
        keyCollected = new int[5];
        levelStats = new int[8];
        itemCounts = new int[14];
        enemyData = new int[19];
        immortal = false;
        wallsPassable = false;
        // Ids 0 to 8, nine entries. buildSpriteTable and reset both depend on this list.
        baseIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        // filled here but never kept
        int[] colorTable = new int[14];
        colorTable[0] = 16169825;
        colorTable[1] = 16626010;
        colorTable[2] = 16426564;
        colorTable[3] = 15830813;
        colorTable[4] = 14908937;
        colorTable[5] = 14251781;
        colorTable[6] = 13529093;
        colorTable[7] = 13200901;
        colorTable[8] = 12281605;
        colorTable[9] = 11099653;
        colorTable[10] = 9983493;
        colorTable[11] = 8867333;
        colorTable[12] = 8013829;
        colorTable[13] = 7882501;
    }

    /**
     * Several codes share one mask: 3 and 17 both give 16. Some codes combine two bits: code 2
     * gives 20 (16|4), 4 gives 24, 8 gives 36 and 10 gives 40. Any other code gives 0, so pressing
     * it sets no bit but still clears lastKey.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case 2:
                return 20;
            case 3:
            case 17:
                return 16;
            case 4:
                return 24;
            case 5:
            case 19:
                return 4;
            case 6:
            case 16:
                return 2;
            case 7:
            case 20:
                return 8;
            case 8:
                return 36;
            case 9:
            case 18:
                return 32;
            case 10:
                return 40;
            case 14:
                return 64;
            default:
                return 0;
        }
    }

    public static void resetInput() {
        pressedKeys = 0;
        lastKey = 0;
    }

    /**
     * Clears lastKey even when the released mask is a different key's.
     */
    public static void releaseKey(int mask) {
        lastKey = 0;
        pressedKeys &= ~mask;
    }

    static final void layoutTouchZones(int screenW, int screenH) {
        viewWidth = screenW;
        viewHeight = screenH;
        // In portrait the bottom 180 pixels hold the control strip, so the height passed on as
        // viewHeight leaves them out.
        if (screenH > screenW) {
            viewHeight = screenH - 180;
        }

        // Each zone is 2 cells wide and 2 cells high around its centre. For example, if tile 16 is
        // 280 pixels wide, cellWidth is 20.
        cellWidth = GameCanvas.getTileWidth(16) / 14;
        cellHeight = GameCanvas.getTileHeight(16) / 2;
        // offset stays 0, so it adds nothing to any x below.
        int offset = 0;
        int quarterCell = cellWidth >> 2;
        // Pad rows sit at screenH-90 minus and plus one cellHeight. Rows use the full screenH, not
        // viewHeight. Left to right, the top row is zones 5, 1, 6 and the bottom row is zones 0,
        // 4, 2. With screenW 240 and cellWidth 20, the pad x values are 140, 180, 220 when
        // mirrored and 20, 60, 100 otherwise.
        if (mirrored) {
            touchZones[10] = screenW - 50 * cellWidth / 10 - offset;
            touchZones[11] = screenH - 90 - cellHeight;
            touchZones[2] = screenW - 30 * cellWidth / 10 - offset;
            touchZones[3] = screenH - 90 - cellHeight;
            touchZones[12] = screenW - 10 * cellWidth / 10 - offset;
            touchZones[13] = screenH - 90 - cellHeight;
            touchZones[0] = screenW - 50 * cellWidth / 10 - offset;
            touchZones[1] = screenH - 90 + cellHeight;
            touchZones[8] = screenW - 30 * cellWidth / 10 - offset;
            touchZones[9] = screenH - 90 + cellHeight;
            touchZones[4] = screenW - 10 * cellWidth / 10 - offset;
            touchZones[5] = screenH - 90 + cellHeight;
            touchZones[6] = cellWidth + quarterCell;
            touchZones[7] = screenH - 90 + cellHeight;
            // Zone 7 stays in the top-right corner in both layouts.
            touchZones[14] = screenW - cellWidth + 8;
            touchZones[15] = cellHeight;
        } else {
            touchZones[10] = 10 * cellWidth / 10 + offset;
            touchZones[11] = screenH - 90 - cellHeight;
            touchZones[2] = 30 * cellWidth / 10 + offset;
            touchZones[3] = screenH - 90 - cellHeight;
            touchZones[12] = 50 * cellWidth / 10 + offset;
            touchZones[13] = screenH - 90 - cellHeight;
            touchZones[0] = 10 * cellWidth / 10 + offset;
            touchZones[1] = screenH - 90 + cellHeight;
            touchZones[8] = 30 * cellWidth / 10 + offset;
            touchZones[9] = screenH - 90 + cellHeight;
            touchZones[4] = 50 * cellWidth / 10 + offset;
            touchZones[5] = screenH - 90 + cellHeight;
            // The single button, zone 3, is placed one and a quarter cells in from the right edge.
            touchZones[6] = screenW - cellWidth - quarterCell;
            touchZones[7] = screenH - 90 + cellHeight;
            touchZones[14] = screenW - cellWidth + 8;
            touchZones[15] = cellHeight;
        }
    }

    /**
     * The read order must match the level data: a skipped short, the level count, then fixed
     * fields and a tagged field list per level. All arrays are reallocated, so data from the
     * previous level is dropped.
     */
    public static void loadLevel(DataReader reader) {
        reader.readShort();
        levelCount = reader.readShort();
        levelHintText = new short[levelCount];
        levelBgIndex = new short[levelCount];
        levelMainLayer = new short[levelCount];
        levelTileLayer = new short[levelCount];
        levelOverlayLayer = new short[levelCount];
        entityHeight = new short[levelCount];
        levelNameText = new byte[levelCount];
        levelTrack = new int[levelCount];
        levelType = new short[levelCount];
        levelTopColor = new int[levelCount];
        levelBottomColor = new int[levelCount];
        levelBgOffsetY = new int[levelCount];
        levelBgTopAligned = new boolean[levelCount];
        levelBgRepeat = new boolean[levelCount];
        entityParam = new int[levelCount];

        // Every per-level field is read in this fixed order. A short or extra field shifts all
        // later reads.
        for (int index = 0; index < levelCount; ++index) {
            // Background and layers come from single signed bytes, so each lies in -128..127.
            levelBgIndex[index] = (short) reader.readByte();
            levelMainLayer[index] = (short) reader.readByte();
            levelTileLayer[index] = (short) reader.readByte();
            levelOverlayLayer[index] = (short) reader.readByte();
            entityHeight[index] = reader.readShort();
            levelNameText[index] = reader.readByte();
            levelHintText[index] = reader.readShort();
            levelTrack[index] = reader.readInt();
            levelType[index] = reader.readShort();
            // Optional fields are reset to 0 or false first, so any tag missing from this level's
            // list keeps that default instead of the previous level's value.
            levelTopColor[index] = 0;
            levelBottomColor[index] = 0;
            levelBgOffsetY[index] = 0;
            levelBgTopAligned[index] = false;
            levelBgRepeat[index] = false;
            entityParam[index] = 0;
            // Number of tagged fields that follow. The pre-decrement loop runs exactly that many
            // times, and none at all for zero or a negative count.
            int fieldCount = reader.readShort();

            while (--fieldCount >= 0) {
                // Each tag byte is followed by its payload. A tag outside 0 to 5 reads no payload,
                // so the next byte is taken as the next tag.
                switch (reader.readByte()) {
                    case 0:
                        // Tag 0 fills both colours. A later tag 1 in the same list can still
                        // override the bottom one.
                        levelTopColor[index] = reader.readInt();
                        levelBottomColor[index] = levelTopColor[index];
                        break;
                    case 1:
                        levelBottomColor[index] = reader.readInt();
                        break;
                    case 2:
                        levelBgOffsetY[index] = reader.readInt();
                        break;
                    case 3:
                        // Any flag byte from 0 to 127 reads as true, and any negative byte as
                        // false.
                        levelBgTopAligned[index] = reader.readByte() >= 0;
                        break;
                    case 4:
                        levelBgRepeat[index] = reader.readByte() >= 0;
                        break;
                    case 5:
                        entityParam[index] = reader.readInt();
                }
            }
        }

    }

    /**
     * The table holds the base ids first, then one type id per tile map entity when a scene is
     * given and a tile map is loaded. With 3 entities that makes 9 + 3 = 12 entries.
     */
    public static void buildSpriteTable(int[] ids, GameScene scene) {
        int pos = 0;
        int count = baseIds.length;
        // The same three checks guard both the count and the fill, so the table is always exactly
        // full.
        if (scene != null && World.tileMap != null && World.tileMap.entities != null) {
            count += World.tileMap.entities.length;
        }

        int[] table = new int[count];

        int i;
        for (i = 0; i < baseIds.length; ++i) {
            table[pos++] = baseIds[i];
        }

        if (scene != null && World.tileMap != null && World.tileMap.entities != null) {
            for (i = 0; i < World.tileMap.entities.length; ++i) {
                table[pos++] = World.tileMap.entities[i].typeId;
            }
        }

        GameCanvas.loadSpriteFrames(table);
    }

    /**
     * The subclass update runs first. While not paused, the queued track plays once and a
     * repaint is requested on every call. The result turns true once setMode stores a nonzero
     * pending mode.
     */
    public final boolean isFinished() {
        onUpdate();
        if (!paused) {
            // -1 means no track is queued. Clearing it after play keeps the track from restarting
            // on the next call.
            if (currentTrack != -1) {
                MusicManager.play(currentTrack);
                currentTrack = -1;
            }

            Platform.requestRepaint();
        }

        return pendingMode != 0;
    }

    public final void paint() {
        Painter painter = Platform.getRenderer();
        this.drawHud(painter);
        // Portrait only: the 180-pixel strip at the bottom shows tile 17 during live play and is
        // filled black otherwise.
        if (GameCanvas.screenWidth < GameCanvas.screenHeight) {
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // In state 3, which setMode sets while a panel is queued, the strip is not drawn over.
            if (gameState != 3) {
                if (!paused && letterboxHeight <= 0 && !SoundManager.isActive()) {
                    if (mirrored) {
                        int tileWidth = GameCanvas.getTileWidth(17);
                        int tileHeight = GameCanvas.getTileHeight(17);
                        painter.drawImageRegion(GameCanvas.tiles[17], 0, 0, tileWidth, tileHeight, 2, 0, GameCanvas.screenHeight - 180, Graphics.TOP | Graphics.LEFT);
                    } else {
                        painter.drawImage(GameCanvas.tiles[17], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 180, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    painter.setColor(0);
                    painter.fillRect(0, GameCanvas.screenHeight - 180, GameCanvas.screenWidth, 180);
                }
            }
        }

        if (!paused) {
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // If SoundManager.render returns true, it has drawn the frame itself, so the
            // background and buttons are skipped.
            if (!SoundManager.render(painter)) {
                this.drawBackground(painter);
                if (letterboxHeight <= 0) {
                    painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The pause button is drawn one cell up and to the left of the zone 7 centre,
                    // so it covers the same square that handlePointerTouch tests.
                    DrawUtil.drawFrame(GameCanvas.tiles[3], touchZones[14] - cellWidth, touchZones[15] - cellHeight, 6, 1, 1, 0);
                    // The seven pad buttons are drawn only in landscape.
                    if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
                        for (int i = 0; i < spriteOrder.length; ++i) {
                            DrawUtil.drawFrame(GameCanvas.tiles[16], touchZones[i << 1] - cellWidth, touchZones[(i << 1) + 1] - cellHeight, 7, 1, spriteOrder[i], 0);
                        }
                    }

                    return;
                }
            }
        }

    }

    static final void loadCurrentTrack() {
        // Indexed by levelIndex like every other table, so levelIndex must be below the last loaded
        // levelCount.
        currentTrack = levelTrack[levelIndex];
    }

    /**
     * Runs only when not yet paused and gameState is 1 or more. It also sets
     * keysBlocked, which blocks pressKey.
     */
    public static final boolean pause() {
        if (gameState >= 1 && !paused) {
            paused = true;
            keysBlocked = true;
            // Clears held bits, so no key stays pressed across the pause.
            resetInput();
            // Saves the state that was active when the pause began.
            pausedGameState = gameState;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same steps as pause, without reporting whether the pause took place.
     */
    protected static void tryPause() {
        if (gameState >= 1 && !paused) {
            paused = true;
            keysBlocked = true;
            resetInput();
            pausedGameState = gameState;
        }
    }

    /**
     * player must be set, since its timer is read first. Mode 2 with queued panel 1 accepted
     * switches to state 3 and disables the player instead of recording a pending mode.
     */
    public static void setMode(int mode) {
        healthLeft = player.timer;
        // Only mode 2 can be diverted, and only when showQueued(1) returns true.
        if (mode == 2 && SoundManager.showQueued((byte) 1)) {
            // Keeps the requested mode so it can be applied after the panel.
            SoundManager.modeAfterQueue = (byte) mode;
            gameState = 3;
            player.active = false;
            resetInput();
        } else {
            pendingMode = mode;
        }
    }

    public static void updateFrame(int width, int height) {
        // Layout and camera are updated only in active states, with a map loaded and the level
        // load step outside 0..11.
        if (gameState != 0 && gameState != 4 && World.tileMap != null && (GameCanvas.levelLoadStep < 0 || GameCanvas.levelLoadStep >= 12)) {
            // Must run before setViewport, because it computes the viewWidth and viewHeight passed
            // there.
            layoutTouchZones(width, height);
            World.setViewport(viewWidth, viewHeight);
            World.updateCamera(player, viewWidth, viewHeight);
            World.recenterCamera();
        }

        // Forwarded on every call, whatever the state or load step.
        SoundManager.setScreenWidth(width);
        // A size change also pauses the level if it is not paused yet.
        if (!paused) {
            pause();
        }

    }

    public static void resetCounters() {
        pendingMode = 0;
        tickCount = 0;
        timer = 0;
    }

    /**
     * Vibrates only when setting 0 equals 1.
     */
    public static void vibrate(int duration) {
        if (GameCanvas.getSetting(0) == 1) {
            Platform.vibrateDevice(duration);
        }

    }

    /**
     * Called at the start of each isFinished call, before the track and repaint steps.
     */
    protected void onUpdate() {
    }

    /**
     * Called by paint only while not paused and only when SoundManager.render returns false.
     */
    protected void drawBackground(Painter painter) {
    }

    /**
     * Called first in paint, before the control strip, so the strip draws over it.
     */
    protected void drawHud(Painter painter) {
    }

    /**
     * Called by reset after the sprite templates are freed.
     */
    public void onReset() {
    }

    /**
     * 68 and 70 toggle flags and show their new value. 69 fills key slots. 102 finishes through
     * setMode(2), which needs player. 119 ticks the timer by 999 on every active entity in action
     * state 13. Any other code does nothing.
     */
    public static void applyCheat(int code) {
        switch (code) {
            case 68:
                immortal = !immortal;
                GameCanvas.setStatusMessage(new StringBuffer().append("IMMORTALITY: ").append(immortal).toString());
                return;
            case 69:
                keyCollected[2] = 1;
                keyCollected[3] = 2;
                keyCollected[4] = 3;
                GameCanvas.setStatusMessage("ALL KEYS AVAILABLE");
                return;
            case 70:
                wallsPassable = !wallsPassable;
                GameCanvas.setStatusMessage(new StringBuffer().append("GO THROUGHT WALLS: ").append(wallsPassable).toString());
                return;
            case 102:
                setMode(2);
                return;
            case 119:
                for (int i = 0; i < EntityManager.activeCount; ++i) {
                    MovingEntity entity;
                    switch ((entity = EntityManager.getEntity(i)).actionState) {
                        case 13:
                            entity.tickTimer(999);
                            break;
                    }
                }

                GameCanvas.setStatusMessage("KILL THE BOSS");
        }
    }

    /**
     * Clears input and the paused flag. keysBlocked is left unchanged.
     */
    protected final void resetState() {
        resetInput();
        paused = false;
        int now = (int) Platform.currentTimeMillis();
    }

    /**
     * Codes 13 and 15 pause the level, and only with no letterbox and no active panel, instead of
     * setting a bit. While the player is in action state 4, codes 8 and 10 are ignored.
     */
    public final void pressKey(int keyCode) {
        // Once pause has set keysBlocked, every key is ignored here.
        if (!keysBlocked) {
            if (keyCode != 15 && keyCode != 13) {
                // A key is taken unless a player exists, is in action state 4, and the code is 8
                // or 10.
                if (player == null || player.actionState != 4 || keyCode != 8 && keyCode != 10) {
                    int mask = keyToMask(keyCode);
                    // lastKey is replaced by this press, while pressedKeys keeps the earlier bits.
                    lastKey = mask;
                    pressedKeys |= mask;
                }
            } else if (letterboxHeight <= 0 && !SoundManager.isActive()) {
                pause();
            }
        }

    }

    /**
     * Clears every bit of this code's mask. Releasing code 2 (mask 20) also drops bits 16 and 4
     * held by codes 3 or 5.
     */
    public final void releaseKeyCode(int keyCode) {
        int mask = keyToMask(keyCode);
        pressedKeys &= ~mask;
    }

    /**
     * Counts pointerHeld calls since the last touch start or end.
     */
    private int touchCount = 0;

    public final void pointerHeld(int x, int y) {
        touchCount++;
        // handlePointerTouch resets touchCount to 0, so a steady hold repeats the touch on every
        // seventh call.
        if (touchCount >= 7) {
            // after a long enough hold the pointer is handled as a new touch
            pressedKeys = 0;
            handlePointerTouch(x, y);
        }
    }

    public final void endTouch() {
        // touchState is 0 only if handlePointerTouch has never run, so keys are cleared at once.
        // Otherwise the end is only marked with 2.
        if (touchState == 0) {
            pressedKeys = 0;
        } else {
            touchState = 2;
        }
        touchCount = 0;
    }

    public final void reset() {
        // State 0 makes updateFrame skip layout and camera work.
        gameState = 0;

        for (int i = 0; i < Sprite.templates.length; ++i) {
            boolean found = false;

            // Checks the index against each base id. With baseIds 0 to 8, templates 0 to 8 are
            // kept and every higher index is released.
            for (int j = 0; j < baseIds.length; ++j) {
                if (i == baseIds[j]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                Sprite.release(i);
            }
        }

        this.onReset();
    }

    public final void handlePointerTouch(int x, int y) {
        touchState = 1;
        touchCount = 0;
        if (!SoundManager.isActive() && letterboxHeight <= 0) {
            // Bounds are inclusive and the first matching zone in touchZoneIds order wins. For
            // example, with cellWidth 20 a zone centred at x 60 covers x 40 to 80.
            for (int i = 0; i < touchZoneIds.length; i++) {
                int zx = touchZones[i << 1] - cellWidth;
                int zy = touchZones[(i << 1) + 1] - cellHeight;
                if (x >= zx && x <= zx + (cellWidth << 1)
                        && y >= zy && y <= zy + (cellHeight << 1)) {
                    pressKey(touchZoneIds[i]);
                    return;
                }
            }
        } else if (y >= GameCanvas.screenHeight - 90) {
            if (x <= GameCanvas.screenWidth * 3 / 4) {
                if (x < GameCanvas.screenWidth / 4) {
                    pressKey(14);
                    return;
                }
                if (SoundManager.isActive()) {
                    if (x < GameCanvas.screenWidth / 2) {
                        pressKey(17);
                        return;
                    }
                    if (x > GameCanvas.screenWidth / 2) {
                        pressKey(18);
                        return;
                    }
                }
            }
        }
    }
}
