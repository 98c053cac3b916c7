/*
 * Starts frog level 3 and watches nine of its entities by the indexes the level loads them at.
 * Short-lived events (a carry, a wind-up, a flying car) are sampled every 20 ms for five seconds
 * and ORed into flags, and lasting results are asserted afterwards. Finally the frog walks right
 * into the tripwire, and its tongue destroys it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The entity kinds of the frog level 3 running through EntityManager.updateEntity: a platform
 * (8) carrying a crate (7) into the ceiling (carry and crush), a crate falling on a car thrower
 * (Chaser, 11), the other thrower's cars (27), a fly-off object (14), a path mover (15), and a
 * tripwire (Player2, 6) raising its alarm and destroyed by the frog's tongue (Car).
 */
public class EntityFrogKindsTest {

    private static final int RIGHT = -4, FIRE = -5;

    @Test
    public void frogLevelKindsActAsTheirCodeSays() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(3);
        // Copying the loaded array keeps each reference on the entity it started as.
        MovingEntity[] e = World.tileMap.entities.clone();
        MovingEntity frog = e[0], tripwire = e[1], platform = e[2], crate = e[3], mover = e[4], fly = e[5];
        MovingEntity thrower = e[6], crushed = e[7], falling = e[8];
        // The platform's starting height in pixels; the crate counts as carried once it is 40 px
        // above this while its leader is the platform.
        int platformY = platform.posY >> 16;
        boolean carried = false, threw = false, carFlew = false;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            carried |= crate.leaderId == platform.entityId && (crate.posY >> 16) < platformY - 40;
            threw |= thrower.moveType == 3;
            for (int i = 0; i < EntityManager.activeCount; i++) {
                MovingEntity car = EntityManager.getEntity(i);
                // A car (actionState 27) counts as flying when it is alive and moving sideways.
                carFlew |= car.actionState == 27 && car.alive && car.velocityX != 0;
            }
            Emulator.sleep(20);
        }
        assertTrue("the rising platform carries the crate", carried);
        assertEquals("the ceiling crushes it", 32, crate.actionState);
        // Coming back down to within 10 px of the start shows the path looping.
        assertTrue("the platform loops back down its path", Emulator.waitFor(() -> (platform.posY >> 16) > platformY - 10, 4000));
        assertEquals("the falling crate crushes a thrower", 7, crushed.moveType);
        assertEquals(32, falling.actionState);
        // levelStats[3] must be exactly 1 after the thrower has been crushed.
        assertEquals("one crush counted", 1, GameScreen.levelStats[3]);
        assertTrue("the other thrower winds up", threw);
        assertTrue("and its car flies", carFlew);
        assertEquals("the fly-off object leaves", 99, fly.moveType);
        assertTrue(!fly.sprite.visible);
        assertEquals("the mover reached its waypoint", 400, mover.posX >> 16);
        assertEquals(2, mover.moveState);

        Emulator.hold(RIGHT);
        boolean tripped = Emulator.waitFor(() -> tripwire.moveType == 3, 5000);
        Emulator.release(RIGHT);
        assertTrue("walking into the tripwire's box trips it", tripped);
        // levelStats[5] must be exactly 1 once the alarm has gone off.
        assertEquals("its alarm counted", 1, GameScreen.levelStats[5]);
        // The frog must still be left of the tripwire when FIRE is pressed.
        assertTrue("the frog left of it", frog.posX < tripwire.posX);
        Emulator.key(FIRE);
        assertTrue("the tongue destroys the tripwire", Emulator.waitFor(() -> tripwire.actionState == 32, 3000));
        assertTrue(tripwire.timer < 0);
    }
}
