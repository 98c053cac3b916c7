/*
 * Loads one level layer from a resource stream and then draws it and answers tile queries. The
 * stream supplies a tile grid with per-tile flags, rectangular objects, a waypoint graph,
 * entities, placed background images, filled rectangles and scripts. A static cache of 17 image
 * slots is shared by all maps. load and readPlacedImages raise use counts, loadImages frees unused
 * slots and loads the ones that are needed, and clearCache resets everything. The expected order
 * is initCaches, load, loadImages, then setViewport, which takes tileSheet from the cache, and
 * only then drawMap. flagsAt, scanTiles and sampleTile turn pixel or cell positions into masked
 * tile flags.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {

    private int[] tileFlags;
    private byte[] tileIndices;
    private short[] tileRects;
    short[] linkList;
    short[] waypointX;
    short[] waypointY;
    private short[] waypointFlags;
    short[] linkStart;
    short[] linkCount;
    /**
     * Each row keeps four leading slots that the loader leaves at zero, followed by the shorts
     * read from the stream.
     */
    public short[][] scripts;
    public GlyphEntry tileSheet;
    private int sheetIndex;
    public int tileSize;
    private int columns;
    private int columnsPx;
    private int rows;
    private int rowsPx;
    private int tilesPerRow;
    private int viewX;
    private int viewY;
    private int cellX;
    private int cellY;
    private int drawnX;
    private int drawnY;
    private int viewCols;
    private int viewRows;
    public int pixelWidth;
    public int pixelHeight;
    private int[][] fillRects;
    private short[][] placedImages;
    MovingEntity[] entities;
    public int startScript = -1;
    /**
     * Cell coordinates of the last scanTiles hit, or -1 when there was none. They are static, so
     * every map shares and overwrites them.
     */
    public static int hitX;
    public static int hitY;
    /**
     * Five ints per object: x, y, width, height and flags. Bit 0 of flags set means the object is
     * disabled and findObjectAt skips it.
     */
    int[] objects;

    public static TileMap load(String levelDir, int layer) {
        TileMap map = new TileMap();
        int cacheSlot = -1;
        // The resource name is levelDir with the layer number appended, so "/l" and layer 2 give
        // "/l2".
        DataReader r = Platform.openResourceStream(levelDir + layer);
        if (r != null) {
            // A lead byte of -1 means the stream carries no tile grid. Any other value is also the
            // cache slot whose use count is raised once loading has finished.
            byte leadByte = r.readByte();
            // These reads follow the stream layout in order, so none of them can be moved or
            // skipped.
            map.readHeader(r, leadByte == -1);
            map.readObjects(r);
            map.readTileSet(r);
            map.entities = new MovingEntity[r.readUnsignedShort()];
            EntityManager.readEntities(r, map.entities);
            map.readPlacedImages(r);
            map.readFillRects(r);
            map.readScripts(r);
            if (r != null) {
                r.close();
            }
            cacheSlot = leadByte;
        }
        if (cacheSlot >= 0) {
            bumpCache(cacheSlot);
        }
        return map;
    }
    /**
     * useCounts counts how many loaded maps reference each slot, and imageCache holds the image
     * for that slot.
     */
    private static int[] useCounts;
    private static GlyphEntry[] imageCache;

    public static void initCaches() {
        // 17 slots: loadImages fills slots 0 to 4 from "/ts" resources and slots 5 to 16 from
        // "/bg" resources.
        imageCache = new GlyphEntry[17];
        useCounts = new int[imageCache.length];
    }

    private static void bumpCache(int slot) {
        useCounts[slot]++;
    }

    private void readObjects(DataReader r) {
        startScript = r.readShort();
        int count = r.readUnsignedShort();
        objects = new int[count * 5];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            int x = r.readUnsignedShort();
            int y = r.readUnsignedShort();
            int width = r.readUnsignedByte();
            int height = r.readUnsignedByte();
            int flags = r.readInt();
            objects[pos++] = x;
            objects[pos++] = y;
            objects[pos++] = width;
            objects[pos++] = height;
            objects[pos++] = flags;
        }
    }

    private void readHeader(DataReader r, boolean externalIndices) {
        // Selects which imageCache slot setViewport uses as the tile sheet.
        sheetIndex = r.readByte();
        tileSize = r.readByte();
        columns = r.readShort();
        rows = r.readShort();
        if (!externalIndices) {
            // One byte per cell in row-major order: cell (col, row) is at col + row * columns.
            tileIndices = new byte[columns * rows];
            r.readFully(tileIndices);
        }
        // The count byte is read unsigned plus one, so there are 1 to 256 entries. Entry 0 is
        // never read and stays 0, so tile id 0 has no flags and drawMap skips it as empty.
        int count = (r.readByte() & 255) + 1;
        tileFlags = new int[count];
        for (int i = 1; i < count; i++) {
            tileFlags[i] = DrawUtil.readTileFlag(r);
        }
        // For example, 40 columns of 16-pixel tiles give a map 640 pixels wide.
        columnsPx = columns * tileSize;
        rowsPx = rows * tileSize;
    }

    public static void clearCache() {
        int len = useCounts.length;
        for (int i = 0; i < len; i++) {
            useCounts[i] = 0;
            imageCache[i] = null;
        }
    }

    private void readTileSet(DataReader r) {
        int rectCount = r.readUnsignedShort();
        tileRects = new short[rectCount * 4];
        int pos = 0;
        for (int i = 0; i < rectCount; i++) {
            // Stored as four consecutive shorts per rectangle. Values above 32767 read back
            // negative from the short array.
            int r2 = r.readUnsignedShort();
            int r3 = r.readUnsignedShort();
            int r4 = r.readUnsignedShort();
            int r5 = r.readUnsignedShort();
            tileRects[pos++] = (short) r2;
            tileRects[pos++] = (short) r3;
            tileRects[pos++] = (short) r4;
            tileRects[pos++] = (short) r5;
        }
        int waypointCount = r.readUnsignedShort();
        // With zero waypoints none of the waypoint arrays are allocated, and all of them stay
        // null.
        if (waypointCount != 0) {
            int listLen = r.readUnsignedShort();
            linkList = new short[listLen];
            int idx = 0;
            waypointX = new short[waypointCount];
            waypointY = new short[waypointCount];
            waypointFlags = new short[waypointCount];
            linkStart = new short[waypointCount];
            this.linkCount = new short[waypointCount];
            for (int i = 0; i < waypointCount; i++) {
                // packed: 12 bits x, 12 bits y, top byte flags (upper two bits give the link count mode)
                int packed = r.readInt();
                // The 12-bit field is doubled here and doubled again when stored below. A field
                // value of 10 ends up as 40 in waypointX.
                int srcX = (packed & 4095) << 1;
                int srcY = ((packed >>> 12) & 4095) << 1;
                // flags keeps the whole top byte, including the two mode bits.
                int flags = packed >>> 24;
                int count = 0;
                // Modes 0 to 2 are the link count itself. Mode 3 reads the count from one extra
                // byte.
                switch ((flags >>> 6) & 3) {
                    case 0:
                        count = 0;
                        break;
                    case 1:
                        count = 1;
                        break;
                    case 2:
                        count = 2;
                        break;
                    case 3:
                        count = r.readUnsignedByte();
                        break;
                }
                waypointX[i] = (short) (srcX << 1);
                waypointY[i] = (short) (srcY << 1);
                // linkStart and linkCount index into linkList. listLen must be at least the
                // sum of all link counts.
                linkStart[i] = (short) idx;
                waypointFlags[i] = (short) flags;
                this.linkCount[i] = (short) count;
                for (int f = 0; f < count; f++) {
                    // Link entries are read as signed shorts.
                    linkList[idx++] = r.readShort();
                }
            }
        }
    }

    public static void loadImages() {
        int nCached = useCounts.length;
        // The first pass drops images that no loaded map uses. The second pass loads only used
        // slots that are still empty, so images already in the cache are kept.
        for (int i = 0; i < nCached; i++) {
            if (useCounts[i] == 0) {
                if (imageCache[i] != null) {
                    imageCache[i] = null;
                }
            }
        }
        for (int i = 0; i < nCached; i++) {
            if (useCounts[i] <= 0 || imageCache[i] != null) {
                continue;
            }
            String resourceName;
            // For example, slot 7 loads "/bg2" and slot 3 loads "/ts3".
            if (i >= 5) {
                resourceName = "/bg" + (i - 5);
            } else {
                resourceName = "/ts" + i;
            }
            imageCache[i] = Platform.loadImage(resourceName);
        }
    }

    /**
     * Each image is a background index plus signed x and y. The index selects cache slot 5+index,
     * so it must be below 12.
     */
    private void readPlacedImages(DataReader r) {
        int n = r.readUnsignedShort();
        placedImages = new short[n][3];
        for (int i = 0; i < n; i++) {
            placedImages[i][0] = (short) r.readUnsignedByte();
            placedImages[i][1] = r.readShort();
            placedImages[i][2] = r.readShort();
            bumpCache(5 + placedImages[i][0]);
        }
    }

    /**
     * Each rectangle is x, y, width and height, then an int that drawMap uses as the fill colour.
     */
    private void readFillRects(DataReader r) {
        int n = r.readUnsignedShort();
        fillRects = new int[n][5];
        for (int i = 0; i < n; i++) {
            fillRects[i][0] = r.readShort();
            fillRects[i][1] = r.readShort();
            fillRects[i][2] = r.readShort();
            fillRects[i][3] = r.readShort();
            fillRects[i][4] = r.readInt();
        }
    }

    private void readScripts(DataReader r) {
        short count = r.readShort();
        // A negative script count is treated as zero scripts.
        if (count < 0) {
            count = 0;
        }
        scripts = new short[count][];
        for (int i = 0; i < scripts.length; i++) {
            // The stored length is halved and four is added. A length of 10 gives a row of 9, with
            // 5 shorts read into positions 4 to 8.
            short[] row = new short[(r.readShort() / 2) + 4];
            for (int j = 4; j < row.length; j++) {
                row[j] = r.readShort();
            }
            scripts[i] = row;
        }
        // Sound data follows the scripts directly, so this read must come last.
        SoundManager.load(r);
    }

    /**
     * A linear scan that returns the index of the first enabled object containing the point, or -1
     * if none does. Bounds are half-open: an object at x 10 with width 5 covers x 10 to 14.
     */
    public final int findObjectAt(int x, int y) {
        int result;
        if (objects == null) {
            return -1;
        }
        int count = objects.length / 5;
        int index = 0;
        while (true) {
            if (index >= count) {
                result = -1;
                break;
            }
            int rowBase = index * 5;
            int objX = objects[rowBase];
            int objY = objects[rowBase + 1];
            int w = objects[rowBase + 2];
            int h = objects[rowBase + 3];
            if (x >= objX && x < objX + w && y >= objY &&
                    y < objY + h &&
                    ((objects == null || index * 5 + 4 >= objects.length)
                            ? false
                            : ((objects[index * 5 + 4] & 1) == 0))) {

                result = index;
                break;
            }
            index++;
        }
        return result;
    }

    public final int flagsAt(int worldX, int worldY, int mask) {
        // Points outside the map report no flags.
        if (worldX < 0 || worldX >= pixelWidth || worldY < 0 || worldY >= pixelHeight) {
            return 0;
        }
        int col = Math.max(0, Math.min(worldX, pixelWidth - 1)) / tileSize;
        int row = Math.max(0, Math.min(worldY, pixelHeight - 1)) / tileSize;
        // For example, worldX 35 with 16-pixel tiles gives column 2. The modulo keeps the column
        // and row inside the grid.
        int cellIdx = (col % columns) + ((row % rows) * columns);
        int tileId = tileIndices[cellIdx] & 255;
        return tileFlags[tileId] & mask;
    }

    /**
     * Returns -1 if the rectangle reaches outside the map and 0 if there is no grid or no cell
     * matches. Otherwise it returns the masked flags of the first matching cell and records that
     * cell in hitX and hitY. forward scans rows from top-left; otherwise the scan runs from
     * bottom-right.
     */
    public final int scanTiles(int x1, int y1, int x2, int y2, boolean forward, int mask) {
        hitX = -1;
        hitY = -1;
        if (x1 < 0 || x2 >= pixelWidth || y1 < 0 || y2 >= pixelHeight) {
            return -1;
        }
        if (tileIndices == null) {
            return 0;
        }
        int cx1 = Math.max(x1, 0) / tileSize;
        int cx2 = Math.min(x2, pixelWidth - 1) / tileSize;
        int cy1 = Math.max(y1, 0) / tileSize;
        int cy2 = Math.min(y2, pixelHeight - 1) / tileSize;
        int y;
        int x;
        if (forward) {
            for (y = cy1; y <= cy2; y++) {
                for (x = cx1; x <= cx2; x++) {
                    int cellIdx = (x % columns) + ((y % rows) * columns);
                    int tileId = tileIndices[cellIdx] & 255;
                    if ((tileFlags[tileId] & mask) != 0) {
                        hitX = x;
                        hitY = y;
                        return tileFlags[tileId] & mask;
                    }
                }
            }
        } else {
            for (y = cy2; y >= cy1; y--) {
                for (x = cx2; x >= cx1; x--) {
                    int cellIdx = (x % columns) + ((y % rows) * columns);
                    int tileId = tileIndices[cellIdx] & 255;
                    if ((tileFlags[tileId] & mask) != 0) {
                        hitX = x;
                        hitY = y;
                        return tileFlags[tileId] & mask;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Drawing order is filled rectangles, then placed images, then tiles on top.
     */
    public final void drawMap(int localScrollX, int localScrollY) {
        Painter g = Platform.getRenderer();
        if (fillRects != null) {
            for (int i = 0; i < fillRects.length; i++) {
                g.setColor(fillRects[i][4]);
                // Each fill is clipped to its own rectangle. The clip is reset to the GameScreen
                // view after the loop.
                g.setClip(
                        fillRects[i][0] - localScrollX,
                        fillRects[i][1] - localScrollY,
                        fillRects[i][2],
                        fillRects[i][3]);
                g.fillRect(
                        fillRects[i][0] - localScrollX,
                        fillRects[i][1] - localScrollY,
                        fillRects[i][2],
                        fillRects[i][3]);
            }
            g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        }
        if (placedImages != null) {
            for (int i = 0; i < placedImages.length; i++) {
                int slot = 5 + placedImages[i][0];
                // Placed images whose cache slot has not been loaded are skipped.
                if (imageCache[slot] != null) {
                    g.drawImage(imageCache[slot],
                            placedImages[i][1] - localScrollX,
                            placedImages[i][2] - localScrollY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (tileIndices != null) {
            // cellX and cellY are the top-left visible cell, and pixelOffset is the remainder
            // inside that tile. Scroll 37 with 16-pixel tiles gives cell 2 and offset 5, so the
            // translation draws cell 2 at -5.
            cellX = localScrollX / tileSize;
            cellY = localScrollY / tileSize;
            int endCellX = cellX + viewCols;
            int endCellY = cellY + viewRows;
            drawnX = 0;
            drawnY = 0;
            int pixelOffsetX = localScrollX - cellX * tileSize;
            int pixelOffsetY = localScrollY - cellY * tileSize;
            g.translate(-pixelOffsetX, -pixelOffsetY);
            g.setClip(0, 0, pixelWidth, pixelHeight);
            for (int x = cellX; x < endCellX; x++) {
                for (int y = cellY; y < endCellY; y++) {
                    int cellIdx = (x % columns) + ((y % rows) * columns);
                    int tileId = tileIndices[cellIdx] & 255;
                    if (tileId != 0) {
                        // x - cellX is already between 0 and viewCols - 1, so the modulo leaves it
                        // unchanged and dx is just (x - cellX) * tileSize.
                        int dx = ((x - cellX + viewCols) % viewCols) * tileSize;
                        int dy = ((y - cellY + viewRows) % viewRows) * tileSize;
                        int flags = tileFlags[tileId];
                        // The low 14 bits select the tile in the sheet. Index 13 with 8 tiles per
                        // row and 16-pixel tiles gives the source rectangle at (80, 16).
                        int tileIndex = flags & 16383;
                        int rectX = (tileIndex % tilesPerRow) * tileSize;
                        int rectY = (tileIndex / tilesPerRow) * tileSize;
                        // the two top bits of the low 16 select the sprite transform
                        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                        // Bits 11 give TRANS_ROT180, 10 gives TRANS_MIRROR_ROT180, 01 gives
                        // TRANS_MIRROR and 00 leaves TRANS_NONE.
                        switch (flags & 49152) {
                            case 49152:
                                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                                break;
                            case 32768:
                                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                                break;
                            case 16384:
                                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                                break;
                        }
                        g.drawImageRegion(tileSheet, rectX, rectY,
                                tileSize, tileSize, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Undoes the sub-tile shift, so later drawing uses the unshifted origin.
            g.translate(pixelOffsetX, pixelOffsetY);
        }
    }

    /**
     * Must run after loadImages so the tile sheet is in the cache. It also sets the map's pixel
     * size, which flagsAt and scanTiles use for bounds.
     */
    public final void setViewport(int screenWidth, int screenHeight, int extraCols, int extraRows) {
        tileSheet = imageCache[sheetIndex];
        viewX = screenWidth;
        viewY = screenHeight;
        pixelWidth = columnsPx;
        pixelHeight = rowsPx;
        cellX = -1073741824;
        // One extra column covers a partially visible tile at the left edge, and one more is added
        // when the width is not a tile multiple. A width of 176 with 16-pixel tiles gives 12
        // columns; a width of 180 gives 13.
        viewCols = (screenWidth / tileSize) + 1 + (screenWidth % tileSize == 0 ? 0 : 1);
        viewRows = (screenHeight / tileSize) + 1 + (screenHeight % tileSize == 0 ? 0 : 1);
        if (tileSheet != null) {
            // tilesPerRow is how many tiles fit across the sheet, and drawMap uses it to find each
            // tile's source rectangle.
            tilesPerRow = tileSheet.image.getWidth() / tileSize;
        }
    }

    public final void setObjectEnabled(int objIdx, boolean enabled) {
        // Index -1 and indices beyond the object list are ignored.
        if (objects == null || objIdx == -1 || objIdx * 5 + 4 >= objects.length) {
            return;
        }
        if (enabled) {
            // Enabling clears bit 0 so findObjectAt can match the object again; disabling sets it.
            objects[objIdx * 5 + 4] &= -2;
        } else {
            objects[objIdx * 5 + 4] |= 1;
        }
    }

    /**
     * Works in cell coordinates with no bounds check. The modulo wraps columns and rows that are
     * beyond the grid size.
     */
    public final int sampleTile(int column, int row, int mask) {
        int cellIdx = (column % columns) + ((row % rows) * columns);
        int tileId = tileIndices[cellIdx] & 255;
        return tileFlags[tileId] & mask;
    }
}
