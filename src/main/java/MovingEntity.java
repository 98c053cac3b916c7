// Positions and velocities are 16.16 fixed point values.
public class MovingEntity
{
    /**
     * Offset from the leader's posX, kept in 16.16 units, while leaderOffsetY holds whole pixels.
     * attachTo and updateLeaderOffset set both offsets, and followLeader applies them.
     */
    private int leaderOffsetX;
    protected MovingEntity leader;
    public Sprite sprite;
    /**
     * The snapshot fields saveAction, saveWaypoint, saveMoveType and saveMoveState are written by
     * saveState and read back by resetPosition.
     */
    protected byte saveAction;
    private int leaderOffsetY;
    public boolean active;
    /**
     * cachedY, cachedTop and cachedBottom hold whole pixels and are refreshed by followLeader.
     * getDepth compares cachedBottom with cachedY.
     */
    private int cachedY;
    public boolean enabled;
    protected short saveWaypoint;
    public int extraValue;
    public short moveState;
    public int extraData;
    public short speedPercent;
    private byte saveMoveType;
    private byte spriteVariant;
    protected int saveX;
    public short entityId;
    public short hiddenFlag;
    protected int saveY;
    /**
     * targetDx and targetDy hold the last velocity passed to setVelocity, in 16.16. snapToTarget
     * treats zero on both axes as stopped and uses their whole-pixel length as the arrival radius.
     */
    public int targetDx;
    /**
     * Reload value for timer. loadState copies the loaded timer here, resetPosition and action 14
     * copy it back, and scaleByProgress divides by it.
     */
    public short duration;
    public int targetDy;
    private short saveMoveState;
    public int stateTicks;
    public int userValue;
    public int userData;
    protected int cachedTop;
    public int velocityX;
    public int velocityY;
    private int cachedBottom;
    private int textOffsetX;
    private int textOffsetY;
    public int priority = 0;
    /**
     * A negative waypoint makes snapToTarget return at once.
     */
    public short waypoint = -1;
    public int slot = -1;
    public boolean alive;
    public boolean inView;
    /**
     * Frames left for the floating damage number. showDamage sets it to 25, and paint counts it
     * down on each painted frame.
     */
    private int textTimer;
    private int textValue;
    /**
     * -1 means no leader. followLeader, updateLeaderOffset and fallStep test this value rather
     * than whether leader is null.
     */
    public int leaderId;
    public int speed;
    public short pendingAction;
    public byte actionState;
    public short typeId;
    public int posX;
    public int posY;
    public byte facing;
    public byte spriteLayer;
    public short targetSlot;
    public byte moveType;
    public short timer;
    public boolean onScreen;
    public byte direction;
    public int variant;
    public int heading;
    public int pathIndex;
    public int edgeDirection;
    public short linkedTile = -1;
    public int savedX;
    public int savedY;
    
    /**
     * Sets only alive, inView, the damage text, leaderId, speed and pendingAction. typeId, the
     * position fields and sprite keep their defaults.
     */
    public MovingEntity() {
        this.alive = true;
        this.inView = true;
        this.textTimer = 0;
        this.textValue = 0;
        this.leaderId = -1;
        this.speed = 0;
        this.pendingAction = -1;
    }
    
    /**
     * This constructor does not set alive or inView, so both start false. Until resetPosition
     * runs, checkOnScreen counts the entity as on screen whenever its sprite is visible. sprite
     * stays null until createSprite builds it.
     */
    public MovingEntity(final short type) {
        this.actionState = -1;
        this.typeId = type;
        this.posX = 0;
        this.posY = 0;
        this.facing = 0;
        this.spriteLayer = 0;
        this.targetSlot = -1;
        this.moveType = 0;
        this.timer = 0;
        this.onScreen = false;
        this.direction = 0;
        this.pendingAction = -1;
        this.leaderId = -1;
        Sprite.acquire(this.typeId);
    }
    
    public static int computeFixedY(final MovingEntity entity, final int offset) {
        // Shift binds looser than addition, so this is (top + offset) << 16. For example, top 10
        // and offset 4 give 14 pixels in 16.16.
        return entity.getTop() + offset << 16;
    }
    
    public boolean isPassable() {
        return true;
    }
    
    public void handleEvent(final int eventId, final TileMap tileMap) {
    }
    
    /**
     * Counts timer down by amount and returns true only on the call where it crosses zero. Setting it
     * to -1 stops it firing again unless a branch reloads it.
     */
    public boolean tickTimer(final int amount) {
        boolean fired = false;
        // A timer of zero or below is never counted down. After expiry sets -1, no later call
        // fires. An amount larger than the timer still fires once, because the test is <= 0.
        if (this.timer > 0) {
            this.timer -= amount;
            if (this.timer <= 0) {
                this.timer = -1;
                // Action 7 ends the entity, has the player's Frog release it by entityId, and
                // hides the push prompt.
                if (this.actionState == 7) {
                    this.actionState = 32;
                    this.alive = false;
                    ((Frog)GameScreen.player).releasePushed(this.entityId);
                    GameScene.hidePushPrompt();
                }
                else if (this.actionState == 14) {
                    // Action 14 stops moving and reloads the timer from duration, so expiry
                    // repeats every duration ticks.
                    this.setVelocity(0, 0);
                    this.moveType = 99;
                    this.timer = this.duration;
                }
                else if (this.actionState == 0 && this.moveType == 7) {
                    ++GameScreen.levelStats[6];
                    GameScreen.vibrate(100);
                }
                else {
                    this.actionState = 32;
                    this.alive = false;
                }
                // All branches then switch to animation 1, including the action-14 reload.
                this.setAction(1);
                fired = true;
            }
        }
        return fired;
    }
    
    public void onEncounter(final MovingEntity other) {
    }
    
    /**
     * True when this sprite's horizontal span, placed at 16.16 position x, lies inside the other entity's
     * span widened by 1 pixel on each side.
     */
    public final boolean overlapsHorizontallyStrict(final int x, final MovingEntity other) {
        return (x >> 16) + this.sprite.getRight() <= other.getRight() + 1
                && (x >> 16) + this.sprite.getLeft() >= other.getLeft() - 1;
    }
    
    public final boolean overlapsHorizontally(final int x, final MovingEntity other) {
        // Open-interval test, so spans that only touch don't overlap. For example, this span
        // 10..20 against other.getLeft() 20 gives 20 > 20, which is false.
        return (x >> 16) + this.sprite.getRight() > other.getLeft()
                && (x >> 16) + this.sprite.getLeft() < other.getRight();
    }
    
    protected final void showDamage(final int damage) {
        // The shown amount is capped at the current timer, so damage 30 with timer 12 shows 12.
        int amount = damage;
        if (amount > this.timer) {
            amount = this.timer;
        }
        // While more than 16 frames of the previous number remain, new hits add to it in place.
        // Otherwise a fresh number starts, shown for 25 frames at the sprite's height above the
        // position.
        if (this.textTimer > 16) {
            this.textValue += amount;
        }
        else {
            this.textTimer = 25;
            this.textValue = amount;
            this.textOffsetX = 0;
            this.textOffsetY = -this.sprite.getHeight();
            // textOffsetX ends as the width of the value's text in font 2.
            this.textOffsetX = BitmapFont.getStringWidth(2, Integer.toString(this.textValue));
        }
    }
    
    public void setMoveType(final int type, final int extra) {
        // Only the low byte of type is kept, and extra is not read here.
        this.moveType = (byte)type;
    }
    
    public final void setType(final short type) {
        // createSprite ends with saveState, so changing the type also makes the current position
        // and action the reset snapshot.
        this.typeId = type;
        createSprite();
    }
    
    /**
     * Positions are stored as signed whole pixels and widened to 16.16. duration and the save
     * position come from the loaded values, so resetPosition returns to them.
     */
    public final void loadState(final DataReader dataReader, final byte action) {
        this.actionState = action;
        // The read order fixes the record layout: type, x, y, facing, layer, direction, target
        // slot, move type, timer, hidden flag and sprite variant. Signed reads keep values such as
        // a -1 target slot.
        this.typeId = (short)dataReader.readUnsignedByte();
        this.posX = dataReader.readShort() << 16;
        this.posY = dataReader.readShort() << 16;
        this.facing = (byte)dataReader.readUnsignedByte();
        this.spriteLayer = (byte)dataReader.readUnsignedByte();
        this.direction = (byte)dataReader.readUnsignedByte();
        this.targetSlot = (short)dataReader.readByte();
        this.moveType = dataReader.readByte();
        this.timer = dataReader.readShort();
        this.hiddenFlag = (short)dataReader.readByte();
        this.spriteVariant = dataReader.readByte();
        this.duration = this.timer;
        this.pendingAction = -1;
        this.onScreen = false;
        this.saveX = this.posX;
        this.saveY = this.posY;
    }
    
    /**
     * Unlike setAction, this calls setAnim and advance even when anim is already the current
     * sequence.
     */
    public final void showAnim(final int anim) {
        this.sprite.visible = true;
        this.sprite.setAnim(anim);
        this.sprite.advance();
    }
    
    public void paint(final Painter painter, final int offsetX, final int offsetY) {
        // When the last visibility check cleared onScreen, nothing is drawn and neither textTimer
        // nor textOffsetY moves.
        if (!this.onScreen) {
            return;
        }
        final int screenX = (this.posX >> 16) - offsetX;
        final int screenY = (this.posY >> 16) - offsetY;
        if (this.sprite != null) {
            this.sprite.draw(screenX, screenY);
        }
        // Post-decrement: the number is drawn on the frame where textTimer goes from 1 to 0, then
        // stops. textTimer keeps falling below zero on later painted frames.
        if (this.textTimer-- > 0) {
            DrawUtil.drawNumber(GameCanvas.tiles[5], this.textValue, Integer.toString(this.textValue).length(), screenX + this.textOffsetX, screenY + this.textOffsetY, 0, false);
        }
        // The number drifts up 2 pixels per painted frame, whether or not it is showing.
        this.textOffsetY -= 2;
    }
    
    public final boolean checkOnScreen(final int offsetX, final int offsetY, final int margin) {
        // A hidden sprite is never on screen. With inView false, a visible sprite is always on
        // screen and the bounds test is skipped.
        if (!this.sprite.visible) {
            this.onScreen = false;
        }
        else if (!this.inView) {
            this.onScreen = true;
        }
        else {
            // Example: viewWidth 240 with margin 16 accepts screenX from -15 to 255.
            final int screenX = (this.posX >> 16) - offsetX;
            final int screenY = (this.posY >> 16) - offsetY;
            // Bounds are exclusive, with GameScreen.viewWidth and viewHeight as the far edges, each
            // widened by margin.
            this.onScreen = screenX > -margin && screenX < GameScreen.viewWidth + margin && screenY > -margin && screenY < GameScreen.viewHeight + margin;
        }
        return this.onScreen;
    }
    
    public final void drawNearScreen(final int offsetX, final int offsetY, final int margin) {
        // Unlike paint, this also advances the sprite's animation and never draws the damage
        // number.
        final int screenX = (this.posX >> 16) - offsetX;
        final int screenY = (this.posY >> 16) - offsetY;
        this.onScreen = false;
        // Same test with a fixed 120-pixel margin. onScreen stays false unless the sprite is drawn.
        if (screenX <= -120 || screenX >= GameScreen.viewWidth + 120 || screenY <= -120 || screenY >= GameScreen.viewHeight + 120) {
            return;
        }
        if (this.sprite != null) {
            this.sprite.draw(screenX, screenY);
            this.sprite.advance();
            this.onScreen = true;
        }
    }
    
    /**
     * Snapshot restored by resetPosition. It also clears stateTicks and pendingAction.
     */
    public void saveState(final int n) {
        this.saveX = this.posX;
        this.saveY = this.posY;
        this.saveAction = this.actionState;
        this.saveMoveType = this.moveType;
        this.saveWaypoint = this.waypoint;
        this.saveMoveState = this.moveState;
        this.stateTicks = 0;
        this.pendingAction = -1;
    }
    
    public void createSprite() {
        (this.sprite = new Sprite(this.typeId)).x = 0;
        this.sprite.y = 0;
        this.sprite.partMaskIndex = this.spriteLayer;
        this.sprite.flipped = (byte)(((this.facing & 0x1) != 0x0) ? 1 : 0);
        // Zero and negative spriteVariant values both give variant 0.
        if (this.spriteVariant > 0) {
            this.sprite.variant = this.spriteVariant;
        }
        else {
            this.sprite.variant = 0;
        }
        this.sprite.setAnim(this.direction);
        this.sprite.advance();
        if (this.hiddenFlag != 0) {
            this.sprite.visible = false;
        }
        // The state just built becomes the snapshot that resetPosition restores.
        this.saveState(0);
    }
    
    public void animate(final int input) {
        // The offset is recomputed from the current position first. Any move this entity made
        // since followLeader then becomes part of the offset instead of being undone the next time
        // followLeader places it.
        this.updateLeaderOffset();
        this.sprite.advance();
    }
    
    public void resetPosition(final int x, final int y) {
        // Besides position, this restores timer and the saved action, move type, waypoint and move
        // state. It clears motion, speed and the damage number, marks the entity alive and shows
        // animation 0 through setAction.
        this.timer = this.duration;
        this.velocityX = 0;
        this.velocityY = 0;
        this.targetDx = 0;
        this.targetDy = 0;
        // Only x decides both axes. With x > 0, x and y become the new saved position. Otherwise
        // both axes return to the saved position and y is not read.
        if (x > 0) {
            this.posX = x << 16;
            this.saveX = this.posX;
        }
        else {
            this.posX = this.saveX;
        }
        if (x > 0) {
            this.posY = y << 16;
            this.saveY = this.posY;
        }
        else {
            this.posY = this.saveY;
        }
        this.actionState = this.saveAction;
        this.moveType = this.saveMoveType;
        this.waypoint = this.saveWaypoint;
        this.moveState = this.saveMoveState;
        this.setAction(0);
        this.pendingAction = -1;
        this.alive = true;
        this.stateTicks = 0;
        this.textTimer = 0;
        this.speed = 0;
    }
    
    public final void attachTo(final MovingEntity leader) {
        this.leader = leader;
        // leaderId takes leader.entityId, and followLeader tests leaderId, not leader. An entityId
        // of -1 therefore leaves the entity unattached.
        this.leaderOffsetY = (this.posY >> 16) - (this.leader.posY >> 16);
        this.leaderOffsetX = this.posX - this.leader.posX;
        this.leaderId = leader.entityId;
    }
    
    public final boolean followLeader() {
        if (this.leaderId != -1) {
            // Y is rebuilt from whole pixels and drops its fraction, while X keeps the full 16.16
            // offset. For example, leader at y 50.5 with offset 10 gives posY exactly 60.
            this.posY = (this.leader.posY >> 16) + this.leaderOffsetY << 16;
            this.posX = this.leader.posX + this.leaderOffsetX;
            // Cached bounds are refreshed on both paths. getDepth reads them, so it is only
            // current after followLeader.
            this.cachedTop = this.getTop();
            this.cachedBottom = this.getBottom();
            this.cachedY = this.posY >> 16;
            return true;
        }
        this.cachedTop = this.getTop();
        this.cachedY = this.posY >> 16;
        this.cachedBottom = this.getBottom();
        return false;
    }
    
    public final boolean updateLeaderOffset() {
        // Same offsets as attachTo, without changing leader or leaderId.
        if (this.leaderId != -1) {
            this.leaderOffsetY = (this.posY >> 16) - (this.leader.posY >> 16);
            this.leaderOffsetX = this.posX - this.leader.posX;
            return true;
        }
        return false;
    }
    
    // Switches the sequence while keeping the current frame progress.
    public final boolean changeAction(final int sequence) {
        // Returns false without touching the sprite when sequence is already current.
        if (sequence == this.sprite.getSequence()) {
            return false;
        }
        // The new sequence is advanced stepIndex + 1 times. For example, step 2 gives three
        // advance calls.
        int framesLeft = this.sprite.getStepIndex();
        ++framesLeft;
        this.sprite.setAnimation(sequence);
        for (int i = 0; i < framesLeft; ++i) {
            this.sprite.advance();
        }
        return true;
    }
    
    public final void setSpriteState(final int anim) {
        this.sprite.setAnim(anim);
    }
    
    public final void setAction(final int anim) {
        // The sprite always becomes visible, but setAnim and advance run only when anim differs
        // from the current sequence. Repeated calls therefore leave a running animation alone.
        this.sprite.visible = true;
        if (this.sprite.getSequence() != anim) {
            this.sprite.setAnim(anim);
            this.sprite.advance();
        }
    }
    
    /**
     * Scales value by the remaining fraction timer/duration, e.g. value 20, timer 15, duration 30
     * gives 10. A running timer never rounds to 0: timer 1 gives 20/30 = 0, returned as 1. A timer
     * above duration returns value unchanged. A zero or negative duration, or an expired timer,
     * gives 0.
     */
    public final int scaleByProgress(final int value) {
        int result = value;
        if (this.duration <= 0) {
            result = 0;
        }
        else if (this.timer < 0) {
            result = 0;
        }
        else if (this.timer <= this.duration) {
            final int scaled = this.timer * result / this.duration;
            result = (scaled == 0 && this.timer > 0) ? 1 : scaled;
        }
        return result;
    }
    
    public final int getLeft() {
        // The edges add the sprite's own offsets to the whole-pixel position, so they need a
        // non-null sprite.
        return (this.posX >> 16) + this.sprite.getLeft();
    }
    
    public final int getTop() {
        return (this.posY >> 16) + this.sprite.getTop();
    }
    
    public final int getBottom() {
        return (this.posY >> 16) + this.sprite.getBottom();
    }
    
    public final int getDepth() {
        // Example: cachedBottom 30 and cachedY 40 give 30.
        return this.cachedBottom < this.cachedY ? this.cachedBottom : this.cachedY;
    }
    
    public final void setVelocity(final int targetDx, final int targetDy) {
        // The current velocity and the target both take the same 16.16 values.
        this.targetDx = targetDx;
        this.targetDy = targetDy;
        this.velocityX = targetDx;
        this.velocityY = targetDy;
    }
    
    public void applyVelocity() {
        // One frame of 16.16 motion. For example, velocityX 98304 moves 1.5 pixels.
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        // setVelocity also copies velocityX and velocityY into targetDx and targetDy.
        this.setVelocity(this.velocityX, this.velocityY);
    }
    
    public void releaseSprite() {
        // The template is released only when the sprite exists and its template slot is filled.
        // Afterwards sprite is null, so getLeft and the other edge getters need createSprite
        // again.
        if (this.sprite != null && Sprite.templates[this.sprite.kind] != null) {
            Sprite.release(this.sprite.kind);
        }
        this.sprite = null;
    }
    
    public final int getRight() {
        return (this.posX >> 16) + this.sprite.getRight();
    }
    
    public final int centerY() {
        // The mean of the sprite's top and bottom offsets is added to whole-pixel y. For example,
        // top -20 and bottom 0 at y 100 give 90.
        return (this.posY >> 16) + (this.sprite.getTop() + this.sprite.getBottom() >> 1);
    }
    
    public boolean fallStep() {
        boolean landed = false;
        // Only an entity with no leader starts falling. When the one-pixel row below y has no tile
        // matching mask 13565952, velocityY becomes 163840, which is 2.5 pixels per frame.
        if (this.velocityY == 0) {
            if (this.leaderId == -1 && 0 == World.tileMap.scanTiles(this.getLeft(), this.posY >> 16, this.getRight(), (this.posY >> 16) + 1, this.velocityX > 0, 13565952)) {
                this.velocityY = 163840;
            }
        }
        else if (this.velocityY > 0) {
            // nextY is the whole-pixel y after this frame's step. If the scan from y to nextY + 1
            // finds a tile, the entity stops and returns true. Otherwise the speed grows by
            // another 2.5 pixels.
            final int nextY = this.posY + this.velocityY >> 16;
            if (0 != World.tileMap.scanTiles(this.getLeft(), this.posY >> 16, this.getRight(), nextY + 1, this.velocityX > 0, 13565952)) {
                this.velocityY = 0;
                // Snap onto the 36 pixel tile grid.
                this.posY = (nextY + 1) / 36 * 36 << 16;
                landed = true;
            }
            else {
                this.velocityY += 163840;
            }
        }
        return landed;
    }
    
    public void snapToTarget() {
        if (this.waypoint < 0) {
            return;
        }
        final int targetX = World.getWaypointX(this.waypoint);
        final int targetY = World.getWaypointY(this.waypoint);
        // With no target velocity set, or with the entity already on the waypoint pixel, it stops
        // and sets moveState 2.
        if ((this.targetDx == 0 && this.targetDy == 0) || (targetX == this.posX >> 16 && targetY == this.posY >> 16)) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.moveState = 2;
        }
        else if ((targetX - (this.posX >> 16)) * (targetX - (this.posX >> 16)) + (targetY - (this.posY >> 16)) * (targetY - (this.posY >> 16)) < (this.targetDx >> 16) * (this.targetDx >> 16) + (this.targetDy >> 16) * (this.targetDy >> 16)
                || (Math.abs(targetX - (this.posX >> 16)) <= 1 && Math.abs(targetY - (this.posY >> 16)) <= 1)) {
            this.posX = targetX << 16;
            this.posY = targetY << 16;
            this.velocityX = 0;
            this.velocityY = 0;
            this.moveState = 2;
        }
    }
    
    public final void moveToWaypoint(final short tile, final short percent) {
        // Inactive entities and waypoints outside waypointX are ignored.
        if (!this.alive || tile < 0 || tile >= World.tileMap.waypointX.length) {
            return;
        }
        final int targetX = World.getWaypointX(tile);
        final int targetY = World.getWaypointY(tile);
        this.speedPercent = percent;
        this.waypoint = tile;
        this.moveType = 1;
        // Percent 0 puts the entity on the waypoint at once.
        if (percent == 0) {
            this.posX = targetX << 16;
            this.posY = targetY << 16;
            this.setVelocity(0, 0);
            this.moveState = 2;
            return;
        }
        long step;
        // A negative percent uses the full step of 2359296, which is 36 pixels per frame in 16.16.
        // A positive percent scales it, so 50 gives 18 pixels.
        if (percent < 0) {
            step = 2359296L;
        }
        else {
            step = percent * 2359296 / 100;
        }
        // Actions 5 and 13 move only along x toward the target and face the sprite the way they
        // travel. This branch never tests for arrival.
        if (this.actionState == 5 || this.actionState == 13) {
            if (this.posX >> 16 < targetX) {
                this.setVelocity((int)step, 0);
                this.sprite.flipped = 0;
            }
            else {
                this.setVelocity((int)(-step), 0);
                this.sprite.flipped = 1;
            }
        }
        else {
            // Long arithmetic keeps step * (dx << 16) from overflowing int.
            final long dx = targetX - (this.posX >> 16);
            final long dy = targetY - (this.posY >> 16);
            // Closer than one step, or already there: land on the tile rather than overshoot.
            if (dx * dx + dy * dy < (step >> 16) * (step >> 16) || dx == 0 && dy == 0) {
                this.posX = targetX << 16;
                this.posY = targetY << 16;
                this.setVelocity(0, 0);
                this.moveState = 2;
                return;
            }
            // The integer square root makes the direction approximate, so the velocity length can
            // differ slightly from step.
            final long length = (long)DrawUtil.sqrt((int)(dx * dx + dy * dy)) << 16;
            // Example: a 36-pixel step with dx 3 and dy 4 gives length 5, so velocityX is 36 * 3 /
            // 5 = 21.6 pixels.
            this.setVelocity((int)(step * (dx << 16) / length), (int)(step * (dy << 16) / length));
        }
        // Both moving branches end with moveState 1, and every landing path sets 2.
        this.moveState = 1;
    }
    
    public final boolean snapToWaypoint(final boolean exact) {
        final int targetX = World.getWaypointX(this.waypoint);
        final int targetY = World.getWaypointY(this.waypoint);
        // 81 is 9 squared: within 9 pixels the entity counts as arrived, and exact chooses whether it
        // also jumps exactly onto the tile.
        if ((targetX - (this.posX >> 16)) * (targetX - (this.posX >> 16)) + (targetY - (this.posY >> 16)) * (targetY - (this.posY >> 16)) < 81) {
            if (exact) {
                this.posX = targetX << 16;
                this.posY = targetY << 16;
            }
            this.velocityX = 0;
            this.velocityY = 0;
            this.moveState = 2;
            return true;
        }
        return false;
    }
    
    public MovingEntity findBlocker() {
        // Only an entity moving along x asks EntityManager.findCollider for a collider, passing
        // 672.
        if (this.velocityX == 0) {
            return null;
        }
        final MovingEntity collider = EntityManager.findCollider(this, 672);
        if (collider == null) {
            return null;
        }
        if (this.velocityX > 0) {
            // Moving right, it is placed with its right edge on the collider's left edge. For
            // example, collider left 100 and sprite right offset 12 give x 88.
            this.posX = collider.getLeft() - this.sprite.getRight() << 16;
            this.velocityX = 0;
        }
        else if (this.posX > collider.posX) {
            this.posX = collider.getRight() - this.sprite.getLeft() << 16;
            this.velocityX = 0;
        }
        return collider;
    }
}
