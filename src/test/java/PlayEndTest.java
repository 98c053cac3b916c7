/*
 * Plays level 0 to its end with real keys, then works through the menus the result opens. The
 * tests run in name order because each starts where the previous one left the game. a wins the
 * level and checks the summary, the best score and record 0. b starts level 1 from the summary. c
 * quits to the main menu and visits the Play submenu. d starts a new game and checks that the
 * saved progress is reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 played through with the keys (pickup, the agent's struggle, the exit), the summary and
 * the saved progress, then the Play submenu that progress brings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayEndTest {

    private static final int DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startLevelZero() throws Exception {
        Emulator.toMainMenu();
        Emulator.playToLevel();
    }

    @Test
    public void a_walkingRightFightsTheAgentAndReachesTheExit() throws IOException {
        // The last EnemyAgent in the entity list is kept so the test can later check that it was
        // beaten.
        MovingEntity agent = null;
        for (MovingEntity e : World.tileMap.entities) {
            if (e instanceof EnemyAgent) {
                agent = e;
            }
        }
        int health = GameScreen.player.duration;
        // The loop has 30 s. It also stops once gameState leaves 1 or the game leaves phase 3.
        long end = System.currentTimeMillis() + 30000;
        boolean held = false;
        boolean wrongKeyGiven = false;
        // Holds right; while the agent holds the frog in a struggle (moveType 15), answers the first
        // prompt with down (never asked in the first round, so it costs the frog 15), then fire.
        while (GameScreen.gameState == 1 && GameCanvas.phase == 3 && System.currentTimeMillis() < end) {
            if (GameScreen.player.moveType == 15) {
                if (held) {
                    // Right is let go for the length of the struggle and held again once it ends.
                    Emulator.release(RIGHT);
                    held = false;
                }
                // A prompt is open while the frog's countdown (priority) is above 6.
                if (GameScreen.player.priority > 6) {
                    Emulator.key(wrongKeyGiven ? FIRE : DOWN);
                    wrongKeyGiven = true;
                }
            } else if (!held) {
                Emulator.hold(RIGHT);
                held = true;
            }
            Emulator.sleep(50);
        }
        // The key is released here if the loop ended while right was still held, so it does not
        // stay down for the later tests.
        if (held) {
            Emulator.release(RIGHT);
        }
        assertEquals("the win popup holds the level (state 3)", 3, GameScreen.gameState);
        assertTrue("the agent was beaten", agent.timer <= 0);
        assertEquals(1, GameScreen.levelStats[1]);
        assertEquals("the collectible", 1, GameScreen.levelStats[4]);
        assertTrue("the agent hurt the frog", GameScreen.player.timer < health);
        Emulator.key(FIRE);
        // FIRE closes the win popup. The summary's items then begin with texts 112 and 107.
        assertTrue(Emulator.waitFor(() -> Emulator.items().startsWith(GameCanvas.texts[112] + " " + GameCanvas.texts[107]), 5000));
        // 1 agent beaten (1000 + 500) and 1 collectible (10000); setting 4 = 1 adds 20000.
        int score = 11500 + (GameCanvas.getSetting(4) == 1 ? 20000 : 0);
        assertTrue(Emulator.items(), Emulator.items().contains(GameCanvas.texts[111] + ": " + score));
        // The best score for level 0 is kept in enemyData[0], set here by this first win.
        assertEquals("best score", score, GameScreen.enemyData[0]);
        // Record 0 holds the settings bytes and one more byte before the unlocked level, which is
        // an int. Skipping settings.length + 1 bytes therefore lands on it.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord(0)));
        saved.skipBytes(GameCanvas.settings.length + 1);
        assertEquals("the unlocked level is saved", 1, saved.readInt());
    }

    @Test
    public void b_theSummaryCommandStartsTheUnlockedLevel() {
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 3 && GameScreen.levelIndex == 1 && GameScreen.player != null, 20000));
    }

    @Test
    public void c_withProgressPlayOffersContinueNewGameLevelsAndStatistics() {
        // The right soft key pauses. Item 22 asks for confirmation with text 97, and the left soft
        // key accepts.
        Emulator.key(RIGHT_SOFT);
        Emulator.waitFor(() -> Emulator.screen() == GameCanvas.pauseScreen, 2000);
        Emulator.select(22);
        assertTrue(Emulator.waitFor(() -> GameCanvas.texts[97].equals(Emulator.items()), 2000));
        Emulator.key(LEFT_SOFT);
        assertTrue("quit to the main menu", Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000));
        assertEquals(0, GameScreen.gameState);
        // With progress saved, Play (item 2) opens the submenu with items 14, 15, 16 and 3 instead
        // of loading a level at once.
        Emulator.select(2);
        assertTrue(Emulator.waitFor(() -> "14 15 16 3".equals(Emulator.items()), 2000));
        // Item 16 lists the levels, at least 0 and 1, and the right soft key returns from it.
        Emulator.select(16);
        assertTrue("levels 0..1", Emulator.waitFor(() -> Emulator.screen().items.size() >= 2
                && Emulator.items().contains(GameCanvas.texts[113]), 2000));
        Emulator.key(RIGHT_SOFT);
        Emulator.waitFor(() -> "14 15 16 3".equals(Emulator.items()), 2000);
        // Item 3, the statistics, shows 11500, the score from the first test.
        Emulator.select(3);
        assertTrue("statistics", Emulator.waitFor(() -> Emulator.items().contains(GameCanvas.texts[110])
                && Emulator.items().contains("11500"), 2000));
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> "14 15 16 3".equals(Emulator.items()), 2000));
    }

    @Test
    public void d_newGameAsksThenResetsProgressSavesAndStartsLevelZero() throws IOException {
        // Item 15 asks first with text 99. Accepting starts level 0 and saves the progress as 0.
        Emulator.select(15);
        assertTrue(Emulator.waitFor(() -> GameCanvas.texts[99].equals(Emulator.items()), 2000));
        Emulator.key(LEFT_SOFT);
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 3 && GameScreen.levelIndex == 0 && GameScreen.player != null, 20000));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord(0)));
        saved.skipBytes(GameCanvas.settings.length + 1);
        assertEquals("progress reset and saved", 0, saved.readInt());
    }
}
