/*
 * Plays the boss level by hand. It first checks that the boss charges and fires and that the frog
 * drops from the ladder. Three rounds of knockDownAndHit, joined by backToTheBlock, then take the
 * boss's level from 2 to 0, followed by the defeat and win checks. All helpers share the frog and
 * boss fields set at the start, and they hold or tap keys until a position or moveType read from
 * those fields is reached. Each round expects the previous one to have left the frog and the boss
 * in place, so the order of calls matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss (ChaserAi, kind 13) of level 4, beaten by play with cheats off. It charges the frog
 * and the block before the frog stops it under a hanging object, where it fires its projectiles
 * (26); a frog that lets go of the ladder there falls along it to its foot. The frog climbs onto
 * the block, whose switch runs a script row that drops the object (kind 25, moveType 5) and
 * knocks the boss down; the frog runs off the block over it and its tongue (Car) hits the boss's
 * back. The ladder by the far wall and the walkway take the frog back over it to lure it to the
 * block again, and the third hit defeats it: its death runs its linked row, the win.
 */
public class EntityBossTest {

    /**
     * MIDP key codes; positions in this class are pixels, taken from 16.16 fixed point with >> 16.
     */
    private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** Where the block stops the boss, under the object. */
    private static final int STOP = 343, FLOOR = 288;
    private MovingEntity frog, boss;

    @Test
    public void bossIsKnockedDownHitAndDefeated() throws Exception {
        Emulator.toMainMenu();
        Emulator.playLevel(4);
        // playLevel turned cheats on, and entering the code again turns them off, so the boss must
        // be beaten by play.
        Emulator.cheat("000");
        assertFalse("cheats off", GameCanvas.instance.cheatsEnabled);
        frog = GameScreen.player;
        boss = World.tileMap.entities[1];
        // A negative x velocity means the boss is running left, toward the frog's start.
        assertTrue("the boss charges at the frog", Emulator.waitFor(() -> boss.moveType == 2 && boss.velocityX < 0, 5000));
        // Walks to x 130, the ladder before the block.
        walk(RIGHT, 130);
        assertTrue("the block stops it", Emulator.waitFor(this::atTheBlock, 10000));
        assertTrue("and it fires a projectile", Emulator.waitFor(() -> {
            // Looks through the live entities for a projectile (actionState 26) in moveType 2 that
            // has vertical speed.
            for (int i = 0; i < EntityManager.activeCount; i++) {
                MovingEntity p = EntityManager.getEntity(i);
                if (p.actionState == 26 && p.alive && p.moveType == 2 && p.velocityY != 0) {
                    return true;
                }
            }
            return false;
        }, 8000));
        Emulator.hold(UP);
        Emulator.waitFor(() -> frog.posY >> 16 <= 200, 5000);
        Emulator.release(UP);
        // Once the frog is at y 200 or higher, FIRE makes it let go.
        Emulator.key(FIRE);
        assertTrue("let go near the ladder's top, the frog falls along it", Emulator.waitFor(() -> frog.moveType == 2, 3000));
        // 3 * 36 + 18 = 126 is the middle of column 3 with 36 px columns.
        assertEquals("to its foot", 3 * 36 + 18, frog.posX >> 16);
        assertEquals(FLOOR, frog.posY >> 16);

        // Each call gets the level the boss must drop to: 2, then 1, then 0, after which the
        // defeat is checked.
        knockDownAndHit(2);
        backToTheBlock();
        knockDownAndHit(1);
        backToTheBlock();
        knockDownAndHit(0);
        assertTrue("the third hit defeats it", boss.moveType == 7 && boss.timer < 0);
        assertTrue("its death wins the level", Emulator.waitFor(() -> GameScreen.pendingMode == 2, 3000));
    }

    /**
     * From the ladder before the block, with the boss against the block: up onto the block, the
     * switch drops the object and knocks the boss down, a run off the block over it, a few steps
     * back and the tongue hits its back, which lowers the boss's level.
     */
    private void knockDownAndHit(int level) {
        climb(180);
        // Walks right along the block to x 200 before FIRE works the switch.
        walk(RIGHT, 200);
        Emulator.key(FIRE);
        assertTrue("the drop knocks it down", Emulator.waitFor(() -> boss.moveType == 4, 3000));
        Emulator.runPast(420);
        // Steps back left to x 450 so the frog is behind the knocked-down boss before the tongue
        // is fired.
        walk(LEFT, 450);
        assertTrue("the frog is behind it", frog.posX > boss.posX && boss.sprite.flipped == 1);
        Emulator.key(FIRE);
        // ChaserAi.level is private and static, so it is read reflectively, and the wait ends once
        // it equals the expected value.
        assertTrue("a tongue hit on its back", Emulator.waitFor(() -> (Integer) Emulator.field(ChaserAi.class, "level") == level, 3000));
    }

    /**
     * Up the ladder by the far wall, left along the walkway and down before the block, then to the
     * ladder there: the boss charges back to the block.
     */
    private void backToTheBlock() {
        // Goes to x 590 and climbs the ladder by the far wall, whose top is at feet height 108.
        walk(RIGHT, 590);
        climb(108);
        Emulator.hold(LEFT);
        // Holds left along the walkway until the frog is back on the floor, left of x 100.
        Emulator.waitFor(() -> frog.posY >> 16 == FLOOR && frog.posX >> 16 < 100, 8000);
        Emulator.release(LEFT);
        walk(RIGHT, 130);
        assertTrue("the boss charges back to the block", Emulator.waitFor(this::atTheBlock, 10000));
    }

    /** Holds up until the frog has climbed to the top of a ladder at feet height y. */
    private void climb(int y) {
        Emulator.hold(UP);
        // Up is released once the feet reach y and moveType is no longer 11.
        Emulator.waitFor(() -> frog.posY >> 16 == y && frog.moveType != 11, 8000);
        Emulator.release(UP);
    }

    private boolean atTheBlock() {
        // Both must hold: the boss is at x STOP and its moveType is 3.
        return boss.moveType == 3 && boss.posX >> 16 == STOP;
    }

    /** Holds key until the frog has passed x (or met a wall), then lets it come to a stand. */
    private void walk(int key, int x) {
        Emulator.hold(key);
        // The 3 s limit ends the walk at a wall when x is never reached.
        Emulator.waitFor(() -> key == RIGHT ? frog.posX >> 16 >= x : frog.posX >> 16 <= x, 3000);
        Emulator.release(key);
        Emulator.waitFor(() -> frog.moveType == 2, 3000);
    }
}
