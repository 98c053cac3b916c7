/*
 * Measures and draws text with per-font bitmap glyph sheets, and splits text into lines by width.
 * loadFont first calls selectLanguage to set the letter code point ranges, then fills the static
 * per-font tables that the measuring and drawing methods read, so it must run before them. A
 * character is mapped to a glyph record by upper-casing where the font or range requires it,
 * replacing it through the substitution strings, then placing it in the upper-case, lower-case or
 * extra block of records. getCharWidth and drawString each repeat this mapping, and drawString
 * also draws overlay glyphs taken from the last ten records. wrapText measures with the platform
 * font instead of these tables.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private static int fontCount;
    public static String fontPath;
    /**
     * Number of consecutive font entries that share one set of metrics; loadFont uses each value
     * as its loop step.
     */
    private static byte[] groupSizes;
    private static GlyphEntry[] glyphEntries;
    /**
     * Per font, the characters outside the letter ranges, in the same order as their records after
     * the letter blocks.
     */
    private static String[] glyphCharSets;
    private static boolean[] upperCaseFlags;
    /**
     * Per font, packed 5-byte glyph records; entries of one group share the same array.
     */
    private static byte[][] glyphData;
    /**
     * substitutionFrom, substitutionTo and substitutionFlags are parallel by index: a character
     * found at index j is replaced by the character at j and gets overlay flag j.
     */
    private static String substitutionFrom;
    private static byte[] substitutionFlags;
    private static boolean[] boolFlags;
    private static String substitutionTo;
    private static byte[] extraCounts;
    private static byte[] lineHeights;
    /**
     * Horizontal shift added to every overlay's position.
     */
    private static byte[] accentOffsets;
    private static byte[] lowerBaseOffsets;
    private static byte[] upperBaseOffsets;
    private static byte[] wordSpacing;
    private static byte[] letterSpacing;
    /**
     * Defaults until selectLanguage replaces them; all mapping code reads these four bounds.
     */
    private static int upperStart = 'A';
    private static int upperEnd = 'Z';
    private static int lowerStart = 'a';
    private static int lowerEnd = 'z';
    /**
     * Each count is end minus start, one less than the number of letters, so 'Z' - 'A' gives 25.
     */
    private static int upperCount = upperEnd - upperStart;
    private static int lowerCount = lowerEnd - lowerStart;
    private static int letterCount = upperCount + lowerCount;
    /**
     * Scratch buffer for drawString; it is shared by all calls and only ever grows.
     */
    private static char[] charBuffer = new char[64];

    /**
     * Shifts a character by the distance between the two range starts, so with default ranges 'b'
     * (98) becomes 98 + 65 - 97 = 66, 'B'. Upper-range characters come back unchanged, and one
     * further code point has its own fixed result.
     */
    private static char toUpper(char c) {
        return c >= upperStart && c <= upperEnd ? c : (char) (c == 962 ? 931 : c + upperStart - lowerStart);
    }

    /**
     * Holds whichever of property 1 (record 0's height plus its vertical offset) or property 4
     * loadFont read last for this font.
     */
    public static int getLineHeight(int font) {
        return lineHeights[font];
    }

    /**
     * Returns the glyph width plus the letter spacing, or -1 when no fonts are loaded or font is
     * past the last one. With default ranges in a mixed-case font, 'c' maps to record 1 + 25 + 2 =
     * 28, whose width is byte 28 * 5 + 2 = 142.
     */
    public static int getCharWidth(int font, char c) {
        int width;
        if (glyphData == null || font >= glyphData.length) {
            width = -1;
        } else {
            int record = 0;
            boolean upperOnly = upperCaseFlags[font];
            boolean isUpper = c >= upperStart && c <= upperEnd;
            // Upper-only fonts never treat a character as lower-case here, so their lower-case
            // letters also pass through the substitution lookup.
            boolean isLower = !isUpper && !upperOnly ? c >= lowerStart && c <= lowerEnd : false;
            if (!isUpper && !isLower) {
                int count = substitutionFrom.length();
                for (int i = 0; i < count; ++i) {
                    if (substitutionFrom.charAt(i) != c) continue;
                    c = substitutionTo.charAt(i);
                    break;
                }
            }
            // With non-default ranges the ASCII letters a to z are shifted as well: for "ru", 'q'
            // (113) becomes 113 + 1040 - 1072 = 81, 'Q', which then falls through to the charset
            // lookup.
            if (upperOnly && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd || lowerStart != 97 && c >= 'a' && c <= 'z')) {
                c = BitmapFont.toUpper(c);
            } else if (lowerStart != 97 && c >= 'a' && c <= 'z') {
                c = BitmapFont.toUpper(c);
            }
            if (c >= upperStart && c <= upperEnd) {
                record = c - upperStart;
            } else if (c >= lowerStart && c <= lowerEnd) {
                // The added 1 makes up for upperCount being one less than the letter count, so
                // with default ranges 'a' follows 'Z' (record 25) at record 26.
                record = 1 + upperCount + (c - lowerStart);
                if (upperOnly) {
                    record -= 1 + upperCount;
                }
            } else {
                // Spaces and no-break spaces use no record and measure as word spacing plus letter
                // spacing.
                if (c == ' ' || c == '\u00a0') {
                    return wordSpacing[font] + letterSpacing[font];
                }
                int count = glyphCharSets[font].length();
                for (int k = 0; k < count; ++k) {
                    if (glyphCharSets[font].charAt(k) == c) {
                        if (upperOnly) {
                            // In upper-only fonts the extras follow the upper block directly: k +
                            // letterCount - lowerCount + 1 equals k + upperCount + 1, so 26 + k
                            // with default ranges. Mixed-case fonts start them at letterCount + 2,
                            // record 52.
                            record = k + letterCount - lowerCount + 1;
                            break;
                        }
                        record = k + letterCount + 2;
                        break;
                    }
                }
            }
            // A character found nowhere keeps record at 0 and measures as record 0.
            width = glyphData[font][record * 5 + 2] + letterSpacing[font];
        }
        return width;
    }

    /**
     * Each character width already includes one letter spacing, so one is subtracted to drop the
     * trailing gap. An empty string therefore gives minus the letter spacing.
     */
    public static int getStringWidth(int font, String text) {
        int width;
        if (glyphData == null || font >= glyphData.length) {
            width = -1;
        } else {
            int total = 0;
            int length = text.length();
            for (int i = 0; i < length; ++i) {
                total += BitmapFont.getCharWidth(font, text.charAt(i));
            }
            width = total - letterSpacing[font];
        }
        return width;
    }

    /**
     * Sums the first count characters from index 0 and, unlike getStringWidth, keeps the trailing
     * letter spacing.
     */
    private static int measureChars(int font, char[] chars, int start, int count) {
        int width;
        int total;
        if (0 > chars.length) {
            width = 0;
        } else {
            total = 0;
            for (int i = 0; i < count; ++i) {
                total += BitmapFont.getCharWidth(font, chars[i]);
            }
            width = total;
        }
        return width;
    }

    /**
     * Draws text at (x, y) from the pen's top-left when no anchor bit below is set, advancing by
     * each glyph width plus letter spacing. Nothing is drawn when no fonts are loaded or font is
     * out of range.
     */
    public static void drawString(int font, String text, int x, int y, int anchor) {
        int extrasStart;
        int letterGap;
        GlyphEntry image;
        int record;
        char[] chars;
        int spaceWidth;
        int recordCount;
        boolean upperOnly;
        int upperBase;
        int lowerBase;
        int accentShift;
        int penY;
        int penX;
        int length = text.length();
        if (charBuffer.length < length) {
            charBuffer = new char[length];
        }
        text.getChars(0, length, charBuffer, 0);
        chars = charBuffer;
        penY = y;
        penX = x;
        Painter painter = Platform.getRenderer();
        if (glyphData == null || font >= glyphData.length) {
            return;
        }
        image = glyphEntries[font];
        accentShift = accentOffsets[font];
        lowerBase = lowerBaseOffsets[font];
        upperBase = upperBaseOffsets[font];
        upperOnly = upperCaseFlags[font];
        recordCount = glyphData[font].length / 5;
        // Bit 8 is Graphics.RIGHT and bit 1 is Graphics.HCENTER. measureChars keeps the trailing
        // letter spacing, so right-aligned text ends one letter gap short of x.
        if ((anchor & 8) != 0) {
            penX = x - BitmapFont.measureChars(font, chars, 0, length);
        } else if ((anchor & 1) != 0) {
            penX = x - (BitmapFont.measureChars(font, chars, 0, length) >> 1);
        }
        // Bit 0x20 is Graphics.BOTTOM, 2 is Graphics.VCENTER and 0x10 is Graphics.TOP. The last
        // two also add the last record's height plus the upper base offset.
        if ((anchor & 0x20) != 0) {
            penY = y - lineHeights[font];
        } else if ((anchor & 2) != 0) {
            // This reads byte 3, the height, of the last glyph record.
            penY = y - (lineHeights[font] >> 1) + (glyphData[font][5 * (recordCount - 1) + 3] + upperBase);
        } else if ((anchor & 0x10) != 0) {
            penY = y + (glyphData[font][5 * (recordCount - 1) + 3] + upperBase);
        }
        spaceWidth = wordSpacing[font];
        record = 0;
        letterGap = letterSpacing[font];
        // First charset record, matching the offsets in getCharWidth: letterCount + 2 for
        // mixed-case fonts and lowerCount + 1 for upper-only fonts, so 52 and 26 with default
        // ranges.
        extrasStart = 2 + letterCount;
        if (upperOnly) {
            extrasStart = 1 + lowerCount;
        }
        for (int i = 0; i < length; ++i) {
            char ch = chars[i];
            // Unlike getCharWidth, upper-casing happens here before the substitution lookup, and
            // the replacement is upper-cased again in upper-only fonts.
            if (upperOnly && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || lowerStart != 97 && ch >= 'a' && ch <= 'z')) {
                ch = BitmapFont.toUpper(ch);
            } else if (lowerStart != 97 && ch >= 'a' && ch <= 'z') {
                ch = BitmapFont.toUpper(ch);
            }
            int accent = 0;
            boolean isUpper = ch >= upperStart && ch <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !upperOnly) {
                isLower = ch >= lowerStart && ch <= lowerEnd;
            }
            if (!isUpper && !isLower) {
                int count = substitutionFrom.length();
                for (int j = 0; j < count; ++j) {
                    if (substitutionFrom.charAt(j) != ch) continue;
                    char replacement = substitutionTo.charAt(j);
                    // The flag at the same index picks the overlay drawn over the replacement, and
                    // 0 means none.
                    accent = substitutionFlags[j];
                    if (upperOnly) {
                        replacement = BitmapFont.toUpper(replacement);
                    }
                    ch = replacement;
                    break;
                }
                // The class is worked out again because the replacement may be a letter when the
                // original was not.
                isUpper = ch >= upperStart && ch <= upperEnd;
                isLower = false;
                if (!isUpper && !upperOnly) {
                    isLower = ch >= lowerStart && ch <= lowerEnd;
                }
            }
            if (isUpper) {
                record = ch - upperStart;
            } else if (isLower) {
                record = 1 + upperCount + (ch - lowerStart);
                // A plain lower-case i with no flag gets flag 10. The overlay step decrements it
                // to 9, which selects record recordCount - 1, the last one.
                if (ch == 105 && accent == 0) {
                    accent = 10;
                }
            } else {
                // Spaces only advance the pen and never touch record.
                if (ch == 32 || ch == 160) {
                    penX += spaceWidth + letterGap;
                    continue;
                }
                int count = glyphCharSets[font].length();
                char paired = ch;
                // In upper-only fonts a few lower-case code points also match the charset entry of
                // their paired code point.
                if (upperOnly) {
                    if (ch == 231) {
                        paired = 199;
                    } else if (ch == 261) {
                        paired = 260;
                    } else if (ch == 281) {
                        paired = 280;
                    } else if (ch == 322) {
                        paired = 321;
                    }
                }
                for (int j = 0; j < count; ++j) {
                    char entry;
                    if (!((entry = glyphCharSets[font].charAt(j)) == ch || upperOnly && entry == paired)) continue;
                    // record is not reset per character, so a character that matches no letter
                    // range and no charset entry draws the previous character's record, or record 0
                    // if it comes first.
                    record = j + extrasStart;
                    break;
                }
            }
            // each glyph record is 5 bytes: x, y, width, height, vertical offset
            int offset = record * 5;
            // Source x and y are masked to 0..255, while width, height and vertical offset are
            // read as signed bytes.
            int srcX = glyphData[font][offset] & 0xFF;
            int srcY = glyphData[font][offset + 1] & 0xFF;
            int width = glyphData[font][offset + 2];
            int height = glyphData[font][offset + 3];
            int offsetY = glyphData[font][offset + 4];
            // Each glyph is drawn top-left at the pen, moved down by its record's vertical offset.
            painter.drawImageRegion(image, srcX, srcY, width, height, 0, penX, penY + offsetY, Graphics.TOP | Graphics.LEFT);
            // Overlay flags select one of the last ten records, recordCount - 10 + flag. Flags 1
            // and 2 both reach record recordCount - 9 and flag 3 reaches recordCount - 8. Flag 2
            // centres the overlay near the glyph's right edge instead of its middle: for width 7
            // that is 3 + 3 = 6 pixels in.
            if (accent > 0) {
                int accentX = width >> 1;
                if (accent == 2) {
                    accentX += width >> 1;
                }
                if (accent > 1) {
                    --accent;
                }
                // accent is reused as a byte offset: with 70 records and flag 3 it becomes 5 * (70
                // - 10 + 2) = 310.
                accent = 5 * (recordCount - 10 + accent);
                int accentSrcX = glyphData[font][accent] & 0xFF;
                int accentSrcY = glyphData[font][accent + 1] & 0xFF;
                int accentWidth = glyphData[font][accent + 2];
                int accentHeight = glyphData[font][accent + 3];
                // The overlay is centred on accentX plus the accent offset. Its bottom sits at the
                // glyph's vertical offset plus the lower-case or upper-case base offset.
                painter.drawImageRegion(image, accentSrcX, accentSrcY, accentWidth, accentHeight, 0, penX + (accentX + accentShift - (accentWidth >> 1)), penY + (isLower ? offsetY + lowerBase : offsetY + upperBase) - accentHeight, Graphics.TOP | Graphics.LEFT);
            }
            // The overlay does not move the pen; only the base glyph's width and the letter
            // spacing do.
            penX += width + letterGap;
        }
    }

    /**
     * Reads the font stream in a fixed order: glyph image groups, the substitution table, two
     * shorts that are read and discarded, then per-font property records. Each run reallocates the
     * per-font tables.
     */
    public static void loadFont(DataReader dataReader) {
        BitmapFont.selectLanguage();
        BitmapFont.fontCount = dataReader.readShort();
        BitmapFont.glyphEntries = new GlyphEntry[fontCount];
        BitmapFont.groupSizes = new byte[fontCount];
        // The loader must store a size of at least 1 in groupSizes[font], because that entry is
        // the loop step.
        for (int font = 0; font < fontCount; font += BitmapFont.groupSizes[font]) {
            DrawUtil.readGlyphs(dataReader, BitmapFont.glyphEntries, BitmapFont.groupSizes, font, -1);
        }
        BitmapFont.substitutionFrom = dataReader.readString();
        BitmapFont.substitutionTo = dataReader.readString();
        // drawString reads substitutionFlags[j] for every matched index j of substitutionFrom, so
        // this count must cover all substitutions.
        BitmapFont.substitutionFlags = new byte[dataReader.readShort()];
        if (BitmapFont.substitutionFlags.length > 0) {
            dataReader.readFully(BitmapFont.substitutionFlags);
        }
        dataReader.readShort();
        BitmapFont.glyphCharSets = new String[BitmapFont.fontCount];
        BitmapFont.lineHeights = new byte[BitmapFont.fontCount];
        BitmapFont.extraCounts = new byte[BitmapFont.fontCount];
        BitmapFont.accentOffsets = new byte[BitmapFont.fontCount];
        BitmapFont.lowerBaseOffsets = new byte[BitmapFont.fontCount];
        BitmapFont.upperBaseOffsets = new byte[BitmapFont.fontCount];
        BitmapFont.upperCaseFlags = new boolean[BitmapFont.fontCount];
        BitmapFont.boolFlags = new boolean[BitmapFont.fontCount];
        BitmapFont.glyphData = new byte[BitmapFont.fontCount][];
        BitmapFont.letterSpacing = new byte[BitmapFont.fontCount];
        BitmapFont.wordSpacing = new byte[BitmapFont.fontCount];
        dataReader.readShort();
        // Each iteration reads one group's properties and copies them to the rest of the group,
        // advancing font past the copies. A group of 3 at font 0 reads font 0, fills 1 and 2, and
        // the next iteration starts at 3.
        for (int font = 0; font < BitmapFont.fontCount; font++) {
            int groupSize = BitmapFont.groupSizes[font];
            BitmapFont.glyphCharSets[font] = dataReader.readString();
            // Only these three are reset per font; the other metric arrays come fresh from
            // allocation with zeros.
            BitmapFont.upperCaseFlags[font] = false;
            BitmapFont.glyphData[font] = null;
            BitmapFont.letterSpacing[font] = 0;
            // Each property is a tag byte followed by its value. An unknown tag reads nothing
            // more, and a later record with the same tag overwrites an earlier one.
            int propertyCount = dataReader.readShort();
            while (--propertyCount >= 0) {
                switch (dataReader.readByte()) {
                    case 0:
                        BitmapFont.upperCaseFlags[font] = dataReader.readBoolean();
                        break;
                    case 1: {
                        short size = dataReader.readShort();
                        BitmapFont.glyphData[font] = new byte[size];
                        if (size > 0) {
                            dataReader.readFully(BitmapFont.glyphData[font]);
                        }
                        // The glyph data must hold at least one 5-byte record for this line.
                        BitmapFont.lineHeights[font] = (byte) (BitmapFont.glyphData[font][3] + BitmapFont.glyphData[font][4]);
                        break;
                    }
                    case 2:
                        BitmapFont.letterSpacing[font] = dataReader.readByte();
                        break;
                    case 3:
                        BitmapFont.upperBaseOffsets[font] = dataReader.readByte();
                        break;
                    case 4:
                        BitmapFont.lineHeights[font] = dataReader.readByte();
                        break;
                    case 5:
                        BitmapFont.accentOffsets[font] = dataReader.readByte();
                        break;
                    case 6:
                        BitmapFont.lowerBaseOffsets[font] = dataReader.readByte();
                        break;
                    case 7:
                        BitmapFont.boolFlags[font] = dataReader.readByte() != 0;
                        break;
                    case 8:
                        BitmapFont.wordSpacing[font] = dataReader.readByte();
                        break;
                    default:
                        break;
                }
            }
            // A word spacing of zero or less falls back to record 0's width, which needs property
            // 1 to have been read for this font.
            if (BitmapFont.wordSpacing[font] <= 0) {
                BitmapFont.wordSpacing[font] = BitmapFont.glyphData[font][2];
            }
            // the remaining entries of a group share the metrics just read
            for (; groupSize > 1; groupSize--) {
                font++;
                BitmapFont.glyphCharSets[font] = BitmapFont.glyphCharSets[font - 1];
                BitmapFont.lineHeights[font] = BitmapFont.lineHeights[font - 1];
                BitmapFont.extraCounts[font] = BitmapFont.extraCounts[font - 1];
                BitmapFont.upperCaseFlags[font] = BitmapFont.upperCaseFlags[font - 1];
                // Assigning the array shares one byte array between the group's entries; it does
                // not copy it.
                BitmapFont.glyphData[font] = BitmapFont.glyphData[font - 1];
                BitmapFont.letterSpacing[font] = BitmapFont.letterSpacing[font - 1];
                BitmapFont.wordSpacing[font] = BitmapFont.wordSpacing[font - 1];
                BitmapFont.accentOffsets[font] = BitmapFont.accentOffsets[font - 1];
                BitmapFont.lowerBaseOffsets[font] = BitmapFont.lowerBaseOffsets[font - 1];
                BitmapFont.upperBaseOffsets[font] = BitmapFont.upperBaseOffsets[font - 1];
                BitmapFont.boolFlags[font] = BitmapFont.boolFlags[font - 1];
            }
        }
    }

    /**
     * Picks the font path and letter ranges from the lower-cased code of the selected language,
     * with "el" and "ru" getting their own and all others the defaults. Returns true when the path
     * differs from fontPath, as on a call made while fontPath is still null, and in that case sets
     * every cached glyph entry to null.
     */
    public static boolean selectLanguage() {
        String language = GameCanvas.languages[GameCanvas.selectedLanguage].toLowerCase();
        String path;
        if (language.equals("el")) {
            path = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (language.equals("ru")) {
            path = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        // The counts are recomputed here because every record index depends on them.
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        letterCount = upperCount + lowerCount;
        boolean changed = !path.equals(fontPath);
        if (changed && glyphEntries != null && glyphEntries.length > 0) {
            for (int i = glyphEntries.length - 1; i > -1; --i) {
                glyphEntries[i] = null;
            }
        }
        fontPath = path;
        return changed;
    }

    /**
     * Lines are measured with Platform font 2 whatever font is. Text that already fits comes back
     * as one unchanged line.
     */
    public static String[] wrapText(int font, String text, int maxWidth) {
        String[] lines;
        // Text exactly maxWidth wide stays one line, but inside the loop a piece of width maxWidth
        // already counts as too wide.
        if (Platform.getStringWidth(2, text) > maxWidth) {
            Vector vector = new Vector();
            int start = 0;
            int end = 1;
            int lastEnd = 1;
            // With each character one unit wide and maxWidth 5, "aa bb cc" gives "aa", "bb", "cc":
            // "aa bb" reaches 5, backs off to "aa" and drops the space, and the same happens for
            // "bb cc".
            while (start < end) {
                if (Platform.getStringWidth(2, text.substring(start, end)) >= maxWidth) {
                    // step back from the last word break until the line fits
                    for (; Platform.getStringWidth(2, text.substring(start, lastEnd)) >= maxWidth; --lastEnd) {
                    }
                    // A break at a space drops the space. Otherwise the line keeps the character
                    // at lastEnd, so a word longer than the line is cut inside the word.
                    if (text.charAt(lastEnd) == ' ') {
                        vector.addElement(text.substring(start, lastEnd));
                    } else {
                        vector.addElement(text.substring(start, lastEnd + 1));
                    }
                    // The next line starts after the break character, whether that character was a
                    // dropped space or the last kept one.
                    start = lastEnd + 1;
                } else if (end == text.length()) {
                    vector.addElement(text.substring(start, end));
                    break;
                }
                // lastEnd keeps the last word end that fitted, and end moves on to the next space or
                // to the end of the string.
                lastEnd = end;
                end = text.indexOf(32, end + 1);
                if (end == -1) {
                    end = text.length();
                }
            }
            lines = new String[vector.size()];
            vector.copyInto(lines);
        } else {
            lines = new String[1];
            lines[0] = text;
        }
        return lines;
    }
}
