/*
 * Turns on mirrored controls from the options menu and plays level 3. It then probes the touch
 * zones with TouchTest.held and a raw press, checking that the pad and the action zone swapped
 * sides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mirrored controls option swaps the touch zones: the pad moves to the right, the action zone to the left. */
public class TouchMirroredTest {

    @Test
    public void mirroredOptionSwapsThePadAndTheActionZone() throws Exception {
        Emulator.toMainMenu();
        Emulator.select(7);
        ListMenu options = Emulator.screen();
        int mirror = 0;
        // Finds the item with label 149 by scanning; if no such item exists, elementAt throws once
        // the index runs past the end.
        while (((LayoutItem) options.items.elementAt(mirror)).labelIndex != 149) {
            mirror++;
        }
        // Steps down one item per key until that item is selected.
        while (Emulator.selectedIndex(options) != mirror) {
            Emulator.key(-2);
        }
        // Key -4 switches the option on; key -7 then leaves the options for the main menu.
        Emulator.key(-4);
        assertTrue("the option (label 149) turns mirrored controls on", Emulator.waitFor(() -> GameScreen.mirrored, 2000));
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000));
        Emulator.playLevel(3);
        MovingEntity frog = GameScreen.player;
        int x = frog.posX >> 16;
        assertEquals("the plain right zone is empty now", 0, TouchTest.held(50, 250));
        assertEquals("right zone at the right edge", 8, TouchTest.held(230, 250));
        // The frog moved during the 600 ms hold at the right edge just above.
        assertTrue("moves the frog right", (frog.posX >> 16) > x + 10);
        assertEquals("left zone", 4, TouchTest.held(190, 250));
        // The press is held until after the check so pressedKeys is read while the touch is down.
        GameCanvas2.instance.pointerPressed(12, 250);
        assertEquals("action zone at the left edge", 2, GameScreen.pressedKeys);
        GameCanvas2.instance.pointerReleased(12, 250);
    }
}
