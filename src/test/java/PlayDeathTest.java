/*
 * Drops the frog into level 0's pit twice in one game. The first death, with no checkpoint, should
 * open the retry prompt. The second, after the frog walks right past the checkpoint, should put it
 * back there. NAME_ASCENDING keeps this order because b starts from a's restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dying in level 0's pit: the retry prompt without a checkpoint, the respawn with one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayDeathTest {

    private static final int LEFT = -3, RIGHT = -4, LEFT_SOFT = -6;

    @BeforeClass
    public static void startLevelZero() throws Exception {
        Emulator.toMainMenu();
        Emulator.playToLevel();
    }

    @Test
    public void a_dyingWithoutACheckpointOffersTheRetryPrompt() {
        // Holding left from the start runs into the pit. A death shows as no player, or a timer at
        // zero or below.
        Emulator.hold(LEFT, 800);
        assertTrue("fell and died", Emulator.waitFor(() -> GameScreen.player == null || GameScreen.player.timer <= 0, 3000));
        // Text 148 with pendingMode 3 is the retry prompt. The left soft key accepts it.
        assertTrue(Emulator.waitFor(() -> GameCanvas.texts[148].equals(Emulator.items()), 5000));
        assertEquals(3, GameScreen.pendingMode);
        Emulator.key(LEFT_SOFT);
        assertTrue("restarted", Emulator.waitFor(() -> GameCanvas.phase == 3 && GameScreen.player != null
                && GameScreen.player.timer > 0, 20000));
    }

    @Test
    public void b_afterTheCheckpointDeathRespawnsThere() {
        Emulator.hold(RIGHT, 700);
        // The checkpoint's popup makes SoundManager active.
        assertTrue("the checkpoint popup", Emulator.waitFor(SoundManager::isActive, 2000));
        assertTrue("the checkpoint", GameScreen.checkpointX > 300);
        int x = GameScreen.checkpointX;
        Emulator.hold(LEFT, 1600);
        assertTrue("fell and died", Emulator.waitFor(() -> GameScreen.player.timer <= 0, 3000));
        // posX is 16.16 fixed point, so >>16 gives the pixel x that is compared with the
        // checkpoint.
        assertTrue("back at the checkpoint", Emulator.waitFor(() -> GameScreen.player.alive
                && GameScreen.player.posX >> 16 == x, 5000));
        assertEquals(GameScreen.player.duration, GameScreen.player.timer);
        assertEquals(0, GameScreen.pendingMode);
        assertEquals(3, GameCanvas.phase);
    }
}
