import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss (ChaserAi, kind 13) of level 4, beaten by play with cheats off. It charges the frog
 * and a pillar stops it under a hanging object, where it fires its projectiles (26). The switch
 * by the pillar runs a script row that drops the object (kind 25, moveType 5) and knocks the boss
 * down; the frog jumps the pillar and the boss, and its tongue (Car) hits the boss's back. A hit
 * while it charges makes it flinch. The other pillar and switch do the same, and the third hit
 * defeats it: its death runs its linked row, the win.
 */
public class EntityBossTest {

    private static final int LEFT = -3, RIGHT = -4, FIRE = -5;
    private static final int LEFT_STOP = 271, RIGHT_STOP = 521;
    private MovingEntity frog, boss;

    @Test
    public void bossIsKnockedDownHitAndDefeated() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(4);
        Emulator.cheat("000");
        assertFalse("cheats off", GameCanvas.instance.cheatsEnabled);
        frog = GameScreen.player;
        boss = World.tileMap.layers[1];
        assertTrue("the boss charges at the frog", Emulator.waitFor(() -> boss.moveType == 2 && boss.velocityX < 0, 5000));
        assertTrue("the pillar stops it", Emulator.waitFor(() -> stoppedAt(LEFT_STOP), 10000));
        assertTrue("and it fires a projectile", Emulator.waitFor(() -> {
            for (int i = 0; i < EntityManager.activeCount; i++) {
                MovingEntity p = EntityManager.getEntity(i);
                if (p.actionState == 26 && p.alive && p.moveType == 2 && p.velocityY != 0) {
                    return true;
                }
            }
            return false;
        }, 8000));

        knockDownAndHit(170, LEFT_STOP, 100, RIGHT, 150, 2);
        assertTrue("it gets up and charges the frog", Emulator.waitFor(() -> boss.moveType == 2 && Frog.sound.moveType == 0, 5000));
        // A step towards it ends the last throw's action (18), which would refuse a new throw.
        Emulator.hold(LEFT, 50);
        Emulator.key(FIRE);
        assertTrue("a hit during the charge makes it flinch", Emulator.waitFor(() -> boss.moveType == 5, 3000));

        Emulator.runAndJump(RIGHT, 480);
        knockDownAndHit(620, RIGHT_STOP, 710, LEFT, 640, 1);
        Emulator.runAndJump(LEFT, 300);
        knockDownAndHit(170, LEFT_STOP, 100, RIGHT, 150, 0);
        assertTrue("the third hit defeats it", boss.moveType == 7 && boss.timer < 0);
        assertTrue("its death wins the level", Emulator.waitFor(() -> GameScreen.pendingMode == 2, 3000));
    }

    /**
     * At the switch by a pillar, once the boss stands against it: the switch drops the object and
     * knocks the boss down; the frog takes a run-up, jumps the pillar and the boss, turns and hits
     * its back with the tongue, which lowers the boss's level.
     */
    private void knockDownAndHit(int switchX, int stopX, int runUpX, int jump, int jumpX, int level) {
        walkTo(switchX);
        assertTrue("the boss stands against the pillar", Emulator.waitFor(() -> stoppedAt(stopX), 10000));
        Emulator.key(FIRE);
        assertTrue("the drop knocks it down", Emulator.waitFor(() -> boss.moveType == 4, 3000));
        walkTo(runUpX);
        Emulator.runAndJump(jump, jumpX);
        assertTrue("the frog is behind it", jump == RIGHT ? frog.posX > boss.posX : frog.posX < boss.posX);
        Emulator.hold(jump == RIGHT ? LEFT : RIGHT, 50);
        Emulator.key(FIRE);
        assertTrue("a tongue hit on its back", Emulator.waitFor(() -> (Integer) Emulator.field(ChaserAi.class, "level") == level, 3000));
    }

    private boolean stoppedAt(int x) {
        return boss.moveType == 3 && boss.posX >> 16 == x;
    }

    private void walkTo(int x) {
        int key = x > frog.posX >> 16 ? RIGHT : LEFT;
        Emulator.hold(key);
        Emulator.waitFor(() -> key == RIGHT ? frog.posX >> 16 >= x : frog.posX >> 16 <= x, 5000);
        Emulator.release(key);
        Emulator.waitFor(() -> frog.moveType == 2, 3000);
    }
}
