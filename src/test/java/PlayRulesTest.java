/*
 * Checks the rules under play on level 0's map in four ordered steps. a covers collision and
 * object lookup on freshly loaded maps. b runs script rows through the run helper. c calls
 * respawnOrEnd with set checkpoints. d covers the score rules through the summary of a level
 * played via Emulator. b and c set GameScreen and World statics by hand and clear them in finally,
 * so d starts without them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that play rests on, on level 0's map /a0 (36 px cells, ground top y 360, pit at
 * columns 2-3, ladder at column 17, exit object 0 at cells 36-37 x 8-9): tile-flag collision,
 * script operands, the checkpoint restart, and the score and best-score rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {

    /**
     * Flag masks for flagsAt and scanTiles, and the fire key code.
     */
    private static final int SOLID = 0xF0000, LADDER = 0x800000, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    private static TileMap map() {
        // "/a" with index 0 loads /a0. Each call loads the map again, so b finds object 0 enabled
        // even though a disabled it.
        TileMap map = TileMap.load("/a", 0);
        map.setViewport(240, 140, 1, 1);
        return map;
    }

    @Test
    public void a_tileFlagsDecideGroundLadderAndTheMapEdge() {
        TileMap map = map();
        // 40 cells of 36 px give 1440 pixels.
        assertEquals(1440, map.pixelWidth);
        // y 361 is the first row below the ground top at 360. x 180 is the start, x 100 falls in
        // pit column 2, and x 1440 is just past the right edge.
        assertNotEquals("ground under the start", 0, map.flagsAt(180, 361, SOLID));
        assertEquals("air above it", 0, map.flagsAt(180, 359, SOLID));
        assertEquals("the pit", 0, map.flagsAt(100, 361, SOLID));
        assertEquals("outside the map", 0, map.flagsAt(1440, 361, SOLID));
        // x 630 falls in column 17, the ladder, which carries the ladder flag but not the solid
        // flags.
        assertNotEquals("the ladder", 0, map.flagsAt(630, 300, LADDER));
        assertEquals("a ladder is not a wall", 0, map.flagsAt(630, 300, SOLID));
        // The ledge spans cells 12-14 of row 8: forward scans stop at its first cell, backward at its last.
        assertNotEquals(0, map.scanTiles(400, 290, 560, 300, true, SOLID));
        // The box from 400 to 560 and 290 to 300 covers columns 11-15 of row 8. The cell that
        // stopped the scan is left in the static hitX and hitY.
        assertEquals(12, TileMap.hitX);
        assertEquals(8, TileMap.hitY);
        map.scanTiles(400, 290, 560, 300, false, SOLID);
        assertEquals(14, TileMap.hitX);
        // A box starting at x -1 reaches outside the map, which gives -1 rather than 0.
        assertEquals("a box leaving the map", -1, map.scanTiles(-1, 290, 40, 300, true, SOLID));
        // findObjectAt takes cell coordinates, and cell 37, 9 lies in object 0. A disabled object
        // is not found.
        assertEquals("the exit object", 0, map.findObjectAt(37, 9));
        map.setObjectEnabled(0, false);
        assertEquals("a disabled object", -1, map.findObjectAt(37, 9));
    }

    @Test
    public void b_scriptRowsReadExactlyTheirOperandsAndWaitTheirDelay() {
        World.tileMap = map();
        // A plain MovingEntity at pixel 500, 360 with timer 100 of 200 becomes the player that the
        // commands act on.
        MovingEntity player = new MovingEntity((short) 0);
        player.createSprite();
        player.posX = 500 << 16;
        player.posY = 360 << 16;
        player.duration = 200;
        player.timer = 100;
        GameScreen.player = player;
        try {
            // op 22 (vibrate) takes 2 operands, op 20 (heal) 1, op 19 (checkpoint) 1.
            run(new short[]{1, 22, 0, 5, 0, 20, 0, 30, 19, 0, 0});
            // The row is read as: pass limit 1, then opcode, delay word and operands for each
            // command. The heal gives 100 + 30 = 130, and the checkpoint takes the player's pixel
            // position.
            assertEquals(130, player.timer);
            assertEquals(500, GameScreen.checkpointX);
            assertEquals(360, GameScreen.checkpointY);
            // Healing stops at the full timer; a pass limit of 2 runs the row twice.
            run(new short[]{2, 20, 0, 50});
            // 130 + 50 on two passes stops at 200. From 100, two passes of +10 give 120.
            assertEquals(200, player.timer);
            player.timer = 100;
            run(new short[]{2, 20, 0, 10});
            assertEquals(120, player.timer);
            // The word after an opcode delays the next command: 2 runs it on the second frame after.
            player.timer = 100;
            run(new short[]{1, 19, 2, 0, 20, 0, 10});
            assertEquals(100, player.timer);
            // With a delay of 2, the heal does not run on the next frame and runs on the second.
            World.runActiveScripts();
            assertEquals(100, player.timer);
            World.runActiveScripts();
            assertEquals(110, player.timer);
            // op 1 disables a trigger object, op 25 enables it again; op 14 wins.
            run(new short[]{1, 1, 0, 0});
            assertEquals(-1, World.tileMap.findObjectAt(37, 9));
            run(new short[]{1, 25, 0, 0, 14, 0, 0});
            assertEquals(0, World.tileMap.findObjectAt(37, 9));
            assertEquals(2, GameScreen.pendingMode);
        } finally {
            // The statics are cleared even when an assert fails, so d starts with no leftover
            // player, map or pending mode.
            GameScreen.pendingMode = 0;
            GameScreen.player = null;
            World.tileMap = null;
        }
    }

    @Test
    public void c_deathRestartsAtTheCheckpointOrEndsTheLevel() {
        MovingEntity player = new MovingEntity((short) 0);
        player.createSprite();
        player.duration = 200;
        // A timer of -1 is a dead player for respawnOrEnd.
        player.timer = -1;
        GameScreen.player = player;
        short type = GameScreen.levelType[0];
        GameScreen.levelIndex = 0;
        try {
            // A checkpoint at 150, 300 puts the player there with the timer back at duration and
            // no pending mode.
            GameScreen.checkpointX = 150;
            GameScreen.checkpointY = 300;
            GameScene.respawnOrEnd();
            assertEquals(150, player.posX >> 16);
            assertEquals(300, player.posY >> 16);
            assertEquals("full health again", 200, player.timer);
            assertEquals(0, GameScreen.pendingMode);
            GameScreen.checkpointX = 0;
            GameScene.respawnOrEnd();
            assertEquals("0 is no checkpoint: the retry prompt", 3, GameScreen.pendingMode);
            GameScreen.checkpointX = -1;
            GameScreen.levelType[0] = 8;
            GameScene.respawnOrEnd();
            assertEquals("a bonus level (type 8) just ends", 5, GameScreen.pendingMode);
        } finally {
            GameScreen.levelType[0] = type;
            GameScreen.pendingMode = 0;
            GameScreen.player = null;
        }
    }

    @Test
    public void d_scoreIsFlooredAtZeroAndTheBestScoreOnlyRises() {
        Emulator.playToLevel();
        GameScreen.enemyData[0] = 50000;
        // Stat 7 at 9 should push the raw score below zero, which the summary shows as 0. The
        // trailing space in ": 0 " makes the match exact.
        GameScreen.levelStats[7] = 9;
        // setMode(2) ends the level as a win, the same mode op 14 sets.
        GameScreen.setMode(2);
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.items().contains(GameCanvas.texts[107]), 5000));
        assertTrue("floored", Emulator.items().contains(GameCanvas.texts[111] + ": 0 "));
        assertEquals("not lowered", 50000, GameScreen.enemyData[0]);
        Emulator.key(FIRE);
        // FIRE on the summary starts level 1, whose stats are then set and scored.
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 3 && GameScreen.levelIndex == 1 && GameScreen.player != null, 20000));
        // 2 agents beaten (2000 + 500 per plain one), 1 of them by grabbing (1000), 1 alarm (-2000).
        int[] flags = {0, 2, 1, 0, 0, 1, 0, 0};
        System.arraycopy(flags, 0, GameScreen.levelStats, 0, flags.length);
        GameScreen.setMode(2);
        int score = 1500 + (GameCanvas.getSetting(4) == 1 ? 20000 : 0);
        assertTrue(Emulator.waitFor(() -> Emulator.items().contains(GameCanvas.texts[111] + ": " + score + " "), 5000));
        // The new score is above level 1's stored best, so enemyData[1] takes it.
        assertEquals("raised", score, GameScreen.enemyData[1]);
    }

    /** Runs one script row (stored words, after the 4 state words) as World does for a trigger. */
    private static void run(short[] words) {
        // The four state words stay zero. activateScript runs row 0 of the map's scripts, and
        // delay-0 commands take effect at once, as the checks after each call show.
        short[] row = new short[4 + words.length];
        System.arraycopy(words, 0, row, 4, words.length);
        World.tileMap.scripts = new short[][]{row};
        World.activateScript(0);
    }
}
