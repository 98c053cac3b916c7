/*
 * Checks both exit paths from the main menu: the back key's question is declined with the right
 * soft key, then the Exit item's question is accepted with the left soft key. ended() is checked
 * false first, so the later true can only come from that key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: the back key and the Exit item ask texts[97]; No returns, Yes ends. */
public class MenuExitTest {

    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    @Test
    public void backKeyAndExitItemAskFirstThenYesEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Emulator.key(CLEAR);
        assertEquals("the back key asks", GameCanvas.texts[97], Emulator.items());
        Emulator.key(RIGHT_SOFT);
        assertSame("No returns", GameCanvas.gameScreen, Emulator.screen());
        Emulator.select(10);
        assertEquals(GameCanvas.texts[97], Emulator.items());
        assertFalse(Emulator.ended());
        Emulator.key(LEFT_SOFT);
        assertTrue("notifyDestroyed", Emulator.waitFor(Emulator::ended, 5000));
    }
}
