/*
 * Loads packed images and text from DataReader streams and draws sprite-sheet cells, digit runs
 * and soft-key hints through Platform's renderer, alongside small integer maths helpers. The
 * readers consume the stream strictly in order, so callers must call them in the order the
 * resource lays out its records. Every drawing helper ends in drawImageRegion, with a cell picked
 * from a sheet by integer division of the sheet's size. drawSoftKey reads the shared texts, tiles
 * and screen size kept in GameCanvas. All state is static, and the only mutable members are the
 * scratch buffer and the shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Shared readers, drawing helpers and integer maths. Binary layouts of the readers (big-endian,
 * as DataReader reads them):
 * - G record (readGlyphs): ubyte count (1..127), then count times [int length][length bytes of
 *   PNG]. The images fill count consecutive slots from the given index, and the count is stored
 *   in sizes[index].
 * - glyph table (readGlyphTable): G records back to back, one per group, until n slots are
 *   filled.
 * - string array (readStringArray): short n, then n UTF strings.
 * - array (readArray): n shorts.
 * - tile flag (readTileFlag): one int.
 */
public final class DrawUtil {

    /**
     * Scratch characters for the cheat status line, which uses at most 6 of them.
     */
    static char[] charBuffer = new char[64];

    /**
     * One unseeded generator serves every randomInRange call, so the numbers differ from run to
     * run.
     */
    private static final Random rng = new Random();

    /**
     * Entry i is atan(i / 32) in 256ths of a turn, so entry 32 is 45 degrees.
     */
    private static final byte[] atanTable = new byte[]{
            0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 25, 26, 27, 28, 29, 29, 30, 31, 31, 32};

    /**
     * No instances are made, since every member is static.
     */
    private DrawUtil() {
    }

    /**
     * A null reader (missing resource) loads nothing. With only at -1 every image of the record
     * is kept; with only at 0 or more just that image is kept, in slot index, and the size is 1.
     */
    public static void readGlyphs(DataReader in, GlyphEntry[] slots, byte[] sizes, int index, int only) {
        if (in == null) {
            return;
        }

        int count = in.readUnsignedByte();
        // With only at 2 and a record of 5 images, sizes[index] becomes 1 and slot index receives
        // the third image.
        sizes[index] = (byte) (only < 0 ? count : 1);

        // The bytes of every image are read even when only one is kept, so the reader ends just
        // past this record, where the next G record can begin.
        for (int i = 0; i < count; i++) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            if (only < 0 || i == only) {
                // With only at -1, image i goes to slot index + i, so slots must have room for
                // index + count entries.
                slots[only < 0 ? index + i : index] = Platform.createImage(png, 0, png.length);
            }
        }
    }

    /**
     * Reads groups as the font loader does: each G record steps on by its count, at least 1.
     */
    public static void readGlyphTable(DataReader in, GlyphEntry[] slots, byte[] sizes, int n) {
        // The step comes from sizes[i] as readGlyphs has just written it, so a record of 3 at slot
        // 4 moves i to 7. The Math.max keeps a count of 0 from leaving i in place and reading
        // forever.
        for (int i = 0; i < n; i += Math.max(1, sizes[i])) {
            readGlyphs(in, slots, sizes, i, -1);
        }
    }

    public static String[] readStringArray(DataReader in) {
        // The count is a signed short, so one array holds at most 32767 strings.
        String[] strings = new String[in.readShort()];

        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readString();
        }

        return strings;
    }

    /**
     * Fills array[offset] through array[offset + n - 1], and that range must fit inside the array.
     */
    public static void readArray(DataReader in, short[] array, int offset, int n) {
        for (int i = 0; i < n; i++) {
            array[offset + i] = in.readShort();
        }
    }

    public static int readTileFlag(DataReader in) {
        return in.readInt();
    }

    public static String intToString(int value, int radix) {
        return Integer.toString(value, radix);
    }

    public static void fill(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * Both bounds are included: randomInRange(143, 147) gives one of 143..147.
     */
    public static int randomInRange(int min, int max) {
        // max must be at least min, because an empty range gives nextInt a bound of 0 or less,
        // which Random rejects with an exception.
        return min + rng.nextInt(max - min + 1);
    }

    /**
     * The lower bound wins when max is below min, so a map smaller than the view scrolls to 0.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The angle of (x, y) from the positive x axis towards positive y, in 256ths of a turn
     * (0..255). For example, (0, 1) gives 64 and (-1, 0) gives 128. (0, 0) gives 0.
     */
    public static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }

        int ax = Math.abs(x);
        int ay = Math.abs(y);
        // Folding into the first octant keeps the table index (the smaller component * 32 / the
        // larger) within 0..32. Above 45 degrees the angle is mirrored about the diagonal as 64
        // minus the table value. For x 3, y 1 the index is 32 / 3 = 10, giving table value 12; for
        // x 1, y 3 the angle is 64 - 12 = 52.
        int angle = ay <= ax ? atanTable[(ay << 5) / ax] : 64 - atanTable[(ax << 5) / ay];
        // The left half mirrors about the y axis, so x -3, y 1 gives 128 - 12 = 116.
        if (x < 0) {
            angle = 128 - angle;
        }
        // Negative y mirrors about the x axis, so x -3, y -1 gives 256 - 116 = 140.
        if (y < 0) {
            angle = 256 - angle;
        }

        // Only 256 needs the mask: x 100, y -1 has index 32 / 100 = 0, so angle 0 becomes 256 and
        // wraps back to 0.
        return angle & 255;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Points 3 and 4 apart give 5, and points 1 and 1 apart give sqrt(2) rounded down to 1.
        return sqrt(dx * dx + dy * dy);
    }

    /**
     * The integer square root, rounded down.
     */
    public static int sqrt(int n) {
        // A perfect square comes out exact, so sqrt(25) is 5, and the cast drops any fraction, so
        // sqrt(24) is 4.
        return (int) Math.sqrt(n);
    }

    public static void drawRegion(GlyphEntry image, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
        // Transform 0 draws the region untransformed, and the anchor decides which point of the
        // region lands on (x, y).
        Platform.getRenderer().drawImageRegion(image, srcX, srcY, w, h, 0, x, y, anchor);
    }

    /**
     * The sheet is cut into columns x rows equal cells, numbered along the rows. The cell's top
     * left corner goes to (x, y).
     */
    public static void drawFrame(GlyphEntry sheet, int x, int y, int columns, int rows, int frame, int transform) {
        // Integer division sets the cell size, so leftover pixels at the right or bottom edge are
        // never drawn; a 60 x 20 sheet cut into 6 columns gives 10 x 20 cells.
        int w = sheet.image.getWidth() / columns;
        int h = sheet.image.getHeight() / rows;
        // Frame 4 of that sheet starts at source x 4 % 6 * 10 = 40 and source y 4 / 6 * 20 = 0.
        Platform.getRenderer().drawImageRegion(sheet, frame % columns * w, frame / columns * h, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the last count decimal digits of value from a sheet of the ten digits 0..9 in one
     * row, spacing extra pixels apart. The first digit starts at x, or the last one ends at x
     * when rightAligned is set.
     */
    public static void drawNumber(GlyphEntry digits, int value, int count, int x, int y, int spacing, boolean rightAligned) {
        // One digit cell is a tenth of the sheet width, so an 80 px sheet with spacing 1 gives a
        // step of 9.
        int step = digits.image.getWidth() / 10 + spacing;
        if (rightAligned) {
            // The run is count steps wide, minus the spacing after the last digit. Count 3,
            // right-aligned at x 100, starts at 100 - 26 = 74, and its last digit covers 92..99.
            x -= count * step - spacing;
        }

        // Digits are taken from the units up and placed from the rightmost slot leftwards, so 1234
        // with count 3 shows 234 and 7 shows 007.
        for (int i = count - 1; i >= 0; i--) {
            drawFrame(digits, x + i * step, y, 10, 1, value % 10, 0);
            value /= 10;
        }
    }

    /**
     * The frame of soft-key sheet tiles[3] that stands for a soft-key text id, or -1 when the id
     * is shown as text. Frame 0 is OK (also the dialogue's next key) and frame 1 the in-game
     * pause key, which no text id uses.
     */
    public static int getIconFrame(int textId) {
        switch (textId) {
            case 59:
                return 0;
            case 58:
                return 2;
            case 60:
                return 3;
            case 61:
                return 4;
            case 62:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Draws the left and right soft-key hints at the screen's bottom corners (ListMenu's hints
     * too): an icon frame where the id has one, else the text. An id of -1 draws nothing on that
     * side.
     */
    public static void drawSoftKey(int leftId, int rightId) {
        // The left label is anchored BOTTOM | LEFT (36), 4 px in from the edge and 2 px above the
        // bottom. An icon sits flush in the corner, since its y is the screen height minus the
        // sheet height.
        if (leftId != -1) {
            int frame = getIconFrame(leftId);
            if (frame == -1) {
                // When an id has no icon frame, it is used as an index into the text table and
                // drawn as a label instead.
                BitmapFont.drawString(2, GameCanvas.texts[leftId], 4, GameCanvas.screenHeight - 2, 36);
            } else if (GameCanvas.tiles[3] != null) {
                // Tile sheet 3 holds 6 icon frames in one row, so one frame is a sixth of
                // the sheet width.
                drawFrame(GameCanvas.tiles[3], 0, GameCanvas.screenHeight - GameCanvas.getTileHeight(3), 6, 1, frame, 0);
            }
        }

        if (rightId != -1) {
            int frame = getIconFrame(rightId);
            if (frame == -1) {
                // 40 is BOTTOM | RIGHT, so the right label ends 4 px from the right edge.
                BitmapFont.drawString(2, GameCanvas.texts[rightId], GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 2, 40);
            } else if (GameCanvas.tiles[3] != null) {
                // The icon's x is the screen width minus one frame width (a sixth of sheet 3),
                // which puts its right edge on the screen edge.
                drawFrame(GameCanvas.tiles[3], GameCanvas.screenWidth - GameCanvas.getTileWidth(3) / 6, GameCanvas.screenHeight - GameCanvas.getTileHeight(3), 6, 1, frame, 0);
            }
        }
    }
}
