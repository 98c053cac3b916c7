/**
 * The player-controlled frog. Positions and velocities are 16.16 fixed point;
 * input bits are 2 action, 4 left, 8 right, 0x10 up and 0x20 down.
 */
public final class Frog extends MovingEntity {
    /**
     * Shared by every frog; created in handleEvent and released in releaseSprite.
     */
    public static Car tongue;
    /**
     * Static, so every frog shares one map. handleEvent stores it and every tile query in this
     * class reads it, so handleEvent must run before animate or fallStep.
     */
    private static TileMap tileMap;
    // Keys the player may be prompted to press during a struggle, per situation
    private static int[][] promptKeys = new int[][]{{2, 2, 2, 2, 2, 2, 2, 2, 8, 16}, {8, 16}, {2, 2, 32}, {4}};
    /**
     * Holds one row of finishing states. Case 15 of animate picks one at random when the prompted
     * key 2 is pressed correctly.
     */
    private static int[][] finisherAnims;
    // Damage for each further tile fallen beyond the safe height
    private static int[] fallDamage = new int[]{15, 30, 60, 120, 240};
    /**
     * Pixel distance from the frog's x to the pushed entity's x, fixed when a push starts. While
     * moveType is 13, the end of animate places the pushed entity at the frog's x plus this offset
     * every tick.
     */
    private int carryOffset;
    /**
     * Width of the pushed entity, added on the side it sits (extraLeft when it is to the left,
     * extraRight when to the right). Overlap, border and wall checks then treat frog and load as
     * one box; releasePushed zeroes both.
     */
    private int extraLeft;
    private int extraRight;
    /**
     * Candidate position for this tick in fixed point. Collision handling and fallStep adjust
     * nextX and nextY, and animate copies them into posX and posY afterwards.
     */
    private int nextX;
    private int nextY;
    /**
     * Animation sequence the frog wants. advanceAnimation switches the sprite to it and reads back
     * the sequence the sprite actually shows.
     */
    private int state;
    private int startVelocityY;
    /**
     * Has two uses: a target x in fixed point for the alignment walks started by tryGrabLadder,
     * handleAction and landOn, and the stored horizontal jump speed set by jump and applied in
     * case 8.
     */
    private int targetX;
    /**
     * Vertical jump speed stored by jump. Case 8 copies it into velocityY once the wind-up
     * countdown ends.
     */
    private int targetVelocityY;
    private int startMoveType;
    /**
     * Platform contact this tick: -1 riding a rising platform, 1 pushed down under one, else 0.
     */
    private int platformContact;
    /**
     * Entity id of a downed enemy in a struggle. Values above 0 count as set, and the struggle
     * resolution puts it back to -1.
     */
    public int downedEnemyId;
    /**
     * Enemy in the current struggle, set by startStruggle and cleared to null when the resolution
     * in case 15 ends the struggle.
     */
    public EnemyAgent opponent;
    /**
     * When true, the sprite steps its animation this tick. Several states clear it to freeze the
     * current frame.
     */
    private boolean advanceAnim;
    /**
     * Entity id of a charging enemy, used the same way as downedEnemyId and set back to -1 after
     * use.
     */
    public int chargingEnemyId;
    /**
     * Script tile passed to landOn. A negative value means none, and finishLandOn resets it to -1.
     */
    private short tileTarget;
    private int activationKeys;
    /**
     * Pixel y where the current fall began. startFalling records it only once per fall, and
     * applyFallDamage measures the distance from it.
     */
    private int fallStartY;
    /**
     * Horizontal slowdown per tick applied in case 10 when no key is held. startFalling sets 2.25
     * px (147456), and reaching the top of a jump sets 0.
     */
    private int airDrag;
    /**
     * Key the struggle prompt waits for. It is -1 from startStruggle until nextPrompt picks one.
     */
    private int expectedKey;
    /**
     * posX from before the grab in case 7 moved the frog to the midpoint. Case 14 returns the frog
     * to it.
     */
    private int savedX;
    /**
     * Entity id of the actionState 7 entity offered for pushing, or -1. handleAction starts a push
     * only when it is set.
     */
    public int pushedId = -1;

    static {
        // Fills the only row of finisherAnims with four entries, so the random pick in case 15
        // draws an index from 0 to 3.
        finisherAnims = new int[][]{{35, 34, 37, 34}};
    }

    /**
     * Tests the frog's sprite box, placed at pixel (x, y) and widened by extraLeft and extraRight,
     * against the other entity's bounds. Edges are inclusive, so boxes that only touch count: a
     * frog right edge of 100 and an other left edge of 100 gives true when they also overlap
     * vertically. An entity with actionState 32 never overlaps.
     */
    private boolean overlapsAt(MovingEntity other, int x, int y) {
        boolean overlaps;
        if (other.actionState == 32) {
            overlaps = false;
        } else {
            int left = x + sprite.getLeft() - extraLeft;
            int right = x + sprite.getRight() + extraRight;
            int top = y + sprite.getTop();
            int bottom = y + sprite.getBottom();
            int otherLeft = other.getLeft();
            int otherRight = other.getRight();
            int otherTop = other.getTop();
            int otherBottom = other.getBottom();
            overlaps = right >= otherLeft && left <= otherRight && bottom >= otherTop && top <= otherBottom;
        }
        return overlaps;
    }

    /**
     * Looks for a tile with mask 8388608. When upward is true it searches the tile row just above
     * the sprite's top; otherwise it searches the 36 px below the feet. On a hit the frog is sent
     * to the centre of the column TileMap.hitX reports, and moveType becomes 11. When no tile is
     * found it returns false and changes nothing.
     */
    private boolean tryGrabLadder(boolean upward) {
        boolean grabbed = false;
        int left = getLeft();
        int right = getRight();
        int top = getTop();
        int y = posY >> 16;
        if ((upward ? tileMap.scanTiles(left, top, right, top + 36, velocityX >= 0, 8388608)
                : tileMap.scanTiles(left, y + 1, right, y + 36, velocityX >= 0, 8388608)) > 0) {
            // Column centre in fixed point. The + binds before <<, so hitX 3 gives (3 * 36 + 18)
            // << 16, which is 126 px.
            targetX = TileMap.hitX * 36 + 18 << 16;
            priority = 4;
            // Spreads the gap over priority ticks: from 100 px to 126 px the speed is 26 / 4 = 6.5
            // px per tick. Case 11 snaps to targetX when priority reaches 0.
            velocityX = (targetX - posX) / priority;
            velocityY = 0;
            // More than 4.5 px (294912) away, the frog turns and walks in state 16. Closer, it is
            // placed at once with priority -1 and state 17, which case 11 treats as already
            // aligned.
            if (Math.abs(targetX - posX) > 294912) {
                if (velocityX < 0) {
                    sprite.flipped = 1;
                } else {
                    sprite.flipped = 0;
                }
                state = 16;
            } else {
                priority = -1;
                state = 17;
                velocityX = 0;
                posX = targetX;
            }
            moveType = 11;
            grabbed = true;
        }
        return grabbed;
    }

    /**
     * Handles input exactly 2, the action bit alone. Three actions are tried in order: start the
     * push offered by pushedId, enter a tile with mask 1048576 at the feet, and launch tongue with
     * action 18. Returns true when one of them started, so the caller skips its own key handling
     * for this tick.
     */
    private boolean handleAction(int input) {
        if (input == 2) {
            if (pushedId != -1 && moveType != 13) {
                state = 21;
                moveType = 13;
                MovingEntity pushed = EntityManager.getEntity(pushedId);
                // Minus binds before >>, so the difference is taken in fixed point and then
                // reduced to whole pixels: pushed at 140 px and frog at 100 px gives 40.
                carryOffset = pushed.posX - posX >> 16;
                if (pushed.posX < posX) {
                    extraLeft = pushed.getRight() - pushed.getLeft();
                    extraRight = 0;
                } else {
                    extraLeft = 0;
                    extraRight = pushed.getRight() - pushed.getLeft();
                }
                // Clearing the input matters here. Case 13 releases the push on input exactly 2,
                // so without it the same press would end the push on the next tick.
                GameScene.hidePushPrompt();
                GameScreen.resetInput();
                return true;
            }
            int left = getLeft();
            int right = getRight();
            int footY = (posY >> 16) + 1;
            boolean entered;
            // Scans across the frog's width, from one tile above the feet to one pixel below them.
            // The scan direction follows the sign of the horizontal speed.
            if (0 != tileMap.scanTiles(left, footY - 36, right, footY, velocityX >= 0, 1048576)) {
                targetX = TileMap.hitX * 36 + 18 << 16;
                priority = 5;
                // Uses the same alignment as tryGrabLadder, but spread over 5 ticks. Case 7 snaps
                // to targetX when priority reaches 0 and reads keys only after priority goes below
                // 0.
                velocityX = (targetX - posX) / priority;
                velocityY = 0;
                if (Math.abs(targetX - posX) > 294912) {
                    if (velocityX < 0) {
                        sprite.flipped = 1;
                    } else {
                        sprite.flipped = 0;
                    }
                } else {
                    velocityX = 0;
                    posX = targetX;
                }
                enabled = false;
                state = 24;
                moveType = 7;
                GameScreen.resetInput();
                entered = true;
            } else {
                entered = false;
            }
            if (entered) {
                return true;
            }
            // Not allowed while tongue.countdown is above 0, while action 18 is already showing, or
            // while tongue is out (variant 0).
            if (tongue.countdown <= 0 && state != 18 && sprite.variant != 0) {
                int x = posX >> 16;
                // The tongue box is 54 px wide. It starts at the frog's x when facing right and
                // ends there when flipped.
                int tongueX = sprite.flipped == 1 ? x - 54 : x;
                boolean blocked = false;
                for (int index = 0; index < EntityManager.activeCount; index++) {
                    MovingEntity other = EntityManager.getEntity(index);
                    int sequence = other.sprite.getSequence();
                    // An on-screen actionState 9 entity blocks the tongue unless its sequence is
                    // 1, 3 or 5. These are the same sequences that let the frog pass through it in
                    // the collision loop.
                    if (other.onScreen && other.actionState == 9 && sequence != 1 && sequence != 3 && sequence != 5
                            && Sprite.overlaps(other.sprite, other.posX >> 16, other.posY >> 16, tongueX, getTop(), 54,
                            sprite.getHeight())) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    startAction(18);
                    GameScreen.resetInput();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a jump from the current horizontal speed. Above 3.6 px per tick (235929) it is a
     * running jump; otherwise it is a standing jump with a wind-up.
     */
    private void jump() {
        // Running jump: the speed becomes 13.5 px sideways (884736) and 15 px up (983040).
        // priority is set to 0, so the check below passes at once and moveType 9 starts in this
        // same tick.
        if (Math.abs(velocityX) > 235929) {
            if (velocityX > 0) {
                velocityX = 884736;
                velocityY = -983040;
            } else if (velocityX < 0) {
                velocityX = -884736;
                velocityY = -983040;
            }
            targetX = velocityX;
            targetVelocityY = velocityY;
            velocityY = 0;
            priority = 0;
            moveType = 8;
            state = 9;
            if (priority <= 0) {
                moveType = 9;
                velocityX = targetX;
                velocityY = targetVelocityY;
            }
        } else {
            // Standing jump: the horizontal speed and 20 px up (1310720) are stored while the frog
            // stands still in moveType 8. priority 3 counts down one per tick at the top of
            // animate, and case 8 applies the stored speeds once priority drops below 0, four
            // ticks later.
            targetX = velocityX;
            targetVelocityY = -1310720;
            state = 13;
            priority = 3;
            moveType = 8;
            velocityX = 0;
            velocityY = 0;
        }
    }

    /**
     * Acts only when the frog has no horizontal speed and a 983040 tile lies at its left or right
     * edge at centre height; it then moves the frog out of that tile. Returns true when it moved
     * the frog or changed its state, and the ceiling handling in fallStep uses that result.
     */
    private boolean pushOutOfWall() {
        if (velocityX == 0) {
            if (0 != tileMap.flagsAt(getLeft(), centerY(), 983040)) {
                // In moveType 5 with state 43 the frog is not moved; instead it switches to
                // moveType 6 with state 1.
                if (moveType == 5 && state == 43) {
                    state = 1;
                    showAnim(state);
                    moveType = 6;
                    return true;
                }
                // Puts the left edge 1 px past the next column boundary. A left edge at 80 px is
                // in column 2, so it moves to 3 * 36 + 1 = 109 px.
                nextX = (getLeft() / 36 + 1) * 36 - sprite.getLeft() + 1 << 16;
                posX = nextX;
                return true;
            }
            if (0 != tileMap.flagsAt(getRight(), centerY(), 983040)) {
                if (moveType == 5 && state == 43) {
                    state = 1;
                    showAnim(state);
                    moveType = 6;
                    return true;
                }
                // Puts the right edge 1 px before its column's start. A right edge at 80 px gives
                // 2 * 36 - 1 = 71 px.
                nextX = getRight() / 36 * 36 - sprite.getRight() - 1 << 16;
                posX = nextX;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the sprite to the wanted state when it differs, then steps one frame. The sequence is
     * copied back because the sprite may have moved to another sequence while stepping.
     */
    private void advanceAnimation() {
        if (state != sprite.getSequence()) {
            setSpriteState(state);
        }
        sprite.advance();
        state = sprite.getSequence();
    }

    // Returns true when the fall damage killed the frog
    private boolean applyFallDamage() {
        // Counts whole tiles fallen, with the first six free. A 300 px fall is 300 / 36 = 8 tiles,
        // less 6 leaves 2, so the damage is fallDamage[1] = 30. Any fall under 252 px costs
        // nothing, and five or more damaging tiles cost the last entry, 240.
        int tilesFallen = ((posY >> 16) - fallStartY) / 36 - 6;
        int damage;
        if (tilesFallen - 1 >= fallDamage.length) {
            damage = fallDamage[fallDamage.length - 1];
        } else if (tilesFallen < 1) {
            damage = 0;
        } else {
            damage = fallDamage[tilesFallen - 1];
        }
        // Returns what tickTimer reports, which is true only when the damage ended the frog's
        // life. With no damage there is no call and the result is false.
        return damage > 0 ? tickTimer(damage) : false;
    }

    /**
     * Sets up the next key prompt of a struggle; case 15 calls it when its countdown runs out. If
     * the opponent has actionState 32, the struggle ends. Otherwise it picks a key, points the
     * cursor at it and restarts the countdown for both sides.
     */
    private void nextPrompt() {
        // When the frog has no time left, the only step taken is hiding the cursor.
        if (timer <= 0) {
            GameScene.setCursorVisible(false);
        } else {
            enabled = false;
            if (opponent.actionState == 32) {
                GameScene.setCursorVisible(false);
                moveType = 2;
                state = 0;
            } else {
                GameScreen.resetInput();
                // Key set 3 is used for a downed enemy that canReach says cannot reach the frog
                // while its moveType is 8, or for a charging enemy in moveType 16 while the frog
                // holds tongue. Key set 2 is used when the opponent's timer is under 40, and set 0
                // otherwise. If chargingEnemyId is set and tongue is held but that enemy is not in
                // moveType 16, set 0 stays and the opponent's timer is not checked.
                int keySet = 0;
                boolean downed = false;
                if (downedEnemyId > 0) {
                    MovingEntity downedEnemy = EntityManager.getEntity(downedEnemyId);
                    if (!((EnemyAgent) downedEnemy).canReach(this, true) && downedEnemy.moveType == 8) {
                        keySet = 3;
                        downed = true;
                    }
                }
                if (!downed) {
                    if (chargingEnemyId > 0 && sprite.variant != 0) {
                        if (EntityManager.getEntity(chargingEnemyId).moveType == 16) {
                            keySet = 3;
                        }
                    } else if (opponent.timer < 40) {
                        keySet = 2;
                    }
                }
                // Repeated entries weight the random pick; the eight 2s in set 0 make the action
                // key far more likely than 8 or 16.
                int pick = DrawUtil.randomInRange(0, promptKeys[keySet].length - 1);
                expectedKey = promptKeys[keySet][pick];
                // left/right prompts are mirrored when the opponent is on the left
                if (expectedKey == 8) {
                    if (opponent.posX < posX) {
                        expectedKey = 4;
                    }
                } else if (expectedKey == 4 && opponent.posX < posX) {
                    expectedKey = 8;
                }
                GameScene.setCursorDirection(expectedKey);
                // The answer must come while priority stays above 6 in case 15. From 21 that
                // allows 14 ticks after this one. The value from GameScreen.levelNameText, and the
                // extra 5 when setting 4 is 0, lengthen the window.
                priority = 21;
                priority += GameScreen.levelNameText[GameScreen.levelIndex];
                if (GameCanvas.getSetting(4) == 0) {
                    priority += 5;
                }
                // The opponent's countdown is one tick longer, so it is still held when the frog's
                // window closes.
                opponent.priority = priority + 1;
                opponent.moveType = 6;
                opponent.setVelocity(0, 0);
                int sequence = opponent.sprite.getSequence();
                // The frog shows action 14 unless the opponent is already in one of sequences 9 to
                // 14.
                if (sequence != 14 && sequence != 9 && sequence != 10 && sequence != 11 && sequence != 12 && sequence != 13) {
                    setAction(14);
                }
            }
        }
    }

    /**
     * Begins a timed action. The frog stops taking keys (moveType 0), shows the action as its
     * state, and gets a priority countdown for the listed actions; any other action keeps the
     * current priority. Case 0 of animate returns to moveType 2 when the countdown reaches -1, so
     * action 2 with priority 2 lasts through ticks at 1 and 0 and ends on the third.
     */
    private void startAction(int action) {
        enabled = false;
        state = action;
        moveType = 0;
        switch (action) {
            case 2:
                priority = 2;
                break;
            case 8:
                priority = 6;
                break;
            case 11:
                priority = 3;
                break;
            case 18:
                priority = 5;
                break;
            case 21:
                priority = 1;
                break;
            case 22:
                priority = 1;
                break;
            case 23:
                priority = 4;
                break;
            case 28:
                priority = 5;
                break;
            case 33:
                priority = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Marks the frog not alive with moveType 16 and a 30-tick countdown. The dead branch of
     * animate calls GameScene.respawnOrEnd when the countdown runs out.
     */
    private void die() {
        state = 42;
        moveType = 16;
        priority = 30;
        alive = false;
        advanceAnim = false;
        setVelocity(0, 0);
        // Each call adds one to GameScreen.itemCounts[10]. The dead branch of animate calls die
        // again when a falling body reaches tiles or a platform.
        ++GameScreen.itemCounts[10];
        setAction(state);
    }

    /**
     * Only the first call of a fall records fallStartY and the 2.25 px air drag. Later calls while
     * already in moveType 10 keep both, so fall damage is measured from where the fall began. A
     * dead frog (moveType 16) is never put back into falling.
     */
    private void startFalling() {
        if (moveType != 10 && moveType != 16) {
            fallStartY = posY >> 16;
            moveType = 10;
            airDrag = 147456;
        }
    }

    /**
     * Runs one tick for the frog. A dead frog only finishes its fall and death countdown. A living
     * one reads keys or script input and updates speed and state through the moveType switch.
     * Unless the state moves it another way, it then tests the new position against entities, and
     * against tiles through fallStep, before storing it.
     */
    @Override
    public final void animate(int keys) {
        // tongue is updated every tick, whether the frog is dead or alive.
        tongue.update(this);
        followLeader();
        // Not alive, moveType 16: the body falls under gravity until it meets tiles, a kind 7 or 8
        // entity, or the map bottom. With no downward speed the 30-tick countdown runs, and
        // GameScene.respawnOrEnd is called at zero.
        if (!alive) {
            if (moveType == 16) {
                // The body resumes the vertical speed that setVelocity stored on the last tick.
                velocityY = targetDy;
                if (velocityY > 0) {
                    // A 983040 tile at the next step's feet stops the body on top of that tile
                    // row. At y 100 with 5 px of speed the probe is 105, in row 2, so the body
                    // sits at 72 px.
                    if (tileMap.flagsAt(posX >> 16, (posY >> 16) + (velocityY >> 16), 983040) != 0) {
                        nextY = ((posY >> 16) + (velocityY >> 16)) / 36 * 36 << 16;
                        posY = nextY;
                        die();
                    } else if (getTop() >= World.getMapHeight()) {
                        setVelocity(0, 0);
                    } else {
                        boolean landed;
                        landing: {
                            if (velocityY > 0) {
                                // Pixel row the feet would reach after this tick's step.
                                int landY = posY + velocityY >> 16;
                                for (int index = 0; index < EntityManager.activeCount; index++) {
                                    MovingEntity other = EntityManager.getEntity(index);
                                    if (other.onScreen && (other.actionState == 8 || other.actionState == 7) && overlapsAt(other, posX >> 16, landY)) {
                                        velocityY = 0;
                                        nextY = MovingEntity.computeFixedY(other, 0);
                                        posY = nextY;
                                        landed = true;
                                        break landing;
                                    }
                                }
                            }
                            landed = false;
                        }
                        if (landed) {
                            die();
                        } else {
                            // Gravity for the body is 2.5 px per tick (163840), with no speed cap
                            // in this branch.
                            posY += velocityY;
                            velocityY += 163840;
                        }
                    }
                    setVelocity(targetDx, velocityY);
                } else {
                    // With no downward speed, the countdown set by die or tickTimer runs. A value
                    // of 10 from fallStep shortens it.
                    priority--;
                    if (priority == 0) {
                        leaderId = -1;
                        GameScene.respawnOrEnd();
                    }
                }
            }
            sprite.advance();
        } else {
            // priority counts down once per living tick. Most states watch it reach 0 or -1 to end
            // a timed step.
            priority--;
            advanceAnim = true;
            // targetDx and targetDy hold the speeds stored by setVelocity at the end of the last
            // tick.
            velocityX = targetDx;
            velocityY = targetDy;
            state = sprite.getSequence();
            // Inactive frogs are driven by GameScene.scriptInput and not by the keys.
            int input = !active ? GameScene.scriptInput : keys;
            // States that move or animate by other means clear this, which skips the physics step,
            // entity collisions and fallStep.
            boolean move = true;
            inputHandled: {
                // A plain break leaves only the switch, so moveType 0 and 2 go on to the common
                // ground handling after it. break inputHandled skips that handling.
                switch (moveType) {
                    case 0: {
                        // Timed actions from startAction end when the countdown passes 0,
                        // returning the frog to moveType 2.
                        if (priority <= -1) {
                            moveType = 2;
                            if (state == 22) {
                                state = 0;
                            }
                            if (state == 21) {
                                state = 0;
                            }
                            if (state == 21) {
                                state = 0;
                            }
                        }
                        // Friction of 3.6 px per tick brakes the frog during a timed action, or 6
                        // px in state 8. A speed of 5 px drops to 1.4 px and then to 0.
                        int friction = 235929;
                        if (state == 8) {
                            friction = 393216;
                        }
                        // Action 18 releases tongue when its countdown reaches 3. Variant 0 marks
                        // tongue as out until restoreTongue restores it.
                        if (state == 18 && sprite.variant != 0 && priority == 3) {
                            sprite.variant = 0;
                            tongue.launch(posX >> 16, centerY(), sprite.flipped);
                        }
                        if (velocityX > 0) {
                            velocityX -= friction;
                            if (velocityX < 0) {
                                velocityX = 0;
                            }
                            break;
                        }
                        if (velocityX < 0) {
                            velocityX += friction;
                            if (velocityX > 0) {
                                velocityX = 0;
                            }
                        }
                        break;
                    }
                    case 1:
                        // moveType 1 follows script waypoints. snapToTarget advances the walk.
                        // When it reports moveState 2, the next waypoint from World is started if
                        // there is one (-1 means none), and a pending script link fires once and
                        // is cleared. applyVelocity moves the frog, so the physics step is
                        // skipped.
                        if (moveState == 1) {
                            snapToTarget();
                            if (moveState == 2) {
                                short target = World.nextWaypoint(waypoint);
                                if (target != -1) {
                                    moveToWaypoint(target, speedPercent);
                                }
                            }
                            if (moveState == 2 && pendingAction >= 0) {
                                World.setScriptLink(false, pendingAction);
                                pendingAction = -1;
                            }
                            applyVelocity();
                            advanceAnimation();
                        }
                        move = false;
                        break inputHandled;
                    case 2:
                        // moveType 2 has no handling of its own; the common ground handling after
                        // the switch does all of it.
                        break;
                    case 3:
                        // moveType 3 is the start of a walk. Holding the key against the facing
                        // brakes 6 px per tick until the frog is idle. Holding it with the facing
                        // adds 3.6 px per tick: from 235929, five steps reach 1179645, just under
                        // the 18 px cap (1179648), and the sixth clamps and switches to moveType 4
                        // with state 6.
                        if (!handleAction(input)) {
                            if ((input & 4) != 0 && (input & 8) == 0) {
                                if (sprite.flipped == 0) {
                                    velocityX -= 393216;
                                    if (velocityX <= 0) {
                                        velocityX = 0;
                                        state = 0;
                                        moveType = 2;
                                    }
                                    // The up bit is cleared so that braking cannot also start a
                                    // jump in this tick.
                                    input &= ~0x10;
                                } else {
                                    velocityX -= 235929;
                                    if (velocityX < -1179648) {
                                        velocityX = -1179648;
                                        state = 6;
                                        moveType = 4;
                                    }
                                }
                            }
                            if ((input & 4) == 0 && (input & 8) != 0) {
                                if (sprite.flipped == 1) {
                                    velocityX += 393216;
                                    if (velocityX >= 0) {
                                        velocityX = 0;
                                        state = 0;
                                        moveType = 2;
                                    }
                                    input &= ~0x10;
                                } else {
                                    velocityX += 235929;
                                    if (velocityX > 1179648) {
                                        velocityX = 1179648;
                                        state = 6;
                                        moveType = 4;
                                    }
                                }
                            }
                            // Up alone tries a ladder first. Up with a direction, or up with no
                            // ladder, jumps.
                            if ((input & 0x10) != 0 && (input & 0x20) == 0) {
                                if ((input & 4) != 0 || (input & 8) != 0 || !tryGrabLadder(true)) {
                                    jump();
                                }
                            } else if ((input & 4) == 0 && (input & 8) == 0) {
                                if (velocityX > 0) {
                                    if (priority >= 0) {
                                        velocityX += 235929;
                                        if (velocityX > 1179648) {
                                            velocityX = 1179648;
                                            moveType = 4;
                                            moveType = 6;
                                        }
                                    } else {
                                        velocityX -= 235929;
                                        if (velocityX < 0) {
                                            velocityX = 0;
                                        }
                                    }
                                } else if (velocityX < 0) {
                                    if (priority >= 0) {
                                        velocityX -= 235929;
                                        if (velocityX < -1179648) {
                                            velocityX = -1179648;
                                            moveType = 4;
                                            moveType = 6;
                                        }
                                    } else {
                                        velocityX += 235929;
                                        if (velocityX > 0) {
                                            velocityX = 0;
                                        }
                                    }
                                }
                                if (velocityX == 0) {
                                    state = 0;
                                    moveType = 2;
                                }
                                if ((input & 0x10) == 0 && (input & 0x20) != 0) {
                                    tryGrabLadder(false);
                                }
                            }
                        }
                        break inputHandled;
                    case 4:
                        // moveType 4 is a full run. Holding against the facing cuts 6 px at once
                        // and starts action 8, whose 6 px friction in case 0 removes the rest: 18
                        // px becomes 12, then 6, then 0.
                        if (!handleAction(input)) {
                            if ((input & 4) != 0 && (input & 8) == 0) {
                                if (sprite.flipped == 0) {
                                    velocityX -= 393216;
                                    sprite.flipped = 1;
                                    startAction(8);
                                    input &= ~0x10;
                                } else {
                                    velocityX -= 235929;
                                    if (velocityX < -1179648) {
                                        velocityX = -1179648;
                                        state = 6;
                                    }
                                }
                            }
                            if ((input & 4) == 0 && (input & 8) != 0) {
                                if (sprite.flipped == 1) {
                                    velocityX += 393216;
                                    sprite.flipped = 0;
                                    startAction(8);
                                    input &= ~0x10;
                                } else {
                                    velocityX += 235929;
                                    if (velocityX > 1179648) {
                                        velocityX = 1179648;
                                        state = 6;
                                    }
                                }
                            }
                            if ((input & 0x10) != 0 && (input & 0x20) == 0) {
                                if ((input & 4) != 0 || (input & 8) != 0 || !tryGrabLadder(true)) {
                                    jump();
                                }
                            } else if ((input & 4) == 0 && (input & 8) == 0) {
                                // Releasing all keys coasts in state 7, losing 3.6 px per tick.
                                // The frog goes idle when the speed reaches zero.
                                if (velocityX > 0) {
                                    velocityX -= 235929;
                                    if (velocityX < 0) {
                                        velocityX = 0;
                                    }
                                    state = 7;
                                } else if (velocityX < 0) {
                                    velocityX += 235929;
                                    if (velocityX > 0) {
                                        velocityX = 0;
                                    }
                                    state = 7;
                                } else {
                                    moveType = 2;
                                    state = 0;
                                }
                                if ((input & 0x10) == 0 && (input & 0x20) != 0) {
                                    tryGrabLadder(false);
                                }
                            }
                        }
                        break inputHandled;
                    // moveType 5 is entered from case 6 with state 43, and the action bit is
                    // ignored in it. Each left or right press moves the frog 2.4 px per tick
                    // (157286) for a priority 4 window, during which the animation runs.
                    case 5: {
                        ++GameScreen.crouchTicks;
                        int crouchInput = input & ~2;
                        if (priority >= 0) {
                            advanceAnim = true;
                        } else {
                            advanceAnim = false;
                        }
                        if ((crouchInput & 4) != 0 && (crouchInput & 8) == 0) {
                            velocityX = -157286;
                            priority = 4;
                            advanceAnim = true;
                        }
                        if ((crouchInput & 4) == 0 && (crouchInput & 8) != 0) {
                            velocityX = 157286;
                            priority = 4;
                            advanceAnim = true;
                        }
                        // Up alone stands the frog up with action 44 only when no 983040 tile lies
                        // in the 36 px wide box reaching 71 px above the feet. Otherwise the frog
                        // stays down.
                        if (crouchInput == 16) {
                            if (tileMap.scanTiles((posX >> 16) - 18, (posY >> 16) - 72 + 1, (posX >> 16) + 18, (posY >> 16) - 1,
                                    true, 983040) == 0) {
                                priority = 4;
                                moveType = 6;
                                setAction(44);
                                GameScreen.resetInput();
                            } else if (priority < 0) {
                                velocityX = 0;
                            }
                        }
                        if ((crouchInput == 0 || crouchInput == 32) && priority < 0) {
                            velocityX = 0;
                        }
                        if (advanceAnim) {
                            advanceAnim = false;
                            sprite.advance();
                        }
                        break inputHandled;
                    }
                    case 6:
                        // moveType 6 stands still. Pressing the faced direction starts a walk at
                        // 3.6 px in moveType 3. Pressing the other way only turns, with a 1 tick
                        // priority.
                        if (!handleAction(input)) {
                            if ((input & 4) != 0 && (input & 8) == 0) {
                                if (sprite.flipped == 1) {
                                    velocityX = -235929;
                                    moveType = 3;
                                    state = 5;
                                    priority = 2;
                                } else {
                                    sprite.flipped = 1;
                                    priority = 1;
                                }
                            }
                            if ((input & 4) == 0 && (input & 8) != 0) {
                                if (sprite.flipped == 0) {
                                    velocityX = 235929;
                                    moveType = 3;
                                    state = 5;
                                    priority = 2;
                                } else {
                                    sprite.flipped = 0;
                                    priority = 1;
                                }
                            }
                            // Up alone with no ladder returns the frog to idle. Up with a
                            // direction jumps after the turn or walk set above.
                            if ((input & 0x10) != 0 && (input & 0x20) == 0 && !tryGrabLadder(true)) {
                                moveType = 2;
                                state = 0;
                                velocityX = 0;
                            }
                            if ((input & 0x10) != 0 && (input & 4) != 0 || (input & 0x10) != 0 && (input & 8) != 0) {
                                jump();
                            }
                            // Down alone with no ladder below enters moveType 5 with state 43 and
                            // a priority 4 window. The input is cleared so the press is not read
                            // twice.
                            if (input == 32 && !tryGrabLadder(false)) {
                                priority = 4;
                                moveType = 5;
                                state = 43;
                                setAction(state);
                                advanceAnim = false;
                                velocityX = 0;
                                velocityY = 0;
                                GameScreen.resetInput();
                            }
                            if (input == 0 && priority < 0) {
                                state = 1;
                                velocityX = 0;
                            }
                        }
                        break inputHandled;
                    case 7:
                        // moveType 7 starts with the alignment walk from handleAction. At priority
                        // 0 the frog is placed exactly on targetX, and keys are read only after
                        // that.
                        if (priority >= 0) {
                            if (priority == 0) {
                                posX = targetX;
                                velocityX = 0;
                            }
                            break inputHandled;
                        }
                        // GameScreen.lives is increased once per tick while the frog waits here,
                        // as in moveType 17.
                        ++GameScreen.lives;
                        if (input == 2) {
                            // The action key looks for an overlapping entity using
                            // EntityManager.findOverlapping with argument 32. An entity not
                            // already in moveType 17 is grabbed: the frog saves posX, moves
                            // halfway to it, and leads case 14 for 15 ticks, while the entity is
                            // held in moveType 17 for 25. With no such entity, action 28 plays
                            // instead.
                            MovingEntity grabbed = EntityManager.findOverlapping(this, 32);
                            boolean grabbing;
                            if (grabbed != null && grabbed.moveType != 17) {
                                moveType = 14;
                                state = 29;
                                savedX = posX;
                                posX = (posX + grabbed.posX) / 2;
                                priority = 15;
                                leader = grabbed;
                                leader.moveType = 17;
                                leader.priority = 25;
                                grabbing = true;
                            } else {
                                grabbing = false;
                            }
                            if (grabbing) {
                                break inputHandled;
                            }
                            startAction(28);
                            GameScreen.resetInput();
                        }
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            sprite.flipped = 1;
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            sprite.flipped = 0;
                        }
                        // The frog stays in place and only the animation moves, since the physics
                        // step is skipped.
                        advanceAnimation();
                        move = false;
                        break inputHandled;
                    case 8:
                        // Wind-up of a standing jump; jump sets up the countdown and the stored
                        // speeds.
                        if (priority < 0) {
                            moveType = 9;
                            velocityX = targetX;
                            velocityY = targetVelocityY;
                        }
                        break inputHandled;
                    case 9:
                        // moveType 9 is the rising part of a jump. Holding the faced direction
                        // adds 0.6 px per tick (39321), up to 18 px. Holding the other direction
                        // turns the frog when it has no speed, and otherwise brakes 0.45 px per
                        // tick (29491). Gravity then adds 2.5 px.
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            if (sprite.flipped == 1) {
                                velocityX -= 39321;
                                if (velocityX < -1179648) {
                                    velocityX = -1179648;
                                }
                            } else if (velocityX == 0) {
                                sprite.flipped = 1;
                            } else {
                                velocityX -= 29491;
                                if (velocityX < 0) {
                                    velocityX = 0;
                                }
                            }
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            if (sprite.flipped == 0) {
                                velocityX += 39321;
                                if (velocityX > 1179648) {
                                    velocityX = 1179648;
                                }
                            } else if (velocityX == 0) {
                                sprite.flipped = 0;
                            } else {
                                velocityX += 29491;
                                if (velocityX > 0) {
                                    velocityX = 0;
                                }
                            }
                        }
                        velocityY += 163840;
                        // States 13 and 9 switch at different speeds, above 9 px (589824) and at
                        // or under 3.6 px, so the sprite does not flicker between them around a
                        // single threshold.
                        if (state == 13 && Math.abs(velocityX) > 589824) {
                            changeAction(9);
                            state = 9;
                        } else if (state == 9 && Math.abs(velocityX) <= 235929) {
                            changeAction(13);
                            state = 13;
                        }
                        // At the top of the arc the frog starts falling with no air drag; a
                        // running jump's 15 px upward speed takes six ticks to reach 0. State 10
                        // is used at 7.2 px (471858) or faster, and state 14 below that.
                        if (velocityY >= 0) {
                            startFalling();
                            airDrag = 0;
                            if (Math.abs(velocityX) >= 471858) {
                                state = 10;
                            } else {
                                state = 14;
                            }
                        }
                        break inputHandled;
                    case 10:
                        // moveType 10 is falling. Steering works as in case 9, but braking against
                        // the facing is 2.25 px per tick, and the choice between states 10 and 14
                        // follows only the left key.
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            if (sprite.flipped == 1) {
                                velocityX -= 39321;
                                if (velocityX < -1179648) {
                                    velocityX = -1179648;
                                }
                            } else if (velocityX == 0) {
                                sprite.flipped = 1;
                            } else {
                                velocityX -= 147456;
                                if (velocityX < 0) {
                                    velocityX = 0;
                                }
                            }
                            if (Math.abs(velocityX) > 235929) {
                                state = 10;
                            } else {
                                state = 14;
                            }
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            if (sprite.flipped == 0) {
                                velocityX += 39321;
                                if (velocityX > 1179648) {
                                    velocityX = 1179648;
                                }
                            } else if (velocityX == 0) {
                                sprite.flipped = 0;
                            } else {
                                velocityX += 147456;
                                if (velocityX > 0) {
                                    velocityX = 0;
                                }
                            }
                        }
                        velocityY += 163840;
                        // Falling speed is capped at 35 px per tick (2293760).
                        if (velocityY > 2293760) {
                            velocityY = 2293760;
                        }
                        // Air drag applies only when no key at all is held.
                        if (airDrag != 0 && input == 0) {
                            if (velocityX > 0) {
                                velocityX -= airDrag;
                                if (velocityX < 0) {
                                    velocityX = 0;
                                }
                            } else if (velocityX < 0) {
                                velocityX += airDrag;
                                if (velocityX > 0) {
                                    velocityX = 0;
                                }
                            }
                        }
                        break inputHandled;
                    case 11: {
                        // moveType 11 follows tryGrabLadder. While priority is 0 or more the frog
                        // walks to the column centre, and at 0 it is placed there with state 17.
                        if (priority >= 0) {
                            if (priority == 0) {
                                posX = targetX;
                                velocityX = 0;
                                state = 17;
                            }
                            break inputHandled;
                        }
                        // The action bit lets go of the ladder and drops the frog at 2.5 px in
                        // state 14.
                        if ((input & 2) != 0) {
                            state = 14;
                            startFalling();
                            velocityY = 163840;
                            break inputHandled;
                        }
                        // Without up or down held, the frog stops and its animation freezes.
                        if ((input & 0x10) == 0 && (input & 0x20) == 0) {
                            advanceAnim = false;
                            velocityX = 0;
                            velocityY = 0;
                        }
                        // Pressing the direction already faced asks to leave the ladder; the first
                        // press only turns the frog.
                        boolean facingAgain = false;
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            if (sprite.flipped != 1) {
                                sprite.flipped = 1;
                            } else {
                                facingAgain = true;
                            }
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            if (sprite.flipped != 0) {
                                sprite.flipped = 0;
                            } else {
                                facingAgain = true;
                            }
                        }
                        if (facingAgain) {
                            // Probes 18 px above and 18 px below the feet, at the frog's x, for
                            // the 8388608 mask.
                            int ladderAbove = tileMap.flagsAt(posX >> 16, (posY >> 16) - 18, 8388608);
                            int ladderBelow = tileMap.flagsAt(posX >> 16, (posY >> 16) + 18, 8388608);
                            // With no ladder tile above, one below, and down not held, the frog
                            // steps off at the top with action 23. GameScreen.releaseKey is given
                            // 48, the up and down bits together.
                            if (ladderAbove == 0 && ladderBelow != 0 && (input & 0x20) == 0) {
                                // Floors the feet to the row top: 100 px gives row 2, which is 72 px.
                                posY = (posY >> 16) / 36 * 36 << 16;
                                velocityY = 0;
                                startAction(23);
                                advanceAnim = true;
                                GameScreen.releaseKey(48);
                                break inputHandled;
                            }
                            // A 983040 tile 18 px under the feet, with up not held, ends the climb
                            // on top of that tile row. Feet at 100 px probe 118, in row 3, so the
                            // feet go to 108 px.
                            if (tileMap.flagsAt(posX >> 16, (posY >> 16) + 18, 983040) != 0 && (input & 0x10) == 0) {
                                posY = ((posY >> 16) + 18) / 36 * 36 << 16;
                                velocityY = 0;
                                startAction(23);
                                advanceAnim = true;
                                GameScreen.releaseKey(48);
                                break inputHandled;
                            }
                            // step off the ladder onto a ledge beside it
                            boolean canStepOff = false;
                            int lowY = (posY >> 16) + 18;
                            int midY = lowY - 36;
                            int highY = midY - 36;
                            // To step off, the column one tile to the side must be free at 54 px
                            // and 18 px above the feet and blocked 18 px below them. Only input
                            // exactly 4 or exactly 8 is checked.
                            if (facingAgain && input == 4) {
                                int sideX = (posX >> 16) - 36;
                                canStepOff = tileMap.flagsAt(sideX, highY, 983040) == 0 && tileMap.flagsAt(sideX, midY, 983040) == 0
                                        && tileMap.flagsAt(sideX, lowY, 983040) != 0;
                            }
                            if (facingAgain && input == 8) {
                                int sideX = (posX >> 16) + 36;
                                canStepOff = tileMap.flagsAt(sideX, highY, 983040) == 0 && tileMap.flagsAt(sideX, midY, 983040) == 0
                                        && tileMap.flagsAt(sideX, lowY, 983040) != 0;
                            }
                            if (canStepOff) {
                                posY = ((posY >> 16) + 18) / 36 * 36 << 16;
                                velocityY = 0;
                                startAction(23);
                                advanceAnim = true;
                                GameScreen.releaseKey(48);
                            }
                        }
                        // Climbing speed is 4.5 px per tick in either direction. It is set after
                        // the exits, so a frog that did not leave keeps moving.
                        if ((input & 0x10) != 0 && (input & 0x20) == 0) {
                            velocityY = -294912;
                        }
                        if ((input & 0x10) == 0 && (input & 0x20) != 0) {
                            velocityY = 294912;
                        }
                        break inputHandled;
                    }
                    case 12:
                        // Hanging state, entered in fallStep on a 2097152 tile.
                        if (priority >= 0) {
                            // Alignment works as in case 11.
                            if (priority == 0) {
                                posX = targetX;
                                velocityX = 0;
                            }
                            break inputHandled;
                        }
                        // GameScreen.hangTicks counts the ticks spent in this state. Left or right
                        // moves the frog 4.5 px per tick.
                        ++GameScreen.hangTicks;
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            sprite.flipped = 1;
                            velocityX = -294912;
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            sprite.flipped = 0;
                            velocityX = 294912;
                        }
                        // Down alone, or the action bit, drops the frog at 2.5 px with a priority
                        // 6 window.
                        if ((input & 0x10) == 0 && (input & 0x20) != 0 || (input & 2) != 0) {
                            startFalling();
                            state = 14;
                            velocityY = 163840;
                            priority = 6;
                        }
                        // Any input without the up bit keeps the speeds just set. No input, or up
                        // held, stops the frog and freezes its animation.
                        if (input != 0 && (input & 0x10) == 0) {
                            break inputHandled;
                        }
                        advanceAnim = false;
                        velocityX = 0;
                        velocityY = 0;
                        break inputHandled;
                    case 13:
                        // moveType 13 moves a pushed entity with the frog at 3.6 px per tick.
                        // State 21 is used when moving the way the frog faces, and 22 when moving
                        // the other way.
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            velocityX = -235929;
                            if (sprite.flipped == 1) {
                                state = 21;
                            } else {
                                state = 22;
                            }
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            velocityX = 235929;
                            if (sprite.flipped == 1) {
                                state = 22;
                            } else {
                                state = 21;
                            }
                        } else if (input == 2) {
                            state = 0;
                            releasePushed(pushedId);
                            GameScreen.resetInput();
                        }
                        if (input == 16) {
                            state = 0;
                            releasePushed(pushedId);
                        }
                        // Down alone lets go. Because moveType 6 and state 1 are set after
                        // releasePushed, they replace the action 22 it started.
                        if (input == 32) {
                            releasePushed(pushedId);
                            state = 1;
                            moveType = 6;
                        }
                        // With no keys held the frog stops, and the sprite stays on sequence 21 or
                        // 22 while it steps a frame.
                        if (input == 0) {
                            sprite.setAnimation(state != 21 ? 22 : 21);
                            sprite.advance();
                            velocityX = 0;
                            velocityY = 0;
                        }
                        break inputHandled;
                    case 14:
                        // moveType 14 is the grab started in case 7 with priority 15, so the first
                        // tick here sees 14. On that tick the held entity takes 999,
                        // GameScreen.levelStats[2] counts the grab, and the entity is stopped
                        // under the frog. Later ticks keep it at the frog's x.
                        if (priority == 14) {
                            leader.tickTimer(999);
                            ++GameScreen.levelStats[2];
                            leader.setSpriteState(4);
                            posX = leader.posX;
                            leader.setVelocity(0, 0);
                        } else if (priority > 0) {
                            // At priority 5 a speed toward savedX is worked out over the remaining
                            // five ticks. At 0, posX is set to savedX exactly and the frog returns
                            // to moveType 7 in state 25.
                            if (priority == 5) {
                                velocityX = (savedX - posX) / priority;
                            }
                            leader.posX = posX;
                        } else {
                            state = 25;
                            moveType = 7;
                            velocityX = 0;
                            posX = savedX;
                        }
                        advanceAnimation();
                        move = false;
                        break inputHandled;
                    case 15:
                        // moveType 15 is a struggle. While priority is above 6, the first non-zero
                        // input is the answer. The expected key gives a finishing state chosen by
                        // that key and by which enemy is involved; any other key gives state 32
                        // and the opponent lets go. Setting priority to 6 means the next tick's
                        // decrement gives 5, so the timeout branch below, which needs priority to
                        // reach 6 by itself, is skipped for an answered prompt.
                        if (priority > 6) {
                            if (input != 0) {
                                priority = 6;
                                GameScene.setCursorVisible(false);
                                if (expectedKey == input) {
                                    enabled = true;
                                    if (expectedKey == 2) {
                                        int pick = DrawUtil.randomInRange(0, finisherAnims[0].length - 1);
                                        state = finisherAnims[0][pick];
                                    } else if (expectedKey == 32) {
                                        state = 41;
                                    } else if (expectedKey == 16) {
                                        state = 40;
                                    } else if (downedEnemyId > 0) {
                                        if (EntityManager.getEntity(downedEnemyId).moveType == 8) {
                                            state = 38;
                                        }
                                    } else if (chargingEnemyId > 0) {
                                        MovingEntity chargingEnemy = EntityManager.getEntity(chargingEnemyId);
                                        if (chargingEnemy.moveType == 16) {
                                            state = 12;
                                            chargingEnemy.setAction(7);
                                        }
                                    } else {
                                        state = 36;
                                    }
                                } else {
                                    enabled = false;
                                    state = 32;
                                    opponent.releaseGrip();
                                }
                            }
                            break inputHandled;
                        }
                        // If no answer came before priority reached 6, it counts as a miss: state
                        // 32, the opponent lets go, and a charging enemy in moveType 16 has its
                        // charge cancelled.
                        if (priority == 6) {
                            enabled = false;
                            state = 32;
                            opponent.releaseGrip();
                            if (chargingEnemyId > 0) {
                                EnemyAgent chargingEnemy = (EnemyAgent) EntityManager.getEntity(chargingEnemyId);
                                if (chargingEnemy.moveType == 16) {
                                    chargingEnemy.cancelCharge();
                                }
                            }
                            GameScene.setCursorVisible(false);
                            break inputHandled;
                        }
                        // Three ticks after the answer, the outcome is applied according to the
                        // state the answer set.
                        if (priority == 3) {
                            if (state == 32) {
                                // After a miss the frog loses 15, and if that ends its life the
                                // opponent retreats. Otherwise, an opponent with variant 4 showing
                                // sequence 12 costs another 15. The frog is then knocked away from
                                // it at 18 px per tick in moveType 19 for 14 ticks, and the
                                // opponent goes to moveType 21 for 15.
                                if (tickTimer(15)) {
                                    opponent.startRetreat();
                                } else if (opponent.variant == 4 && opponent.sprite.getSequence() == 12) {
                                    if (!tickTimer(15)) {
                                        moveType = 19;
                                        state = 30;
                                        setAction(state);
                                        priority = 14;
                                    }
                                    if (opponent.posX < posX) {
                                        setVelocity(1179648, 0);
                                    } else {
                                        setVelocity(-1179648, 0);
                                    }
                                    opponent.moveType = 21;
                                    opponent.priority = 15;
                                }
                            } else if (downedEnemyId > 0 && state == 38) {
                                EnemyAgent downedEnemy = (EnemyAgent) EntityManager.getEntity(downedEnemyId);
                                if (downedEnemy.moveType == 8) {
                                    downedEnemy.startCharge(posX, 40);
                                }
                                downedEnemyId = -1;
                            } else if (chargingEnemyId > 0 && state == 12) {
                                EnemyAgent chargingEnemy = (EnemyAgent) EntityManager.getEntity(chargingEnemyId);
                                if (chargingEnemy.moveType == 16) {
                                    GameScreen.vibrate(100);
                                    chargingEnemy.startCharge(posX, 40);
                                }
                                chargingEnemyId = -1;
                            } else if (state != 36 && state != 41 && state != 40) {
                                if (opponent.tickTimer(20)) {
                                    moveType = 0;
                                    opponent = null;
                                    downedEnemyId = -1;
                                    chargingEnemyId = -1;
                                }
                            } else {
                                opponent.startCharge(posX, 40);
                                moveType = 0;
                                opponent = null;
                                downedEnemyId = -1;
                                chargingEnemyId = -1;
                            }
                            GameScreen.resetInput();
                            break inputHandled;
                        }
                        // After a correct answer that did not end the struggle, enabled is still
                        // true at priority 2, so the next prompt comes then. After a miss, the
                        // next prompt waits for priority to go below 0. startStruggle sets
                        // priority -1, so its first prompt comes on the next tick.
                        if (priority == 2 && enabled) {
                            nextPrompt();
                            break inputHandled;
                        }
                        if (priority < 0) {
                            nextPrompt();
                        }
                        break inputHandled;
                    case 16:
                        // GameScene.respawnOrEnd is called when the countdown reaches 0 while the
                        // frog slides to a halt.
                        if (priority == 0) {
                            GameScene.respawnOrEnd();
                        }
                        if (velocityX < 0) {
                            velocityX += 235929;
                            if (velocityX > 0) {
                                velocityX = 0;
                            }
                        } else if (velocityX > 0) {
                            velocityX -= 235929;
                            if (velocityX < 0) {
                                velocityX = 0;
                            }
                        }
                        advanceAnimation();
                        move = false;
                        break inputHandled;
                    case 17:
                        // Alignment from landOn works as in case 7.
                        if (priority >= 0) {
                            if (priority == 0) {
                                posX = targetX;
                                velocityX = 0;
                            }
                            break inputHandled;
                        }
                        ++GameScreen.lives;
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            sprite.flipped = 1;
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            sprite.flipped = 0;
                        }
                        // The pressed keys are kept in activationKeys for finishLandOn.
                        if ((input & 2) != 0 && tileTarget >= 0) {
                            activationKeys = input;
                            World.activateScript(tileTarget);
                        }
                        advanceAnimation();
                        move = false;
                        break inputHandled;
                    case 18:
                        // The action key, or tongue no longer being alive, ends this state.
                        // Touching tongue's sprite costs 20 and ends it too. Every exit sets
                        // tongue.countdown to 10, which keeps handleAction from launching again while
                        // it stays above 0.
                        if (input == 2) {
                            tongue.stop();
                            restoreTongue();
                            state = 0;
                            GameScene.setCursorVisible(false);
                            moveType = 2;
                            GameScreen.resetInput();
                            tongue.countdown = 10;
                            break inputHandled;
                        }
                        if (!tongue.alive) {
                            tongue.stop();
                            restoreTongue();
                            state = 0;
                            GameScene.setCursorVisible(false);
                            moveType = 2;
                            GameScreen.resetInput();
                            tongue.countdown = 10;
                            break inputHandled;
                        }
                        // The change of moveType comes from tickTimer, whose case 18 moves the
                        // frog to moveType 0 in state 33. With GameScreen.immortal set, the frog
                        // stays in moveType 18.
                        if (Sprite.overlapsOther(sprite, posX >> 16, posY >> 16, tongue.sprite, tongue.posX >> 16, tongue.posY >> 16)) {
                            tickTimer(20);
                            GameScene.setCursorVisible(false);
                            restoreTongue();
                            tongue.stop();
                            GameScreen.resetInput();
                            tongue.countdown = 10;
                        }
                        break inputHandled;
                    case 19:
                        // moveType 19 is the knock-back from case 15, slowed by friction of 3.6 px
                        // per tick. At priority 8, if no 13565952 tile lies 9 px below the feet at
                        // the next x, the frog starts falling. At 0 the frog is idle again.
                        if (velocityX < 0) {
                            velocityX += 235929;
                            if (velocityX > 0) {
                                velocityX = 0;
                            }
                        } else if (velocityX > 0) {
                            velocityX -= 235929;
                            if (velocityX < 0) {
                                velocityX = 0;
                            }
                        }
                        if (priority == 8) {
                            int aheadX = posX + velocityX >> 16;
                            int aheadY = (posY >> 16) + 9;
                            if (0 == tileMap.flagsAt(aheadX, aheadY, 13565952)) {
                                startFalling();
                            }
                            break inputHandled;
                        }
                        if (priority == 0) {
                            moveType = 2;
                            state = 0;
                        }
                        break inputHandled;
                    case 20:
                        // moveType 20 comes from running into an enemy from behind, with the
                        // cursor pointing 128. If the countdown ends without the action key, the
                        // frog returns to moveType 0, which ends on the next tick.
                        if (priority <= 0) {
                            state = 0;
                            moveType = 0;
                            GameScene.setCursorVisible(false);
                            break inputHandled;
                        }
                        // The action key hides the frog and puts it at the enemy's x. The enemy
                        // takes 999 and shows action 5, and moveType 21 shows the frog again after
                        // 4 ticks.
                        if (input == 2) {
                            GameScene.setCursorVisible(false);
                            moveType = 21;
                            sprite.visible = false;
                            priority = 4;
                            posX = leader.posX;
                            leader.tickTimer(999);
                            ++GameScreen.levelStats[2];
                            leader.setAction(5);
                            leader.setVelocity(0, 0);
                            GameScreen.resetInput();
                        }
                        break inputHandled;
                    case 21:
                        if (priority <= 0) {
                            sprite.visible = true;
                            state = 0;
                            moveType = 0;
                        }
                        // While hidden, the frog does not move.
                        move = false;
                        break inputHandled;
                    default:
                        break inputHandled;
                }
                // common ground handling for idle and standing states
                if (!handleAction(input)) {
                    // Down alone grabs a ladder below, or else stands the frog in moveType 6 state
                    // 1. GameScreen.releaseKey is given the down bit; case 6 would crouch on input
                    // exactly 32.
                    if ((input & 0x10) == 0 && (input & 0x20) != 0) {
                        if (!tryGrabLadder(false)) {
                            moveType = 6;
                            state = 1;
                            GameScreen.releaseKey(32);
                        }
                    } else {
                        if ((input & 4) != 0 && (input & 8) == 0) {
                            // When the frog faces the other way, the first press only turns it. In
                            // states 19 and 20, which fallStep picks at a ledge, turning swaps one
                            // for the other; otherwise action 2 plays for priority 2.
                            if (sprite.flipped != 1) {
                                sprite.flipped = 1;
                                if (state == 19) {
                                    state = 20;
                                    setAction(state);
                                    break inputHandled;
                                }
                                if (state == 20) {
                                    state = 19;
                                    setAction(state);
                                    break inputHandled;
                                }
                                startAction(2);
                                break inputHandled;
                            }
                            // Already facing left, the frog starts a walk at 3.6 px in moveType 3.
                            // During the 2 tick window, case 3 keeps speeding it up even without
                            // the key. State 8 is left as it is; other states become 5.
                            velocityX = -235929;
                            moveType = 3;
                            if (state != 8) {
                                state = 5;
                            }
                            priority = 2;
                        }
                        if ((input & 4) == 0 && (input & 8) != 0) {
                            if (sprite.flipped != 0) {
                                sprite.flipped = 0;
                                if (state == 19) {
                                    state = 20;
                                    setAction(state);
                                    break inputHandled;
                                }
                                if (state == 20) {
                                    state = 19;
                                    setAction(state);
                                    break inputHandled;
                                }
                                startAction(2);
                                break inputHandled;
                            }
                            velocityX = 235929;
                            moveType = 3;
                            if (state != 8) {
                                state = 5;
                            }
                            priority = 2;
                        }
                        // Up alone jumps unless a ladder above is grabbed.
                        if ((input & 0x10) != 0 && (input & 0x20) == 0 && !tryGrabLadder(true)) {
                            jump();
                        }
                    }
                }
            }
            if (move) {
                // startVelocityY and startMoveType keep the values from before collisions.
                // fallStep uses them to choose the ground check and mask.
                nextX = posX + velocityX;
                nextY = posY + velocityY;
                startVelocityY = velocityY;
                startMoveType = moveType;
                // Platform contacts below set platformContact again: -1 while riding a rising platform, 1
                // when pushed under one.
                platformContact = 0;
                // The animation is stepped before the collision loop reads the sprite's box.
                if (advanceAnim) {
                    advanceAnimation();
                }
                // A frog with no vertical speed probes 1 px below its position, so a platform it
                // stands on still overlaps and the carrying check below can run.
                int probeY = nextY >> 16;
                if (velocityY == 0) {
                    probeY++;
                }
                // Every on-screen entity the frog would overlap at the new position is handled
                // according to its actionState. break collisions ends the loop early.
                collisions: for (int index = 0; index < EntityManager.activeCount; index++) {
                    MovingEntity other = EntityManager.getEntity(index);
                    if (other.onScreen && other.actionState != 32 && overlapsAt(other, nextX >> 16, probeY)) {
                        switch (other.actionState) {
                            case 0:
                                // On contact with an actionState 0 entity in moveType 7, the
                                // entity takes 999. If the frog is in moveType 5 or 6, nothing
                                // happens and GameScene.onEvent is not called. Any other
                                // actionState 0 entity is hidden and marked 32 at once.
                                // GameScene.onEvent then gets the entity's moveType and timer.
                                if (other.moveType == 7) {
                                    if (moveType == 6 || moveType == 5) {
                                        break;
                                    }
                                    other.tickTimer(999);
                                } else {
                                    other.sprite.visible = false;
                                    other.alive = false;
                                    other.actionState = 32;
                                }
                                GameScene.onEvent(other.moveType, other.timer);
                                break;
                            case 5:
                                // During a push, the frog and its load stop beside the enemy. The
                                // pushed entity's pathIndex is reset to -1 and the push ends.
                                if (moveType == 13) {
                                    if (posX < other.posX) {
                                        nextX = other.getLeft() - sprite.getRight() - extraRight << 16;
                                    } else if (posX > other.posX) {
                                        nextX = other.getRight() - sprite.getLeft() + extraLeft << 16;
                                    }
                                    posX = nextX;
                                    velocityX = 0;
                                    state = 0;
                                    EntityManager.getEntity(pushedId).pathIndex = -1;
                                    releasePushed(pushedId);
                                    break;
                                }
                                // The listed frog moveTypes skip enemy contact, as do enemies in
                                // moveType 15 or sequence 15.
                                if (moveType != 11 && moveType != 12 && moveType != 16 && moveType != 15 && moveType != 20 && moveType != 14
                                        && moveType != 5 && moveType != 19 && other.moveType != 15 && other.sprite.getSequence() != 15) {
                                    int speed = Math.abs(velocityX);
                                    // This test fails only for a frog walking or running (moveType
                                    // 3 or 4) within 1 px of the enemy's height, facing the same
                                    // way as the enemy and behind it: facing right while left of
                                    // it, or facing left while right of it. That case goes to the
                                    // code after this block.
                                    if (moveType != 4 && moveType != 3 || Math.abs((posY >> 16) - (other.posY >> 16)) > 1
                                            || sprite.flipped != other.sprite.flipped || (sprite.flipped != 0 || posX >= other.posX)
                                            && (sprite.flipped != 1 || posX <= other.posX)) {
                                        // The frog counts as above the enemy when its y plus 18 px
                                        // is still above the enemy's y and their spans overlap.
                                        if ((nextY >> 16) + 18 < other.posY >> 16 && overlapsHorizontally(nextX, other)) {
                                            // A stomp needs more than 4.5 px of falling speed and
                                            // the frog's depth above the enemy's y.
                                            if (velocityY > 294912 && getDepth() < other.posY >> 16) {
                                                // landing on the enemy from above
                                                priority = 6;
                                                int height = Math.abs(other.sprite.getTop());
                                                // Stomp damage grows with how far the enemy's origin
                                                // lies below the frog's depth, scaled by the enemy's
                                                // sprite height and capped at 100. A depth 30 px
                                                // above on a 60 px tall sprite gives 30 * 95 / 60 =
                                                // 47.
                                                int stompDamage = Math.min(100, ((other.posY >> 16) - getDepth()) * 95 / height);
                                                // Speed damage is 30 at the 18 px cap and 15 at 9
                                                // px. Both kinds are cut to a third against an enemy
                                                // with variant 4.
                                                int speedDamage = (speed << 1) * 15 / 1179648;
                                                enabled = true;
                                                priority = 6;
                                                // The stomp restarts the fall measurement, so the
                                                // bounce does not add fall damage.
                                                fallStartY = posY >> 16;
                                                if (other.variant == 4) {
                                                    stompDamage /= 3;
                                                    speedDamage /= 3;
                                                }
                                                // The larger damage wins. A stomp above 75 that
                                                // leaves the enemy alive also shows the enemy's
                                                // action 15 for 12 ticks.
                                                if (stompDamage > speedDamage) {
                                                    other.tickTimer(stompDamage);
                                                    if (other.timer > 0 && stompDamage > 75) {
                                                        other.setAction(15);
                                                        other.priority = 12;
                                                    }
                                                } else if (speedDamage > 75) {
                                                    ((EnemyAgent) other).startCharge(posX, speedDamage);
                                                } else {
                                                    other.tickTimer(speedDamage);
                                                }
                                                velocityY = 0;
                                                velocityX = 0;
                                            } else if (speed != 0 && speed > 235929) {
                                                int speedDamage = (speed << 1) * 15 / 1179648;
                                                enabled = true;
                                                GameScreen.resetInput();
                                                if (other.variant == 4) {
                                                    speedDamage /= 3;
                                                }
                                                ((EnemyAgent) other).startCharge(posX, speedDamage);
                                                velocityY = 0;
                                            } else if (other.edgeDirection != 0 && (moveType == 9 || moveType == 10) && other.moveType != 13
                                                    && (posX < other.posX && other.edgeDirection < 0 || posX > other.posX && other.edgeDirection > 0)) {
                                                ((EnemyAgent) other).startCharge(posX, 20);
                                                // edgeDirection is cleared so the enemy is thrown this
                                                // way once. The break skips the blocking below.
                                                other.edgeDirection = 0;
                                                break;
                                            }
                                        }
                                        // Unless jumping, the frog is stopped beside the enemy,
                                        // which turns to face it. If the frog is standing or
                                        // walking at the same height with no vertical speed from
                                        // the last tick, a struggle starts; otherwise a moving
                                        // enemy is told to seek the frog.
                                        if (moveType != 8 && moveType != 9) {
                                            if (getDepth() + 18 > other.getTop() && other.actionState != 32) {
                                                if (posX < other.posX) {
                                                    other.sprite.flipped = 1;
                                                    nextX = other.getLeft() - sprite.getRight() << 16;
                                                } else {
                                                    other.sprite.flipped = 0;
                                                    nextX = other.getRight() - sprite.getLeft() << 16;
                                                }
                                                posX = nextX;
                                                if (targetDy == 0 && (moveType == 2 || moveType == 6 || moveType == 4 || moveType == 3)
                                                        && Math.abs((posY >> 16) - (other.posY >> 16)) <= 1) {
                                                    startStruggle((EnemyAgent) other);
                                                } else if (other.velocityX != 0) {
                                                    ((EnemyAgent) other).seekPlayer(true);
                                                }
                                            }
                                            // Any side contact here removes horizontal and upward
                                            // speed and clears the input.
                                            velocityX = 0;
                                            if (velocityY < 0) {
                                                velocityY = 0;
                                            }
                                            GameScreen.resetInput();
                                        }
                                        break;
                                    }
                                    // running into an enemy from behind
                                    moveType = 20;
                                    // The countdown is 15 ticks plus the level value, and the
                                    // enemy is held one tick longer in moveType 6. Case 20 waits
                                    // for the action key during it. The frog is placed against the
                                    // enemy's near side.
                                    GameScene.setCursorDirection(128);
                                    priority = 15 + GameScreen.levelNameText[GameScreen.levelIndex];
                                    other.setMoveType(6, priority + 1);
                                    other.showAnim(0);
                                    state = 45;
                                    velocityX = 0;
                                    leader = other;
                                    if (posX < other.posX) {
                                        nextX = other.getLeft() - sprite.getRight() << 16;
                                        break;
                                    }
                                    nextX = other.getRight() - sprite.getLeft() << 16;
                                }
                                break;
                            case 7:
                            case 8: {
                                // The platform named by leaderId carries the frog on its top. A
                                // rising platform sets platformContact -1 for the head check in
                                // fallStep.
                                if (leaderId == other.entityId && velocityY == 0) {
                                    nextY = MovingEntity.computeFixedY(other, 0);
                                    posY = nextY;
                                    if (other.targetDy < 0) {
                                        platformContact = -1;
                                    }
                                    break;
                                }
                                // A frog on a ladder, in state 16 or aligned in state 17, that
                                // meets an actionState 7 entity plays action 21 and stops the
                                // loop.
                                if (moveType == 11 && (state == 16 || priority == -1 && state == 17) && other.actionState == 7) {
                                    startAction(21);
                                    advanceAnim = true;
                                    GameScreen.resetInput();
                                    break collisions;
                                }
                                // In moveType 5 with state 43, contact with an actionState 7
                                // entity switches the frog to moveType 6 state 1 and stops the
                                // loop.
                                if (moveType == 5 && state == 43 && other.actionState == 7) {
                                    state = 1;
                                    moveType = 6;
                                    advanceAnim = true;
                                    break collisions;
                                }
                                // The entity being pushed is not treated as an obstacle.
                                if (moveType == 13 && pushedId == other.entityId) {
                                    break;
                                }
                                boolean standing;
                                if (overlapsHorizontally(nextX, other)) {
                                    // Vertical speed of the platform, taken from its leader when
                                    // it follows one.
                                    int platformDy = other.leaderId == -1 ? other.targetDy : other.leader.targetDy;
                                    // The frog's own vertical speed is velocityY while jumping
                                    // (moveType 8 or 9); otherwise it is its leader's speed, or
                                    // velocityY when it has none. If that is lower than the
                                    // platform's, and cachedTop plus 18 reaches the platform's
                                    // depth or the frog is already below the platform, the frog
                                    // has hit the underside. A frog in state 14 below the platform
                                    // counts too.
                                    if ((moveType != 8 && moveType != 9 ? leaderId == -1 ? velocityY : leader.targetDy : velocityY) < platformDy
                                            && (cachedTop + 18 >= other.getDepth() || posY >> 16 > other.getBottom() && overlapsHorizontallyStrict(nextX, other))
                                            || state == 14 && posY >> 16 > other.getBottom() && overlapsHorizontallyStrict(nextX, other)) {
                                        velocityY = 0;
                                        nextY = other.getBottom() - sprite.getTop() << 16;
                                        posY = nextY;
                                        // A descending platform pushes the frog down 0.25 px per
                                        // tick faster than itself (16384) and stops it sideways.
                                        // platformContact 1 then ends the frog's life if it is pressed
                                        // onto a floor.
                                        if (platformDy > 0) {
                                            nextX = posX;
                                            velocityX = 0;
                                            velocityY = platformDy + 16384;
                                        }
                                        leaderId = -1;
                                        platformContact = 1;
                                        standing = true;
                                    } else if (getDepth() <= MovingEntity.computeFixedY(other, 1) >> 16) {
                                        // When falling onto it, the frog stops on top and fall
                                        // damage is applied. It then either dies or shows state 11
                                        // in moveType 0, and it attaches so the platform carries
                                        // it.
                                        if (velocityY > 0) {
                                            velocityY = 0;
                                            velocityX = 0;
                                            nextY = MovingEntity.computeFixedY(other, 0);
                                            posY = nextY;
                                            if (applyFallDamage()) {
                                                die();
                                            } else {
                                                moveType = 0;
                                                state = 11;
                                            }
                                            attachTo(other);
                                            standing = true;
                                        } else if (velocityY == 0 && Math.abs(nextY - MovingEntity.computeFixedY(other, 0) >> 16) <= 1) {
                                            nextY = MovingEntity.computeFixedY(other, 0);
                                            posY = nextY;
                                            if (leaderId != other.entityId) {
                                                attachTo(other);
                                            }
                                            standing = true;
                                        } else {
                                            standing = false;
                                        }
                                    } else {
                                        standing = false;
                                    }
                                } else {
                                    standing = false;
                                }
                                // Side contact applies when the frog is not standing on the entity
                                // and their boxes overlap vertically. A frog with a push offer
                                // that stands level on the top is left alone.
                                if (!standing && (pushedId == -1 || velocityY != 0 || nextY != MovingEntity.computeFixedY(other, 0))
                                        && getTop() <= other.getBottom() && getBottom() >= other.getTop()) {
                                    // Approaching from the left, the frog and its load width are
                                    // placed against the entity. Walking into it while facing it,
                                    // level and standing, with an alive, still actionState 7
                                    // entity, offers a push: the prompt is placed on the entity
                                    // and pushedId is stored. Pressing into it shows state 21.
                                    if (posX < other.posX) {
                                        nextX = other.getLeft() - sprite.getRight() - extraRight << 16;
                                        posX = nextX;
                                        if (velocityX >= 0 && sprite.flipped == 0 && velocityY == 0) {
                                            if (posY >> 16 == other.posY >> 16 && moveType != 13 && moveType != 5 && moveType != 12
                                                    && other.alive && other.actionState == 7 && other.targetDy == 0) {
                                                GameScene.placePushPrompt(0, other.posX >> 16, other.centerY());
                                                pushedId = other.entityId;
                                            }
                                            if (velocityX > 0 && other.targetDy == 0 && velocityY == 0 && moveType != 5) {
                                                state = 21;
                                            }
                                            velocityX = 0;
                                        }
                                        break;
                                    }
                                    if (posX > other.posX) {
                                        nextX = other.getRight() - sprite.getLeft() + extraLeft << 16;
                                        posX = nextX;
                                        if (velocityX <= 0 && sprite.flipped == 1 && velocityY == 0) {
                                            if (posY >> 16 == other.posY >> 16 && moveType != 13 && moveType != 5 && moveType != 12
                                                    && other.alive && other.actionState == 7 && other.targetDy == 0) {
                                                GameScene.placePushPrompt(0, other.posX >> 16, other.centerY());
                                                pushedId = other.entityId;
                                            }
                                            if (velocityX < 0 && other.targetDy == 0 && velocityY == 0 && moveType != 5) {
                                                state = 21;
                                            }
                                            velocityX = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            case 9:
                                // actionState 9 entities stop the frog at their side, except in
                                // sequences 1, 3 and 5.
                                if (other.sprite.getSequence() != 1 && other.sprite.getSequence() != 3 && other.sprite.getSequence() != 5) {
                                    if (posX < other.posX) {
                                        nextX = other.getLeft() - sprite.getRight() - extraRight << 16;
                                        posX = nextX;
                                        if (velocityX > 0 && sprite.flipped == 0 && velocityY == 0) {
                                            if (other.targetDy == 0 && moveType != 5 && moveType != 12) {
                                                state = 21;
                                            }
                                            velocityX = 0;
                                        }
                                        break;
                                    }
                                    if (posX > other.posX) {
                                        nextX = other.getRight() - sprite.getLeft() + extraLeft << 16;
                                        posX = nextX;
                                        if (velocityX < 0 && sprite.flipped == 1 && velocityY == 0) {
                                            if (other.targetDy == 0 && moveType != 5 && moveType != 12) {
                                                state = 21;
                                            }
                                            velocityX = 0;
                                        }
                                    }
                                }
                                break;
                            case 11:
                                // An actionState 11 entity not in moveType 7 or 1 costs an active
                                // frog 15. If the frog survives, its vertical speed reverses and
                                // it is moved 1 px clear and sent away from the entity. In the air
                                // (moveType 9 or 10) it is thrown the way the entity faces: at
                                // least 18 px per tick when it faces left, or 9 px when it faces
                                // right, rising no faster than 1.25 px.
                                if (active && other.moveType != 7 && other.moveType != 1) {
                                    tickTimer(15);
                                    if (timer > 0) {
                                        velocityY = -velocityY;
                                        if (posX < other.posX) {
                                            nextX = other.getLeft() - sprite.getRight() - 1 << 16;
                                            velocityX = -Math.abs(velocityX);
                                            if (velocityX != 0) {
                                                sprite.flipped = 1;
                                            }
                                        } else {
                                            nextX = other.getRight() - sprite.getLeft() + 1 << 16;
                                            velocityX = Math.abs(velocityX);
                                            if (velocityX != 0) {
                                                sprite.flipped = 0;
                                            }
                                        }
                                        if (moveType != 10 && moveType != 9) {
                                            break;
                                        }
                                        if (other.sprite.flipped == 1) {
                                            if (velocityX > -1179648) {
                                                velocityX = -1179648;
                                            }
                                            sprite.flipped = 1;
                                        } else {
                                            if (velocityX < 589824) {
                                                velocityX = 589824;
                                            }
                                            sprite.flipped = 0;
                                        }
                                        if (velocityY < -81920) {
                                            velocityY = -81920;
                                        }
                                    }
                                    break;
                                }
                                // A scripted frog ends the collision loop here.
                                break collisions;
                            case 13:
                                // Any contact sets the entity's sprite variant to 3, even for a
                                // scripted frog.
                                other.sprite.variant = 3;
                                if (active) {
                                    // tickTimer moves ground moveTypes to state 33, so a frog that
                                    // was in state 6 gets state 6 back, keeping the moveType
                                    // tickTimer set. If it survives, it is pushed 1 px clear
                                    // unless in moveType 5, and it loses vertical speed when
                                    // isPassable holds.
                                    int previousState = state;
                                    if (!tickTimer(15)) {
                                        if (moveType != 5) {
                                            if (posX < other.posX) {
                                                nextX = other.getLeft() - sprite.getRight() - 1 << 16;
                                                velocityX = -Math.abs(velocityX);
                                                if (velocityX != 0) {
                                                    sprite.flipped = 1;
                                                }
                                            } else {
                                                nextX = other.getRight() - sprite.getLeft() + 1 << 16;
                                                velocityX = Math.abs(velocityX);
                                                if (velocityX != 0) {
                                                    sprite.flipped = 0;
                                                }
                                            }
                                            if (isPassable()) {
                                                velocityY = 0;
                                            }
                                        }
                                        if (previousState == 6) {
                                            state = 6;
                                        }
                                    }
                                    break;
                                }
                                break collisions;
                            case 14:
                                // Unless the entity's moveType is 99, the entity takes 999 and the
                                // frog 25.
                                if (other.moveType != 99) {
                                    other.tickTimer(999);
                                    tickTimer(25);
                                }
                                break;
                            case 25:
                            case 26:
                                // Only an entity in moveType 2 or 5 reacts. It fades out and costs
                                // 15 for actionState 26, or 35 for 25, and a frog riding it loses
                                // its leader.
                                if (other.moveType != 2 && other.moveType != 5) {
                                    break;
                                }
                                EntityManager.startFadeOut(other);
                                if (other.actionState == 26) {
                                    tickTimer(15);
                                } else {
                                    tickTimer(35);
                                }
                                if (leaderId == other.entityId) {
                                    leaderId = -1;
                                    GameScreen.resetInput();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // fallStep may change nextX and nextY. The results become the position, and
                // setVelocity carries the velocity into the next tick.
                fallStep();
                posX = nextX;
                posY = nextY;
                setVelocity(velocityX, velocityY);
            }
            // updateLeaderOffset runs even in states that skip the physics step.
            updateLeaderOffset();
            // The pushed entity follows at carryOffset pixels from the frog.
            if (moveType == 13) {
                MovingEntity pushed = EntityManager.getEntity(pushedId);
                pushed.posX = (posX >> 16) + carryOffset << 16;
                pushed.updateLeaderOffset();
            }
            // While tongue is held (variant not 0), the variant follows the facing: 2 for right, 1
            // for left.
            if (sprite.flipped == 0) {
                if (sprite.variant != 0) {
                    sprite.variant = 2;
                }
            } else if (sprite.variant != 0) {
                sprite.variant = 1;
            }
            // A state set during this tick is shown at once when the animation is running.
            if (advanceAnim && state != sprite.getSequence()) {
                setSpriteState(state);
                sprite.advance();
            }
        }
    }

    /**
     * Besides the base reset, marks the frog alive again after a death.
     */
    @Override
    public final void resetPosition(int x, int y) {
        super.resetPosition(x, y);
        alive = true;
    }

    /**
     * Prepares the frog for play on the given map. It becomes active, the shared map is stored,
     * and tongue is built if needed and restored. The timer is filled from duration, or 100 when
     * duration is 0 or less, and doubled when setting 4 is 0. duration keeps the result, and
     * saveState(0) stores the state.
     */
    @Override
    public final void handleEvent(int id, TileMap map) {
        active = true;
        Frog.tileMap = map;
        priority = -1;
        enabled = false;
        // tongue is shared by all frogs and built once. releaseSprite drops it, so the next spawn
        // builds it again.
        if (tongue == null) {
            tongue = new Car((short) 2);
            tongue.createSprite();
            tongue.saveState(0);
        }
        sprite.visible = true;
        restoreTongue();
        if (duration > 0) {
            timer = duration;
        } else {
            timer = 100;
        }
        if (GameCanvas.getSetting(4) == 0) {
            timer <<= 1;
        }
        duration = timer;
        onScreen = true;
        super.saveState(0);
    }

    /**
     * Starts a struggle with the enemy. Both stop and face each other, and the enemy is moved to
     * touch the frog's near edge; with equal x, neither moves nor turns. priority -1 brings the
     * first prompt from case 15 on the next tick, and the enemy is held in moveType 6 for 50.
     */
    public final void startStruggle(EnemyAgent enemy) {
        targetDx = 0;
        targetDy = 0;
        moveType = 15;
        state = 45;
        setAction(state);
        opponent = enemy;
        expectedKey = -1;
        if (posX < enemy.posX) {
            sprite.flipped = 0;
            enemy.sprite.flipped = 1;
            enemy.posX = getRight() - enemy.sprite.getLeft() << 16;
        } else if (posX > enemy.posX) {
            sprite.flipped = 1;
            enemy.sprite.flipped = 0;
            enemy.posX = getLeft() - enemy.sprite.getRight() << 16;
        }
        priority = -1;
        enemy.setMoveType(6, 50);
    }

    /**
     * Acts only from moveType 2, 3 or 6. The frog walks to the target's x over 5 ticks, or is
     * placed there if within 4.5 px, and enters moveType 17. A negative tile gives state 27,
     * otherwise 24. Case 17 later activates the tile's script on the action key, and finishLandOn
     * ends the state.
     */
    public final void landOn(MovingEntity target, short tile) {
        if (moveType == 2 || moveType == 6 || moveType == 3) {
            tileTarget = tile;
            targetX = target.posX;
            priority = 5;
            velocityX = (targetX - posX) / priority;
            velocityY = 0;
            if (Math.abs(targetX - posX) > 294912) {
                if (velocityX < 0) {
                    sprite.flipped = 1;
                } else {
                    sprite.flipped = 0;
                }
            } else {
                velocityX = 0;
                posX = targetX;
            }
            enabled = false;
            moveType = 17;
            if (tile < 0) {
                state = 27;
            } else {
                state = 24;
            }
            setAction(state);
            setVelocity(velocityX, velocityY);
            GameScreen.resetInput();
        }
    }

    /**
     * Tests nextX and nextY against the map borders and tiles and corrects them. Borders come
     * first, then the ladder, then the floor and hanging when falling, walls in the direction of
     * travel, the ceiling when rising, and ground support for a tick that started without vertical
     * speed. Returns true when a border stopped the frog or a tile scan found something. It can
     * also end the frog's life and return true at once.
     */
    @Override
    public final boolean fallStep() {
        boolean stop;
        if ((nextY >> 16) + sprite.getBottom() + 2 >= World.getMapHeight()) {
            // fell out of the map
            if (timer > 0) {
                // fallStartY -3600 makes the distance large enough that the last fallDamage entry,
                // 240, applies. The body is then moved 100 px (6553600) further down.
                fallStartY = -3600;
                applyFallDamage();
                nextY += 6553600;
                posY = nextY;
            }
            stop = true;
        } else if ((nextX >> 16) + sprite.getLeft() - 1 <= 36) {
            // Keeps a margin of one 36 px tile. With sprite.getLeft() at -10 and no load, the
            // frog's x becomes 10 + 2 + 36 = 48 px and its left edge 38. Input is reset only for
            // non-ground moveTypes, and tile checks continue while the frog still moves
            // vertically.
            nextX = -sprite.getLeft() + 2 + 36 + extraLeft << 16;
            posX = nextX;
            velocityX = 0;
            if (moveType != 0 && moveType != 2 && moveType != 3 && moveType != 4 && moveType != 6) {
                GameScreen.resetInput();
            }
            stop = velocityY == 0;
        } else if ((nextX >> 16) + sprite.getRight() + 1 >= World.getMapWidth() - 36) {
            // Applies the same margin at the right border.
            nextX = World.getMapWidth() - sprite.getRight() - 2 - 36 - extraRight << 16;
            posX = nextX;
            velocityX = 0;
            if (moveType != 0 && moveType != 2 && moveType != 3 && moveType != 4 && moveType != 6) {
                GameScreen.resetInput();
            }
            stop = velocityY == 0;
        } else {
            // Feet less than 72 px from the map top are put back at 72 px (4718592). The vertical
            // speed becomes one fixed-point unit, so the falling checks below run.
            if ((nextY >> 16) - 72 < 0) {
                nextY = 4718592;
                velocityY = 1;
            }
            stop = false;
        }
        boolean hit;
        if (stop) {
            hit = true;
        } else {
            int blocked = 0;
            int x = posX >> 16;
            int y = nextY >> 16;
            // On a ladder, going down onto a 983040 tile puts the feet at that row's top, and
            // going down past the 8388608 tiles starts a fall. Going up with no 8388608 tile in
            // the 36 px above puts the feet at the next row boundary, so y 100 gives 108. Both
            // ends play action 23. In every other case, including a still frog, the move is taken
            // as it is and the remaining tile checks are skipped.
            if (moveType == 11) {
                int climbResult = -2;
                if (velocityY > 0) {
                    if (tileMap.flagsAt(x, y, 983040) != 0) {
                        climbResult = -1;
                        nextY = y / 36 * 36 << 16;
                    } else if (tileMap.flagsAt(x, y, 8388608) == 0) {
                        climbResult = 0;
                    } else {
                        climbResult = -2;
                    }
                } else if (velocityY < 0) {
                    if (0 == tileMap.scanTiles(x - 1, y - 36, x + 1, y, true, 8388608)) {
                        climbResult = -1;
                        nextY = (y / 36 + 1) * 36 << 16;
                    } else {
                        climbResult = -2;
                    }
                }
                if (climbResult == 0) {
                    startFalling();
                    GameScreen.resetInput();
                } else {
                    if (climbResult == -2) {
                        posX = nextX;
                        posY = nextY;
                        return false;
                    }
                    startAction(23);
                    velocityY = 0;
                    posY = nextY;
                    GameScreen.resetInput();
                }
            }
            pushOutOfWall();
            int left = (nextX >> 16) + sprite.getLeft();
            int right = (nextX >> 16) + sprite.getRight();
            int top = (nextY >> 16) + sprite.getTop();
            int feetY = nextY >> 16;
            // When falling, a floor tile along the feet counts only if the depth is above the row
            // top and the tile above it at TileMap.hitX is clear, so the frog lands on the top
            // surface. Feet at 110 px are placed at 108.
            if (velocityY > 0) {
                int floor = tileMap.scanTiles(left, feetY, right, feetY, velocityX >= 0, 983040);
                int row = feetY / 36;
                int floorY = row * 36;
                if (floor != 0 && getDepth() < floorY && tileMap.sampleTile(TileMap.hitX, row - 1, 983040) == 0) {
                    nextY = floorY << 16;
                    velocityY = 0;
                    posY = nextY;
                    top = (nextY >> 16) + sprite.getTop();
                    // platformContact is 1 after the frog was pushed down under a platform. Reaching a
                    // floor in that state ends the frog's life.
                    if (platformContact > 0) {
                        die();
                        // die set a 30 tick countdown; 10 shortens it.
                        priority = 10;
                        return true;
                    }
                    if (applyFallDamage()) {
                        die();
                        return true;
                    }
                    // Landing at 9 px or faster keeps running in moveType 4 with state 7. Slower
                    // landings stop and play action 11.
                    if (Math.abs(velocityX) >= 589824) {
                        state = 7;
                        moveType = 4;
                    } else {
                        velocityX = 0;
                        startAction(11);
                    }
                } else if (priority < -1 && tileMap.flagsAt(posX >> 16, top, 2097152) != 0) {
                    state = 15;
                    setAction(state);
                    moveType = 12;
                    velocityX = 0;
                    velocityY = 0;
                    nextY = top / 36 * 36 + 18 - sprite.getTop() << 16;
                    top = (nextY >> 16) + sprite.getTop();
                    posY = nextY;
                }
            }
            int bottom = (nextY >> 16) + sprite.getBottom();
            // Walls are checked in the direction of horizontal travel, across the frog and its
            // load, unless GameScreen.wallsPassable is set.
            if (velocityX < 0 && !GameScreen.wallsPassable) {
                blocked = tileMap.scanTiles(left - extraLeft, top, right + extraRight, bottom, false, 983040);
                int column = (left - extraLeft) / 36;
                // In moveType 5, not riding anything and with no wall, the frog stops at its
                // column boundary when no 9371648 tile lies 18 px below the leading edge.
                if (moveType == 5 && blocked == 0 && leaderId == -1 && tileMap.flagsAt(left - extraLeft, bottom + 18, 9371648) == 0) {
                    nextX = (column + 1) * 36 - sprite.getLeft() + 1 + extraLeft << 16;
                    posX = nextX;
                    velocityX = 0;
                } else if (blocked != 0 && tileMap.sampleTile(column + 1, TileMap.hitY, 983040) == 0) {
                    nextX = (column + 1) * 36 - sprite.getLeft() + 1 + extraLeft << 16;
                    posX = nextX;
                    velocityX = 0;
                    if (velocityY == 0 && (moveType == 3 || moveType == 4 || moveType == 6)) {
                        startAction(21);
                    }
                }
            } else if (velocityX > 0 && !GameScreen.wallsPassable) {
                blocked = tileMap.scanTiles(left - extraLeft, top, right + extraRight, bottom, true, 983040);
                // For the right edge, 80 px gives column 2 and an edge at 71 px.
                int column = (right + extraRight) / 36;
                if (moveType == 5 && blocked == 0 && leaderId == -1 && tileMap.flagsAt(right + extraRight, bottom + 18, 9371648) == 0) {
                    nextX = column * 36 - sprite.getRight() - 1 - extraRight << 16;
                    posX = nextX;
                    velocityX = 0;
                } else if (blocked != 0 && tileMap.sampleTile(column - 1, TileMap.hitY, 983040) == 0) {
                    nextX = column * 36 - sprite.getRight() - 1 - extraRight << 16;
                    posX = nextX;
                    velocityX = 0;
                    if (velocityY == 0 && (moveType == 3 || moveType == 4 || moveType == 6)) {
                        startAction(21);
                    }
                }
            }
            int newLeft = (nextX >> 16) + sprite.getLeft();
            int newRight = (nextX >> 16) + sprite.getRight();
            // Rising detaches the frog from its platform. A 983040 tile in the body box at the new
            // x ends the rise and puts the top 1 px below the next row boundary, so a top of 50 px
            // becomes 73. pushOutOfWall is then tried with no horizontal speed, and the old speed
            // and x come back when it does nothing.
            if (velocityY < 0) {
                leaderId = -1;
                int ceilingRow = top / 36 + 1;
                if (tileMap.scanTiles(newLeft, top, newRight, bottom, velocityX >= 0, 983040) != 0) {
                    nextY = ceilingRow * 36 - sprite.getTop() + 1 << 16;
                    posY = nextY;
                    top = (nextY >> 16) + sprite.getTop();
                    velocityY = 0;
                    int savedVelocityX = velocityX;
                    int savedPosX = posX;
                    velocityX = 0;
                    posX = nextX;
                    if (!pushOutOfWall()) {
                        velocityX = savedVelocityX;
                        posX = savedPosX;
                    }
                } else if (tileMap.flagsAt(posX >> 16, top, 2097152) != 0) {
                    state = 15;
                    setAction(state);
                    moveType = 12;
                    velocityX = 0;
                    velocityY = 0;
                    nextY = top / 36 * 36 + 18 - sprite.getTop() << 16;
                    top = (nextY >> 16) + sprite.getTop();
                    posY = nextY;
                }
            }
            int feet = nextY >> 16;
            // Ground support is checked only when the tick started without vertical speed. The
            // 983040 mask is used when the tick started in moveType 9 or 10, and the wider
            // 13565952 mask otherwise.
            if (startVelocityY == 0) {
                int groundMask = startMoveType != 9 && startMoveType != 10 ? 13565952 : 983040;
                int ground;
                // On a platform, the frog stays supported while their spans overlap. Off the
                // platform's span it drops the platform and scans 1 px under the feet, inset 1 px
                // at each side.
                if (leaderId != -1) {
                    MovingEntity platform = EntityManager.getEntity(leaderId);
                    if (overlapsHorizontally(nextX, platform)) {
                        ground = -1;
                        // platformContact -1 means the platform is rising. Blocking tiles at the frog's
                        // head then end its life.
                        if (platformContact < 0 && 0 != tileMap.scanTiles(newLeft, top - 1, newRight, top + 2, velocityX >= 0, 983040)) {
                            die();
                            priority = 10;
                            return true;
                        }
                    } else {
                        leaderId = -1;
                        ground = tileMap.scanTiles(newLeft + 1, feet + 1, newRight - 1, feet + 1, velocityX >= 0, groundMask);
                    }
                } else if (moveType == 12) {
                    // While hanging, the frog is supported by the 2097152 tile at the sprite's
                    // top.
                    ground = tileMap.flagsAt(nextX >> 16, top, 2097152);
                } else {
                    ground = tileMap.scanTiles(newLeft, feet + 1, newRight, feet + 2, velocityX >= 0, groundMask);
                    // standing on an edge: pick the teetering animation
                    if (ground != 0 && (moveType == 2 || moveType == 0 || state == 1 || moveType == 6)
                            && 0 == tileMap.flagsAt(nextX >> 16, feet + 1, 13565952)) {
                        // With ground at one side only, state 20 is shown when facing the
                        // supported side and 19 when facing away from it.
                        if (0 != tileMap.flagsAt(newLeft + 1, feet + 1, 13565952)) {
                            if (sprite.flipped != 0) {
                                state = 20;
                            } else {
                                state = 19;
                            }
                        } else if (sprite.flipped == 0) {
                            state = 20;
                        } else {
                            state = 19;
                        }
                    }
                }
                // With no support the frog falls. It uses state 10 at 7.2 px or faster, keeping no
                // air drag when it came from state 9, and state 14 otherwise. priority -1 starts
                // the count that lets fallStep start hanging once priority is below -1.
                if (ground == 0) {
                    startFalling();
                    if (Math.abs(velocityX) >= 471858) {
                        if (state == 9) {
                            airDrag = 0;
                        }
                        state = 10;
                    } else {
                        state = 14;
                    }
                    priority = -1;
                    blocked |= ground;
                }
            }
            // The result comes from the last wall or ground scan.
            hit = blocked != 0;
        }
        return hit;
    }

    /**
     * Takes damage from the frog's timer unless GameScreen.immortal is set, in which case nothing
     * changes and false is returned. Returns true only when the timer reaches 0.
     */
    @Override
    public final boolean tickTimer(int damage) {
        if (!GameScreen.immortal) {
            GameScene.hidePushPrompt();
            showDamage(damage);
            timer -= damage;
            if (timer <= 0) {
                // On a ladder in sequence 17, or in moveType 12, 10 or 9, the body drops at 2.5 px
                // and the dead branch of animate finishes the fall. Elsewhere the frog shows state
                // 42 at once. Either way it ends in moveType 16 with a 30 tick countdown.
                if (moveType == 11 && sprite.getSequence() == 17 || moveType == 12 || moveType == 10 || moveType == 9) {
                    velocityY = 163840;
                    setVelocity(0, velocityY);
                } else {
                    state = 42;
                    setAction(state);
                }
                moveType = 16;
                priority = 30;
                alive = false;
                advanceAnim = false;
                ++GameScreen.levelStats[7];
                GameScene.setCursorVisible(false);
                return true;
            }
            GameScreen.vibrate(100);
            // A surviving frog in moveType 2, 3, 4, 6, 18 or 20 shows state 33 for 6 ticks through
            // moveType 0. In moveType 11 or 12 it falls with priority 8. Other moveTypes carry on
            // unchanged.
            switch (moveType) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 18:
                case 20:
                    state = 33;
                    setAction(state);
                    priority = 6;
                    advanceAnim = false;
                    moveType = 0;
                    break;
                case 11:
                case 12:
                    startFalling();
                    priority = 8;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Releases tongue along with the frog's sprite and drops the reference, so the next
     * handleEvent builds a new one.
     */
    @Override
    public final void releaseSprite() {
        super.releaseSprite();
        if (tongue != null) {
            tongue.releaseSprite();
            tongue = null;
        }
    }

    /**
     * Stops a frog on the ground that faces the other entity, or shares its x, when their boxes
     * overlap vertically. The frog enters moveType 18, standing still, with the cursor pointing
     * 128 and the input cleared.
     */
    public final void collides(MovingEntity other) {
        if (getTop() <= other.getBottom() && getBottom() >= other.getTop() && (moveType == 0 || moveType == 2 || moveType == 3 || moveType == 4)
                && (posX >= other.posX || sprite.flipped != 1) && (posX <= other.posX || sprite.flipped != 0)) {
            moveType = 18;
            GameScene.setCursorVisible(true);
            GameScene.setCursorDirection(128);
            setSpriteState(0);
            setVelocity(0, 0);
            GameScreen.resetInput();
        }
    }

    /**
     * True for moveTypes 0, 2, 3, 4 and 6. The actionState 13 contact uses it to drop vertical
     * speed.
     */
    @Override
    public final boolean isPassable() {
        return moveType == 0 || moveType == 2 || moveType == 3 || moveType == 4 || moveType == 6;
    }

    /**
     * Drains 2 from the timer per call unless GameScreen.immortal is set. When that would reach 0,
     * the loss goes through tickTimer so the death handling runs, and true is returned.
     */
    public final boolean consumeTime(int amount) {
        if (!GameScreen.immortal) {
            if (timer - 2 <= 0) {
                tickTimer(2);
                return true;
            }
            timer -= 2;
            GameScene.hidePushPrompt();
            showDamage(2);
        }
        return false;
    }

    /**
     * Ends moveType 17 using the keys stored when the script started. Down without up gives state
     * 26 in moveType 6 for 5 ticks. No keys, the action key alone, or up without down plays action
     * 28; other combinations keep the current state. For example, 0x22 gives state 26 and 0x12
     * gives action 28. Then the first overlapping on-screen dynamic actionState 5 entity not in
     * moveType 13 or 15 takes 999, and the method returns.
     */
    public final void finishLandOn() {
        if (moveType == 17) {
            if (activationKeys != 0 && activationKeys != 2 && ((activationKeys & 0x10) == 0 || (activationKeys & 0x20) != 0)) {
                if ((activationKeys & 0x10) == 0 && (activationKeys & 0x20) != 0) {
                    state = 26;
                    moveType = 6;
                    priority = 5;
                    GameScreen.resetInput();
                }
            } else {
                startAction(28);
                setAction(state);
                GameScreen.resetInput();
            }
            tileTarget = -1;
            active = true;
            activationKeys = 0;
            for (int index = 0; index < EntityManager.dynamicCount; index++) {
                MovingEntity other = EntityManager.dynamicEntities[index];
                if (other.onScreen && other.actionState == 5 && other.moveType != 15 && other.moveType != 13
                        && overlapsAt(other, posX >> 16, posY >> 16)) {
                    other.tickTimer(999);
                    return;
                }
            }
        }
    }

    /**
     * Ends the push only for the current pushedId; a different id or -1 does nothing. The load
     * width is removed, and if the frog is still pushing, action 22 plays with priority 1.
     */
    public final void releasePushed(int id) {
        if (pushedId == id && pushedId != -1) {
            pushedId = -1;
            extraLeft = 0;
            extraRight = 0;
            GameScene.hidePushPrompt();
            GameScreen.resetInput();
            if (moveType == 13) {
                startAction(22);
            }
        }
    }

    /**
     * Sets the variant that marks tongue as held: 2 when facing right, 1 when facing left.
     */
    public final void restoreTongue() {
        if (sprite.flipped == 0) {
            sprite.variant = 2;
        } else {
            sprite.variant = 1;
        }
        // countdown -1 lets handleAction launch tongue again.
        tongue.countdown = -1;
    }
}
