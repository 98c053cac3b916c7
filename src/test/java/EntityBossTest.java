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
        // A watcher samples the boss every few milliseconds, so short states are not missed.
        boolean[] seen = new boolean[3];
        Thread watcher = new Thread(() -> {
            while (true) {
                seen[0] |= boss.moveType == 5 || boss.moveType == 6;
                seen[1] |= seen[0] && boss.moveType == 3;
                for (int i = 0; i < EntityManager.activeCount; i++) {
                    MovingEntity p = EntityManager.getEntity(i);
                    seen[2] |= p != null && p.actionState == 26 && p.alive && p.moveType == 2 && p.velocityY != 0;
                }
                Emulator.sleep(5);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        for (long end = System.currentTimeMillis() + 10000; !seen[0] && System.currentTimeMillis() < end; ) {
            Emulator.key(FIRE);
        }
        assertTrue("the tongue makes it flinch", seen[0]);
        // Immortality (# 4 4 *) is typed up to the last key before the charge lands, and ends
        // right after, since a charge drains the frog within a second.
        Emulator.key(35);
        Emulator.key('4');
        Emulator.key('4');
        assertTrue("its charge hurts the frog", Emulator.waitFor(() -> frog.timer < health, 12000));
        Emulator.key(42);
        assertTrue("it recovers (moveType 3)", Emulator.waitFor(() -> seen[1], 15000));
        assertTrue("and fires a projectile", Emulator.waitFor(() -> seen[2], 15000));
    }
}
