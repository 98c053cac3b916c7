/**
 * An enemy driven once per tick by onEncounter, a state machine on moveType that uses priority as
 * its countdown. variant holds the configured kind (1 to 4) set by saveState.
 */
public final class EnemyAgent extends MovingEntity {
    /**
     * Destination x for tryWalkToTrigger, set only through setTrigger. While it is positive,
     * isPathBlocked lets actors in actionState 5 through. Case 7 puts it back to -1 on arrival, so
     * the walk happens once per trigger.
     */
    private short trigger;
    /**
     * Action played by case 5 when priority counts down to 6. reactToCollision chooses it: 12 when
     * the frog stands higher than the agent (smaller y), otherwise 11.
     */
    private int pendingAnim;
    /**
     * Cleared at the top of every onEncounter. Only patrol (case 1) sets it, when it turns toward
     * a new waypoint. The end of the tick then moves with savedDx/savedDy, and the newly chosen
     * velocity waits until applyVelocity.
     */
    private boolean keepMotion;
    /**
     * Velocity chosen by this tick's state code. applyVelocity installs it after the position
     * step, so a turn made under keepMotion takes effect one tick late.
     */
    private int nextVx;
    private int nextVy;
    /**
     * Cleared every tick. fallStep sets it when it stops the agent at a ledge. Callers read it in
     * the same tick to either stun the agent (enterStunned) or fall back to waiting (seekPlayer).
     */
    private boolean atEdge;
    /**
     * Velocity held before patrol logic ran. It is reset to 0 every tick and only used when
     * keepMotion is set.
     */
    private int savedDx;
    private int savedDy;
    /**
     * Script id handed to World.activateScript when the agent finishes walking to its trigger in
     * case 7; -1 until setTrigger supplies one.
     */
    private short lockId;
    /**
     * Static, so one clock is shared by every agent. Moves, trigger walks and player contacts
     * stamp it with tickCount. reactToCollision stamps it 25 ticks into the future, which delays
     * the turn-around in case 14.
     */
    private static int lastActionTime;
    /**
     * Waypoint to resume after a detour. seekPlayer copies it back into waypoint. saveState resets
     * it to -1.
     */
    private short queuedTarget;
    /**
     * Pixel x the agent walks to in moveTypes 10, 22 and 23 and in tryIdleAt. canReach refreshes
     * it through setTargetX whenever the frog is reachable.
     */
    private int targetX;
    /**
     * Value copied into priority when a case-10 walk arrives and the agent switches to standing
     * (moveType 11). It therefore sets how long the agent stands before reacting again.
     */
    private int resumeTimer;
    /**
     * Action ids picked at random by releaseGrip for every variant except 4.
     */
    private static int[] idleAnimations;
    private static int[] specialAnimations;

    public EnemyAgent() {
        // -1 marks "none" for trigger, lockId, queuedTarget and resumeTimer. targetX also starts
        // at -1 until a state sets a real destination.
        this.trigger = -1;
        this.lockId = -1;
        this.queuedTarget = -1;
        this.targetX = -1;
        this.resumeTimer = -1;
    }

    /**
     * Tests the box the agent will occupy after this tick's velocity. Each active, on-screen
     * entity other than itself and not in actionState 32 is checked in index order, and the first
     * one whose actionState is handled is returned. If no entity handles the contact, the player
     * is tested. Null means nothing stopped or redirected the agent. canPush only decides whether
     * a stopped agent also falls back to waiting via seekPlayer(false).
     */
    private MovingEntity findNearbyActor(final boolean canPush, final Frog frog) {
        for (int i = 0; i < EntityManager.activeCount; ++i) {
            final MovingEntity other = EntityManager.getEntity(i);
            // Both sides are converted from 16.16 to pixels, and the agent is shifted by its
            // velocity so the contact is found one step early.
            if (other.entityId != this.entityId && other.onScreen && other.actionState != 32 && Sprite.overlapsOther(this.sprite, (this.posX >> 16) + (this.velocityX >> 16), (this.posY >> 16) + (this.velocityY >> 16), other.sprite, other.posX >> 16, other.posY >> 16)) {
                boolean handled = true;
                switch (other.actionState) {
                    case 5: {
                        // Actors in moveType 15, 13 or 17, or with no timer left, are not treated
                        // as obstacles and fall through to the unhandled case.
                        if (other.moveType != 15 && other.moveType != 13 && other.moveType != 17 && other.timer > 0) {
                            // When neither side is moving, the agent backs off 72 px on the side
                            // away from the other and enters the backing-away state 22. Example:
                            // agent at pixel 300, other further right → targetX 228, walking left
                            // at 10% speed.
                            if (this.targetDx == 0 && other.targetDx == 0) {
                                if (this.posX < other.posX) {
                                    this.targetX = (this.posX >> 16) - 72;
                                }
                                else {
                                    this.targetX = (this.posX >> 16) + 72;
                                }
                                this.moveTowardX(this.targetX, (short)10);
                                this.moveType = 22;
                                this.setAction(2);
                                break;
                            }
                            // The other actor stands still but this agent moves, so it stops flush
                            // behind it. If the other is also moving, the contact is left
                            // unhandled.
                            if (other.targetDx == 0) {
                                if (canPush) {
                                    this.alignBehind(other, 1);
                                    this.seekPlayer(false);
                                }
                                break;
                            }
                        }
                        handled = false;
                        break;
                    }
                    case 7: {
                        // While the agent plays sequence 15 (the charge action set by
                        // startCharge), contact deals 999 to the other actor and 10 to the agent.
                        if (this.sprite.getSequence() == 15) {
                            other.tickTimer(999);
                            this.tickTimer(10);
                            break;
                        }
                        // An actor in state 7 that has shifted since it was first seen is
                        // followed. The agent parks 5 px behind it, becomes a follower (moveType
                        // 4, priority 6) and remembers it as leader for case 4.
                        if (hasMoved(other)) {
                            this.alignBehind(other, 5);
                            this.setAction(11);
                            this.moveType = 4;
                            this.priority = 6;
                            this.leader = other;
                            break;
                        }
                        this.alignBehind(other, 1);
                        this.moveState = 2;
                        if (canPush) {
                            this.seekPlayer(false);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.alignBehind(other, 1);
                        this.moveState = 2;
                        if (canPush) {
                            this.seekPlayer(false);
                            break;
                        }
                        break;
                    }
                    default: {
                        handled = false;
                        break;
                    }
                }
                // Unhandled overlaps do not end the scan; later entities can still claim the
                // contact.
                if (handled) {
                    return other;
                }
            }
        }
        // The player is considered only after no entity claimed the contact, so an actor in the
        // way shields the player.
        if (Sprite.overlapsOther(this.sprite, (this.posX >> 16) + (this.velocityX >> 16), (this.posY >> 16) + (this.velocityY >> 16), GameScreen.player.sprite, GameScreen.player.posX >> 16, GameScreen.player.posY >> 16)) {
            final int sequence = GameScreen.player.sprite.getSequence();
            // If the frog is in one of these moveTypes, touching it only makes the agent stop and
            // wait. lastActionTime is stamped so the case-14 turn-around is postponed.
            if (frog.moveType == 9 || frog.moveType == 10 || frog.moveType == 14) {
                this.seekPlayer(false);
                EnemyAgent.lastActionTime = GameScreen.tickCount;
                return GameScreen.player;
            }
            // The active flag is set before startStruggle, so a second agent touching the same
            // frog in the same tick skips this branch.
            if (!frog.active && sequence != 25) {
                frog.active = true;
                frog.startStruggle(this);
                return GameScreen.player;
            }
        }
        return null;
    }

    // Positions are 16.16 fixed point; the pixel coordinate is the upper half.
    private void alignBehind(final MovingEntity other, final int gap) {
        // Shift binds weaker than subtraction, so the whole pixel expression is converted to
        // 16.16. Example: other's left edge 200, sprite right offset 12, gap 1 → pixel 187.
        if (this.velocityX > 0) {
            this.posX = other.getLeft() - this.sprite.getRight() - gap << 16;
            this.velocityX = 0;
            return;
        }
        // A stopped or left-moving agent is placed only when it is to the right of the other
        // actor. One to the left keeps its position.
        if (this.posX > other.posX) {
            this.posX = other.getRight() - this.sprite.getLeft() + gap << 16;
            this.velocityX = 0;
        }
    }

    /**
     * Picks a point to run to, sets moveType 23 and walks at 10% speed. Within 144 px of a map
     * border the agent heads to 288 px from that border. Otherwise it goes to 108 px past the
     * frog, measured from the frog. Example: map width 720, agent at 650 (more than 576) → targetX
     * 432.
     */
    private void retreatFrom(final Frog frog) {
        if (this.posX >> 16 < 144) {
            this.targetX = 288;
        }
        else if (this.posX >> 16 > World.getMapWidth() - 144) {
            this.targetX = World.getMapWidth() - 288;
        }
        else if (frog.posX > this.posX) {
            this.targetX = (frog.posX >> 16) + 108;
        }
        else if (frog.posX < this.posX) {
            this.targetX = (frog.posX >> 16) - 108;
        }
        else {
            // Agent and frog share the same x, so the map centre is used.
            this.targetX = World.getMapWidth() / 2;
        }
        this.moveTowardX(this.targetX, (short)10);
        this.setAction(2);
        this.moveType = 23;
    }

    /**
     * Returns true only when a velocity was actually set. It returns false when a ledge stunned
     * the agent (snapToTileEdge) or when the destination is within 18 px. Callers use false to
     * choose another action, and lastActionTime is stamped only on success.
     */
    private boolean moveTowardX(final int destX, final short speedPercent) {
        boolean moving = false;
        if (this.snapToTileEdge()) {
            return moving;
        }
        if (Math.abs((this.posX >> 16) - destX) <= 18) {
            return moving;
        }
        // 2359296 is 36 << 16, so speedPercent scales 36 px per tick in 16.16. Example: 10 →
        // 235929, about 3.6 px per tick. A negative percent means full speed.
        int fixedSpeed = (speedPercent >= 0) ? (speedPercent * 2359296 / 100) : 2359296;
        this.speedPercent = speedPercent;
        // Facing is set before the second ledge check, because snapToTileEdge looks ahead in the
        // facing direction.
        if (this.posX >> 16 < destX) {
            this.sprite.flipped = 0;
            if (this.snapToTileEdge()) {
                return moving;
            }
            this.setVelocity(fixedSpeed, 0);
        }
        else {
            this.sprite.flipped = 1;
            if (this.snapToTileEdge()) {
                return moving;
            }
            this.setVelocity(-fixedSpeed, 0);
        }
        EnemyAgent.lastActionTime = GameScreen.tickCount;
        moving = true;
        return moving;
    }

    /**
     * Uses pathIndex as a stored x. The first call (pathIndex 0) records posX and reports false.
     * Later calls report whether posX differs from that record. A value of 0 counts as unset, so
     * it is recorded afresh.
     */
    private static boolean hasMoved(final MovingEntity entity) {
        boolean moved = false;
        if (entity.pathIndex == 0) {
            entity.pathIndex = entity.posX;
            return moved;
        }
        moved = (entity.pathIndex != entity.posX);
        return moved;
    }

    /**
     * Looks for a hit in a 4-px-tall band in front of the agent. Damage only lands when the target
     * is inside the band. If the target is missed, the nearest other actor in the band takes 30
     * instead, provided no blocking tile lies between. Returns true only when the target deflected
     * the strike; a landed hit still returns false.
     */
    private boolean strikeAhead(final MovingEntity target, final int damage) {
        boolean inRange = false;
        // Targets in these moveTypes, or showing sequence 39, cannot be struck at all.
        if (target.moveType != 7 && target.moveType != 17 && target.moveType != 5 && target.moveType != 14 && target.moveType != 16 && target.sprite.getSequence() != 39) {
            // Attack range in front of the agent
            int rangeLeft = (this.posX >> 16) + 36;
            // The band sits three quarters of the sprite height above the feet, less 2 px. Its
            // width is four fifths of viewWidth less 36; viewWidth 240 gives 156.
            final int rangeTop = (this.posY >> 16) - this.sprite.getHeight() * 3 / 4 - 2;
            final int rangeWidth = (GameScreen.viewWidth << 2) / 5 - 36;
            // Facing left, the band starts 240 px behind the pixel x. With viewWidth 240 the
            // 156-px band spans x-240 to x-84.
            if (this.sprite.flipped == 1) {
                rangeLeft = (this.posX >> 16) - 240;
            }
            if (Sprite.overlaps(target.sprite, target.posX >> 16, target.posY >> 16, rangeLeft, rangeTop, rangeWidth, 4)) {
                inRange = true;
            }
            else {
                int nearestDistance = Integer.MAX_VALUE;
                int nearestIndex = -1;
                for (int i = 0; i < EntityManager.activeCount; ++i) {
                    final MovingEntity other = EntityManager.getEntity(i);
                    if (other.entityId != this.entityId && other.onScreen && other.actionState != 32 && Sprite.overlaps(other.sprite, other.posX >> 16, other.posY >> 16, rangeLeft, rangeTop, rangeWidth, 4)) {
                        // Distance is measured in 16.16 units, which is enough for picking the
                        // closest actor.
                        final int distance = Math.abs(other.posX - this.posX);
                        if (distance >= nearestDistance) {
                            continue;
                        }
                        nearestDistance = distance;
                        nearestIndex = i;
                    }
                }
                if (nearestIndex >= 0) {
                    final MovingEntity nearest = EntityManager.getEntity(nearestIndex);
                    int scanFrom = nearest.posX >> 16;
                    int scanTo = this.posX >> 16;
                    if (nearest.posX >> 16 < this.posX >> 16) {
                        scanFrom = this.posX >> 16;
                        scanTo = nearest.posX >> 16;
                    }
                    // The strike reaches the nearest actor only if scanTiles finds no tile
                    // matching mask 983040 between it and the agent.
                    if (World.tileMap.scanTiles(scanFrom, rangeTop, scanTo, rangeTop + rangeWidth, true, 983040) == 0) {
                        nearest.tickTimer(30);
                    }
                }
            }
            if (inRange) {
                // A frog in moveType 13 facing the agent turns the strike aside: no damage is
                // dealt and the method reports true.
                if (target.moveType == 13) {
                    if (target.posX < this.posX && target.sprite.flipped == 0) {
                        return true;
                    }
                    if (target.posX > this.posX && target.sprite.flipped == 1) {
                        return true;
                    }
                }
                // A standing frog in moveType 6 with a non-zero sprite variant, facing the agent,
                // takes no damage. It gets action 39 and priority 6, and the device vibrates for
                // 100.
                if (target.moveType == 6 && target.sprite.variant != 0 && target.targetDx == 0 && ((target.posX < this.posX && target.sprite.flipped == 0) || (target.posX > this.posX && target.sprite.flipped == 1))) {
                    target.priority = 6;
                    target.setAction(39);
                    GameScreen.vibrate(100);
                    return true;
                }
                target.tickTimer(damage);
            }
        }
        return false;
    }

    /**
     * Tests a box in front of the agent. Its length is reach, its top is getTop() and its height
     * is 5/6 of the sprite (plus 18 for variant 2). Solid tiles between agent and frog block the
     * test, and checkBlocked also lets other actors block it. A success sets targetX via
     * setTargetX as a side effect. Frogs in moveType 14 or 16, or showing sequence 25, are never
     * reachable.
     */
    public final boolean canReach(final Frog frog, final boolean checkBlocked) {
        boolean reachable = false;
        if (frog.moveType != 14 && frog.moveType != 16 && frog.sprite.getSequence() != 25) {
            int reach;
            // Variant 4 is tested first, so it keeps 280 even against a frog in moveType 5.
            // Example: variant 2 facing a frog not in moveType 5 gets reach 180; facing left, the
            // box spans x-180 to x.
            if (this.variant == 4) {
                reach = 280;
            }
            else if (frog.moveType == 5) {
                reach = 90;
            }
            else {
                if (this.variant == 1) {
                    reach = 240;
                }
                else if (this.variant == 3) {
                    reach = 240;
                }
                else {
                    reach = 180;
                }
            }
            final int offsetLeft = (this.sprite.flipped == 0) ? 0 : (-reach);
            final int top = this.getTop();
            final int height = this.sprite.getHeight() * 5 / 6 + ((this.variant == 2) ? 18 : 0);
            final boolean overlaps = Sprite.overlaps(frog.sprite, frog.posX >> 16, frog.posY >> 16, (this.posX >> 16) + offsetLeft, top, reach, height);
            boolean clear = true;
            if (overlaps) {
                if (frog.posX < this.posX && this.sprite.flipped == 1) {
                    // The wall check scans a 1-px row at the box top, between the two x positions,
                    // on the side the agent faces.
                    if (0 != World.tileMap.scanTiles(frog.posX >> 16, top, this.posX >> 16, top + 1, true, 983040)) {
                        return reachable;
                    }
                }
                else if (frog.posX > this.posX && this.sprite.flipped == 0 && 0 != World.tileMap.scanTiles(this.posX >> 16, top, frog.posX >> 16, top + 1, true, 983040)) {
                    return reachable;
                }
                if (checkBlocked && this.isPathBlocked(frog, height)) {
                    clear = false;
                }
                reachable = clear;
                if (reachable) {
                    this.setTargetX(frog.posX >> 16);
                }
            }
        }
        return reachable;
    }

    /**
     * Equal x counts as "not left of", so the agent then faces right.
     */
    private void faceToward(final MovingEntity entity) {
        if (entity.posX < this.posX) {
            this.sprite.flipped = 1;
        }
        else {
            this.sprite.flipped = 0;
        }
    }

    /**
     * Starts a 20% walk to targetX and puts the agent into moveType 10; the argument becomes
     * resumeTimer, the standing time after arrival. It returns true without acting while the agent
     * is in knockback (13 with priority left), dying (15) or out of timer, so callers take no
     * fallback then. It returns false only when no walk could start: within 18 px, or stopped at a
     * ledge.
     */
    private boolean tryIdleAt(final int resumeTimer) {
        boolean handled = true;
        if (this.moveType == 13 && this.priority > 0) {
            return handled;
        }
        if (this.moveType == 15) {
            return handled;
        }
        if (this.timer <= 0) {
            return handled;
        }
        if (this.moveTowardX(this.targetX, (short)20)) {
            this.moveType = 10;
            this.resumeTimer = resumeTimer;
            this.setAction(3);
            return handled;
        }
        handled = false;
        return handled;
    }

    /**
     * actionState 8 and 9 always block. 5 blocks unless this agent holds a trigger (trigger > 0)
     * or the actor is dying. 7 blocks when the target is in moveType 5 or 6, or in 13 while the
     * actor stands still.
     */
    private boolean isPathBlocked(final MovingEntity target, final int height) {
        // distance is in pixels. The box always spans from the agent toward its facing side,
        // whichever side the target is on. Actors in states not listed in the switch never block.
        final int distance = Math.abs(target.posX - this.posX) >> 16;
        final int offsetLeft = (this.sprite.flipped == 0) ? 0 : (-distance);
        boolean blocked = false;
        for (int i = 0; i < EntityManager.activeCount; ++i) {
            final MovingEntity other = EntityManager.getEntity(i);
            if (other.entityId != this.entityId && other.onScreen && other.actionState != 32) {
                if (!Sprite.overlaps(other.sprite, other.posX >> 16, other.posY >> 16, (this.posX >> 16) + offsetLeft, this.getTop(), distance, height)) {
                    continue;
                }
                switch (other.actionState) {
                    case 5: {
                        if (this.trigger > 0 || other.moveType == 15) {
                            continue;
                        }
                        blocked = true;
                        return blocked;
                    }
                    case 7: {
                        if (target.moveType != 5 && target.moveType != 6) {
                            if (!hasMoved(other) && target.moveType == 13) {
                                blocked = true;
                                return blocked;
                            }
                            // A state-7 actor that lets the path through gets pathIndex -1. The
                            // next hasMoved call therefore compares against -1 rather than
                            // recording a new position.
                            other.pathIndex = -1;
                            continue;
                        }
                        else {
                            blocked = true;
                            return blocked;
                        }
                    }
                    case 8:
                    case 9: {
                        blocked = true;
                        return blocked;
                    }
                }
            }
        }
        return blocked;
    }

    /**
     * Reacts only when the frog is reachable, including the actor-blocking check, and then always
     * returns true. At a ledge the agent stuns. Variant 4 steps to the standoff point that
     * canReach just stored. Others close in when the frog is within 72 px on the same ground, else
     * stand and wind up in moveType 12.
     */
    private boolean engageTarget(final Frog frog) {
        if (!this.canReach(frog, true)) {
            return false;
        }
        if (this.atEdge) {
            this.enterStunned();
        }
        else if (this.variant == 4) {
            this.tryIdleAt(0);
        }
        else {
            boolean moving = false;
            // Same ground means feet within 1 px vertically. Example: frog 60 px away at the same
            // y → walk into it at 10% speed with resumeTimer 0.
            if (Math.abs((frog.posX >> 16) - (this.posX >> 16)) <= 72 && Math.abs((frog.posY >> 16) - (this.posY >> 16)) <= 1) {
                this.targetX = frog.posX >> 16;
                if (this.moveTowardX(this.targetX, (short)10)) {
                    moving = true;
                    this.moveType = 10;
                    this.resumeTimer = 0;
                    this.setAction(2);
                }
            }
            if (!moving) {
                this.velocityX = 0;
                this.setAction(8);
                // The wind-up lasts 6 ticks for variants 1 and 3 and 20 for the rest before case
                // 12 acts at priority 0.
                this.priority = ((this.variant != 1 && this.variant != 3) ? 20 : 6);
                this.moveType = 12;
            }
        }
        return true;
    }

    /**
     * Variant 4 keeps 72 px away and never walks backwards. Example: agent at 100, frog at 300 →
     * 228; frog at 150 → 78, clamped to 100. Variants 1 and 3 go halfway, so (300 + 100) / 2 =
     * 200. Others go straight to the frog.
     */
    private void setTargetX(final int targetX) {
        if (this.variant == 4) {
            if (this.posX >> 16 < targetX) {
                this.targetX = targetX - 72;
                if (this.targetX < this.posX >> 16) {
                    this.targetX = this.posX >> 16;
                }
            }
            else {
                this.targetX = targetX + 72;
                if (this.targetX > this.posX >> 16) {
                    this.targetX = this.posX >> 16;
                }
            }
        }
        else if (this.variant == 1 || this.variant == 3) {
            this.targetX = (targetX + (this.posX >> 16)) / 2;
        }
        else {
            this.targetX = targetX;
        }
    }

    /**
     * Returns false only when the frog is out of reach and no trigger is pending. Otherwise it
     * tries, in order, a collision reaction, the trigger walk, an attack and a 20% walk toward the
     * frog (moveType 3). It returns true even if none of them acted.
     */
    private boolean handleContact(final Frog frog) {
        boolean handled = true;
        if (!this.canReach(frog, true)) {
            if (!this.tryWalkToTrigger()) {
                handled = false;
            }
            return handled;
        }
        if (!this.reactToCollision(frog)) {
            if (!this.tryWalkToTrigger()) {
                if (!this.chooseAttackState(frog)) {
                    if (this.moveTowardX(frog.posX >> 16, (short)20)) {
                        this.moveType = 3;
                        this.setAction(3);
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Tests the point (x, one pixel below the feet) against every static entity in actionState 8.
     * On a hit the agent is lifted onto the structure and attached to it. Callers use it so
     * structures count as ground in ledge checks, and the snap happens even during those
     * look-ahead checks.
     */
    private boolean overlapsStructure(final int x) {
        final int footY = (this.posY >> 16) + 1;
        for (int i = 0; i < EntityManager.staticCount; ++i) {
            final MovingEntity structure = EntityManager.staticEntities[i];
            if (structure.actionState == 8) {
                final Sprite sprite = structure.sprite;
                final int baseX = structure.posX >> 16;
                final int baseY = structure.posY >> 16;
                final int left = baseX + sprite.x + sprite.getLeft();
                final int right = baseX + sprite.x + sprite.getRight();
                final int top = baseY + sprite.y + sprite.getTop();
                final int bottom = baseY + sprite.y + sprite.getBottom();
                if (x >= left && right >= x && footY >= top && bottom >= footY) {
                    this.posY = MovingEntity.computeFixedY(structure, 0);
                    this.attachTo(structure);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the agent retreated or committed to a contact reaction with the frog.
     * Callers then skip their other options for the tick. A frog in moveType 16 always makes the
     * agent retreat, even while dying or out of timer.
     */
    private boolean reactToCollision(final Frog frog) {
        boolean reacted = false;
        if (frog.moveType == 16) {
            this.startRetreat();
            reacted = true;
        }
        else {
            if (this.timer <= 0) {
                return reacted;
            }
            if (this.moveType == 15) {
                return reacted;
            }
            // In this branch reacted stays false, so callers still continue their own logic after
            // the agent freezes.
            if (frog.sprite.getSequence() == 18 || this.moveType == 13 || frog.moveType == 19) {
                if (this.moveType != 11 && this.overlapsBox(frog)) {
                    this.setVelocity(0, 0);
                    this.setAction(14);
                    this.moveType = 11;
                    this.priority = 50;
                    // Stamping 25 ticks ahead keeps every agent's case-14 turn-around on hold for
                    // about 50 ticks.
                    EnemyAgent.lastActionTime = GameScreen.tickCount + 25;
                }
            }
            else {
                if (frog.moveType == 9 || frog.moveType == 10) {
                    return reacted;
                }
                if (!this.overlapsBox(frog)) {
                    return reacted;
                }
                this.setTargetX(frog.posX >> 16);
                // Against a frog in moveType 5 the agent recoils for 16 ticks. Its speed is raised
                // by half and applied once at once. Example: 235929 → 353893 added to posX this
                // tick.
                if (frog.moveType == 5) {
                    this.priority = 16;
                    this.moveType = 5;
                    this.pendingAnim = 11;
                    this.setAction(14);
                    if (this.velocityX != 0) {
                        this.velocityX = this.velocityX * 3 / 2;
                        this.posX += this.velocityX;
                    }
                }
                else if (Math.abs((frog.posY >> 16) - (this.posY >> 16)) <= 2) {
                    if (this.posX < frog.posX) {
                        this.posX = frog.getLeft() - this.sprite.getRight() << 16;
                    }
                    else {
                        this.posX = frog.getRight() - this.sprite.getLeft() << 16;
                    }
                    // downedEnemyId claims the frog for one agent by entityId. A positive value naming
                    // another agent makes this one retreat instead.
                    if (frog.moveType == 15 && frog.opponent != null && frog.opponent.entityId != this.entityId) {
                        if (frog.downedEnemyId > 0 && frog.downedEnemyId != this.entityId) {
                            this.retreatFrom(frog);
                            return true;
                        }
                        // If the agent does not flank, it pins the frog (moveType 8) and claims
                        // downedEnemyId for itself.
                        if (!this.tryFlankBehind(frog)) {
                            this.moveType = 8;
                            this.setAction(14);
                            frog.downedEnemyId = this.entityId;
                        }
                    }
                    else {
                        frog.startStruggle(this);
                    }
                }
                else {
                    // On different heights the agent is moved only at the two extremes. If it is
                    // at least the combined right offsets away it is placed flush. If it is closer
                    // than its own right offset it is put on the frog's edge.
                    final int distance = Math.abs((frog.posX >> 16) - (this.posX >> 16));
                    if (distance >= Math.abs(frog.sprite.getRight() + this.sprite.getRight())) {
                        if (this.posX < frog.posX) {
                            this.posX = frog.getLeft() - this.sprite.getRight() << 16;
                        }
                        else {
                            this.posX = frog.getRight() - this.sprite.getLeft() << 16;
                        }
                    }
                    else if (distance < Math.abs(this.sprite.getRight())) {
                        if (this.posX < frog.posX) {
                            this.posX = frog.getLeft() << 16;
                        }
                        else {
                            this.posX = frog.getRight() << 16;
                        }
                    }
                    // pendingAnim picks the recoil action played at priority 6 in case 5,
                    // depending on whether the frog is higher.
                    if (frog.posY < this.posY) {
                        this.priority = 16;
                        this.moveType = 5;
                        this.pendingAnim = 12;
                        this.setAction(14);
                    }
                    else {
                        this.priority = 16;
                        this.moveType = 5;
                        this.pendingAnim = 11;
                        this.setAction(14);
                    }
                }
                // Every committed reaction ends with the agent stopped and facing the frog.
                this.velocityX = 0;
                this.velocityY = 0;
                if (this.posX < frog.posX) {
                    this.sprite.flipped = 0;
                }
                else {
                    this.sprite.flipped = 1;
                }
                reacted = true;
            }
        }
        return reacted;
    }

    /**
     * Looks 18 px ahead in the facing direction, one pixel below the feet, for ground (mask
     * 13565952) or a structure. With neither, the agent is pulled back to the edge of its current
     * 36-px tile and stunned. Within 18 px of a map border no check is made and false is returned.
     */
    private boolean snapToTileEdge() {
        boolean snapped = true;
        if (this.posX >> 16 < 18 || this.posX >> 16 > World.getMapWidth() - 18) {
            snapped = false;
        }
        else {
            if (this.sprite.flipped == 0) {
                if (World.tileMap.flagsAt(this.getRight() + 18, (this.posY >> 16) + 1, 13565952) == 0 && !this.overlapsStructure(this.getRight() + 18 + 1)) {
                    // Example facing right: getRight() 100 → (118 / 36) * 36 = 108, so the
                    // sprite's right edge ends at 107.
                    this.posX = (this.getRight() + 18) / 36 * 36 - this.sprite.getRight() - 1 << 16;
                    this.velocityX = 0;
                    this.edgeDirection = 1;
                    this.enterStunned();
                    return true;
                }
            }
            else if (this.sprite.flipped == 1 && World.tileMap.flagsAt(this.getLeft() - 18, (this.posY >> 16) + 1, 13565952) == 0 && !this.overlapsStructure(this.getLeft() - 18 - 1)) {
                // Example facing left: getLeft() 100 → (82 / 36 + 1) * 36 = 108, so the sprite's
                // left edge starts at 109.
                this.posX = ((this.getLeft() - 18) / 36 + 1) * 36 - this.sprite.getLeft() + 1 << 16;
                this.velocityX = 0;
                this.edgeDirection = -1;
                this.enterStunned();
                return true;
            }
            snapped = false;
        }
        return snapped;
    }

    private boolean overlapsBox(final Frog frog) {
        final int left = frog.getLeft();
        final int right = frog.getRight();
        final int top = frog.getTop();
        final int bottom = frog.getBottom();
        final int ownLeft = this.getLeft() - 1;
        final int ownRight = this.getRight() + 1;
        final int ownTop = this.getTop();
        final int ownBottom = this.getBottom();
        // All bounds are inclusive and the agent's box is widened 1 px on each side, so merely
        // touching the frog horizontally counts.
        return right >= ownLeft && left <= ownRight && bottom >= ownTop && top <= ownBottom;
    }

    /**
     * trigger is an x destination, -1 when none. The current waypoint is queued so the patrol
     * resumes afterwards.
     */
    private boolean tryWalkToTrigger() {
        // The walk uses waypoint as its arrival point. Case 7 compares against
        // World.getWaypointX(waypoint), and that is also the waypoint stored here for later
        // resumption.
        if (this.trigger < 0) {
            return false;
        }
        this.queuedTarget = this.waypoint;
        // The result is ignored, so the agent enters moveType 7 even when already within 18 px of
        // the trigger.
        this.moveTowardX(this.trigger, (short)30);
        EnemyAgent.lastActionTime = GameScreen.tickCount;
        this.setAction(3);
        this.moveType = 7;
        return true;
    }

    /**
     * Returns true when an attack state was entered. Variant 4 sweeps (moveType 20, priority 29)
     * whenever the frog is within 144 px. Variants 1 and 3 strike, or take the frog's charging
     * slot when another agent already holds it. No attack starts against a frog in moveType 5, or
     * one in moveType 13 that faces the agent, and variant 2 never attacks here.
     */
    private boolean chooseAttackState(final Frog frog) {
        boolean chosen = false;
        if (this.variant == 4 && Math.abs((frog.posX >> 16) - (this.posX >> 16)) <= 144) {
            this.moveType = 20;
            this.setSpriteState(7);
            this.velocityX = 0;
            this.priority = 29;
            chosen = true;
            return chosen;
        }
        if (frog.moveType == 5) {
            return chosen;
        }
        if (frog.moveType == 13) {
            // Frog left of the agent and facing right, or right of it and facing left, means it
            // faces the agent.
            if (frog.posX < this.posX && frog.sprite.flipped == 0) {
                return chosen;
            }
            if (frog.posX > this.posX && frog.sprite.flipped == 1) {
                return chosen;
            }
        }
        if (this.variant == 1) {
            // chargingEnemyId is a second slot on a frog already held by another rival. Only one
            // agent takes it, and case 16 frees it with -1.
            if (frog.moveType == 15 && frog.opponent != null && frog.opponent.entityId != this.entityId) {
                if (frog.chargingEnemyId > 0 && frog.chargingEnemyId != this.entityId) {
                    return chosen;
                }
                this.moveType = 16;
                frog.chargingEnemyId = this.entityId;
                this.priority = 0;
            }
            else {
                this.moveType = 2;
                // Priority 30 starts the case-2 timeline: reach check at 13, strike at 10,
                // reassessment once negative.
                this.priority = 30;
            }
            this.setAction(8);
            chosen = true;
        }
        else if (this.variant == 3) {
            if (frog.moveType == 15 && frog.opponent != null && frog.opponent.entityId != this.entityId) {
                if (frog.chargingEnemyId > 0 && frog.chargingEnemyId != this.entityId) {
                    return chosen;
                }
                this.moveType = 16;
                frog.chargingEnemyId = this.entityId;
                this.priority = 0;
            }
            else {
                this.moveType = 19;
                // Same timeline in case 19, except the strike repeats every tick from priority 12
                // down to 5.
                this.priority = 30;
            }
            this.setAction(8);
            chosen = true;
        }
        return chosen;
    }

    /**
     * Pushes the agent out of a solid tile (mask 983040) at its vertical centre, testing the left
     * edge before the right. Example: getLeft() 70 lies in a solid tile → (70 / 36 + 1) * 36 = 72,
     * so the left edge moves to 73.
     */
    private boolean snapToNextTile() {
        boolean snapped = false;
        if (0 != World.tileMap.flagsAt(this.getLeft(), this.centerY(), 983040)) {
            this.posX = (this.getLeft() / 36 + 1) * 36 - this.sprite.getLeft() + 1 << 16;
            snapped = true;
        }
        else if (0 != World.tileMap.flagsAt(this.getRight(), this.centerY(), 983040)) {
            this.posX = this.getRight() / 36 * 36 - this.sprite.getRight() - 1 << 16;
            snapped = true;
        }
        return snapped;
    }

    /**
     * With a waypoint the agent patrols at 10% speed. Without one it heads for the player, and
     * priority is then forced to 250, overriding the 50 seekPlayer may have set.
     */
    private void resetState() {
        if (this.waypoint >= 0) {
            this.moveType = 1;
            this.speedPercent = 10;
        }
        else {
            this.seekPlayer(true);
            this.priority = 250;
        }
    }

    /**
     * Priority 25 is the stun timeline read by case 18: attack check at 15, strike tick by variant
     * and reassessment at or below 0.
     */
    private void enterStunned() {
        this.setAction(8);
        this.priority = 25;
        this.moveType = 18;
    }

    @Override
    public final void createSprite() {
        // For variant 4, sprite.variant mirrors facing: 0 when facing right, 1 when facing left.
        // onEncounter keeps this up every tick.
        super.createSprite();
        if (this.variant == 4) {
            if (this.sprite.flipped == 0) {
                if (this.sprite.variant != 0) {
                    this.sprite.variant = 0;
                }
            }
            else if (this.sprite.variant != 1) {
                this.sprite.variant = 1;
            }
        }
    }

    @Override
    public final void resetPosition(final int x, final int y) {
        // Only an agent with timer left, or the -99, -99 pair, is repositioned. Every agent
        // returns to moveType 0, which settles it onto the ground and then engages or patrols.
        if (this.timer > 0 || (x == -99 && y == -99)) {
            super.resetPosition(x, y);
        }
        if (this.hiddenFlag != 0) {
            this.sprite.visible = false;
        }
        this.moveType = 0;
    }

    @Override
    public final void onEncounter(final MovingEntity entity) {
        // The entity must be a Frog, or the cast fails.
        final Frog frog = (Frog)entity;
        // priority falls by one before the switch, so every threshold is compared with the
        // decremented value. Example: enterStunned sets 25; case 18 sees 15 on the tenth tick
        // after.
        --this.priority;
        this.keepMotion = false;
        this.savedDx = 0;
        this.savedDy = 0;
        this.atEdge = false;
        // An agent with no timer is forced into the dying state. It plays action 6 unless its
        // sequence is already one of the listed ones.
        if (this.timer <= 0) {
            if (this.moveType != 15) {
                this.moveType = 15;
            }
            final int sequence = this.sprite.getSequence();
            if (this.sprite.visible && sequence != 6 && sequence != 1 && sequence != 15 && sequence != 4 && sequence != 5) {
                this.setAction(6);
            }
        }
        switch (this.moveType) {
            case 0: {
                // MovingEntity's own fallStep, not this class's ledge check, runs until the agent
                // has landed (velocityY 0).
                super.fallStep();
                if (this.velocityY != 0 || this.engageTarget(frog)) {
                    break;
                }
                this.resetState();
                break;
            }
            case 1: {
                super.fallStep();
                // Patrol: the horizontal look-ahead runs only once landed. A wall, a blocking
                // actor or a reachable frog ends patrol handling for this tick.
                if ((this.velocityY == 0 && this.fallStep()) || this.findNearbyActor(true, frog) != null || this.engageTarget(frog)) {
                    break;
                }
                if (this.atEdge) {
                    this.seekPlayer(false);
                    break;
                }
                // Velocity is saved before snapToTarget, which may zero it on arrival.
                this.savedDx = this.velocityX;
                this.savedDy = this.velocityY;
                if (this.moveState != 2) {
                    this.snapToTarget();
                }
                // moveState 2 means the tile target is reached. The next waypoint (-1 when none)
                // is tried, then waypoint. Failing both, the reserved path is released and the
                // agent waits for the player with no patrol target.
                if (this.moveState == 2) {
                    final short nextWaypoint = World.nextWaypoint(this.waypoint);
                    if (nextWaypoint != -1) {
                        this.keepMotion = true;
                        this.savedDx = this.velocityX;
                        this.savedDy = this.velocityY;
                        this.moveTowardX(nextWaypoint, this.speedPercent);
                        EnemyAgent.lastActionTime = GameScreen.tickCount;
                        this.setAction(2);
                        this.queuedTarget = nextWaypoint;
                        break;
                    }
                    if (this.waypoint >= 0) {
                        this.moveState = 1;
                        // snapToTarget runs again against the current waypoint. If it does not
                        // report arrival again, the agent turns back toward it.
                        this.snapToTarget();
                        if (this.moveState == 1) {
                            this.keepMotion = true;
                            this.savedDx = this.velocityX;
                            this.savedDy = this.velocityY;
                            this.moveTowardX(this.waypoint, this.speedPercent);
                            EnemyAgent.lastActionTime = GameScreen.tickCount;
                            this.setAction(2);
                            this.queuedTarget = this.waypoint;
                            break;
                        }
                    }
                    // pendingAction is handed back to World through setScriptLink and cleared, so
                    // it is released once.
                    if (this.pendingAction >= 0) {
                        World.setScriptLink(false, this.pendingAction);
                        this.pendingAction = -1;
                    }
                    this.seekPlayer(true);
                    this.waypoint = -1;
                }
                break;
            }
            case 2: {
                // Case 2 is the variant-1 strike timeline started by chooseAttackState at priority
                // 30. The agent faces the frog every tick.
                if (frog.posX < this.posX) {
                    this.sprite.flipped = 1;
                }
                else {
                    this.sprite.flipped = 0;
                }
                if (this.priority == 13) {
                    // At priority 13 the agent moves to the charging slot if another rival holds
                    // the frog. Otherwise it plays sprite state 7 when in reach, or walks on.
                    if (this.canReach(frog, true)) {
                        if (frog.moveType == 15 && frog.opponent != null && frog.opponent.entityId != this.entityId) {
                            this.moveType = 16;
                            frog.chargingEnemyId = this.entityId;
                            this.priority = 0;
                            break;
                        }
                        this.setSpriteState(7);
                    }
                    else {
                        this.tryIdleAt(50);
                    }
                }
                if (this.priority == 10) {
                    if (this.strikeAhead(frog, 30)) {
                        break;
                    }
                    break;
                }
                else {
                    // Before the countdown runs out only collisions are handled. Once negative,
                    // another attack is chosen if possible; failing that, priority 10 repeats the
                    // strike on the next check.
                    if (this.reactToCollision(frog) || this.priority >= 0) {
                        break;
                    }
                    if (this.canReach(frog, true)) {
                        if (this.chooseAttackState(frog)) {
                            break;
                        }
                        this.priority = 10;
                        break;
                    }
                    else {
                        this.tryIdleAt(50);
                        break;
                    }
                }
            }
            case 3: {
                // Case 3 is the 20% walk toward the frog. A wall or actor ends the tick, and when
                // the frog comes into reach the agent reacts, attacks or stuns at a ledge.
                if (this.fallStep() || this.findNearbyActor(true, frog) != null) {
                    break;
                }
                if (this.canReach(frog, false)) {
                    if (this.atEdge) {
                        this.enterStunned();
                        break;
                    }
                    if (!this.reactToCollision(frog)) {
                        this.chooseAttackState(frog);
                        break;
                    }
                    break;
                }
                else {
                    if (this.atEdge) {
                        this.seekPlayer(false);
                        break;
                    }
                    break;
                }
            }
            case 6: {
                // Case 6 is a hold set by setMoveType. It lasts until the countdown goes negative
                // and the frog is in neither moveType 15 nor 20.
                if (this.priority < 0 && frog.moveType != 15 && frog.moveType != 20) {
                    this.resetState();
                }
                break;
            }
            case 4: {
                // Follower timeline from findNearbyActor (priority 6). At 4 the agent tests 6 px
                // ahead for its leader still in state 7. If found, it destroys the leader and
                // clears the frog's push link.
                if (this.priority == 4) {
                    if (this.leader != null && this.leader.actionState == 7 && Sprite.overlapsOther(this.sprite, (this.posX >> 16) + ((this.sprite.flipped == 0) ? 6 : -6), this.posY >> 16, this.leader.sprite, this.leader.posX >> 16, this.leader.posY >> 16)) {
                        this.leader.tickTimer(999);
                        frog.releasePushed(frog.pushedId);
                        if (this.leader.entityId == frog.leaderId) {
                            frog.leaderId = -1;
                        }
                        this.leader = null;
                    }
                    break;
                }
                if (this.priority <= 0) {
                    this.tryIdleAt(50);
                    break;
                }
                break;
            }
            case 5: {
                // Recoil timeline from reactToCollision, starting at 16. At 6 the chosen action
                // plays, at 4 contact with the frog may send the agent back, and after 0 it reacts
                // anew or walks off. Walls are pushed out of every tick.
                if (this.priority < 0) {
                    if (!this.reactToCollision(frog)) {
                        this.tryIdleAt(50);
                    }
                }
                else if (this.priority == 6) {
                    this.setAction(this.pendingAnim);
                }
                else if (this.priority == 4 && Sprite.overlapsOther(frog.sprite, frog.posX >> 16, frog.posY >> 16, this.sprite, this.posX >> 16, this.posY >> 16) && frog.tickTimer(15)) {
                    this.startRetreat();
                }
                this.snapToNextTile();
                break;
            }
            case 9: {
                // Retreat wait from startRetreat, 30 ticks, then the agent stops and waits for the
                // player.
                if (this.priority < 0) {
                    this.seekPlayer(false);
                    break;
                }
                break;
            }
            case 7: {
                // Case 7 is the walk to the trigger. Actors and frog contact can interrupt it.
                if (this.findNearbyActor(true, frog) != null) {
                    break;
                }
                if (this.canReach(frog, false)) {
                    if (this.reactToCollision(frog)) {
                        break;
                    }
                }
                final int tileTargetX = World.getWaypointX(this.waypoint);
                // Arrival window is one step. Example: 10% speed is 235929 per tick, and >> 16
                // gives 3 px.
                if (Math.abs(tileTargetX - (this.posX >> 16)) <= Math.abs(this.targetDx >> 16)) {
                    this.posX = tileTargetX << 16;
                    this.velocityX = 0;
                    GameScreen.vibrate(500);
                    // On arrival the locked tile is activated and levelStats[5] counted. Clearing
                    // trigger stops tryWalkToTrigger from sending the agent again.
                    World.activateScript(this.lockId);
                    ++GameScreen.levelStats[5];
                    this.trigger = -1;
                    this.priority = 20;
                    this.moveType = 11;
                    EnemyAgent.lastActionTime = GameScreen.tickCount;
                    this.setVelocity(0, 0);
                    this.setAction(8);
                    this.faceToward(GameScreen.player);
                    break;
                }
                break;
            }
            case 8: {
                // Holding a downed frog. At or below 0, a reaction that keeps the agent in
                // moveType 8 restarts the hold at 26. Otherwise it walks off.
                if (this.priority <= 0) {
                    if (!this.reactToCollision(frog)) {
                        this.tryIdleAt(50);
                        break;
                    }
                    if (this.moveType == 8) {
                        this.priority = 26;
                        break;
                    }
                    break;
                }
                else if (this.priority == 6) {
                    // At priority 6 the hold ends with a random grip-release action.
                    this.releaseGrip();
                    break;
                }
                else if (this.priority == 4 && Sprite.overlapsOther(frog.sprite, frog.posX >> 16, frog.posY >> 16, this.sprite, this.posX >> 16, this.posY >> 16) && frog.tickTimer(15)) {
                    this.startRetreat();
                    break;
                }
                break;
            }
            case 18: {
                // While stunned, a collision reaction takes over at once and ends the tick early.
                if (this.reactToCollision(frog)) {
                    // Skips the bookkeeping after the switch.
                    return;
                }
                if (this.priority == 15) {
                    boolean attacking = false;
                    // At 15 the agent attacks if the frog is in reach. A frog in moveType 5 blocks
                    // this for every variant but 2.
                    if (!(this.variant != 2 && frog.moveType == 5) && this.canReach(frog, false)) {
                        attacking = true;
                        this.setAction(7);
                    }
                    if (!attacking) {
                        this.seekPlayer(false);
                        break;
                    }
                    break;
                }
                else if (this.priority <= 0) {
                    if (this.canReach(frog, false)) {
                        // Setting 16 means the next tick's decrement lands on 15, so the reach
                        // check repeats after one tick.
                        this.priority = 16;
                        break;
                    }
                    this.seekPlayer(false);
                    break;
                }
                else {
                    // Each variant strikes once at its own tick. Variant 1 hits at 12 for 30
                    // damage and variant 3 at 12 for 7. Variant 2 lobs a shot at 9, and the rest
                    // hit at 7 for 20.
                    if (this.variant == 1) {
                        if (this.priority == 12) {
                            this.strikeAhead(frog, 30);
                            break;
                        }
                        break;
                    }
                    else if (this.variant == 3) {
                        if (this.priority == 12) {
                            this.strikeAhead(frog, 7);
                            break;
                        }
                        break;
                    }
                    else if (this.variant == 2) {
                        if (this.priority == 9) {
                            EntityManager.lobShot(frog, this);
                            break;
                        }
                        break;
                    }
                    else {
                        if (this.priority == 7) {
                            this.strikeAhead(frog, 20);
                        }
                        break;
                    }
                }
            }
            case 10: {
                // Case 10 is the walk to targetX started by tryIdleAt, seekPlayer or engageTarget.
                // Contacts, walls and reach can interrupt it.
                if (this.findNearbyActor(true, frog) != null) {
                    break;
                }
                if (this.fallStep()) {
                    break;
                }
                if (this.canReach(frog, true)) {
                    if (this.atEdge) {
                        this.enterStunned();
                        break;
                    }
                    if (this.reactToCollision(frog)) {
                        break;
                    }
                    if (this.chooseAttackState(frog)) {
                        this.velocityX = 0;
                        break;
                    }
                }
                else if (this.atEdge) {
                    this.seekPlayer(false);
                    break;
                }
                // On arrival the agent snaps onto targetX and stands in moveType 11. priority then
                // takes resumeTimer, so 0 makes it react on the very next tick.
                if (Math.abs(this.targetX - (this.posX >> 16)) <= Math.abs(this.targetDx >> 16)) {
                    this.posX = this.targetX << 16;
                    this.velocityX = 0;
                    this.setAction(0);
                    this.moveType = 11;
                    this.priority = this.resumeTimer;
                    break;
                }
                break;
            }
            case 13: {
                // After knockback, contact with the frog is handled first. If none applies, the
                // agent walks to targetX. If that does not start either, it backs off 108 px away
                // from the frog in state 22.
                if (this.priority < 0) {
                    if (!this.handleContact(frog)) {
                        if (this.tryIdleAt(50)) {
                            break;
                        }
                        if (this.posX < frog.posX) {
                            this.targetX = (this.posX >> 16) - 108;
                        }
                        else {
                            this.targetX = (this.posX >> 16) + 108;
                        }
                        this.moveTowardX(this.targetX, (short)10);
                        this.moveType = 22;
                        this.setAction(2);
                        break;
                    }
                }
                else {
                    if (this.velocityX < 0) {
                        // Knockback slows by 235929 per tick (10% speed) toward zero without
                        // crossing it. Example: startCharge's 1179648 drops to 3 after five ticks
                        // and to 0 on the sixth.
                        this.velocityX += 235929;
                        if (this.velocityX > 0) {
                            this.velocityX = 0;
                        }
                    }
                    if (this.velocityX > 0) {
                        this.velocityX -= 235929;
                        if (this.velocityX < 0) {
                            this.velocityX = 0;
                        }
                    }
                    if (this.velocityX != 0) {
                        this.fallStep();
                        // While sliding, contacts are resolved without the fallback to waiting.
                        this.findNearbyActor(false, frog);
                    }
                    this.snapToNextTile();
                    break;
                }
                break;
            }
            case 14: {
                // Case 14 is waiting. A reachable frog is engaged at once, and when the countdown
                // (50 from seekPlayer) runs out the agent patrols or seeks again.
                if (this.engageTarget(frog)) {
                    break;
                }
                if (this.priority < 0) {
                    this.resetState();
                    break;
                }
                this.findNearbyActor(true, frog);
                // While the frog is held by someone, the agent keeps facing it instead of turning
                // around.
                if (frog.moveType == 15) {
                    this.faceToward(frog);
                    break;
                }
                // Turns around once more than 25 ticks of tickCount have passed since the last
                // action recorded by any agent. Because the clock is static, agents acting
                // elsewhere keep this one from turning.
                if (EnemyAgent.lastActionTime + 25 < GameScreen.tickCount) {
                    this.sprite.flipped = (byte)(1 - this.sprite.flipped);
                    EnemyAgent.lastActionTime = GameScreen.tickCount;
                    this.velocityX = 0;
                    break;
                }
                break;
            }
            case 11: {
                // Case 11 is standing still after arriving. The countdown comes from resumeTimer
                // or a collision freeze.
                if (this.handleContact(frog)) {
                    break;
                }
                if (this.priority < 0) {
                    this.seekPlayer(true);
                    break;
                }
                this.faceToward(frog);
                break;
            }
            case 12: {
                // The wind-up from engageTarget acts only on the tick priority reaches exactly 0.
                // Collisions are still checked every tick.
                if (this.reactToCollision(frog) || this.priority != 0) {
                    break;
                }
                if (!this.canReach(frog, true)) {
                    this.tryIdleAt(50);
                    break;
                }
                if (!this.tryWalkToTrigger() && !this.chooseAttackState(frog)) {
                    if (this.moveTowardX(frog.posX >> 16, (short)20)) {
                        this.moveType = 3;
                        this.setAction(3);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 15: {
                // Dying: tickTimer set priority 25, so about 26 ticks later actionState 32 takes
                // the agent out of every other agent's scans. It is also marked not alive and
                // hidden.
                if (this.priority < 0) {
                    this.actionState = 32;
                    this.alive = false;
                    this.sprite.visible = false;
                }
                if (this.velocityX < 0) {
                    this.velocityX += 235929;
                    if (this.velocityX > 0) {
                        this.velocityX = 0;
                    }
                }
                if (this.velocityX > 0) {
                    this.velocityX -= 235929;
                    if (this.velocityX < 0) {
                        this.velocityX = 0;
                    }
                }
                if (this.velocityX != 0) {
                    this.fallStep();
                    break;
                }
                break;
            }
            case 16: {
                // Charging slot. At priority 10 the frog takes 30 damage. Once the countdown is
                // negative and the frog is no longer held, the agent resets and frees
                // chargingEnemyId with -1.
                if (this.priority == 10) {
                    frog.tickTimer(30);
                }
                if (this.priority >= 0) {
                    break;
                }
                if (frog.moveType == 15) {
                    break;
                }
                this.resetState();
                frog.chargingEnemyId = -1;
                break;
            }
            case 17: {
                // Once the countdown is negative the agent is removed like a dying one. Its linked
                // tile script runs once, since linkedTile is then set to -1.
                if (this.priority < 0) {
                    this.actionState = 32;
                    this.moveType = 15;
                    this.alive = false;
                    this.sprite.visible = false;
                    if (this.linkedTile >= 0) {
                        World.activateScript(this.linkedTile);
                        this.linkedTile = -1;
                    }
                    break;
                }
                break;
            }
            case 19: {
                // Case 19 is the variant-3 timeline. It follows case 2 except that it has no
                // charging-slot switch at 13.
                if (frog.posX < this.posX) {
                    this.sprite.flipped = 1;
                }
                else {
                    this.sprite.flipped = 0;
                }
                if (this.priority == 13) {
                    if (this.canReach(frog, true)) {
                        this.setSpriteState(7);
                        break;
                    }
                    this.tryIdleAt(50);
                    break;
                }
                if (this.priority < 13 && this.priority > 4) {
                    // The strike repeats every tick from priority 12 down to 5, so up to eight
                    // hits of 7 each.
                    if (this.strikeAhead(frog, 7)) {
                        break;
                    }
                    break;
                }
                else {
                    if (this.reactToCollision(frog) || this.priority >= 0) {
                        break;
                    }
                    if (this.canReach(frog, true)) {
                        if (this.chooseAttackState(frog)) {
                            break;
                        }
                        this.priority = 10;
                        break;
                    }
                    else {
                        this.tryIdleAt(50);
                        break;
                    }
                }
            }
            case 20: {
                // Case 20 is the variant-4 sweep from priority 29. When it ends with no new
                // attack, the agent walks to the frog's x with resumeTimer 0.
                if (frog.posX < this.posX) {
                    this.sprite.flipped = 1;
                }
                else {
                    this.sprite.flipped = 0;
                }
                if (!this.reactToCollision(frog) && this.priority <= 0 && !this.chooseAttackState(frog)) {
                    this.targetX = frog.posX >> 16;
                    this.tryIdleAt(0);
                }
                if (3 <= this.priority && this.priority <= 17) {
                    // From priority 17 down to 3, step runs 1 to 15 and the band widens 18 px per
                    // step, capped at 126 from step 7. Past step 12, facing left shrinks the width
                    // to width * (16 - step) / 4 (94 at step 13). Facing right, the start moves by
                    // that amount instead.
                    final int step = 18 - this.priority;
                    int width = step * 126 / 7;
                    int hitLeft = this.posX >> 16;
                    width = Math.min(width, 126);
                    if (this.sprite.flipped == 1) {
                        hitLeft -= width;
                        if (step > 12) {
                            width = width * (16 - step) / 4;
                        }
                    }
                    else {
                        hitLeft += (step > 12) ? width * (16 - step) / 4 : 0;
                    }
                    // The band is 18 px tall and centred on the agent. Every tick the frog
                    // overlaps it, consumeTime(2) is charged.
                    if (Sprite.overlaps(frog.sprite, frog.posX >> 16, frog.posY >> 16, hitLeft, this.centerY() - 9, width, 18)) {
                        frog.consumeTime(2);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 21: {
                // When its countdown ends, state 21 becomes a 6-tick wind-up in moveType 12.
                if (this.priority <= 0) {
                    this.moveType = 12;
                    this.priority = 6;
                    this.setAction(8);
                    break;
                }
                break;
            }
            case 22: {
                // Case 22 is backing away from an obstacle or the frog. The agent faces its
                // direction of travel; once stopped, it faces the frog and heads for the player.
                if (this.targetDx < 0) {
                    this.sprite.flipped = 1;
                }
                else if (this.targetDx > 0) {
                    this.sprite.flipped = 0;
                }
                else {
                    this.faceToward(frog);
                    this.seekPlayer(true);
                }
                if (this.canReach(frog, true)) {
                    if (!this.reactToCollision(frog)) {
                        this.tryIdleAt(0);
                    }
                    break;
                }
                if (this.fallStep()) {
                    break;
                }
                final MovingEntity blocker = this.findBlocker();
                if (blocker != null) {
                    // Only a blocker in actionState 9 or 7 makes the agent give up and wait. Other
                    // blockers just end the tick.
                    if (blocker.actionState == 9 || blocker.actionState == 7) {
                        this.faceToward(frog);
                        this.seekPlayer(false);
                        break;
                    }
                    break;
                }
                else {
                    if (Math.abs(this.targetX - (this.posX >> 16)) <= Math.abs(this.targetDx >> 16)) {
                        this.seekPlayer(false);
                        break;
                    }
                    break;
                }
            }
            case 23: {
                // Case 23 is the retreat started by retreatFrom. Within 18 px of targetX the agent
                // waits, and if something stopped it, it restarts the walk.
                if (Math.abs(this.targetX - (this.posX >> 16)) <= 18) {
                    this.seekPlayer(false);
                    break;
                }
                if (this.velocityX == 0) {
                    this.moveTowardX(this.targetX, (short)10);
                    break;
                }
                if (this.posX >> 16 <= 36 && this.posX >> 16 >= World.getMapWidth() - 36) {
                    break;
                }
                this.fallStep();
                break;
            }
        }
        // nextVx/nextVy keep the velocity the state code chose. When keepMotion is set, this tick
        // still moves with the velocity held before that code ran (savedDx/savedDy), and
        // applyVelocity installs the chosen one only after moving.
        this.nextVx = this.velocityX;
        this.nextVy = this.velocityY;
        if (this.keepMotion) {
            this.velocityX = this.savedDx;
            this.velocityY = this.savedDy;
        }
        // Keeps the variant-4 sprite orientation in step with any facing change made during this
        // tick.
        if (this.variant == 4) {
            if (this.sprite.flipped == 0) {
                if (this.sprite.variant != 0) {
                    this.sprite.variant = 0;
                }
            }
            else if (this.sprite.variant != 1) {
                this.sprite.variant = 1;
            }
        }
    }

    @Override
    public final void paint(final Painter painter, final int cameraX, final int cameraY) {
        // Shows a timer bar over the agent while it holds, charges, is knocked back or is in the
        // setMoveType hold. The clip is reset to the full screen first.
        if (this.moveType == 8 || this.moveType == 16 || this.moveType == 13 || this.moveType == 6) {
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The 36-px bar is centred on the agent's x, 15 px above the sprite's height. The fill
            // is drawn 1 px inside it.
            final int barX = (this.posX >> 16) - cameraX - 18;
            final int barY = (this.posY >> 16) - cameraY - this.sprite.getHeight() - 15;
            final int fillWidth = this.scaleByProgress(34);
            painter.setColor(0);
            painter.fillRect(barX, barY, 36, 5);
            // The colour depends on the timer left against duration from saveState. Example:
            // duration 100 → 25 or less uses the first colour, 26 to 50 the second, above 50 the
            // third.
            if (this.timer <= this.duration >> 2) {
                painter.setColor(16711680);
            }
            else if (this.timer <= this.duration >> 1) {
                painter.setColor(16776960);
            }
            else {
                painter.setColor(65280);
            }
            painter.fillRect(barX + 1, barY + 1, fillWidth, 3);
        }
        super.paint(painter, cameraX, cameraY);
    }

    public final void setTrigger(final short trigger, final boolean instant, final short lockId) {
        // Stored only. tryWalkToTrigger picks it up the next time handleContact or case 12
        // consults it.
        this.trigger = trigger;
        this.lockId = lockId;
    }

    /**
     * Does nothing during knockback, while dying or with no timer. It restores a queued waypoint
     * and faces the player. The agent walks only when approach is true, feet are within 1 px of
     * the player's, the path is clear of actors and a walk starts. Otherwise it waits in moveType
     * 14 for 50 ticks with moveState 2.
     */
    public final void seekPlayer(final boolean approach) {
        if (this.moveType == 13 || this.moveType == 15) {
            return;
        }
        if (this.timer <= 0) {
            return;
        }
        if (this.queuedTarget >= 0) {
            this.waypoint = this.queuedTarget;
        }
        this.faceToward(GameScreen.player);
        this.targetX = GameScreen.player.posX >> 16;
        if (!approach || Math.abs((GameScreen.player.posY >> 16) - (this.posY >> 16)) > 1 || this.isPathBlocked(GameScreen.player, 36) || !this.moveTowardX(this.targetX, (short)10)) {
            this.moveState = 2;
            this.priority = 50;
            this.velocityX = 0;
            this.moveType = 14;
            this.setAction(0);
            return;
        }
        this.moveType = 10;
        this.resumeTimer = 0;
        this.setAction(2);
    }

    /**
     * Horizontal look-ahead for the step about to be taken. It returns true only when a wall
     * stopped the agent or the map border forced a retreat. A ledge only stops the agent and sets
     * atEdge, and it still returns false.
     */
    @Override
    public final boolean fallStep() {
        boolean blocked = false;
        if (this.posX >> 16 >= 9 && this.posX >> 16 <= World.getMapWidth() - 9) {
            if (this.velocityX != 0) {
                final int step = this.velocityX >> 16;
                // The box is shifted by one step and scanned from 2 px below the top to 1 px above
                // the feet. Landing ground is therefore not mistaken for a wall.
                if (World.tileMap.scanTiles(this.getLeft() + step, this.getTop() + 2, this.getRight() + step, (this.posY >> 16) - 1, this.velocityX > 0, 983040) != 0) {
                    if (this.velocityX > 0) {
                        // The agent stops against the 36-px tile boundary, its edge one pixel
                        // short of it, then waits for the player.
                        this.posX = (this.getRight() + step) / 36 * 36 - this.sprite.getRight() - 1 << 16;
                    }
                    else {
                        this.posX = ((this.getLeft() + step) / 36 + 1) * 36 - this.sprite.getLeft() + 1 << 16;
                    }
                    this.seekPlayer(false);
                    blocked = true;
                }
                else if (this.leaderId != -1) {
                    // With a leader link, reaching ground ahead only clears leaderId. No ledge
                    // stop happens while it is set.
                    if (this.velocityX > 0 && World.tileMap.flagsAt(this.getRight() + step, (this.posY >> 16) + 1, 13565952) != 0) {
                        this.leaderId = -1;
                    }
                    else if (this.velocityX < 0 && World.tileMap.flagsAt(this.getLeft() + step, (this.posY >> 16) + 1, 13565952) != 0) {
                        this.leaderId = -1;
                    }
                }
                else if (this.velocityX > 0 && World.tileMap.flagsAt(this.getRight() + step, (this.posY >> 16) + 1, 13565952) == 0) {
                    // No ground ahead: stop at the edge of the current tile.
                    if (!this.overlapsStructure(this.getRight() + step + 1)) {
                        this.posX = (this.getRight() + step) / 36 * 36 - this.sprite.getRight() - 1 << 16;
                        this.velocityX = 0;
                        this.atEdge = true;
                        this.edgeDirection = 1;
                    }
                }
                else if (this.velocityX < 0 && World.tileMap.flagsAt(this.getLeft() + step, (this.posY >> 16) + 1, 13565952) == 0 && !this.overlapsStructure(this.getLeft() + step - 1)) {
                    this.posX = ((this.getLeft() + step) / 36 + 1) * 36 - this.sprite.getLeft() + 1 << 16;
                    this.velocityX = 0;
                    this.atEdge = true;
                    this.edgeDirection = -1;
                }
            }
        }
        else {
            // Too close to the map border: head back into the map.
            this.retreatFrom((Frog)GameScreen.player);
            blocked = true;
        }
        return blocked;
    }

    @Override
    public final boolean tickTimer(final int damage) {
        boolean died = false;
        if (this.timer <= 0) {
            return died;
        }
        this.showDamage(damage);
        this.timer -= damage;
        if (this.timer <= 0) {
            // Setting -1 rather than the remainder keeps later calls on the early return above.
            // Death handling (levelStats[1], the linked tile) therefore runs once per agent.
            this.timer = -1;
            this.moveType = 15;
            this.setAction(1);
            // levelStats[1] counts kills, and the linked tile script fires on death.
            ++GameScreen.levelStats[1];
            if (this.linkedTile >= 0) {
                World.activateScript(this.linkedTile);
            }
            this.priority = 25;
            died = true;
        }
        else if (this.sprite.getSequence() != 15) {
            this.priority = 6;
            this.targetDx = 0;
            this.targetDy = 0;
            this.moveType = 13;
            this.setAction(9);
        }
        return died;
    }

    /**
     * Returns true when the agent retreated instead of pinning the frog. Equal x with the frog
     * counts as not the same side. frog.opponent must be non-null, which reactToCollision checks
     * before calling.
     */
    public final boolean tryFlankBehind(final Frog frog) {
        boolean flanked = true;
        // Flanks only when the agent and the rival stand on the same side of the frog. The agent
        // then retreats and releases downedEnemyId.
        if ((this.posX <= frog.posX || frog.opponent.posX <= frog.posX) && (this.posX >= frog.posX || frog.opponent.posX >= frog.posX)) {
            flanked = false;
        }
        else {
            this.retreatFrom(frog);
            frog.downedEnemyId = -1;
        }
        return flanked;
    }

    @Override
    public final void applyVelocity() {
        // Moves with the current velocity, which may be the one saved before a patrol turn. It
        // then installs the velocity chosen during onEncounter.
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        this.setVelocity(this.nextVx, this.nextVy);
    }

    @Override
    public final void saveState(final int mode) {
        // The current timer becomes duration, the full scale for the timer bar in paint.
        this.duration = this.timer;
        this.edgeDirection = 0;
        this.queuedTarget = -1;
        if (this.moveType != 0) {
            // The configured moveType moves into variant, which selects the behaviour (1 to 4)
            // everywhere else. A zero moveType leaves the previous variant, so saving twice keeps
            // it.
            this.variant = this.moveType;
            this.moveType = 0;
        }
        super.saveState(mode);
    }

    @Override
    public final void setMoveType(final int type, final int duration) {
        // Narrowed to byte. Type 10 starts a walk to targetX with duration as standing time
        // afterwards; if none starts, moveType stays 10. Type 6 holds for duration ticks. Other
        // types are stored without further setup.
        this.moveType = (byte)type;
        switch (this.moveType) {
            case 0: {
                this.velocityX = 0;
                this.setAction(0);
                break;
            }
            case 10: {
                this.tryIdleAt(duration);
                break;
            }
            case 6: {
                this.priority = duration;
                this.moveType = 6;
                this.showAnim(14);
                this.setVelocity(0, 0);
                break;
            }
        }
    }

    /**
     * sourceX is 16.16. A surviving agent plays action 15, so later contact hits during the charge
     * do not restart knockback. Either way it is pushed away at 1179648 (18 << 16, 18 px per tick)
     * with a 25-tick countdown.
     */
    public final void startCharge(final int sourceX, final int damage) {
        if (!this.tickTimer(damage)) {
            this.setAction(15);
            this.setTargetX(sourceX >> 16);
        }
        this.priority = 25;
        if (sourceX < this.posX) {
            this.setVelocity(1179648, 0);
        }
        else {
            this.setVelocity(-1179648, 0);
        }
    }

    public final void startRetreat() {
        // Case 9 counts the 30 ticks down, then the agent waits for the player.
        this.priority = 30;
        this.moveType = 9;
        this.setAction(0);
    }

    public final void releaseGrip() {
        // Variant 4 draws from specialAnimations and the rest from idleAnimations, using an index
        // across the whole table. A dying agent also gets priority 50, which delays its removal.
        if (this.variant == 4) {
            final int index = DrawUtil.randomInRange(0, EnemyAgent.specialAnimations.length - 1);
            this.setAction(EnemyAgent.specialAnimations[index]);
        }
        else {
            final int index = DrawUtil.randomInRange(0, EnemyAgent.idleAnimations.length - 1);
            this.setAction(EnemyAgent.idleAnimations[index]);
        }
        if (this.moveType == 15) {
            this.priority = 50;
        }
    }

    public final void cancelCharge() {
        this.setAction(7);
        // Restarts the attack timeline at 13, the reach-check threshold in cases 2 and 19, with
        // action 7 showing.
        this.priority = 13;
    }

    @Override
    public final void snapToTarget() {
        // moveState 2 marks arrival at the waypoint. An agent already stopped counts as arrived. A
        // moving one snaps onto the waypoint once it is within one step.
        if (this.waypoint >= 0) {
            final int targetX = World.getWaypointX(this.waypoint);
            if (this.velocityX == 0 || targetX == this.posX >> 16) {
                this.velocityX = 0;
                this.moveState = 2;
            }
            else if (Math.abs(targetX - (this.posX >> 16)) <= Math.abs(this.targetDx >> 16)) {
                this.posX = targetX << 16;
                this.velocityX = 0;
                this.moveState = 2;
            }
        }
    }

    static {
        // Entries repeat, so with an even pick over indices action 10 comes up more often than the
        // others in idleAnimations, and 12 in specialAnimations.
        EnemyAgent.idleAnimations = new int[] { 10, 11, 10, 13 };
        EnemyAgent.specialAnimations = new int[] { 12, 10, 11, 12, 10, 13, 12 };
    }
}
