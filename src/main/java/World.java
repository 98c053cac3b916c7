/*
 * Holds the level's tile layers, the camera scroll and the per-tile script rows as static state.
 * loadLevel loads the layers and resets the scroll, and updateCamera then moves scrollX/scrollY
 * toward a target each frame according to cameraMode: follow the entity, follow an entity by id,
 * pan along chained waypoints, slide back to the entity, or auto-scroll. updateScrollBounds turns
 * the scroll into background offsets for drawBackground. For scripts, activateScript and
 * runActiveScripts point scriptState at one row and call GameScene.runScript, which reads that row
 * through readScriptWord, readScriptByte, advanceScript, tickScriptCounter and checkScriptEnd.
 * setLocked pauses the row that began a camera move until the move ends.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static camera, level layers and per-tile script state. Each script is a row of words: [0] cursor (0
 * idle, scripts start at 5), [1] step counter, [2] passes done, [3] flags (bit 0 camera lock, bit
 * 1 link), [4] pass limit.
 */
public final class World
{

    static GlyphEntry background;
    static TileMap mainLayer;
    static TileMap tileMap;
    /**
     * The row currently being run or last activated; every script helper reads and writes this
     * shared row.
     */
    private static short[] scriptState;
    /**
     * True while a camera move started by a script is in progress; setLocked(false) clears the row
     * locks only while this is set.
     */
    private static boolean followLocked;
    private static int activeScriptCount;
    /**
     * Scroll position that moveTowardTarget steps toward, in pixels.
     */
    private static int targetX;
    private static int targetY;
    private static int targetId;
    static int scrollX;
    static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int halfViewWidth;
    private static int quarterViewWidth;
    private static int halfViewHeight;
    private static int bgStartX;
    private static int bgStartY;
    private static int bgYOffset;
    static boolean bgRepeat;
    private static int bgWidth;
    private static int bgBaseY;
    static boolean bgTopAligned;
    /**
     * Largest per-frame scroll step in pixels for camera modes 2, 3 and 4.
     */
    private static int slideStep;
    private static int targetIndex;
    static short currentScript;
    static TileMap overlayMap;
    static boolean mapLoading;
    /**
     * Auto-scroll x position in 16.16 fixed point, used by camera mode 5.
     */
    private static int scrollFixed;
    static int cameraMode;
    /**
     * Amount added to scrollFixed each frame in mode 5, in 16.16 fixed point.
     */
    static int pendingScroll;

    private static void updateScrollBounds()
    {
        // The background scrolls at one eighth of the camera speed. For example, bgBaseY 80 and
        // scrollY 0 give bgStartY 10, and scrollX 400 gives bgStartX -50.
        bgStartY = ( bgBaseY - scrollY ) >> 3;
        bgStartX = -( scrollX >> 3 );
    }

    public static int getMapWidth()
    {
        return tileMap.pixelWidth;
    }

    public static int getMapHeight()
    {
        return tileMap.pixelHeight;
    }

    public static int getWaypointX( final int index )
    {
        return tileMap.waypointX[index];
    }

    public static int getWaypointY( final int index )
    {
        return tileMap.waypointY[index];
    }

    static final int findObjectForScript( final int scriptIndex )
    {
        // Objects hold 5 values per row; the script index is word 4 shifted right by 8.
        final int rowCount = tileMap.objects.length / 5;
        for ( int i = 0; i < rowCount; ++i )
        {
            // Returns the first matching object row, or -1 if no object refers to the script.
            if ( ( tileMap.objects[i * 5 + 4] >>> 8 ) == scriptIndex )
                return i;
        }
        return -1;
    }

    private static int getTileId( final int objectIndex )
    {
        return tileMap.objects[objectIndex * 5 + 4] >>> 8;
    }

    static final short readScriptWord()
    {
        // Reads a word and its step count together and moves the cursor by 2. With cursor 5, it
        // returns row[5], sets row[1] to row[6] and leaves the cursor at 7.
        final short word = scriptState[scriptState[0]++];
        scriptState[1] = scriptState[scriptState[0]++];
        return word;
    }

    static final void startTransition( final int speedPct )
    {
        // A speed of 0 or less returns the camera straight to follow mode. Otherwise the camera
        // slides back to the entity. At 50 the step is 36 * 50 / 100 = 18 px; speeds 1 and 2 round
        // to 0, which moveTowardTarget also treats as 18.
        if ( speedPct <= 0 )
        {
            cameraMode = 0;
        }
        else
        {
            cameraMode = 4;
            setLocked( true );
            slideStep = 36 * speedPct / 100;
        }
    }

    static final void resetScript( final int scriptIndex )
    {
        // The current row's cursor is moved to its end, so checkScriptEnd finishes its pass,
        // before the given script is started.
        scriptState[0] = (short) scriptState.length;
        if ( tileMap != null && tileMap.scripts != null && scriptIndex >= 0 && scriptIndex < tileMap.scripts.length )
            activateScript( scriptIndex );
    }

    public static void unloadLevel()
    {
        // The layers and their tile sheets are released first, so Sprite.unloadUnused can then
        // discard images no longer in use.
        TileMap.clearCache();
        if ( mainLayer != null )
        {
            mainLayer.tileSheet = null;
            mainLayer = null;
        }
        if ( tileMap != null )
        {
            tileMap.tileSheet = null;
            tileMap = null;
        }
        if ( overlayMap != null )
        {
            overlayMap.tileSheet = null;
            overlayMap = null;
        }
        background = null;
        Sprite.unloadUnused();
    }

    final static short nextWaypoint( final int waypoint )
    {
        // -1 for no waypoint or a waypoint with no links; otherwise its first link is the next
        // index in the chain.
        return ( waypoint == -1 ) ? (short) -1 : ( ( 0 != tileMap.linkCount[waypoint] ) ? tileMap.linkList[tileMap.linkStart[waypoint]] : (short) -1 );
    }

    private final static void aimAt( final MovingEntity entity )
    {
        // Centers the view on the entity, with the target raised 36 px so the entity sits 36 px
        // below the screen center.
        World.targetX = ( entity.posX >> 16 ) - halfViewWidth;
        World.targetY = ( entity.posY >> 16 ) - halfViewHeight - 36;
    }

    static final short readScriptByte()
    {
        return scriptState[scriptState[0]++];
    }

    static final void startPan( final int waypoint, final int speedPct )
    {
        cameraMode = 3;
        targetIndex = waypoint;
        slideStep = 36 * speedPct / 100;
        if ( slideStep <= 0 )
            slideStep = 36;
        setLocked( true );
    }

    static final boolean checkScriptEnd()
    {
        if ( scriptState[0] == scriptState.length )
        {
            // The pass limit in word 4 stops the script once that many passes are done, and 0
            // repeats it forever. With limit 2, the first end loops back to word 5 and the second
            // end deactivates the row.
            if ( ++scriptState[2] >= scriptState[4] && scriptState[4] > 0 )
            {
                --activeScriptCount;
                scriptState[0] = 0;
                return true;
            }
            scriptState[0] = 5;
            scriptState[1] = 0;
        }
        return false;
    }

    static final void updateCamera( final MovingEntity entity, final int width, final int height )
    {
        if ( tileMap == null || entity == null )
            return;
        viewWidth = width;
        viewHeight = height;
        halfViewWidth = viewWidth >> 1;
        quarterViewWidth = viewWidth >> 2;
        halfViewHeight = viewHeight >> 1;
        // The lower clamp is applied first, so a map shorter than the view leaves scrollY
        // negative.
        scrollY = Math.max( 0, scrollY );
        scrollY = Math.min( tileMap.pixelHeight - viewHeight, scrollY );
        switch ( cameraMode )
        {
            case 0:
                aimAt( entity );
                // In a portrait view, the target is pushed a quarter screen ahead of the facing.
                // For width 240 and x 500, the aim is 380; facing right it becomes max(440, 380) =
                // 440, placing the entity 60 px from the left, and facing left it becomes min(320,
                // 380) = 320, placing it 180 px from the left.
                if ( entity.moveType != 15 && viewWidth < viewHeight )
                {
                    if ( entity.sprite.flipped == 0 )
                        targetX = Math.max( ( entity.posX >> 16 ) - halfViewWidth + quarterViewWidth, targetX );
                    else
                        targetX = Math.min( ( entity.posX >> 16 ) - halfViewWidth - quarterViewWidth, targetX );
                }
                moveTowardTarget( 30 );
                break;
            case 2:
                // If no entity has that id, the camera holds still and stays locked.
                final MovingEntity target = EntityManager.getEntityById( targetId );
                if ( target != null )
                {
                    aimAt( target );
                    if ( moveTowardTarget( slideStep ) )
                        setLocked( false );
                }
                break;
            case 3:
                targetX = tileMap.waypointX[targetIndex] - halfViewWidth;
                targetY = tileMap.waypointY[targetIndex] - halfViewHeight;
                // A step that does not move the scroll, reached or clamped at an edge, advances to
                // the next chained waypoint in the same frame; at the chain's end mode -1 leaves the
                // camera where it is.
                while ( moveTowardTarget( slideStep ) )
                {
                    final short next = nextWaypoint( targetIndex );
                    if ( next == -1 )
                    {
                        cameraMode = -1;
                        setLocked( false );
                        break;
                    }
                    targetIndex = next;
                    targetX = tileMap.waypointX[targetIndex] - halfViewWidth;
                    targetY = tileMap.waypointY[targetIndex] - halfViewHeight;
                }
                break;
            case 4:
                // When the slide stops, the lock is released, but the mode stays 4, so later
                // frames keep tracking at slideStep.
                aimAt( entity );
                if ( moveTowardTarget( slideStep ) )
                    setLocked( false );
                break;
            case 5:
                if ( entity.alive )
                {
                    // The auto-scroll advances only while the entity is alive.
                    scrollFixed += pendingScroll;
                    if ( ( scrollFixed >> 16 ) + viewWidth + 1 >= tileMap.pixelWidth )
                        scrollFixed = tileMap.pixelWidth - viewWidth - 1 << 16;
                    targetX = scrollFixed >> 16;
                    targetY = entity.centerY() - halfViewHeight;
                    moveTowardTarget( 30 );
                }
                break;
        }
        updateScrollBounds();
    }

    static final void clearScripts()
    {
        // Clears the cursor and flags of every row but leaves step and pass counts; they are reset
        // when a row is activated.
        activeScriptCount = 0;
        if ( tileMap != null && tileMap.scripts != null )
        {
            for ( int i = 0; i < tileMap.scripts.length; ++i )
            {
                final short[] row = tileMap.scripts[i];
                row[3] = ( row[0] = 0 );
            }
        }
    }

    static final void enableObject( final int objectIndex )
    {
        tileMap.setObjectEnabled( objectIndex, true );
    }

    static final void runActiveScripts()
    {
        if ( tileMap != null && tileMap.scripts != null && activeScriptCount > 0 )
        {
            for ( short i = 0; i < tileMap.scripts.length; ++i )
            {
                World.scriptState = tileMap.scripts[i];
                // Only active rows with no flag bits set run, so both locked and linked rows are
                // skipped.
                if ( World.scriptState != null && World.scriptState[0] > 0 && World.scriptState[3] == 0 )
                {
                    World.currentScript = i;
                    GameScene.runScript();
                }
            }
        }
    }

    static final void runStartScript()
    {
        if ( tileMap != null && tileMap.startScript >= 0 )
            activateScript( tileMap.startScript );
    }

    static final void setLocked( final boolean locked )
    {
        // Locking marks only the current row, pausing the script that started the camera move.
        // Unlocking clears bit 0 on every row and keeps the link bit.
        if ( locked )
        {
            World.followLocked = true;
            if ( World.scriptState != null )
                World.scriptState[3] = (short) ( World.scriptState[3] | 0x1 );
        }
        else if ( World.followLocked )
        {
            World.followLocked = false;
            for ( int i = 0; i < tileMap.scripts.length; ++i )
                World.tileMap.scripts[i][3] = (short) ( World.tileMap.scripts[i][3] & 0xFFFE );
        }
    }

    static final void disableObject( final int objectIndex )
    {
        tileMap.setObjectEnabled( objectIndex, false );
    }

    static final void setPosition( final int x, final int y )
    {
        targetX = x;
        targetY = y;
        // The auto-scroll position moves with the jump, so mode 5 continues from the new x.
        scrollFixed = x << 16;
        recenterCamera();
    }

    static final void loadBackground( final int bgIndex, final int vertOffset, final boolean topAligned, final boolean repeat )
    {
        if ( bgIndex < 0 )
        {
            World.background = null;
        }
        else
        {
            World.background = MenuScreen.loadNumberedImage( "/bg", bgIndex );
            World.bgTopAligned = topAligned;
            World.bgRepeat = repeat;
            World.bgYOffset = vertOffset;
            bgStartX = ( bgStartY = 0 );
            World.bgWidth = World.background.image.getWidth();
            World.background.image.getHeight();
            // The background's vertical anchor is half of the map height beyond the view, so
            // tileMap must already be loaded.
            World.bgBaseY = ( World.tileMap.pixelHeight - GameScreen.viewHeight ) / 2;
            updateScrollBounds();
        }
    }

    final static void triggerObjectAt( final int keys, final int x, final int y )
    {
        // x and y are pixels and are converted to a tile cell before the object lookup.
        final short objectIndex = (short) tileMap.findObjectAt( x / tileMap.tileSize, y / tileMap.tileSize );
        if ( objectIndex < 0 )
            return;
        // Tiles with bit 1 of word 4 fire only when keys has bit 0x2 and the player is passable;
        // others fire on contact.
        if ( ( ( tileMap.objects != null && objectIndex * 5 + 4 < tileMap.objects.length ) ? ( tileMap.objects[objectIndex * 5 + 4] >> 1 ) & 0x1 : 0 ) > 0 )
        {
            if ( ( keys & 0x2 ) != 0x0 && GameScreen.player.isPassable() )
            {
                activateScript( getTileId( objectIndex ) );
                GameScreen.resetInput();
            }
        }
        else
        {
            activateScript( getTileId( objectIndex ) );
        }
    }

    static final short setScriptLink( final boolean link, short scriptIndex )
    {
        // Link sets bit 1 on the current row and returns currentScript; -1 does nothing, below -1
        // clears all flags, otherwise bit 1 is cleared on that row.
        if ( link )
        {
            if ( World.scriptState != null )
            {
                World.scriptState[3] = (short) ( World.scriptState[3] | 0x2 );
                // If there is no current row, the index passed in is returned unchanged.
                scriptIndex = World.currentScript;
            }
        }
        else if ( scriptIndex < -1 )
        {
            for ( short i = 0; i < tileMap.scripts.length; ++i )
                tileMap.scripts[i][3] = 0;
        }
        else if ( scriptIndex != -1 )
        {
            tileMap.scripts[scriptIndex][3] &= 0xFFFD;
        }
        return scriptIndex;
    }

    static final void startFollow( final int id, final int speedPct )
    {
        cameraMode = 2;
        targetId = id;
        // Speeds from 0 to 100 scale the 36 px step; for example, 50 gives 18 and 0 gives 0, which
        // moveTowardTarget then treats as 18. Other values use 36.
        if ( speedPct >= 0 && speedPct <= 100 )
            slideStep = speedPct * 36 / 100;
        else
            slideStep = 36;
        setLocked( true );
    }

    static final void recenterCamera()
    {
        // Snaps straight to the target in one frame, clamped to the map, without stepping.
        World.scrollX = World.targetX;
        World.scrollY = World.targetY;
        World.scrollX = DrawUtil.clamp( World.scrollX, 0, tileMap.pixelWidth - viewWidth );
        World.scrollY = DrawUtil.clamp( World.scrollY, 0, tileMap.pixelHeight - viewHeight );
        updateScrollBounds();
    }

    // Steps the scroll toward the target; returns true once the scroll no longer moves.
    private static boolean moveTowardTarget( final int step )
    {
        final int oldX = World.scrollX;
        final int oldY = World.scrollY;
        final int deltaX = World.targetX - World.scrollX;
        final int deltaY = World.targetY - World.scrollY;
        int moveX;
        int moveY;
        // Each axis moves up to step px per call; with scroll 100, target 150 and step 18, the
        // scroll goes 118, 136, 150 and then returns true.
        if ( step > 0 )
        {
            // step * 100 / 100 equals step, so each axis moves at most step px; zero
            // or less uses 18.
            moveX = DrawUtil.clamp( deltaX, -( step * 100 ) / 100, step * 100 / 100 );
            moveY = DrawUtil.clamp( deltaY, -( step * 100 ) / 100, step * 100 / 100 );
        }
        else
        {
            moveX = DrawUtil.clamp( deltaX, -18, 18 );
            moveY = DrawUtil.clamp( deltaY, -18, 18 );
        }
        World.scrollX += moveX;
        World.scrollY += moveY;
        World.scrollX = DrawUtil.clamp( World.scrollX, 0, tileMap.pixelWidth - viewWidth );
        World.scrollY = DrawUtil.clamp( World.scrollY, 0, tileMap.pixelHeight - viewHeight );
        // A target beyond the map edge counts as reached once the clamp stops the scroll.
        return oldX == World.scrollX && oldY == World.scrollY;
    }

    final static void advanceScript( final short newState, final short wordCount )
    {
        // Moves the cursor by a relative amount and sets the step counter, which is how a script
        // jumps within its row.
        scriptState[0] += newState;
        scriptState[1] = wordCount;
    }

    static final void drawBackground( final Painter painter )
    {
        // With bgRepeat, one copy is drawn centered horizontally; otherwise copies are tiled
        // across the view. Top-aligned images scroll one-to-one with scrollY, and the others are
        // centered and use the parallax offset bgStartY.
        if ( World.background != null )
            if ( World.bgRepeat )
            {
                if ( World.bgTopAligned )
                    painter.drawImage( World.background, GameCanvas.screenWidth >> 1, -World.scrollY + World.bgYOffset, Graphics.TOP | Graphics.HCENTER );
                else
                    painter.drawImage( World.background, GameCanvas.screenWidth >> 1, ( GameScreen.viewHeight >> 1 ) + World.bgStartY + World.bgYOffset,
                            Graphics.HCENTER | Graphics.VCENTER );
            }
            else
            {
                int drawX;
                // Steps right to the first copy that reaches the screen. For bgStartX -300 and
                // width 128, this gives -172, then -44; copies are then drawn at -44, 84, 212 and
                // so on, until the view width.
                for ( drawX = World.bgStartX; drawX + World.bgWidth < 0; drawX += World.bgWidth )
                    ;
                while ( drawX < GameScreen.viewWidth )
                {
                    if ( World.bgTopAligned )
                        painter.drawImage( World.background, drawX, -World.scrollY + World.bgYOffset, Graphics.TOP | Graphics.LEFT );
                    else
                        painter.drawImage( World.background, drawX, ( GameScreen.viewHeight >> 1 ) + World.bgStartY + World.bgYOffset, Graphics.VCENTER | Graphics.LEFT );
                    drawX += World.bgWidth;
                }
            }
    }

    static final boolean tickScriptCounter()
    {
        // Counts one step down and reports when the counter passes below 0. Starting at 2,
        // successive calls return false, false, true.
        return ( World.scriptState[1] = (short) ( World.scriptState[1] - 1 ) ) == -1;
    }

    static final void deactivateScript( final int scriptIndex )
    {
        // Keeps activeScriptCount matching the number of active rows.
        if ( World.tileMap.scripts[scriptIndex][0] > 0 )
            --activeScriptCount;
        World.tileMap.scripts[scriptIndex][0] = 0;
    }

    static final void activateScript( final int scriptIndex )
    {
        if ( scriptIndex >= 0 && tileMap != null && tileMap.scripts != null )
        {
            // An active row is not restarted, but activeScriptCount still increases.
            if ( !( null != tileMap.scripts[scriptIndex] && tileMap.scripts[scriptIndex][0] > 0 ) )
            {
                // A new run starts at word 5 with counters and flags cleared, and its first step
                // runs at once with scriptState left pointing at this row.
                World.tileMap.scripts[scriptIndex][0] = 5;
                World.tileMap.scripts[scriptIndex][2] = 0;
                World.tileMap.scripts[scriptIndex][1] = 0;
                World.tileMap.scripts[scriptIndex][3] = 0;
                World.scriptState = World.tileMap.scripts[scriptIndex];
                if ( World.scriptState != null && World.scriptState[0] > 0 )
                {
                    World.currentScript = (short) scriptIndex;
                    GameScene.runScript();
                }
            }
            ++activeScriptCount;
        }
    }

    static void loadLevel( final String levelDir, final int mapLayer, final int collisionLayer, final int objectLayer )
    {
        World.mapLoading = false;
        unloadLevel();
        if ( mapLayer != -1 )
            World.mainLayer = TileMap.load( levelDir, mapLayer );
        if ( collisionLayer != -1 )
        {
            // mapLoading is true only while the collision layer loads.
            World.mapLoading = true;
            World.tileMap = TileMap.load( levelDir, collisionLayer );
            World.mapLoading = false;
        }
        if ( objectLayer != -1 )
            overlayMap = TileMap.load( levelDir, objectLayer );
        // Layers given as -1 are skipped; each loaded layer is then sized to the current
        // GameScreen view.
        TileMap.loadImages();
        if ( collisionLayer != -1 )
        {
            World.tileMap.setViewport( GameScreen.viewWidth, GameScreen.viewHeight, 1, 1 );
        }
        if ( objectLayer != -1 )
        {
            World.overlayMap.setViewport( GameScreen.viewWidth, GameScreen.viewHeight, 1, 1 );
        }
        if ( mapLayer != -1 )
            World.mainLayer.setViewport( GameScreen.viewWidth, GameScreen.viewHeight, 1, 1 );
        // Every new level starts with the camera and the auto-scroll at 0.
        World.scrollY = World.scrollX = ( World.scrollFixed = 0 );
    }

    public static void setViewport( final int w, final int h )
    {
        World.viewWidth = w;
        World.viewHeight = h;
        halfViewWidth = World.viewWidth >> 1;
        quarterViewWidth = World.viewWidth >> 2;
        halfViewHeight = World.viewHeight >> 1;
        // tileMap must be loaded before this is called; the other two layers are optional.
        World.tileMap.setViewport( World.viewWidth, World.viewHeight, 1, 1 );
        if ( World.overlayMap != null )
        {
            World.overlayMap.setViewport( World.viewWidth, World.viewHeight, 1, 1 );
        }
        if ( World.mainLayer != null )
        {
            World.mainLayer.setViewport( World.viewWidth, World.viewHeight, 1, 1 );
        }
        World.bgBaseY = ( World.tileMap.pixelHeight - GameScreen.viewHeight ) / 2;
        updateScrollBounds();
    }

    static
    {
        World.followLocked = false;
        World.activeScriptCount = 0;
        // The tile caches are set up once, when the class is first used, before any level loads.
        TileMap.initCaches();
    }
}
