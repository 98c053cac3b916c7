/*
 * Plays level 6 and sends touches through GameCanvas2.instance, reading GameScreen.pressedKeys as
 * bit flags. Per the checks, 16 stands for up, 32 for down, 64 for key 14, 8 for right, 4 for left
 * and 2 for the action. The test first covers the bottom strip during the popup and the letterbox.
 * Once the bars close it covers the pad zones, the tongue and the pause corner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch in game (level 6, 240 x 320 portrait): bottom-strip taps give keys 17, 18 and 14 during
 * the opening popup and the letterbox; then the touch pad zones (GameScreen.layoutTouchZones,
 * handlePointerTouch, endTouch) move the frog, fire its tongue, and the pause zone pauses.
 */
public class TouchTest {

    @Test
    public void tapsGiveKeysZonesActLikeKeysAndPauseZonePauses() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(6);
        assertTrue("the opening popup", SoundManager.isActive());
        assertEquals("popup tap left of centre: key 17 (up)", 16, held(90, 300));
        assertEquals("right of centre: key 18 (down)", 32, held(150, 300));
        // The returned bits are ignored; this tap is only there to close the popup.
        held(30, 300);
        assertTrue("left corner: key 14 (soft key), which closes the popup", Emulator.waitFor(() -> !SoundManager.isActive(), 2000));
        assertTrue("the letterbox bars", Emulator.waitFor(() -> GameScreen.letterboxHeight > 0, 2000));
        assertEquals("bar tap left corner: key 14", 64, held(30, 300));
        // The same tap that gave 16 during the popup gives nothing here.
        assertEquals("no popup: no scroll keys", 0, held(90, 300));
        assertTrue("the bars close", Emulator.waitFor(() -> GameScreen.letterboxHeight == 0, 6000));

        MovingEntity frog = GameScreen.player;
        int x = frog.posX >> 16;
        assertEquals("right zone", 8, held(50, 250));
        assertTrue("moves the frog right", (frog.posX >> 16) > x + 10);
        assertEquals("released, no keys", 0, GameScreen.pressedKeys);
        x = frog.posX >> 16;
        assertEquals("left zone", 4, held(10, 250));
        // A second hold on the left zone gives 1.2 s of movement before the position check.
        held(10, 250);
        assertTrue("moves it left", (frog.posX >> 16) < x - 10);
        assertEquals("up zone", 16, held(30, 210));
        // Held without release so the tongue has time to fire while the action bit is set.
        GameCanvas2.instance.pointerPressed(228, 250);
        assertEquals("action zone (far side)", 2, GameScreen.pressedKeys);
        assertTrue("fires the tongue", Emulator.waitFor(() -> Frog.tongue.alive && Frog.tongue.sprite.visible, 1500));
        GameCanvas2.instance.pointerReleased(228, 250);

        // A tap at the top right corner, on a 240-wide screen, hits the pause zone.
        GameCanvas2.instance.pointerPressed(238, 20);
        GameCanvas2.instance.pointerReleased(238, 20);
        assertTrue("the pause zone pauses", Emulator.waitFor(() -> Emulator.screen() == GameCanvas.pauseScreen, 3000));
        assertTrue(GameScreen.paused);
    }

    /** Touches and holds (x, y) for a while; returns the held key bits, then lifts. */
    static int held(int x, int y) {
        GameCanvas2.instance.pointerPressed(x, y);
        Emulator.sleep(600);
        // Read before lifting, because release clears the bits: the test sees 0 right after a zone
        // is let go.
        int keys = GameScreen.pressedKeys;
        GameCanvas2.instance.pointerReleased(x, y);
        // This pause lets the release take effect before the caller's next probe.
        Emulator.sleep(150);
        return keys;
    }
}
