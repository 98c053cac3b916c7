/*
 * Checks game rules without playing. The game is left idle in its main menu, and each test builds
 * entities by setting the fields the loaders set, calls the steering, explosion, path, salvo,
 * landing and boss methods directly, and checks the resulting fields. freshLists resets the shared
 * static state before every test. Some tests load a level map first, because their waypoints and
 * platforms come from it. Positions and velocities are 16.16 fixed point, scaled by PX.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the entity kinds, on entities built as the loaders build them (the game waits
 * in its main menu; sprite templates from /spr, maps from /aN): steering and homing headings,
 * explosion damage, path following, the boss's states.
 */
public class EntityRulesTest {

    /**
     * One pixel in 16.16 fixed point.
     */
    private static final int PX = 65536;

    @BeforeClass
    public static void startGame() throws Exception {
        // Started once for the class, so every test reuses the same running game.
        Emulator.toMainMenu();
    }

    @Before
    public void freshLists() {
        // Frame sets 0..25 are all loaded, so every entity kind used below has a sprite.
        int[] all = new int[26];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        GameCanvas.loadSpriteFrames(all);
        // Entities registered by an earlier test would otherwise still take part in updates and
        // explosions.
        EntityManager.clearAll();
        GameScreen.immortal = false;
        // Matches the emulated 240 x 320 screen.
        GameScreen.layoutTouchZones(240, 320);
    }

    /**
     * Coordinates are given in pixels and stored as fixed point, and typeId, actionState and
     * entityId are narrowed to their field types.
     */
    private static MovingEntity entity(MovingEntity e, int type, int state, int x, int y, int id) {
        e.typeId = (short) type;
        e.actionState = (byte) state;
        e.posX = x * PX;
        e.posY = y * PX;
        e.entityId = (short) id;
        return e;
    }

    /** Moving at the given heading (0 up, 90 right) at 3 px per tick. */
    private static MovingEntity heading(int degrees) {
        MovingEntity e = entity(new MovingEntity(), 7, 27, 100, 100, 1);
        e.heading = degrees;
        // Heading 0 points up, so x follows sin and y follows -cos, because screen y grows
        // downward; heading 90 gives (3, 0) px.
        e.setVelocity((int) (Math.sin(Math.toRadians(degrees)) * 3 * PX), (int) (-Math.cos(Math.toRadians(degrees)) * 3 * PX));
        return e;
    }

    private static double speed(MovingEntity e) {
        // In pixels per tick.
        return Math.hypot(e.velocityX, e.velocityY) / PX;
    }

    @Test
    public void steeringTurnsTheHeadingByItsStepTowardTheTarget() {
        // A target 1000 px to the right, at the same height.
        int right = 1000 * PX, level = 100 * PX;
        MovingEntity e = heading(10);
        // With step 10 and speed 23, heading 10 turns to 20 and the speed becomes 23 * 36 / 100 =
        // 8.28 px per tick.
        GameScene.steerToward(e, right, level, 10, 23);
        assertEquals("one step toward the target on the right", 20, e.heading);
        assertEquals("speed is speed * 36 / 100 px", 23 * 36 / 100.0, speed(e), 0.1);
        assertTrue(e.velocityX > 0 && e.velocityY < 0);

        e = heading(10);
        // The target is left and below, so both velocity axes point away from it. The heading
        // turns back by 10 + 2 * 20 = 50, from 10 to -40, which is stored as 320.
        GameScene.steerToward(e, -1000 * PX, 1000 * PX, 10, 23);
        assertEquals("20 more for each axis pointing away", 10 - 50 + 360, e.heading);

        e = heading(355);
        // Heading 355 points up and slightly left, so x points away from the target: 355 + 10 + 20
        // = 385, wrapped to 25.
        GameScene.steerToward(e, right, level, 10, 23);
        assertEquals("past 360 it wraps", 25, e.heading);

        e = heading(90);
        // Heading 90 already points at the target, so neither the heading nor the velocity
        // changes.
        int vx = e.velocityX;
        GameScene.steerToward(e, right, level, 10, 23);
        assertEquals("within a step of the heading nothing turns", 90, e.heading);
        assertEquals(vx, e.velocityX);
    }

    @Test
    public void homingRocketFliesAtNinePixelsAtEveryHeading() throws Exception {
        // Rocket.steerToward is private, so it is called reflectively with step 5 and speed 25.
        Method steer = Rocket.class.getDeclaredMethod("steerToward", MovingEntity.class, MovingEntity.class, int.class, int.class);
        steer.setAccessible(true);
        MovingEntity target = entity(new MovingEntity(), 7, 3, 100, 100, 2);
        target.createSprite();
        // The rocket is 300 px right of the target, so the target lies at heading 270, and
        // headings 175..365 cover both sides of it.
        for (int h = 175; h <= 365; h += 5) {
            Rocket rocket = (Rocket) entity(new Rocket(), 7, 10, 400, 100, 3);
            rocket.heading = h;
            // The starting velocity is 1 px left, so the speed check depends on steerToward
            // setting its own speed.
            rocket.setVelocity(-PX, 0);
            steer.invoke(null, rocket, target, 5, 25);
            assertEquals("turns by 5", 5, Math.abs(rocket.heading - h) % 355);
            if (rocket.heading >= 180 && rocket.heading % 10 == 0) {
                assertEquals("speed at heading " + rocket.heading, 9.0, speed(rocket), 0.15);
            }
        }
    }

    @Test
    public void explosionHurtsWhatIsStrictlyInsideItsRadius() {
        // The player is 50 px right of the blast centre at (100, 100), with 100 in timer.
        MovingEntity player = entity(new MovingEntity(), 3, 3, 150, 100, 0);
        player.createSprite();
        player.active = true;
        player.timer = 100;
        GameScreen.player = player;
        MovingEntity source = entity(new Rocket(), 7, 10, 100, 100, 1);
        source.moveType = 99;
        Rocket near = rocket(140, 100, 0, 2);
        Rocket shielded = rocket(100, 120, 13, 3);
        Rocket edge = rocket(168, 100, 0, 4);    // left edge 165: 65 px away
        // A barrel 40 px above the centre, with timer 1.
        MovingEntity barrel = entity(new MovingEntity(), 7, 0, 100, 60, 5);
        barrel.moveType = 7;
        barrel.timer = 1;
        for (MovingEntity e : new MovingEntity[] {source, near, shielded, edge, barrel}) {
            // Each one is registered with EntityManager and marked on screen, so explode considers
            // it.
            EntityManager.sortEntity(e, 0);
            e.onScreen = true;
        }
        // The barrel counter is read before the blast so the increase can be checked.
        int barrels = GameScreen.levelStats[6];

        // Radius 65 without hurting the player: near loses 25, shielded ignores the hit, and edge,
        // 65 px off, is outside.
        EntityManager.explode(source, 65, false);
        assertEquals("the player is spared when hurtPlayer is off", 100, player.timer);
        assertEquals("a destroyed rocket's blast takes 25", 75, near.timer);
        assertEquals("moveType 13 ignores 25-point hits", 100, shielded.timer);
        assertEquals("exactly at the radius is outside", 100, edge.timer);
        assertTrue("a barrel inside goes off", barrel.timer < 0);
        assertEquals("and is counted", barrels + 1, GameScreen.levelStats[6]);
        assertEquals("and re-armed for its own blast", 5, barrel.stateTicks);

        // Second blast, now hurting the player: the player goes from 100 to 75 and near from 75 to
        // 50.
        EntityManager.explode(source, 65, true);
        assertEquals("the player's near edge is inside: 25", 75, player.timer);
        assertEquals(50, near.timer);

        // The barrel's own blast takes 15 each: the player 75 - 15 = 60, near 50 - 15 = 35 and
        // shielded 100 - 15 = 85.
        EntityManager.explode(barrel, 65, true);
        assertEquals("a barrel's own blast marks it spent", 32, barrel.actionState);
        assertFalse(barrel.alive);
        assertEquals("its blast takes 15 from the player", 60, player.timer);
        assertEquals("and from rockets", 50 - 15, near.timer);
        assertEquals("even moveType 13", 85, shielded.timer);
        assertEquals(100, edge.timer);
    }

    private static Rocket rocket(int x, int y, int moveType, int id) {
        // typeId 7, actionState 10, and 100 in timer.
        Rocket r = (Rocket) entity(new Rocket(), 7, 10, x, y, id);
        r.moveType = (byte) moveType;
        r.timer = 100;
        return r;
    }

    @Test
    public void pathMoversFollowTheirWaypoints() {
        World.loadLevel("/a", -1, 3, -1);     // waypoints 0 (180,252) <-> 1 (180,100), 4 (400,152)
        // typeId 23, starting on waypoint 0 with targetSlot 1.
        MovingEntity loop = entity(new MovingEntity(), 23, 8, 180, 252, 1);
        loop.targetSlot = 1;
        MovingEntity once = entity(new MovingEntity(), 7, 8, 300, 152, 2);
        EntityManager.sortEntity(loop, 8);
        EntityManager.sortEntity(once, 8);
        // 20 percent of 36 px is 7.2 px per tick straight up, so the 152 px to waypoint 1 take
        // about 21 ticks, inside the 30-tick run below.
        loop.moveToWaypoint((short) 1, (short) 20);
        assertEquals("20 percent of 36 px per tick, straight up", -36 * 20 * PX / 100, loop.velocityY);
        assertEquals(1, loop.moveState);
        // Speed 50 gives 18 px per tick, so the 100 px to waypoint 4 take about 6 ticks.
        once.moveToWaypoint((short) 4, (short) 50);
        // Setting pendingAction to 0 makes the release to -1 on arrival visible.
        once.pendingAction = 0;
        int top = 252;
        boolean turned = false;
        // updateAllEntities is given a player, and this one sits at the origin.
        MovingEntity player = entity(new MovingEntity(), 7, 3, 0, 0, 0);
        for (int tick = 0; tick < 30; tick++) {
            EntityManager.updateAllEntities(player);
            // top keeps the highest point reached (the smallest y), and turned records that the
            // mover reached 100 and was then moving down.
            top = Math.min(top, loop.posY >> 16);
            turned |= top == 100 && loop.velocityY > 0;
        }
        assertEquals("lands exactly on waypoint 1", 100, top);
        assertTrue("a looping mover heads for the next waypoint", turned);
        assertEquals("a one-way mover stops on its last waypoint", 400, once.posX >> 16);
        assertEquals(2, once.moveState);
        assertEquals(0, once.velocityX);
        assertEquals("and releases its script row", -1, once.pendingAction);

        MovingEntity jump = entity(new MovingEntity(), 7, 15, 10, 10, 3);
        jump.createSprite();
        // Speed 0 places it on the waypoint at once and sets moveState 2.
        jump.moveToWaypoint((short) 4, (short) 0);
        assertEquals("speed 0 puts it on the waypoint at once", 400, jump.posX >> 16);
        assertEquals(2, jump.moveState);
        jump.moveState = 1;
        jump.moveToWaypoint((short) 4, (short) 1);
        assertEquals("a crawl to where it stands arrives at once", 2, jump.moveState);
        // Speed -1 travels at 36 px per tick.
        jump.moveToWaypoint((short) 1, (short) -1);
        assertEquals("a negative speed is 36 px per tick", 36.0, speed(jump), 0.5);
    }

    @Test
    public void salvoSlotsWithoutARocketCountAsDown() {
        // Clears the shared rockets table so no entries from earlier tests remain.
        java.util.Arrays.fill(Level.rockets, null);
        // Only slot 4 holds a rocket, and its moveType is 100.
        Level.rockets[4] = rocket(100, 100, 100, 1);
        Level level = (Level) entity(new Level(), 12, 12, 100, 100, 2);
        level.createSprite();
        level.linkedTile = -1;
        level.resetPosition(100, 100);
        level.moveType = 1;
        // moveType is 1 before onEncounter, and the salvo ending shows as moveType 2.
        level.onEncounter(null);
        assertEquals("slot 4 down and the rest empty: the salvo is over", 2, level.moveType);
    }

    @Test
    public void aDeadFrogLandsOnAPlatformBelow() {
        World.loadLevel("/a", -1, 3, -1);
        MovingEntity platform = World.tileMap.entities[2];
        Frog frog = (Frog) World.tileMap.entities[0];
        GameScreen.player = frog;
        EntityManager.sortEntity(frog, 4);
        frog.handleEvent(0, World.tileMap);
        EntityManager.sortEntity(platform, 8);
        platform.onScreen = true;
        frog.posX = platform.posX;
        // The frog starts 100 px above the platform, dead, in moveType 16 and falling at 1 px per
        // tick, and 40 animate calls must bring it onto the platform's top.
        frog.posY = platform.posY - 100 * PX;
        frog.alive = false;
        frog.moveType = 16;
        frog.setVelocity(0, PX);
        for (int tick = 0; tick < 40; tick++) {
            frog.animate(0);
        }
        assertEquals("it stops on the platform's top", MovingEntity.computeFixedY(platform, 0), frog.posY);
    }

    @Test
    public void bossFlinchesStaggersAndFallsToHitsWhileDown() {
        World.loadLevel("/a", -1, 4, -1);
        // typeId 21, actionState 13, and 30 in timer.
        ChaserAi boss = (ChaserAi) entity(new ChaserAi(), 21, 13, 300, 180, 1);
        boss.timer = 30;
        EntityManager.sortEntity(boss, 13);

        boss.moveType = 2;
        // In the charge (moveType 2) the first hit sets moveType 5 and priority 16, and the next
        // sets moveType 6 and priority 80.
        assertTrue(boss.tryFlinch(1));
        assertEquals("a hit in the charge makes it flinch", 5, boss.moveType);
        assertEquals(16, boss.priority);
        boss.moveType = 2;
        assertTrue(boss.tryFlinch(1));
        assertEquals("the next one staggers it", 6, boss.moveType);
        assertEquals(80, boss.priority);

        boss.moveType = 3;
        assertFalse("recovering, it shrugs hits off", boss.tryFlinch(1));

        // Down (moveType 4) with priority 10 and flipped 0, a hit with direction -1 is refused,
        // while one with +1 counts and lowers priority to 8.
        boss.moveType = 4;
        boss.priority = 10;
        boss.sprite.flipped = 0;
        assertFalse("down, a hit against its facing does nothing", boss.tryFlinch(-1));
        assertTrue("a hit along its facing counts", boss.tryFlinch(1));
        assertEquals(8, boss.priority);
        assertTrue(boss.tryFlinch(1));
        assertEquals("two of three levels gone", 30, boss.timer);
        assertTrue(boss.tryFlinch(1));
        assertEquals("the third defeats it", 7, boss.moveType);
        assertTrue(boss.timer < 0);
        // With the boss down and priority 0, every hit is refused.
        boss.priority = 0;
        assertFalse("down with no time left, no hit counts", boss.tryFlinch(1));
    }

    @Test
    public void bossProjectileHomesOnItsAimPoint() {
        MovingEntity shot = entity(new MovingEntity(), 7, 26, 100, 100, 1);
        shot.createSprite();
        shot.moveType = 2;
        shot.priority = 15;
        // The aim point is (300, 100), 200 px right, and the shot starts moving straight up at 36
        // px per tick.
        shot.savedX = 300 * PX;
        shot.savedY = 100 * PX;
        shot.setVelocity(0, -36 * PX);
        // A frog at (300, 136) is passed to tickAi as the second argument.
        MovingEntity frog = entity(new MovingEntity(), 9, 4, 300, 136, 0);
        ChaserAi.tickAi(shot, frog);
        assertTrue("it turns toward the aim point", shot.heading > 0 && shot.heading < 90 || shot.heading > 270);
        assertEquals("at 45 percent of 36 px", 45 * 36 / 100.0, speed(shot), 0.4);
        // Moving the shot to x 260 puts it 40 px from the aim point, close enough that steering
        // stops and priority drops to 0.
        shot.posX = 260 * PX;
        ChaserAi.tickAi(shot, frog);
        assertEquals("within reach of the aim point it stops steering", 0, shot.priority);
    }
}
