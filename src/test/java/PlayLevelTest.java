/*
 * Starts level 0 once from a fresh main menu and checks loading, movement, pausing, restarting and
 * the tongue on that level. The load wait in startLevelZero samples the loading state on every
 * poll and keeps what it saw in two static fields for the first check. The other tests move the
 * frog or pause and restart the level. Most of them first wait for the frog to stand on the
 * ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 0 started from the main menu with no progress: loading, moving, the pause menu. */
public class PlayLevelTest {

    private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    /**
     * The pause menu's item ids, in the form Emulator.items lists them.
     */
    private static final String PAUSE_MENU = "19 21 20 7 8 22";
    private static boolean tipShownWhileLoading;
    private static int highestLoadStep;

    @BeforeClass
    public static void startLevelZero() throws Exception {
        Emulator.toMainMenu();
        Emulator.select(2);
        // With no progress Play goes straight to loading (phase 2, mode 4), one step per frame.
        Emulator.waitFor(() -> {
            // Only samples taken in mode 4 count. The highest load step seen, and whether the tip
            // panel (SoundManager active) showed, are kept.
            if (GameCanvas.mode == 4) {
                tipShownWhileLoading |= SoundManager.isActive();
                highestLoadStep = Math.max(highestLoadStep, GameCanvas.levelLoadStep);
            }
            return GameCanvas.phase == 3 && GameScreen.player != null;
        }, 20000);
    }

    @Test
    public void playWithoutProgressLoadsLevelZeroStepByStepIntoPlay() {
        assertTrue("the loading tip panel", tipShownWhileLoading);
        assertTrue("loading ran its steps", highestLoadStep >= 10);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(3, GameCanvas.mode);
        assertTrue(GameScreen.player instanceof Frog);
        assertNotNull("the frog HUD", GameCanvas.tiles[8]);
        assertNotNull("the collision map", World.tileMap);
    }

    @Test
    public void arrowsRunAndJumpTheFrogAndTheCameraFollows() {
        waitStanding();
        // posX and posY are 16.16 fixed point, so >>16 gives pixels.
        int x = GameScreen.player.posX >> 16;
        int scroll = World.scrollX;
        Emulator.hold(RIGHT, 500);
        // Half a second of right must move the frog more than 40 pixels and scroll the camera.
        assertTrue("moved right", (GameScreen.player.posX >> 16) > x + 40);
        assertTrue("the camera followed", World.scrollX > scroll);
        waitStanding();
        int ground = GameScreen.player.posY >> 16;
        // The jump must rise more than 20 pixels and land back on the same ground row.
        Emulator.key(UP);
        assertTrue("jumped", Emulator.waitFor(() -> (GameScreen.player.posY >> 16) < ground - 20, 2000));
        assertTrue("landed", Emulator.waitFor(() -> (GameScreen.player.posY >> 16) == ground, 3000));
        Emulator.hold(LEFT, 500);
        assertTrue("moved back left", (GameScreen.player.posX >> 16) < x + 40);
    }

    @Test
    public void pauseKeyFreezesTheLevelAndResumeContinuesFromThere() {
        // A jump followed by a 150 ms wait leaves the frog in mid-air when the pause starts, so an
        // unchanged posY shows that movement stopped.
        Emulator.key(UP);
        Emulator.sleep(150);
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> PAUSE_MENU.equals(Emulator.items()), 2000));
        assertTrue(GameScreen.paused);
        int y = GameScreen.player.posY;
        int ticks = GameScreen.timer;
        Emulator.sleep(500);
        assertEquals("frozen in the air", y, GameScreen.player.posY);
        assertEquals("the level clock stopped", ticks, GameScreen.timer);
        // Item 19 resumes. posY then changes as the jump carries on.
        Emulator.select(19);
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 3 && !GameScreen.paused, 2000));
        assertEquals("resumed where it paused", 0, GameScreen.levelIndex);
        assertTrue("the jump goes on", Emulator.waitFor(() -> GameScreen.player.posY != y, 2000));
        waitStanding();
    }

    @Test
    public void hidingTheAppPausesTheLevel() {
        // Hiding and then showing the canvas opens the pause menu without any key.
        GameCanvas2.instance.hideNotify();
        GameCanvas2.instance.showNotify();
        assertTrue(Emulator.waitFor(() -> PAUSE_MENU.equals(Emulator.items()), 2000));
        Emulator.select(19);
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 3, 2000));
    }

    @Test
    public void restartFromThePauseMenuAsksThenReloadsTheLevel() {
        Emulator.hold(RIGHT, 400);
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> PAUSE_MENU.equals(Emulator.items()), 2000));
        // Item 20 asks first with text 97. The left soft key (-6) accepts it, and the level
        // reloads.
        Emulator.select(20);
        assertTrue(Emulator.waitFor(() -> GameCanvas.texts[97].equals(Emulator.items()), 2000));
        Emulator.key(-6);
        // A reload puts the frog back at start x 180 and the level clock below 20.
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 3 && GameScreen.player != null
                && GameScreen.player.posX >> 16 == 180 && GameScreen.timer < 20, 20000));
        // After the reload the player is again the map's first entity.
        assertSame(World.tileMap.entities[0], GameScreen.player);
    }

    @Test
    public void theTongueFiresAgainOnceItIsBack() {
        waitStanding();
        for (int shot = 1; shot <= 2; shot++) {
            Emulator.key(FIRE);
            // The sprite variant is 0 while the tongue is out. The second shot checks that the
            // tongue fires again once it is back.
            assertTrue("tongue " + shot + " goes out", Emulator.waitFor(() -> GameScreen.player.sprite.variant == 0, 2000));
            assertTrue("and comes back", Emulator.waitFor(() -> GameScreen.player.sprite.variant != 0, 3000));
        }
    }

    private static void waitStanding() {
        // Standing means both velocities are zero and the feet are on the ground top at y 360. The
        // wait's result is not checked, so a timeout just lets the test continue.
        Emulator.waitFor(() -> GameScreen.player.velocityX == 0 && GameScreen.player.velocityY == 0
                && GameScreen.player.posY >> 16 == 360, 3000);
    }
}
