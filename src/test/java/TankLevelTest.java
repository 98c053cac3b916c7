/*
 * Plays level 2 in one long test, reading game state straight from static fields while keys are
 * held and time passes. Positions are 16.16 fixed point, so a shift right by 16 gives whole
 * pixels. The checks follow one run in order: camera and drift, a turret hit and puffs, a lift and
 * landing, then the win and the summary screen. The private puff sprites are counted through
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The tank level (level 2): keys, the auto-scrolling camera, shots and puffs, the HUD, the win. */
public class TankLevelTest {

    private static final int UP = -1;

    @Test
    public void tankDrivesWithTheScrollingCameraShootsAndReachesTheExit() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(2);
        MovingEntity tank = GameScreen.player;
        assertTrue("kind 3 is the player", tank instanceof Tank);
        assertEquals("auto-scroll camera", 5, World.cameraMode);
        assertNotNull("tank HUD /i5", GameCanvas.tiles[8]);
        assertNotNull("tank HUD /i6", GameCanvas.tiles[13]);
        assertNotNull("tank HUD /i7", GameCanvas.tiles[14]);

        int scroll = World.scrollX;
        // For example, a posX of 0x00640000 gives pixel 100.
        int x = tank.posX >> 16;
        Emulator.sleep(1500);
        assertTrue("the camera scrolls on its own", World.scrollX > scroll + 20);
        assertTrue("the tank drifts along", (tank.posX >> 16) > x + 20);
        // The tank's x relative to the camera must stay strictly inside the view width, so the
        // camera keeps pace with it.
        int inView = (tank.posX >> 16) - World.scrollX;
        assertTrue("the tank stays in view: " + inView, inView > 0 && inView < GameScreen.viewWidth);

        MovingEntity rocket = World.tileMap.entities[1];
        // The second entity of the tile map is the rocket; actionState 32 is read as it being
        // brought down.
        assertTrue("a turret shot brings down the rocket ahead", Emulator.waitFor(() -> rocket.actionState == 32, 3000));
        assertTrue("exhaust puffs show", visiblePuffs((Tank) tank) > 0);

        int y = tank.posY >> 16;
        Emulator.hold(UP);
        Emulator.sleep(700);
        Emulator.release(UP);
        assertTrue("up lifts the tank", (tank.posY >> 16) < y - 10);
        // Waits for exactly the row the tank started on, so any landing higher or lower fails.
        assertTrue("it settles back on the ground", Emulator.waitFor(() -> tank.posY >> 16 == y, 4000));

        // pendingMode 2 is read as the win; TankLossTest reads 3 as the loss.
        assertTrue("the exit wins the level", Emulator.waitFor(() -> GameScreen.pendingMode == 2, 20000));
        assertTrue("the level summary shows", Emulator.waitFor(() -> GameCanvas.mode != 3 && Emulator.screen() != null, 5000));
        assertFalse(Emulator.items().isEmpty());
    }

    /**
     * Reads the private puffs array through reflection and counts the sprites whose visible flag
     * is set.
     */
    private static int visiblePuffs(Tank tank) throws Exception {
        Field f = Tank.class.getDeclaredField("puffs");
        f.setAccessible(true);
        int n = 0;
        for (Sprite s : (Sprite[]) f.get(tank)) {
            n += s.visible ? 1 : 0;
        }
        return n;
    }
}
