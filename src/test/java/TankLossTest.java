/*
 * Plays level 5 holding up and right until the tank is no longer alive. It then checks the
 * destroyed state at that moment and that the loss comes only after a countdown, followed by the
 * retry prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Losing a tank level: flying into the salvo controller (level 5) destroys the tank; the retry prompt follows. */
public class TankLossTest {

    private static final int UP = -1, RIGHT = -4;

    @Test
    public void tankDestroyedEndsTheLevelWithTheRetryPrompt() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(5);
        MovingEntity tank = GameScreen.player;
        Emulator.hold(UP);
        Emulator.hold(RIGHT);
        assertTrue("touching the controller destroys the tank", Emulator.waitFor(() -> !tank.alive, 8000));
        // The keys are let go once the tank is down, so they are not still held on the screens
        // that follow.
        Emulator.release(UP);
        Emulator.release(RIGHT);
        assertEquals("destroyed state", 4, tank.moveType);
        assertTrue(tank.timer <= 0);
        // pendingMode is still 0 right after the hit: the loss is not set at once.
        assertEquals("no win", 0, GameScreen.pendingMode);
        assertTrue("after its countdown the level is lost", Emulator.waitFor(() -> GameScreen.pendingMode == 3, 5000));
        assertTrue("the retry prompt", Emulator.waitFor(() -> GameCanvas.mode != 3 && Emulator.screen() != null, 5000));
    }
}
