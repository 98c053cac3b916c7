/*
 * Plays level 2 and samples the tank and the entities in slots 1 to 4 every 20 ms for up to twelve
 * seconds, or until the homing rocket and the barrel both reach actionState 32. Each observation
 * goes into a sticky flag or a running value during the loop, and the asserts afterwards check
 * only those records, so an event counts even if it was visible for a single frame. The tank's
 * timer is read as its health throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The entity kinds of the tank level (level 2) running through EntityManager.updateEntity: a
 * rocket (kind 10) firing bonus objects (Chaser2) at the tank and shot down, a homing rocket, a
 * barrel (plain kind 0, moveType 7) exploding, a heal pickup.
 */
public class EntityTankKindsTest {

    @Test
    public void rocketsBonusObjectsBarrelAndPickupActAndEnd() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(2);
        MovingEntity tank = GameScreen.player;
        MovingEntity[] layers = World.tileMap.entities;
        MovingEntity shooter = layers[1], homing = layers[2], barrel = layers[3], pickup = layers[4];
        int full = tank.timer;
        boolean bonusFlew = false, hurt = false, shooterDown = false, steered = false;
        int low = full, healed = 0;
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end && !(homing.actionState == 32 && barrel.actionState == 32)) {
            // Every active entity is scanned, not just the four slots, because the bonus objects
            // are spawned during play; one flying left (negative velocityX) with actionState 28 is
            // enough.
            for (int i = 0; i < EntityManager.activeCount; i++) {
                MovingEntity e = EntityManager.getEntity(i);
                bonusFlew |= e instanceof Chaser2 && e.alive && e.actionState == 28 && e.velocityX < 0;
            }
            hurt |= tank.timer < full;
            // Until the pickup is removed the lowest timer is tracked; the first sample after
            // removal is kept as healed, so healed > low shows the pickup raised the timer above
            // its lowest point.
            if (pickup.actionState != 32) {
                low = Math.min(low, tank.timer);
            } else if (healed == 0) {
                healed = tank.timer;
            }
            shooterDown |= shooter.moveType == 99;
            steered |= homing.moveType == 8 && homing.heading != 270;
            Emulator.sleep(20);
        }
        assertTrue("the rocket fires bonus objects at the tank", bonusFlew);
        assertTrue("they hurt the tank", hurt);
        assertTrue("the tank's shot brings the rocket down (moveType 99)", shooterDown);
        assertEquals("and it is removed", 32, shooter.actionState);
        assertTrue("the homing rocket steers (moveType 8, heading off 270)", steered);
        assertEquals("and ends", 32, homing.actionState);
        assertEquals("the barrel explodes", 32, barrel.actionState);
        assertEquals("one barrel counted", 1, GameScreen.levelStats[6]);
        assertEquals("the pickup is taken", 32, pickup.actionState);
        assertTrue("and heals the tank: " + low + " -> " + healed, healed > low);
    }
}
