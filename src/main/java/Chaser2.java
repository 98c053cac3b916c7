/**
 * Runs a hidden chaser that appears beside a target after a countdown, then moves by
 * targetDx/targetDy until it hits a wall, the target or another entity. Each onEncounter call is
 * one step. moveType 0 does nothing, moveType 3 counts down a stun, and any other type runs the
 * countdown, placement and collision checks, with findBlocker handling contacts with the active
 * entities. reset hides the chaser and sets countdown to -1, so it stays inert until countdown is
 * given a positive value again.
 */
public final class Chaser2 extends MovingEntity
{

    /**
     * Encounter steps left before the chaser hides itself; -1 or 0 means inactive, and 65 is the
     * step on which an actionState 29 chaser is placed.
     */
    public int countdown;

    /**
     * Stops the chaser for eight encounters: moveType 3 makes onEncounter decrement priority from
     * 8 and call reset when it reaches 0.
     */
    private void startStun()
    {
        alive = false;
        setAction( 1 );
        priority = 8;
        setVelocity( 0, 0 );
        moveType = 3;
        GameScreen.vibrate( 100 );
    }

    /**
     * Hides the chaser and puts it back into the inert moveType 0 state with countdown -1.
     */
    private void reset()
    {
        alive = false;
        onScreen = false;
        sprite.visible = false;
        countdown = -1;
        moveType = 0;
    }

    public Chaser2( final short animSet )
    {
        actionState = 28;
        typeId = animSet;
        posX = posY = 0;
        facing = 0;
        spriteLayer = 0;
        targetSlot = -1;
        moveType = 0;
        timer = 0;
        onScreen = false;
        direction = 0;
        // The sprite is created before saveState because reset, which saveState calls, writes
        // sprite.visible.
        createSprite();
        saveState( 0 );
        moveType = 0;
        alive = false;
        sprite.visible = false;
    }

    @Override
    public final void onEncounter( final MovingEntity target )
    {
        switch ( moveType )
        {
            case 3:
                if ( --priority <= 0 )
                    reset();
                break;
            case 0:
                break;
            default:
                // A countdown of 0 or -1 means no run is in progress, so nothing moves.
                if ( countdown <= 0 )
                    break;
                if ( --countdown == 0 )
                {
                    reset();
                }
                else
                {
                    // With countdown set to 100, steps 99 down to 66 only wait, step 65 places the
                    // chaser, and from then on it moves until countdown reaches 0 or a collision
                    // stops it.
                    if ( actionState == 29 && countdown >= 65 )
                    {
                        if ( countdown == 65 )
                        {
                            onScreen = true;
                            alive = true;
                            sprite.visible = true;
                            // Positions are 16.16 fixed point: the chaser starts 25 px right of
                            // the target's right edge, one pixel below the target's row.
                            posX = ( target.getRight() + 25 ) << 16;
                            posY = ( ( target.posY >> 16 ) + 1 ) << 16;
                            // 0xC0000 is 12 px per step in 16.16 fixed point.
                            setVelocity( 0xC0000, 0 );
                            setAction( 0 );
                        }
                    }

                    if ( alive )
                    {
                        // Leaving the view by more than the 20 px margin hides the chaser through
                        // reset.
                        this.checkOnScreen( World.scrollX, World.scrollY, 20 );
                        if ( onScreen )
                        {
                            velocityX = targetDx;
                            velocityY = targetDy;
                            // probe the leading edge for a wall
                            final int probeX = ( posX + velocityX ) >> 16;
                            final int probeY = centerY();
                            // The leading edge is the sprite's right edge when moving right and
                            // its left edge otherwise, including when velocityX is 0.
                            final int checkX = velocityX > 0 ? ( probeX + sprite.getRight() ) : ( probeX + sprite.getLeft() );
                            if ( 0 != World.tileMap.flagsAt( checkX, probeY, 983040 ) )
                            {
                                startStun();
                            }
                            else if ( actionState == 28 )
                            {
                                // Only a target whose timer is still positive is hit; it loses 20
                                // timer units and the chaser is stunned.
                                if ( Sprite.overlapsOther( sprite, posX >> 16, posY >> 16, target.sprite, target.posX >> 16, target.posY >> 16 ) && target.timer > 0 )
                                {
                                    target.tickTimer( 20 );
                                    startStun();
                                }
                            }
                            else
                            {
                                // The value findBlocker returns is not used here; its side effects
                                // (reset, stun, timer hits) are what matter.
                                findBlocker();
                            }
                        }
                        else
                        {
                            reset();
                        }
                    }
                    break;
                }
        }
    }

    @Override
    public final void resetPosition( final int x, final int y )
    {
        // Any position reset only hides this entity.
        reset();
    }

    @Override
    public final MovingEntity findBlocker()
    {
        // The scan keeps going after a reset or stun, so one step can hit several overlapping
        // entities; it returns early only on an actionState 7 entity.
        for ( int i = 0; i < EntityManager.activeCount; ++i )
        {
            final MovingEntity other = EntityManager.getEntity( i );
            if ( other.onScreen && other.actionState != 32 )
            {
                if ( Sprite.overlapsOther( sprite, posX >> 16, posY >> 16, other.sprite, other.posX >> 16, other.posY >> 16 ) )
                {
                    boolean hit = false;
                    switch ( other.actionState )
                    {
                        case 7:
                            hit = true;
                            reset();
                            break;
                        case 0:
                            // A moveType 7 entity in actionState 0 gets a 999 timer hit and a
                            // fuse, and the chaser hides.
                            if ( other.moveType == 7 )
                            {
                                reset();
                                other.tickTimer( 999 );
                                EntityManager.armFuse( other );
                                hit = false;
                            }
                            break;
                        case 9:
                            startStun();
                            other.tickTimer( 999 );
                            hit = false;
                            break;
                        case 10:
                            // The chaser is stunned if the 40-unit hit leaves the entity alive
                            // (tickTimer false) and hides if the hit finishes it.
                            if ( other.timer >= 0 && other.moveType != 9 && other.moveType != 98 && other.moveType != 13 )
                            {
                                hit = false;
                                if ( !other.tickTimer( 40 ) )
                                {
                                    startStun();
                                }
                                else
                                {
                                    reset();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if ( hit )
                        return other;
                }
            }
        }
        return null;
    }

    @Override
    public final void saveState( final int firstFrame )
    {
        reset();
        inView = true;
        sprite.x = sprite.y = 0;
        countdown = -1;
    }
}
