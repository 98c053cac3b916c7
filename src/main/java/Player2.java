/**
 * Drives a patrolling entity that casts a probe box 2 px high ahead of itself on each encounter.
 * When a qualifying mover enters that box and no other entity is in it, the entity switches to a
 * triggered state that shrinks the drawn box and may fire a level script once. onEncounter chooses
 * behavior by moveType: types 0 and 2 probe and follow a waypoint path through followPath, type 1
 * probes and calls snapToTarget, type 3 retracts the box, and type 4 counts down to death after
 * tickTimer runs the timer out. savedDx/savedDy/motionSaved and nextVx/nextVy let applyVelocity
 * move one step with the old velocity before switching to the new one.
 */
public final class Player2 extends MovingEntity
{

    /**
     * Codes from setTrigger, -1 when unset. A startCode of 0 or more arms the one-time vibration,
     * stat and endCode script in probeMove, and it is set back to -1 once they fire.
     */
    private short           startCode     = -1;
    private short           endCode       = -1;
    /**
     * Probe box in pixels: probeMove writes it, paint draws it, and case 3 shrinks it.
     */
    private int             boxX;
    private int             boxY;
    private int             boxWidth;
    private int             boxHeight;
    /**
     * Tick of the last turn or path move; patrol type 2 turns only after more than 25 ticks have
     * passed since this tick.
     */
    private int             lastTurnTick;
    /**
     * Set by followPath during the current onEncounter call when a new velocity replaced
     * savedDx/savedDy.
     */
    private boolean         motionSaved;
    private int             savedDx;
    private int             savedDy;
    /**
     * Records in saveState that the entity started as moveType 2, so resetState returns it to
     * patrolling instead of type 0.
     */
    private int             startType;
    /**
     * Probe length in pixels, 240 for targetSlot 1 and 120 otherwise.
     */
    private int             probeReach;
    private int             nextVx;
    private int             nextVy;

    @Override
    public final void applyVelocity()
    {
        // Moves by the current velocity, then restores the velocity onEncounter stored in
        // nextVx/nextVy, so any velocity swapped in by onEncounter applies for this one step only.
        posX += velocityX;
        posY += velocityY;
        this.setVelocity( nextVx, nextVy );
    }

    @Override
    public final void onEncounter( final MovingEntity target )
    {
        // The target must be a Frog; any other entity type makes this cast throw.
        final Frog frog = (Frog) target;
        // Priority counts down once per encounter; types 0 and 2 only call followPath once it drops
        // below zero.
        --priority;
        // Cleared on every call so the velocity swap at the end happens only when followPath set
        // motionSaved during this call.
        motionSaved = false;
        savedDx = savedDy = 0;

        switch ( moveType )
        {
            case 0:
                probeMove( frog );
                if ( priority < 0 )
                    followPath( 0 );
                break;

            case 1:
                probeMove( frog );
                savedDx = velocityX;
                savedDy = velocityY;
                // moveState is tested again, not in an else branch, so a state of 2 seen after
                // snapToTarget is handled in the same call.
                if ( moveState != 2 )
                    snapToTarget();
                if ( moveState == 2 )
                    resetState();
                break;

            case 2:
                probeMove( frog );
                if ( waypoint >= 0 && priority < 0 )
                {
                    followPath( 0 );
                }
                else if ( lastTurnTick + 25 < GameScreen.tickCount )
                {
                    // turn around periodically
                    sprite.flipped = (byte) ( 1 - sprite.flipped );
                    lastTurnTick = GameScreen.tickCount;
                    velocityX = 0;
                }
                break;

            case 3:
                // retract the box
                if ( boxWidth > 0 )
                {
                    // Each encounter takes 9 px off the width. A left-facing box also moves its
                    // left edge 9 px right while that edge is left of the entity's x, so it
                    // shrinks toward the entity from both the left and the right.
                    boxWidth -= 9;
                    if ( boxX < posX >> 16 )
                        boxX += 9;
                }
                break;

            case 4:
                // dying
                if ( priority <= 0 )
                {
                    actionState = 32;
                    alive = false;
                }
                break;
            default:
                break;
        }

        // Keeps the velocity set during this call (possibly by moveToWaypoint) for applyVelocity to
        // restore after moving with the saved one.
        nextVx = velocityX;
        nextVy = velocityY;
        if ( motionSaved )
        {
            velocityX = savedDx;
            velocityY = savedDy;
        }
    }

    @Override
    public final void paint( final Painter painter, final int offsetX, final int offsetY )
    {
        if ( actionState != 32 && boxWidth > 0 )
        {
            // The clip is widened to the whole screen before the box is filled.
            painter.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            painter.setColor( moveType == 3 ? 0xff2200 : 0xaa0000 );
            // A random vertical offset from DrawUtil.randomInRange(0, 2) makes the box jitter from
            // frame to frame.
            final int bobOff = DrawUtil.randomInRange( 0, 2 );
            painter.fillRect( boxX - offsetX, ( boxY - offsetY ) + bobOff, boxWidth, boxHeight );
        }
        // The sprite is drawn after the box, so it appears on top.
        super.paint( painter, offsetX, offsetY );
    }

    private final void probeMove( final MovingEntity mover )
    {
        // the probe box is 2 pixels high
        int bx = ( posX >> 16 ) + 4;
        // The box row sits one pixel above the entity's y, moved by the vertical velocity in whole
        // pixels.
        int by = ( posY >> 16 ) - 1 + ( velocityY >> 16 );
        int bw = probeReach - 4;
        if ( sprite.flipped == 1 )
        {
            // Facing left, the box spans x - probeReach to x - 4, e.g. x - 120 to x - 4 for
            // probeReach 120.
            bx = ( posX >> 16 ) - probeReach;
            if ( 0 != World.tileMap.scanTiles( bx, by, bx + bw, by + 2, false, 983040 ) )
            {
                // hitX * 36 + 36 is the right edge of the blocking tile. For x 200 and reach 120
                // the box is 80 to 196; a hit at tile 3 gives edge 144, width 116 - 64 = 52, and
                // span 144 to 196.
                final int edge = TileMap.hitX * 36 + 36;
                bw -= edge - bx;
                bx = edge;
            }
        }
        else
        {
            if ( 0 != World.tileMap.scanTiles( bx, by, bx + bw, by + 2, true, 983040 ) )
                bw -= bx + bw - TileMap.hitX * 36;
        }
        boxX = bx;
        boxY = by;
        boxWidth = bw;
        boxHeight = 2;
        // Movers of moveType 7, 14, 16 or 17 never set off the probe.
        if ( ( mover.moveType != 7 ) && ( mover.moveType != 14 ) && ( mover.moveType != 16 ) && ( mover.moveType != 17 )
                && Sprite.overlaps( mover.sprite, mover.posX >> 16, mover.posY >> 16, bx, by, bw, 2 ) )
        {
            if ( ( mover.posX > posX ) && ( sprite.flipped == 0 ) )
            {
                // A mover to the right of a right-facing entity narrows the box to the mover's x,
                // and a wall between them cancels the trigger. The narrowed width is local, so it
                // only limits the blocker search; the drawn box keeps the width already stored.
                bw = ( mover.posX >> 16 ) - bx;
                if ( 0 != World.tileMap.scanTiles( bx, by, mover.posX >> 16, by + 1, true, 983040 ) )
                    return;
            }
            boolean found = false;
            // Any other on-screen entity that is not in actionState 32 and has a different
            // entityId blocks the trigger.
            for ( int i = 0; i < EntityManager.activeCount; ++i )
            {
                final MovingEntity other = EntityManager.getEntity( i );
                if ( other.entityId != entityId && ( other.onScreen ) && ( other.actionState != 32 )
                        && Sprite.overlaps( other.sprite, other.posX >> 16, other.posY >> 16, bx, by, bw, 2 ) )
                {
                    found = true;
                    break;
                }
            }
            if ( found )
                return;
            // Triggered: the entity stops and switches to moveType 3, which retracts the box on
            // later encounters.
            moveType = 3;
            priority = 300;
            setAction( 2 );
            velocityX = velocityY = 0;
            // startCode is set to -1 afterward, so the vibration, endCode script and levelStats[5]
            // count happen at most once per setTrigger.
            if ( startCode >= 0 )
            {
                GameScreen.vibrate( 500 );
                if ( endCode >= 0 )
                    World.activateScript( endCode );
                ++GameScreen.levelStats[5];
                startCode = -1;
            }
        }
    }

    @Override
    public final void saveState( final int firstFrame )
    {
        if ( moveType == 2 )
            startType = 2;
        // The timer at save time is kept in duration before the base class saves.
        duration = timer;
        super.saveState( firstFrame );
        // The probe length is chosen after the base saveState, from targetSlot.
        probeReach = targetSlot == 1 ? 240 : 120;
    }

    public final void setTrigger( final short start, final boolean instant, final short end )
    {
        // endCode runs only if startCode is 0 or more when the probe fires.
        startCode = start;
        endCode = end;
    }

    @Override
    public final boolean tickTimer( final int delta )
    {
        // Returns true only on the call that takes a positive timer to 0 or below. For example,
        // timer 30 with delta 40 gives -10, and the entity starts dying.
        if ( timer <= 0 )
            return false;
        timer -= delta;
        if ( timer <= 0 )
        {
            // The timer is set to -1 so later hits return false and do not repeat the death setup.
            timer = -1;
            priority = 5;
            moveType = 4;
            setAction( 1 );
            ++GameScreen.levelStats[1];
            GameScreen.vibrate( 100 );
            return true;
        }
        return false;
    }

    private void updateFacing()
    {
        // A zero horizontal velocity keeps the current facing, but the turn tick is still updated.
        if ( velocityX < 0 )
            sprite.flipped = 1;
        else if ( velocityX > 0 )
            sprite.flipped = 0;
        lastTurnTick = GameScreen.tickCount;
    }

    private void followPath( final int direction )
    {
        // waypoint -1 means the entity has no path, and types 0 and 2 then do nothing here.
        if ( waypoint < 0 )
            return;
        // While the entity is not yet at the waypoint, it heads for it. The old velocity is saved
        // so this step still moves with it and applyVelocity switches to the new one afterward.
        if ( !snapToWaypoint( true ) )
        {
            motionSaved = true;
            savedDx = velocityX;
            savedDy = velocityY;
            moveToWaypoint( waypoint, speedPercent );
            lastTurnTick = GameScreen.tickCount;
            setAction( 0 );
            updateFacing();
        }
        else if ( moveState == 2 )
        {
            // On arrival, the first link of the waypoint becomes the new goal, handled the same
            // way as above.
            final short next = World.nextWaypoint( waypoint );
            if ( next != -1 )
            {
                motionSaved = true;
                savedDx = velocityX;
                savedDy = velocityY;
                moveToWaypoint( next, speedPercent );
                lastTurnTick = GameScreen.tickCount;
                setAction( 0 );
                updateFacing();
            }
            else
            {
                // At the end of the chain, the path is cleared and the entity falls back to its
                // starting idle or patrol state.
                resetState();
                waypoint = -1;
                moveState = 0;
            }
        }
    }

    private void resetState()
    {
        // startType 2 restarts with priority 50, so case 2 calls followPath again after 51 encounters;
        // otherwise priority 0 lets case 0 call it on the next one.
        if ( startType == 2 )
        {
            moveType = 2;
            priority = 50;
        }
        else
        {
            moveType = 0;
            priority = 0;
        }
        setAction( 0 );
        setVelocity( 0, 0 );
        savedDx = savedDy = 0;
    }
}
