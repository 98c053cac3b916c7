/*
 * Plays level 4 with cheats on and enters three codes in turn, reading the frog, the boss (entity
 * 1 of the level's map) and the GameScreen flags directly after each one. Checking immortality
 * needs a real hit, so the frog is steered into the boss's charge before its health is compared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In-game cheats once cheats are on (GameScreen.applyCheat through MenuScreen.onCheatCode), in the
 * boss level 4: # 4 5 * all keys, # 4 4 * immortal, # 7 7 * defeat the boss (its death runs its
 * linked row: the win).
 */
public class CheatTest {

    @Test
    public void cheatsChangeTheRunningLevel() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(4);
        MovingEntity frog = GameScreen.player, boss = World.tileMap.entities[1];

        Emulator.cheat("45");
        // keyCollected entries 2..4 must hold 1, 2 and 3 after the all-keys code.
        assertArrayEquals("all keys", new int[] {1, 2, 3}, java.util.Arrays.copyOfRange(GameScreen.keyCollected, 2, 5));

        Emulator.cheat("44");
        assertTrue("immortal", GameScreen.immortal);
        // frog.timer is the value compared once the boss has attacked.
        int health = frog.timer;
        // Up the ladder onto the block that holds the boss back, and off it over the boss, into its charge.
        Emulator.hold(-4, 1000);
        Emulator.hold(-1, 2000);
        Emulator.runPast(420);
        // Positions are 16.16 fixed point, so >> 16 gives pixels, and the boss must come within 40
        // px of the frog.
        assertTrue("the boss reaches the frog", Emulator.waitFor(() -> Math.abs(boss.posX - frog.posX) >> 16 < 40, 12000));
        Emulator.sleep(1500);
        assertEquals("its attacks do nothing", health, frog.timer);

        Emulator.cheat("77");
        assertEquals("the boss is defeated", 7, boss.moveType);
        assertTrue(boss.timer < 0);
        assertTrue("its death wins the level", Emulator.waitFor(() -> GameScreen.pendingMode == 2, 3000));
    }
}
