/*
 * Plays level 5 and follows its salvo controller and rockets through their public fields. The
 * entity array is cloned right after loading so later checks see the original slots: index 1 is
 * the controller and 2..9 are the eight rockets. Polling every 20 ms stops once a pending mode is
 * set or ten seconds pass, and the final asserts read the state that left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rocket-salvo controller (Level, kind 12) of level 5 with its registered rockets (kind 10,
 * moveType 11): it starts the salvo, the rockets wait and fire, the tank shoots them down, the
 * partner slots are retired, and when all are down the controller runs its linked row (the win).
 */
public class EntitySalvoTest {

    @Test
    public void controllerRunsTheSalvoUntilItsRocketsAreDown() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(5);
        MovingEntity[] layers = World.tileMap.entities.clone();
        MovingEntity level = layers[1];
        assertTrue("the controller starts the salvo (moveType 1)", Emulator.waitFor(() -> level.moveType == 1, 3000));
        for (int slot = 0; slot < 8; slot++) {
            assertEquals("slot " + slot + " registered", layers[2 + slot], Level.rockets[slot]);
        }
        boolean fired = false;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && GameScreen.pendingMode == 0) {
            for (int slot = 0; slot < 8; slot++) {
                // The or-assignment keeps the flag once any rocket has reached moveType 12, even
                // if that rocket later moves on to another state.
                fired |= layers[2 + slot].moveType == 12;
            }
            Emulator.sleep(20);
        }
        assertTrue("a launched rocket fires (moveType 12)", fired);
        for (int slot : new int[] {0, 1, 2, 3, 4, 6}) {
            assertEquals("rocket " + slot + " shot down", 100, layers[2 + slot].moveType);
        }
        assertEquals("the partner of slot 5 retired with it", 32, layers[2 + 5].actionState);
        assertEquals("the controller finished", 2, level.moveType);
        assertEquals("its linked row won the level", 2, GameScreen.pendingMode);
    }
}
