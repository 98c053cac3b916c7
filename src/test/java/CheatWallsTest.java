/*
 * Starts tank bonus level 16 with cheats on and makes walls passable. It waits for the scrolling
 * tank to get beyond column 6, then wins with a second code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game cheats in the tank bonus level 16: # 4 6 * takes the tank through its wall, # 6 6 * wins. */
public class CheatWallsTest {

    @Test
    public void tankPassesTheWallThenTheLevelIsWon() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(16);
        MovingEntity tank = GameScreen.player;
        Emulator.cheat("46");
        assertTrue("walk through walls", GameScreen.wallsPassable);
        // With 36 px columns, a left edge past 7 * 36 = 252 means the tank is wholly beyond column
        // 6.
        assertTrue("the tank drives through the wall at column 6", Emulator.waitFor(() -> tank.getLeft() > 7 * 36, 12000));
        assertTrue(tank.alive);
        Emulator.cheat("66");
        assertTrue("win", Emulator.waitFor(() -> GameScreen.pendingMode == 2, 3000));
        assertTrue("the level summary", Emulator.waitFor(() -> GameCanvas.mode != 3 && Emulator.screen() != null, 5000));
        assertEquals(16, GameScreen.levelIndex);
    }
}
