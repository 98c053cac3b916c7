/*
 * Plays levels 0 to 2 with the win cheat and checks each summary for text 35. It then opens the
 * bonus list from the main menu, starts the one level there and lets it end with no input. The
 * test only presses keys and reads static game state, so each wait's timeout is what turns a
 * stalled game into a failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Bonus levels: finishing level 2 (type 4) as the furthest level earns the first one; it is listed
 * in the bonus menu and plays; the tank dying there ends the type 8 level through setMode(5),
 * scored like a finished level.
 */
public class BonusLevelTest {

    /**
     * MIDP key codes as GameCanvas2.keyPressed receives them.
     */
    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void levelTwoEarnsBonusLevelSixteenWhichEndsByDying() throws Exception {
        Emulator.toMainMenu();
        Emulator.cheatsOn();
        Emulator.select(2);
        for (int level = 0; level <= 2; level++) {
            final int lv = level;
            assertTrue("level " + level + " runs", Emulator.waitFor(() -> GameCanvas.mode == 3 && GameScreen.levelIndex == lv && GameCanvas.levelLoadStep > 12, 20000));
            Emulator.cheat("66");
            // A win may first raise a closing popup, so FIRE is pressed after each quiet second,
            // at most five times, until the win is pending.
            for (int i = 0; i < 5 && !Emulator.waitFor(() -> GameScreen.pendingMode == 2, 1000); i++) {
                Emulator.key(FIRE); // the level's closing popup, if any
            }
            assertTrue("won", Emulator.waitFor(() -> GameScreen.pendingMode == 2 && GameCanvas.mode != 3 && Emulator.screen() != null, 5000));
            if (level < 2) {
                assertFalse("no bonus for level " + level, Emulator.items().contains(GameCanvas.texts[35]));
                // The left soft key leaves the summary for the next level, which the next pass of
                // the loop waits to see running.
                Emulator.key(LEFT_SOFT);
            }
        }
        assertTrue("the summary tells of the bonus level: " + Emulator.items(), Emulator.items().contains(GameCanvas.texts[35]));
        // The right soft key leaves the last summary for the main menu.
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000));
        Emulator.select(2);
        Emulator.select(17);
        // items() gives an item's string content where it has one, so the list's single item must
        // show exactly the name of level 16.
        assertEquals("the bonus list holds the earned level", GameCanvas.texts[GameScreen.levelNameText[16]], Emulator.items());
        Emulator.key(FIRE);
        assertTrue("bonus level 16 runs", Emulator.waitFor(() -> GameCanvas.mode == 3 && GameScreen.levelIndex == 16 && GameCanvas.levelLoadStep > 12, 20000));
        assertEquals("type 8", 8, GameScreen.levelType[16]);
        MovingEntity tank = GameScreen.player;
        // No key is pressed here; the tank is left to die by itself within 15 s.
        assertTrue("the wall holds the tank and the scroll leaves it behind", Emulator.waitFor(() -> !tank.alive, 15000));
        assertTrue("a type 8 level ends with mode 5", Emulator.waitFor(() -> GameScreen.pendingMode == 5, 5000));
        assertTrue("scored as finished", Emulator.waitFor(() -> GameCanvas.mode != 3 && Emulator.screen() != null && Emulator.items().length() > 0, 5000));
    }
}
