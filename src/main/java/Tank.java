/*
 * Runs the player tank. Each frame animate turns input bits, or waypoint following, into a
 * velocity in 16.16 fixed point. It then checks every active entity to collect radar markers and
 * apply contact effects. Last, fallStep clamps the candidate position to the view, the map and the
 * tiles before it is committed. The candidate position is held in nextX/nextY, which both the
 * entity scan and fallStep rewrite, and both read the static map stored by handleEvent, so
 * handleEvent must run before the first animate. Damage to the tank goes through tickTimer, and
 * createSprite must run before animate or paint because it fills the puff and turret arrays that
 * releaseSprite nulls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player tank entity.
 * Handles input-driven movement, turrets, tile collision,
 * and proximity scanning for entity interactions.
 */
public final class Tank extends MovingEntity {

    /**
     * Static, so one value is shared by every Tank instance. Each alive frame lowers it by one, a
     * turret can only launch while it is below 0, each launch sets it to 13 and handleEvent resets
     * it to 0.
     */
    public static int fireCooldown;

    /** Reference to the active tile map (set during event handling). */
    private static TileMap map;

    // Target markers detected near the tank within entity scan
    private static int markerCount;
    /**
     * 36 markers of 3 ints each is 108 ints. addMarker drops any marker beyond the 36th found in a
     * frame.
     */
    private static final int MAX_MARKERS = 36;
    // 3 ints per marker: [type, relativeX, relativeY]
    private static int[] markers = new int[MAX_MARKERS * 3];

    /**
     * Sprite sequence to apply at the end of animate. It starts each frame as the current
     * sequence, so it only changes when a launch or a hit asks for a new one.
     */
    private int pendingAnim;
    /**
     * Candidate X in 16.16 fixed point. The entity scan and fallStep rewrite it before it is
     * copied into posX.
     */
    private int nextX;
    private int nextY;
    /**
     * Set true by handleEvent. In animate it decides whether the horizontal drift with no input
     * settles at 138782 or at 0.
     */
    public boolean grounded;
    /**
     * Blocks repeated tile-impact damage in fallStep for 8 frames after each hit.
     */
    private int hitCooldown;
    /**
     * Blocks repeated bump damage from entities with action state 9 or 10 for 8 frames.
     */
    private int bumpCooldown;
    /**
     * Cleared by tickTimer on destruction so that animate does not replace the death sequence.
     */
    private boolean updateAnim;
    /** Cooldown between repeated contact damage. */
    private int damageCooldown;
    /**
     * Ever-growing counter. Modulo 24 it picks the puff slot to reuse next, so the oldest puff is
     * overwritten first.
     */
    private int puffIndex;
    /**
     * Ever-growing counter. Modulo 5 it cycles launches through the turret slots.
     */
    private int turretIndex;
    /**
     * 0 for level, 1 for moving down and 2 for moving up. It selects where a new exhaust puff
     * appears.
     */
    private int pitch;

    /**
     * Ring of exhaust puffs, created hidden by createSprite and moved only in paint.
     */
    private Sprite[] puffs = new Sprite[24];
    /**
     * Turret entities that are launched in turn and updated every frame, whether or not the tank
     * is alive.
     */
    private Chaser2[] turrets = new Chaser2[5];

    // =========================================================================
    // HUD
    // =========================================================================

    /**
     * Paints the radar display showing nearby entity markers around the tank.
     * Uses square, bar and plus shapes for different entity types.
     */
    public static final void drawMarkers(Painter g)
    {
        // In portrait the radar is raised by 180 px. For example, a 240x320 screen gives
        // centerY = 320 - 50 - 180 = 90.
        short radarSize = 50;
        short hudOffset = 0;
        if (GameCanvas.screenHeight > GameCanvas.screenWidth)
            hudOffset = 180;
        // The radar centre is 10 px from the left. Marker offsets from addMarker are added to this
        // point directly.
        int centerY = GameCanvas.screenHeight - radarSize - hudOffset;
        short centerX = 10;

        // Resets the clip to the whole screen so a clip left by earlier painting cannot cut off
        // the radar.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // The HUD background is anchored by its bottom-left corner at the raised HUD baseline, so
        // it moves up with the radar in portrait.
        g.drawImage(GameCanvas.tiles[14], 0, GameCanvas.screenHeight - hudOffset, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFF00);            // green — player position
        // The tank itself is drawn as a green 12x4 bar at the radar centre.
        drawBar(g, centerX, centerY);

        // Only the first markerCount entries are read. A type without a case draws nothing; for
        // example a variant 5 entity is stored as 15 and is not shown.
        for (int i = 0; i < markerCount * 3; i += 3) {
            switch (markers[i]) {
            case 0: // filled square
                g.setColor(0xFFFF00);
                // A 4x4 square centred on the marker offset.
                g.fillRect(centerX + markers[i + 1] - 2, centerY + markers[i + 2] - 2, 4, 4);
                break;

            // Types 13, 17, 19, 21, 23 and 108 are 10 + variant values stored by addMarker.
            case 19:
            case 108: { // outlined square
                g.setColor(0xFFFF00);
                int squareX = centerX + markers[i + 1];
                int squareY = centerY + markers[i + 2];
                // drawRect is called on the underlying Graphics, and with a width of 4 its outline
                // spans 5 pixels.
                g.graphics.drawRect(squareX - 2, squareY - 2, 4, 4);
                break;
            }

            case 13:
            // Type 10 is variant 0. These types use the same bar shape as the tank, but in red.
            case 10:
            case 21:
                g.setColor(0xFF0000);
                drawBar(g, centerX + markers[i + 1], centerY + markers[i + 2]);
                break;

            case 17:
            case 23: { // large plus
                g.setColor(0xFFFF00);
                int plusX = centerX + markers[i + 1];
                int plusY = centerY + markers[i + 2];
                // Two 9-pixel strokes through the marker point.
                g.drawLine(plusX - 4, plusY, plusX + 4, plusY);
                g.drawLine(plusX, plusY - 4, plusX, plusY + 4);
                break;
            }

            case 28: // red plus
                g.setColor(0xFF0000);
                drawCross(g, centerX + markers[i + 1], centerY + markers[i + 2]);
                break;

            case 29: // green plus
                g.setColor(0xFF00);
                drawCross(g, centerX + markers[i + 1], centerY + markers[i + 2]);
                break;
            }
        }
    }

    /** Classifies nearby entities and stores their relative position as radar markers. */
    private void addMarker(MovingEntity entity)
    {
        // Once 36 markers are stored, every later entity in the same frame is dropped.
        if (markerCount >= MAX_MARKERS)
            return;

        // Each marker takes three consecutive ints, so marker n starts at index 3n.
        int idx = markerCount * 3;

        // Only action states 0, 10, 28 and 29 are recorded. Any other state leaves markerCount
        // unchanged.
        switch (entity.actionState) {
        case 0:
        case 10:
        case 28:
        case 29:
            // Convert the fixed-point offset to radar units (1/8 scale).
            int markerX = (entity.posX - posX) / 8 >> 16;
            int markerY = (entity.posY - posY) / 8 >> 16;
            // Only track entities within 100 radar units (10000 = 100*100).
            if (markerX * markerX + markerY * markerY < 10000) {
                markers[idx] = entity.actionState;
                markers[idx + 1] = markerX;
                markers[idx + 2] = markerY;
                if (entity.actionState == 10)
                    markers[idx] += entity.variant;
                markerCount++;
            }
            break;
        }
    }

    /**
     * Draws a 5-pixel plus centred on (x, y) in the current colour.
     */
    private static void drawCross(Painter g, int x, int y)
    {
        g.drawLine(x - 2, y, x + 2, y);
        g.drawLine(x, y - 2, x, y + 2);
    }

    /**
     * Fills a 12x4 rectangle centred on (x, y).
     */
    private static void drawBar(Painter g, int x, int y)
    {
        g.fillRect(x - 6, y - 2, 12, 4);
    }

    // =========================================================================
    // Updates
    // =========================================================================

    private void updateTurrets()
    {
        // Every turret is updated each frame, hidden ones included, and each gets the tank through
        // onEncounter.
        for (int i = 0; i < turrets.length; i++) {
            turrets[i].onEncounter(this);
            turrets[i].applyVelocity();
            turrets[i].sprite.advance();
        }
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public final void createSprite()
    {
        // The puffs use shared sprite slot 8 and the turrets slot 3. releaseSprite frees these
        // same two slots.
        super.createSprite();
        for (int i = 0; i < puffs.length; i++) {
            puffs[i] = new Sprite(8);
            puffs[i].visible = false;
        }
        for (int i = 0; i < turrets.length; i++) {
            turrets[i] = new Chaser2((short) 3);
            // Action state 29 makes addMarker record the turrets, which drawMarkers shows as green
            // plus signs.
            turrets[i].actionState = 29;
        }
    }

    /** Per-frame update: input movement, entity collisions, tile collision and exhaust puffs. */
    @Override
    public final void animate(int input)
    {
        // followLeader runs before the alive test, so it also runs while the tank is dead.
        followLeader();
        if (alive) {
            // These counters keep falling with no lower bound. The tests below use < 0 or <= 0, so
            // an expired counter stays expired until it is set again.
            priority--;
            fireCooldown--;
            updateAnim = true;
            hitCooldown--;
            bumpCooldown--;
            damageCooldown--;
            velocityX = targetDx;
            velocityY = targetDy;
            // By default no sequence change is requested. Launches and hits below override this.
            pendingAnim = sprite.getSequence();
            // An inactive tank gets no input, so under moveType 0 it only drifts.
            if (!active)
                input = 0;
            switch (moveType) {
            default:
                break;

            case 1:
                // Waypoint mode. While snapToWaypoint(false) is false the tank keeps heading to
                // the waypoint. When it is true and moveState is 2, the tank moves on to the next
                // waypoint, and a pending script link is sent once, after which it is cleared to
                // -1.
                if (waypoint >= 0) {
                    if (!snapToWaypoint(false)) {
                        moveToWaypoint(waypoint, speedPercent);
                        setAction(0);
                    } else if (moveState == 2) {
                        short target = World.nextWaypoint(waypoint);
                        if (target != -1)
                            moveToWaypoint(target, speedPercent);
                        if (moveState == 2 && pendingAction >= 0) {
                            World.setScriptLink(false, pendingAction);
                            pendingAction = -1;
                        }
                    }
                }
                break;

            case 0:
                sprite.variant = 0;
                pitch = 0;
                // Bit 4 is left and bit 8 is right; pressing both counts as no input. Example:
                // from 138782, one frame of left gives -28086, and a second frame gives -194954; a
                // third would pass -254434, so it is clamped there.
                if ((input & 4) != 0 && (input & 8) == 0) {
                    velocityX -= 166868;
                    if (velocityX < -254434)
                        velocityX = -254434;
                } else if ((input & 4) == 0 && (input & 8) != 0) {
                    velocityX += 178103;
                    if (velocityX > 531998)
                        velocityX = 531998;
                } else if (velocityX >= 138782) {
                    velocityX -= 21845;
                    if (grounded) {
                        if (velocityX < 138782)
                            velocityX = 138782;
                    } else if (velocityX <= 0)
                        velocityX = 0;
                } else if (velocityX < 138782) {
                    velocityX += 21845;
                    if (grounded) {
                        if (velocityX > 0)
                            velocityX = 138782;
                    } else if (velocityX >= 0)
                        velocityX = 0;
                }
                // Bit 0x10 is up and bit 0x20 is down. The sprite variant and pitch follow the
                // pressed direction and fall back to 0 when neither or both are pressed.
                if ((input & 0x10) != 0 && (input & 0x20) == 0) {
                    velocityY -= 147456;
                    if (velocityY < -180224)
                        velocityY = -180224;
                    sprite.variant = 2;
                    pitch = 2;
                } else if ((input & 0x10) == 0 && (input & 0x20) != 0) {
                    velocityY += 147456;
                    if (velocityY > 344064)
                        velocityY = 344064;
                    sprite.variant = 1;
                    pitch = 1;
                } else if (velocityY > 81920) {
                    velocityY -= 21845;
                    if (velocityY < 81920)
                        velocityY = 81920;
                } else if (velocityY < 81920) {
                    velocityY += 21845;
                    if (velocityY > 81920)
                        velocityY = 81920;
                }
                int slot = turretIndex % 5;
                // There is no button test here: a turret launches as soon as the hit priority, the
                // shared cooldown and that slot's own countdown have all run out.
                if (priority < 0 && fireCooldown < 0 && turrets[slot].countdown <= -1) {
                    pendingAnim = 2;
                    priority = 6;
                    fireCooldown = 13;
                    Chaser2 turret = turrets[slot];
                    // The turret is hidden and switched to moveType 1 with a countdown of 70. Its
                    // slot cannot launch again until that countdown drops to -1 or below.
                    turret.countdown = 70;
                    turret.sprite.visible = false;
                    turret.moveType = 1;
                    moveType = 0;
                    turretIndex++;
                }
                break;
            }
            // nextX/nextY hold the candidate position. Entity and tile collisions adjust them, and
            // the result is committed after fallStep.
            nextX = posX + velocityX;
            nextY = posY + velocityY;
            for (int k = 0; k < MAX_MARKERS; k += 3)
                markers[k] = -99;

            // Proximity scan and entity collisions
            markerCount = 0;
            // A break scan jumps past the rest of the entity loop and also past the turret
            // markers, so an abort leaves this frame's radar partly filled.
            scan:
            {
                for (int index = 0; index < EntityManager.activeCount; index++) {
                    MovingEntity entity;
                    // Action state 32 marks entities already consumed by the event case below.
                    if ((entity = EntityManager.getEntity(index)).actionState == 32)
                        continue;
                    if (entity.moveType == 99 || entity.moveType == 98)
                        continue;
                    // Markers are collected for every alive entity, whether or not it is on screen
                    // or touching the tank.
                    if (entity.alive)
                        addMarker(entity);
                    // The overlap test uses the candidate position in pixels, so earlier cases in
                    // this loop that moved nextX/nextY affect later tests.
                    if (!entity.onScreen || !active || !Sprite.overlapsOther(sprite, nextX >> 16, nextY >> 16, entity.sprite, entity.posX >> 16, entity.posY >> 16))
                        continue;
                    switch (entity.actionState) {
                    default:
                        break;

                    // Hazard contact: 50 damage plus an upward kick of 6 px per frame.
                    // damageCooldown keeps this to once every 15 frames.
                    case 8: // contact damage
                        if (damageCooldown <= 0) {
                            tickTimer(50);
                            damageCooldown = 15;
                            velocityY -= 393216;
                        }
                        continue;

                    // Event entity: the event is raised with its moveType and timer. The entity is
                    // then hidden, marked dead and set to state 32 so it is not raised again.
                    case 0: // events
                        GameScene.onEvent(entity.moveType, entity.timer);
                        // A moveType 7 event entity is not consumed. It receives 999 damage and
                        // explodes, damaging its neighbours.
                        if (entity.moveType == 7) {
                            entity.tickTimer(999);
                            EntityManager.explode(entity, 65, false);
                            continue;
                        }
                        entity.sprite.visible = false;
                        entity.alive = false;
                        entity.actionState = 32;
                        continue;

                    // Solid block. If the tank is already behind the scrolled view, it is
                    // destroyed and the scan ends.
                    case 9: {
                        if (getLeft() + 1 < World.scrollX) {
                            tickTimer(999);
                            break scan;
                        }
                        int bottom = (posY >> 16) + sprite.getBottom();
                        int top = (posY >> 16) + sprite.getTop();
                        int otherTop = (entity.posY >> 16) + entity.sprite.getTop();
                        int otherBottom = (entity.posY >> 16) + entity.sprite.getBottom();
                        // The 1 px tolerance decides which side was hit: a tank whose bottom is
                        // above the block top lands on it, one whose top is below the block bottom
                        // is pushed under it, and any other contact is treated as a side hit.
                        if (bottom - 1 < otherTop) {
                            // The shift binds last, so the pixel difference is converted to fixed
                            // point as a whole.
                            nextY = entity.getTop() - sprite.getBottom() << 16;
                            // posY is set so that posY plus velocityY equals the new nextY. The
                            // commit after fallStep still copies nextY into posY.
                            posY = nextY - velocityY;
                            if (velocityY != 81920 && bumpCooldown <= 0) {
                                // Damage is twice the whole pixels of speed. Example: 344064 >> 16
                                // is 5, giving 10 damage. A landing at exactly the resting speed
                                // of 81920 does no damage.
                                int damage = Math.abs(velocityY) >> 16 << 1;
                                pendingAnim = 5;
                                priority = 4;
                                tickTimer(damage);
                                bumpCooldown = 8;
                            }
                        } else if (top + 1 > otherBottom) {
                            nextY = entity.getBottom() - sprite.getTop() << 16;
                            posY = nextY + velocityY;
                            if (bumpCooldown <= 0) {
                                int damage = Math.abs(velocityY) >> 16 << 1;
                                pendingAnim = 3;
                                priority = 4;
                                tickTimer(damage);
                                bumpCooldown = 8;
                            }
                        } else {
                            // A side hit pushes the tank left or right of the block depending on
                            // which centre is further left. Bump damage comes from the horizontal
                            // speed, and the sequence is 4 when the tank is on the left and 6
                            // otherwise.
                            if (posX < entity.posX) {
                                nextX = entity.getLeft() - sprite.getRight() << 16;
                                posX = nextX + velocityX;
                            }
                            if (posX > entity.posX) {
                                nextX = entity.getRight() + sprite.getRight() + 2 << 16;
                                posX = nextX - velocityX;
                            }
                            if (bumpCooldown <= 0) {
                                int damage = Math.abs(velocityX) >> 16 << 1;
                                if (posX < entity.posX) {
                                    pendingAnim = 4;
                                    priority = 4;
                                } else {
                                    pendingAnim = 6;
                                    priority = 4;
                                }
                                tickTimer(damage);
                                bumpCooldown = 8;
                            }
                        }
                        continue;
                    }

                    // Moving entity: several variants are collected or destroyed; the rest act as
                    // solid objects that also take the bump damage.
                    case 10: {
                        // An entity with variant 13 and moveType 13 ends the scan with no effect.
                        // This check runs before the collection rule below.
                        if (entity.variant == 13 && entity.moveType == 13)
                            break scan;
                        // Collecting variant 7 or 13 destroys the entity, costs the tank 25 and
                        // counts one item.
                        if (entity.variant == 7 || entity.variant == 13) {
                            entity.tickTimer(999);
                            tickTimer(25);
                            GameScreen.itemCounts[12]++;
                            break scan;
                        }
                        // Variants 9 and 98 are destroyed on contact and cost 25 unless their
                        // moveType is 9. With moveType 9 they fall through and act as solid
                        // objects.
                        if (entity.variant == 9 || entity.variant == 98)
                            if (entity.moveType != 9) {
                                entity.tickTimer(999);
                                tickTimer(25);
                                break scan;
                            }
                        int bottom = (posY >> 16) + sprite.getBottom();
                        int top = (posY >> 16) + sprite.getTop();
                        int otherTop = (entity.posY >> 16) + entity.sprite.getTop();
                        int otherBottom = (entity.posY >> 16) + entity.sprite.getBottom();
                        // The side tolerance grows by the entity's speedPercent, so faster
                        // entities are more likely to be treated as top or bottom contacts.
                        if (bottom - 1 - entity.speedPercent < otherTop) {
                            nextY = entity.getTop() - sprite.getBottom() << 16;
                            posY = nextY - velocityY - (entity.speedPercent << 16);
                            int rowY = posY >> 16;
                            // After the tank is pushed, the tile row at its new edge is checked.
                            // Any tile there means it is crushed between the entity and the map,
                            // and it is destroyed.
                            if (map.scanTiles((nextX >> 16) + sprite.getLeft(), rowY + sprite.getTop(), (nextX >> 16) + sprite.getRight(), rowY + sprite.getTop(), velocityX >= 0, 983040) != 0) {
                                tickTimer(999);
                                break scan;
                            }
                            if (bumpCooldown <= 0) {
                                int damage;
                                // At the resting sink speed the damage is 2. Otherwise it is twice
                                // the entity's speedPercent, so with speedPercent 3 both tank and
                                // entity take 6.
                                if (velocityY == 81920)
                                    damage = Math.abs(velocityY) >> 16 << 1;
                                else
                                    damage = Math.abs(entity.speedPercent << 16) >> 16 << 1;
                                pendingAnim = 5;
                                priority = 4;
                                tickTimer(damage);
                                entity.tickTimer(damage);
                                bumpCooldown = 8;
                            }
                        } else if (top + 1 + entity.speedPercent > otherBottom) {
                            nextY = entity.getBottom() - sprite.getTop() << 16;
                            posY = nextY + velocityY + (entity.speedPercent << 16);
                            int rowY = posY >> 16;
                            if (map.scanTiles((nextX >> 16) + sprite.getLeft(), rowY + sprite.getBottom(), (nextX >> 16) + sprite.getRight(), rowY + sprite.getBottom(), velocityX >= 0, 983040) != 0) {
                                tickTimer(999);
                                break scan;
                            }
                            if (bumpCooldown <= 0) {
                                int damage;
                                if (velocityY == 81920)
                                    damage = Math.abs(velocityY) >> 16 << 1;
                                else
                                    damage = Math.abs(entity.speedPercent << 16) >> 16 << 1;
                                pendingAnim = 3;
                                priority = 4;
                                tickTimer(damage);
                                entity.tickTimer(damage);
                                bumpCooldown = 8;
                            }
                        } else {
                            if (posX < entity.posX) {
                                nextX = entity.getLeft() - sprite.getRight() << 16;
                                posX = nextX + velocityX;
                                int columnX = posX >> 16;
                                if (map.scanTiles(columnX + sprite.getLeft(), (posY >> 16) + sprite.getTop(), columnX + sprite.getRight(), (posY >> 16) + sprite.getBottom(), false, 983040) != 0) {
                                    tickTimer(999);
                                    break scan;
                                }
                                // Being pushed left can leave the tank behind the scrolled view,
                                // which also destroys it.
                                if (getLeft() + 1 < World.scrollX) {
                                    tickTimer(999);
                                    break scan;
                                }
                            }
                            if (posX > entity.posX) {
                                nextX = entity.getRight() + sprite.getRight() + 2 << 16;
                                posX = nextX - velocityX;
                                int columnX = posX >> 16;
                                if (map.scanTiles(columnX + sprite.getLeft(), (posY >> 16) + sprite.getTop(), columnX + sprite.getRight(), (posY >> 16) + sprite.getBottom(), true, 983040) != 0) {
                                    tickTimer(999);
                                    break scan;
                                }
                            }
                            if (bumpCooldown <= 0) {
                                int damage;
                                // A stationary tank takes damage from the entity's speed instead,
                                // so being rammed while still still hurts.
                                if (velocityX != 0)
                                    damage = Math.abs(velocityX) >> 16 << 1;
                                else
                                    damage = Math.abs(entity.speedPercent << 16) >> 16 << 1;
                                if (posX < entity.posX) {
                                    pendingAnim = 4;
                                    priority = 4;
                                } else {
                                    pendingAnim = 6;
                                    priority = 4;
                                }
                                tickTimer(damage);
                                entity.tickTimer(damage);
                                bumpCooldown = 8;
                            }
                        }
                        continue;
                    }

                    // Action state 12 deals 1000 damage on contact, except when its moveType is 2.
                    case 12:
                        if (entity.moveType == 2)
                            continue;
                        tickTimer(1000);
                        continue;
                    }
                }

                // Scan turrets too
                for (int i = 0; i < turrets.length; i++)
                    if (turrets[i].alive)
                        addMarker(turrets[i]);
            }

            // Commit collision results
            fallStep();
            // The commit comes after fallStep, which may have moved nextX/nextY again. fallStep's
            // return value is not used here, because it destroys the tank itself.
            posX = nextX;
            posY = nextY;
            this.setVelocity(velocityX, velocityY);

            // Spawn an exhaust puff on selected frames
            if ((moveType != 0 || input != 0 || GameScreen.tickCount % 5 == 0 && GameScreen.tickCount % 2 == 0)
                    && (velocityX >= 393216 || velocityX <= -393216 || GameScreen.tickCount % 3 != 0 || moveType == 0)) {
                // A puff is added only under these conditions. For the input-driven tank this
                // happens whenever there is input, and otherwise every 10th tick. For other move
                // types it happens at 6 px per frame or faster, or on two ticks out of every
                // three.
                int puffSlot = puffIndex % 24;
                // Offsets are relative to the committed pixel position and depend on pitch, so the
                // exhaust stays at the tank's rear as it tilts.
                switch (pitch) {
                default:
                    break;

                case 0: // level
                    puffs[puffSlot].x = (posX >> 16) - 16;
                    puffs[puffSlot].y = (posY >> 16) + 11;
                    break;

                case 1: // moving down
                    puffs[puffSlot].x = (posX >> 16) - 14;
                    puffs[puffSlot].y = (posY >> 16) - 8;
                    break;

                case 2: // moving up
                    puffs[puffSlot].x = (posX >> 16) - 15;
                    puffs[puffSlot].y = (posY >> 16) + 26;
                    break;
                }
                puffs[puffSlot].visible = true;
                puffs[puffSlot].setAnimation(DrawUtil.randomInRange(0, 2));
                // In paint the puff drifts left by ticks and ticks moves toward 0 each time. From
                // -7 that adds up to 7+6+5+4+3+2+1 = 28 px.
                puffs[puffSlot].ticks = -7;
                puffIndex++;
            }
            // Runs after the commit so that it works from the final position of this frame.
            updateLeaderOffset();
            if (updateAnim) {
                // updateAnim is cleared when the tank is destroyed, so the death sequence set by
                // tickTimer is not overwritten this frame.
                if (pendingAnim != sprite.getSequence())
                    setSpriteState(pendingAnim);
                sprite.advance();
            }
            updateTurrets();
            return;
        }
        // tickTimer sets priority 30 on destruction. respawnOrEnd fires once, when the countdown
        // reaches exactly 0.
        if (moveType == 4 && --priority == 0)
            GameScene.respawnOrEnd();
        // While dead the tank still updates its turrets and advances its own sprite, which plays
        // the death sequence set by tickTimer.
        updateTurrets();
        sprite.advance();
    }

    /** Moves the tank, resets entities and repositions the world view. */
    @Override
    public final void resetPosition(int x, int y)
    {
        // EntityManager.resetAll follows the move, so entities are reset with the tank already in
        // place.
        super.resetPosition(x, y);
        EntityManager.resetAll();
        // The view is placed so the tank sits viewWidth / 4 pixels from its left edge.
        World.setPosition((posX >> 16) - GameScreen.viewWidth / 4, centerY());
    }

    /**
     * Sets the tank up for play: map reference, flags, starting timer and a saved state.
     * fireCooldown and priority end up at or below 0, so the first alive frame can already launch
     * a turret.
     */
    @Override
    public final void handleEvent(int action, TileMap map)
    {
        grounded = true;
        active = true;
        // Store the tile map reference for use in collision detection — without
        // this assignment, the tank would have no map to query for tiles.
        this.map = map;
        enabled = false;
        priority = -1;
        sprite.visible = true;
        sprite.flipped = 0;

        // A duration of 0 or less falls back to a timer of 100.
        if (duration > 0) {
            timer = duration;
        } else {
            timer = 100;
        }

        // When setting 4 is 0 the timer is doubled. For example 100 becomes 200, and duration
        // keeps that doubled value.
        if (GameCanvas.getSetting(4) == 0)
            timer <<= 1;
        duration = timer;

        onScreen = true;
        fireCooldown = 0;
        // State is saved after every field above is set, so the saved copy holds the reset values.
        super.saveState(0);
    }

    /**
     * Paints the tank, then every puff slot, then the turrets. Puffs move only here, so their
     * motion follows paint calls, not animate calls.
     */
    @Override
    public final void paint(Painter g, int x, int y)
    {
        super.paint(g, x, y);
        // The loop covers all 24 slots once and ends with slot puffIndex % 24, which is the next
        // one to be overwritten.
        for (int i = puffIndex + 1; i < puffIndex + 24 + 1; i++) {
            int slot = i % 24;
            Sprite puff;
            if ((puff = puffs[slot]).visible) {
                // The puff stores world coordinates, and the negative view offset turns them into
                // screen coordinates.
                puff.draw(-x, -y);
                puff.advance();
                if (puff.ticks != 0) {
                    puff.x += puff.ticks;
                    if (puff.ticks > 0)
                        puff.ticks--;
                    else if (puff.ticks < 0)
                        puff.ticks++;
                }
                // Each painted frame a visible puff rises 3 px.
                puff.y -= 3;
            }
        }

        // Turrets are painted after the puffs, so they draw on top.
        for (int k = 0; k < turrets.length; k++)
            turrets[k].paint(g, x, y);
    }

    /**
     * Handles screen bounds, tile landing, ceilings and side walls.
     * Returns true if the tank fell behind the scrolled view.
     */
    @Override
    public final boolean fallStep() {
        // The bounds use the candidate position, and every clamp below writes both nextX/nextY and
        // posX/posY so later checks see the corrected edges.
        boolean leftBehind = false;
        int top = (nextY >> 16) + sprite.getTop();
        int left = (nextX >> 16) + sprite.getLeft();
        int bottom = (nextY >> 16) + sprite.getBottom();
        int right = (nextX >> 16) + sprite.getRight();

        // The top of the map wins over the other bounds. The tank is held 2 px below it at the
        // resting sink speed and is also clamped to both view edges in the same step.
        if (top - 2 <= 0) {
            velocityY = 81920;
            nextY = -sprite.getTop() + 2 << 16;
            posY = nextY;
            if (left - 2 <= World.scrollX) {
                nextX = -sprite.getLeft() + 2 + World.scrollX << 16;
                posX = nextX;
            }
            if (right + 2 >= GameCanvas.screenWidth + World.scrollX) {
                velocityX = 0;
                nextX = GameCanvas.screenWidth + World.scrollX - sprite.getRight() - 2 << 16;
                posX = nextX;
            }
        } else if (bottom + 2 >= World.getMapHeight()) {
            // At the map bottom nextY returns to posY with its fraction cleared, so the tank stays
            // at the previous whole pixel row instead of sinking.
            velocityY = 81920;
            nextY = posY >> 16 << 16;
            posY = nextY;
        } else if (left - 2 <= World.scrollX) {
            // Example: with scrollX 100 and a sprite left of -10, nextX becomes 112 px, which puts
            // the left edge at 102, 2 px inside the view.
            nextX = -sprite.getLeft() + 2 + World.scrollX << 16;
            posX = nextX;
        } else if (right + 2 >= GameCanvas.screenWidth + World.scrollX) {
            // At the right view edge horizontal speed is zeroed and the right edge is kept 2 px
            // inside the view.
            velocityX = 0;
            nextX = GameCanvas.screenWidth + World.scrollX - sprite.getRight() - 2 << 16;
            posX = nextX;
        }

        // Probes are taken after the bound clamps. probeTop is refreshed after landing or a
        // ceiling hit so the wall test uses the final vertical position.
        int probeLeft = (nextX >> 16) + sprite.getLeft();
        int probeRight = (nextX >> 16) + sprite.getRight();
        int probeTop = (nextY >> 16) + sprite.getTop();
        int probeBottom = (nextY >> 16) + sprite.getBottom();

        // Downward collision: land on the tile row below
        if (velocityY > 0) {
            int hit = map.scanTiles(probeLeft, probeBottom, probeRight, probeBottom, velocityX >= 0, 983040);
            // Tiles are 36 px. Example: a bottom at 110 lies in row 3, whose top is at 108, so a
            // landing puts the bottom at 107.
            int row = probeBottom / 36;
            int rowTop = row * 36;
            // A landing needs the tile above the hit tile to be empty, so a wall column with a
            // tile stacked on top does not count as a floor.
            if (hit != 0 && getDepth() < rowTop && map.sampleTile(TileMap.hitX, row - 1, 983040) == 0) {
                // Landing at exactly the resting speed does no damage. Faster falls deal twice the
                // whole pixels of speed.
                if (velocityY != 81920 && hitCooldown <= 0) {
                    pendingAnim = 5;
                    priority = 4;
                    tickTimer(Math.abs(velocityY) >> 16 << 1);
                    hitCooldown = 8;
                }
                nextY = rowTop - sprite.getBottom() - 1 << 16;
                velocityY = 81920;
                posY = nextY;
                probeTop = (nextY >> 16) + sprite.getTop();
            }
        }

        // Ceiling collision: stop upward movement under a tile row
        if (velocityY < 0) {
            int hit = map.scanTiles(probeLeft, probeTop, probeRight, probeTop, velocityX >= 0, 983040);
            // The row below the one holding the top edge. Example: a top at 80 lies in row 2 (72
            // to 107), so a ceiling hit moves the top to 108.
            int row = probeTop / 36 + 1;
            int rowTop = row * 36;
            // The tile in the row below the hit must be empty, so the tank is only stopped against
            // the underside of solid tiles.
            if (hit != 0 && getDepth() > rowTop && map.sampleTile(TileMap.hitX, row, 983040) == 0) {
                if (hitCooldown <= 0) {
                    pendingAnim = 3;
                    priority = 4;
                    tickTimer(Math.abs(velocityY) >> 16 << 1);
                    hitCooldown = 8;
                }
                nextY = rowTop - sprite.getTop() << 16;
                velocityY = 0;
                posY = nextY;
                probeTop = (nextY >> 16) + sprite.getTop();
            }
        }

        // Wall collision: prevent walking through side walls horizontally
        int probeBottomLanding = (nextY >> 16) + sprite.getBottom();
        // Walls are not checked at all while GameScreen.wallsPassable is set.
        if (velocityX < 0 && !GameScreen.wallsPassable) {
            int hit = map.scanTiles(probeLeft, probeTop, probeRight, probeBottomLanding, false, 983040);
            int column = probeLeft / 36;
            // Example: a left edge at 75 is in column 2, so the left edge is moved to 109, just
            // right of that column, provided column 3 is empty at the hit row.
            if (hit != 0 && map.sampleTile(column + 1, TileMap.hitY, 983040) == 0) {
                if (hitCooldown <= 0) {
                    pendingAnim = 6;
                    priority = 4;
                    tickTimer(Math.abs(velocityX) >> 16 << 1);
                    hitCooldown = 8;
                }
                nextX = (column + 1) * 36 - sprite.getLeft() + 1 << 16;
                posX = nextX;
                velocityX = 0;
            }
        } else if (velocityX > 0 && !GameScreen.wallsPassable) {
            int hit = map.scanTiles(probeLeft, probeTop, probeRight, probeBottomLanding, true, 983040);
            int column = probeRight / 36;
            if (hit != 0 && map.sampleTile(column - 1, TileMap.hitY, 983040) == 0) {
                // Running into a wall on the right only does damage when moving faster than
                // 138782. This is the default drift speed, so drifting into a wall costs nothing.
                if (velocityX > 138782 && hitCooldown <= 0) {
                    pendingAnim = 4;
                    priority = 4;
                    tickTimer(Math.abs(velocityX) >> 16 << 1);
                    hitCooldown = 8;
                }
                // The right edge is placed 1 px left of the hit column's left side.
                nextX = column * 36 - sprite.getRight() - 1 << 16;
                posX = nextX;
                velocityX = 0;
            }
        }

        // A tank that ends up behind the scrolled view is destroyed and reports true.
        if (getLeft() + 1 < World.scrollX) {
            tickTimer(999);
            leftBehind = true;
        }
        return leftBehind;
    }

    /**
     * Applies damage. When the timer runs out the tank is destroyed;
     * returns true in that case.
     */
    @Override
    public final boolean tickTimer(int delta)
    {
        boolean tankDestroyed = false;
        // While GameScreen.immortal is set, or when delta is 0, nothing happens and the result is
        // false. A negative delta raises the timer.
        if (!GameScreen.immortal && delta != 0) {
            showDamage(delta);
            this.timer -= delta;
            if (this.timer <= 0) {
                this.moveType = 4;
                this.setAction(1);
                // While dead, priority is the countdown that animate lowers each frame until it
                // calls respawnOrEnd at exactly 0.
                this.priority = 30;
                this.alive = false;
                this.updateAnim = false;
                GameScreen.vibrate(100);
                // Counts destructions in the level statistics.
                GameScreen.levelStats[7]++;
                tankDestroyed = true;
            }
        }

        return tankDestroyed;
    }

    @Override
    public final void releaseSprite() {
        super.releaseSprite();
        Sprite.release(3);
        Sprite.release(8);
        turrets = null;
        puffs = null;
    }
}
