/*
 * Drives the game only through key presses on the canvas and the emulator's menu helpers, so each
 * level goes through the same list, loading and summary screens a player would. playEach first
 * enables cheats and unlocks everything, then for each number moves the list cursor, starts the
 * level, waits for loading to pass step 12, checks the player and ends the level with the win
 * cheat. Each level's end must leave the list on screen for the next iteration, which is why the
 * order of levels matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The levels of the table that no other test plays (7..11 here, 12..15, 17, 18 in
 * LevelTableRestTest; Tank*, Entity*, Bonus*, Touch* and the play tests play 0..6 and 16) load through the game's own loading steps and run:
 * each is picked from the level list (or the bonus list), reaches play with its player, and is
 * left with the win cheat, whose summary leads back to the list.
 */
public class LevelTableTest {

    private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void levelsSevenToElevenLoadAndRun() throws Exception {
        playEach(7, 8, 9, 10, 11);
    }

    /** From a fresh start: cheats on, all unlocked; plays each level in turn (ascending, 17 and 18 last). */
    static void playEach(int... levels) throws Exception {
        Emulator.toMainMenu();
        Emulator.cheatsOn();
        Emulator.cheat("22");
        Emulator.select(2);
        Emulator.select(16);
        for (int level : levels) {
            // Levels 17 and 18 sit in a separate bonus list, so before 17 the walk goes back
            // through the main menu and opens that list instead.
            if (level == 17) {
                // finishing level 15 leads to the main menu
                Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000);
                Emulator.select(2);
                Emulator.select(17);
            }
            ListMenu list = Emulator.screen();
            // Bonus levels are indexed within their own list, so level % 16 gives 1 for 17 and 2
            // for 18; the cap of 20 presses ends the loop if that index is never reached.
            for (int i = 0; i < 20 && Emulator.selectedIndex(list) != level % 16; i++) {
                key(DOWN);
            }
            key(FIRE);
            final int lv = level;
            assertTrue("level " + level + " runs", Emulator.waitFor(() -> GameCanvas.mode == 3 && GameScreen.levelIndex == lv && GameCanvas.levelLoadStep > 12, 15000));
            MovingEntity player = GameScreen.player;
            assertNotNull(player);
            assertEquals("level " + level + " player kind", player instanceof Tank ? 3 : 4, player.actionState);
            assertTrue(player.alive && player.timer > 0);
            assertNotNull(World.tileMap.entities);
            for (int k : new int[] {35, '6', '6', 42}) {
                key(k);
            }
            for (int i = 0; i < 5 && !Emulator.waitFor(() -> GameScreen.pendingMode == 2, 700); i++) {
                key(FIRE); // a closing popup
            }
            assertTrue("level " + level + " ends", Emulator.waitFor(() -> GameCanvas.mode != 3 && Emulator.screen() != null, 5000));
            key(LEFT_SOFT);
            assertTrue("back to the list", level == 15 || Emulator.waitFor(() -> Emulator.screen() == GameCanvas.alertScreen || Emulator.screen() == GameCanvas.optionsScreen, 3000));
        }
    }

    private static void key(int code) {
        GameCanvas2.instance.keyPressed(code);
        Emulator.sleep(90);
        GameCanvas2.instance.keyReleased(code);
        Emulator.sleep(90);
    }
}
