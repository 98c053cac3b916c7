import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss (ChaserAi, kind 13) of level 4: it winds up and charges the frog, hurts it, flinches
 * when the frog's tongue (Car) hits it during the charge, and fires its projectiles (26) while it
 * recovers.
 */
public class EntityBossTest {

    private static final int FIRE = -5;

    @Test
    public void bossChargesFlinchesAndFires() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(4);
        MovingEntity frog = GameScreen.player, boss = World.tileMap.layers[1];
        int health = frog.timer;
        assertTrue("the boss charges at the frog", Emulator.waitFor(() -> boss.moveType == 2 && boss.velocityX < 0, 5000));
        boolean flinched = false;
        for (long end = System.currentTimeMillis() + 10000; !flinched && System.currentTimeMillis() < end; ) {
            Emulator.key(FIRE);
            flinched = boss.moveType == 5 || boss.moveType == 6;
        }
        assertTrue("the tongue makes it flinch", flinched);
        assertTrue("its charge hurts the frog", Emulator.waitFor(() -> frog.timer < health, 12000));
        Emulator.cheat("44");
        boolean recovered = false, shot = false;
        for (long end = System.currentTimeMillis() + 15000; !shot && System.currentTimeMillis() < end; ) {
            recovered |= boss.moveType == 3;
            for (int i = 0; i < EntityManager.activeCount; i++) {
                MovingEntity p = EntityManager.getEntity(i);
                shot |= p.actionState == 26 && p.alive && p.moveType == 2 && p.velocityY != 0;
            }
            Emulator.sleep(20);
        }
        assertTrue("it recovers (moveType 3)", recovered);
        assertTrue("and fires a projectile", shot);
    }
}
