import java.util.Vector;

public final class BitmapFont {
    private static int glyphCount;
    public static String fontPath;
    private static byte[] groupSizes;
    private static GlyphEntry[] glyphEntries;
    private static String[] glyphCharSets;
    private static boolean[] upperCaseFlags;
    private static byte[][] glyphData;
    private static String substitutionFrom;
    private static byte[] substitutionFlags;
    private static boolean[] boolFlags;
    private static String substitutionTo;
    private static byte[] extraCounts;
    private static byte[] advanceWidths;
    private static byte[] ascentOffsets;
    private static byte[] baseOffsetsB;
    private static byte[] baseOffsetsC;
    private static byte[] spacing;
    private static byte[] letterSpacing;
    private static int upperStart = 'A';
    private static int upperEnd = 'Z';
    private static int lowerStart = 'a';
    private static int lowerEnd = 'z';
    /**
     * Each count is one less than the number of letters: Latin gives 90 - 65 = 25 for 26 capitals.
     * Capitals use records 0 to upperCount, lower case starts at upperCount + 1, and charset
     * extras start at letterCount + 2, which is 52 for Latin.
     */
    private static int upperCount = upperEnd - upperStart;
    private static int lowerCount = lowerEnd - lowerStart;
    private static int letterCount = upperCount + lowerCount;
    private static char[] charBuffer = new char[64];

    private static char toUpper(char c) {
        // Anything not already in the upper range is shifted by the case offset, so callers must
        // pass a lower-case letter. 962 is the one exception to the shift.
        return c >= upperStart && c <= upperEnd ? c : (char) (c == 962 ? 931 : c + upperStart - lowerStart);
    }

    public static int getWidth(int n) {
        return advanceWidths[n];
    }

    public static int getCharWidth(int n, char c) {
        int n2;
        // Returns -1 when no font data is loaded or the font index is out of range.
        if (glyphData == null || n >= glyphData.length) {
            n2 = -1;
        } else {
            int n3 = 0;
            boolean upperOnly = upperCaseFlags[n];
            boolean isUpper = c >= upperStart && c <= upperEnd;
            boolean bl = !isUpper && !upperOnly ? c >= lowerStart && c <= lowerEnd : false;
            if (!isUpper && !bl) {
                int n7 = substitutionFrom.length();
                for (int i = 0; i < n7; ++i) {
                    if (substitutionFrom.charAt(i) != c) continue;
                    c = substitutionTo.charAt(i);
                    break;
                }
            }
            if (upperOnly && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd || lowerStart != 97 && c >= 'a' && c <= 'z')) {
                c = BitmapFont.toUpper(c);
            } else if (lowerStart != 97 && c >= 'a' && c <= 'z') {
                c = BitmapFont.toUpper(c);
            }
            if (c >= upperStart && c <= upperEnd) {
                n3 = c - upperStart;
            } else if (c >= lowerStart && c <= lowerEnd) {
                n3 = 1 + upperCount + (c - lowerStart);
                if (upperOnly) {
                    n3 -= 1 + upperCount;
                }
            } else {
                // Spaces have no glyph and measure as word spacing plus letter spacing.
                if (c == ' ' || c == '\u00a0') {
                    return spacing[n] + letterSpacing[n];
                }
                int n7 = glyphCharSets[n].length();
                for (int n5 = 0; n5 < n7; ++n5) {
                    if (glyphCharSets[n].charAt(n5) == c) {
                        if (upperOnly) {
                            // Upper-only fonts have no lower-case records, so extras follow
                            // directly after the capitals.
                            n3 = n5 + letterCount - lowerCount + 1;
                            break;
                        }
                        n3 = n5 + letterCount + 2;
                        break;
                    }
                }
            }
            // A character found nowhere keeps n3 at 0 and measures as record 0.
            n2 = glyphData[n][n3 * 5 + 2] + letterSpacing[n];
        }
        return n2;
    }

    public static int getStringWidth(int n, String string) {
        int n2;
        if (glyphData == null || n >= glyphData.length) {
            n2 = -1;
        } else {
            int n3 = 0;
            int n4 = string.length();
            for (int i = 0; i < n4; ++i) {
                n3 += BitmapFont.getCharWidth(n, string.charAt(i));
            }
            // Every character adds its letter spacing, so one trailing gap is removed. Widths 5
            // and 6 with spacing 1 give 6 + 7 - 1 = 12. An empty string yields minus the letter
            // spacing.
            n2 = n3 - letterSpacing[n];
        }
        return n2;
    }

    /**
     * Sums the first n3 characters from index 0 and, unlike getStringWidth, keeps the trailing
     * letter spacing.
     */
    private static int measureChars(int n, char[] cArray, int n2, int n3) {
        int n4;
        int n5;
        if (0 > cArray.length) {
            n4 = 0;
        } else {
            n5 = 0;
            for (int i = 0; i < n3; ++i) {
                n5 += BitmapFont.getCharWidth(n, cArray[i]);
            }
            n4 = n5;
        }
        return n4;
    }

    public static void drawString(int n, String string, int n2, int n3, int n4) {
        int n5;
        int n6;
        int n7;
        GlyphEntry glyphEntry;
        int n8;
        char[] cArray;
        int n9;
        int n10;
        boolean upperOnly;
        int n12;
        int n13;
        int n14;
        int n15;
        int n16;
        int n17 = string.length();
        // The buffer is shared by all calls and only ever grows.
        if (charBuffer.length < n17) {
            charBuffer = new char[n17];
        }
        string.getChars(0, n17, charBuffer, 0);
        cArray = charBuffer;
        n15 = n3;
        n16 = n2;
        Painter painter = Platform.getRenderer();
        if (glyphData == null || n >= glyphData.length) {
            return;
        }
        glyphEntry = glyphEntries[n];
        n14 = ascentOffsets[n];
        n13 = baseOffsetsB[n];
        n12 = baseOffsetsC[n];
        upperOnly = upperCaseFlags[n];
        n10 = glyphData[n].length / 5;
        // Bit 8 moves the start left by the whole measured width and bit 1 by half of it.
        if ((n4 & 8) != 0) {
            n16 = n2 - BitmapFont.measureChars(n, cArray, 0, n17);
        } else if ((n4 & 1) != 0) {
            n16 = n2 - (BitmapFont.measureChars(n, cArray, 0, n17) >> 1);
        }
        // Bit 0x20 raises the line by the font's advance height. Bit 2 raises it by half of that
        // and then lowers it by the last record's height plus its base offset. Bit 0x10 applies
        // only the lowering.
        if ((n4 & 0x20) != 0) {
            n15 = n3 - advanceWidths[n];
        } else if ((n4 & 2) != 0) {
            // 9 + (n10 - 10) is n10 - 1, so this reads byte 3, the height, of the last glyph
            // record.
            n15 = n3 - (advanceWidths[n] >> 1) + (glyphData[n][5 * (9 + (n10 - 10)) + 3] + n12);
        } else if ((n4 & 0x10) != 0) {
            n15 = n3 + (glyphData[n][5 * (9 + (n10 - 10)) + 3] + n12);
        }
        n9 = spacing[n];
        n8 = 0;
        n7 = letterSpacing[n];
        n6 = 2 + letterCount;
        if (upperOnly) {
            n6 = 1 + lowerCount;
        }
        // n17 is reused inside the loop to hold each glyph's width, so the character count is
        // fixed in n5 before the loop starts.
        n5 = 0 + n17;
        for (int i = 0; i < n5; ++i) {
            char n18 = cArray[i];
            // Upper-only fonts draw every letter as a capital. For Greek and Russian, ASCII a to z
            // are upper-cased as well and land on A to Z, because both scripts have the same case
            // offset: 97 + (913 - 945) = 65 and 97 + (1040 - 1072) = 65.
            if (upperOnly && (n18 >= upperStart && n18 <= upperEnd || n18 >= lowerStart && n18 <= lowerEnd || lowerStart != 97 && n18 >= 'a' && n18 <= 'z')) {
                n18 = BitmapFont.toUpper(n18);
            } else if (lowerStart != 97 && n18 >= 'a' && n18 <= 'z') {
                n18 = BitmapFont.toUpper(n18);
            }
            int n19 = 0;
            boolean bl = n18 >= upperStart && n18 <= upperEnd;
            boolean bl2 = false;
            if (!bl && !upperOnly) {
                bl2 = n18 >= lowerStart && n18 <= lowerEnd;
            }
            // Substitution applies only to characters outside both letter ranges. The result is
            // classified again because it may be a letter. substitutionTo and substitutionFlags
            // are indexed in parallel with substitutionFrom.
            if (!bl && !bl2) {
                int n20 = substitutionFrom.length();
                for (int j = 0; j < n20; ++j) {
                    if (substitutionFrom.charAt(j) != n18) continue;
                    char c = substitutionTo.charAt(j);
                    n19 = substitutionFlags[j];
                    if (upperOnly) {
                        c = BitmapFont.toUpper(c);
                    }
                    n18 = c;
                    break;
                }
                bl = n18 >= upperStart && n18 <= upperEnd;
                bl2 = false;
                if (!bl && !upperOnly) {
                    bl2 = n18 >= lowerStart && n18 <= lowerEnd;
                }
            }
            if (bl) {
                n8 = n18 - upperStart;
            } else if (bl2) {
                n8 = 1 + upperCount + (n18 - lowerStart);
                // A plain lower-case i with no flag gets flag 10. The overlay step decrements it
                // to 9, which selects record n10 - 1, the last one.
                if (n18 == 105 && n19 == 0) {
                    n19 = 10;
                }
            } else {
                if (n18 == 32 || n18 == 160) {
                    n16 += n9 + n7;
                    continue;
                }
                int n20 = glyphCharSets[n].length();
                char c = n18;
                // In upper-only fonts a few lower-case code points also match the charset entry of
                // their paired code point c.
                if (upperOnly) {
                    if (n18 == 231) {
                        c = 199;
                    } else if (n18 == 261) {
                        c = 260;
                    } else if (n18 == 281) {
                        c = 280;
                    } else if (n18 == 322) {
                        c = 321;
                    }
                }
                for (int j = 0; j < n20; ++j) {
                    char c2;
                    if (!((c2 = glyphCharSets[n].charAt(j)) == n18 || upperOnly && c2 == c)) continue;
                    // n8 is not reset per character, so a character that matches no letter range
                    // and no charset entry draws the previous character's record, or record 0 if
                    // it comes first.
                    n8 = j + n6;
                    break;
                }
            }
            // each glyph record is 5 bytes: x, y, width, height, vertical offset
            int n21 = n8 * 5;
            int n22 = glyphData[n][n21] & 0xFF;
            int n23 = glyphData[n][n21 + 1] & 0xFF;
            n17 = glyphData[n][n21 + 2];
            int n24 = glyphData[n][n21 + 3];
            int n25 = glyphData[n][n21 + 4];
            painter.drawImageRegion(glyphEntry, n22, n23, n17, n24, 0, n16, n15 + n25, 20);
            // Overlay flags select one of the last ten records, n10 - 10 + flag. Flags 1 and 2
            // both reach record n10 - 9 and flag 3 reaches n10 - 8. Flag 2 centres the overlay
            // near the glyph's right edge instead of its middle: for width 7 that is 3 + 3 = 6
            // pixels in.
            if (n19 > 0) {
                int n26 = n17 >> 1;
                if (n19 == 2) {
                    n26 += n17 >> 1;
                }
                if (n19 > 1) {
                    --n19;
                }
                n19 = 5 * (n10 - 10 + n19);
                int n27 = glyphData[n][n19] & 0xFF;
                int n28 = glyphData[n][n19 + 1] & 0xFF;
                int n29 = glyphData[n][n19 + 2];
                int n30 = glyphData[n][n19 + 3];
                // The overlay is centred on n26 plus the ascent offset. Its bottom sits at the
                // glyph's vertical offset plus the lower-case or upper-case base offset.
                painter.drawImageRegion(glyphEntry, n27, n28, n29, n30, 0, n16 + (n26 + n14 - (n29 >> 1)), n15 + (bl2 ? n25 + n13 : n25 + n12) - n30, 20);
            }
            n16 += n17 + n7;
        }
    }

    public static void loadFont(DataReader dataReader) {
        BitmapFont.selectLanguage();
        short count;
        BitmapFont.glyphCount = count = dataReader.readShort();
        BitmapFont.glyphEntries = new GlyphEntry[count];
        BitmapFont.groupSizes = new byte[glyphCount];
        // The loader must store a size of at least 1 in groupSizes[n2], because that entry is the
        // loop step.
        for (int n2 = 0; n2 < glyphCount; n2 += BitmapFont.groupSizes[n2]) {
            DrawUtil.readGlyphs(dataReader, BitmapFont.glyphEntries, BitmapFont.groupSizes, n2, -1);
        }
        BitmapFont.substitutionFrom = dataReader.readString();
        BitmapFont.substitutionTo = dataReader.readString();
        BitmapFont.substitutionFlags = new byte[dataReader.readShort()];
        if (BitmapFont.substitutionFlags.length > 0) {
            dataReader.readFully(BitmapFont.substitutionFlags);
        }
        // This short is read only to advance the stream. Dropping the read would misalign
        // everything after it.
        dataReader.readShort();
        BitmapFont.glyphCharSets = new String[BitmapFont.glyphCount];
        BitmapFont.advanceWidths = new byte[BitmapFont.glyphCount];
        BitmapFont.extraCounts = new byte[BitmapFont.glyphCount];
        BitmapFont.ascentOffsets = new byte[BitmapFont.glyphCount];
        BitmapFont.baseOffsetsB = new byte[BitmapFont.glyphCount];
        BitmapFont.baseOffsetsC = new byte[BitmapFont.glyphCount];
        BitmapFont.upperCaseFlags = new boolean[BitmapFont.glyphCount];
        BitmapFont.boolFlags = new boolean[BitmapFont.glyphCount];
        BitmapFont.glyphData = new byte[BitmapFont.glyphCount][];
        BitmapFont.letterSpacing = new byte[BitmapFont.glyphCount];
        BitmapFont.spacing = new byte[BitmapFont.glyphCount];
        dataReader.readShort();
        for (int n5 = 0; n5 < BitmapFont.glyphCount; n5++) {
            int groupSize = BitmapFont.groupSizes[n5];
            BitmapFont.glyphCharSets[n5] = dataReader.readString();
            BitmapFont.upperCaseFlags[n5] = false;
            BitmapFont.glyphData[n5] = null;
            BitmapFont.letterSpacing[n5] = 0;
            int propertyCount = dataReader.readShort();
            // Each property is a tag byte followed by its value, and unrecognised tags read no
            // payload. Tags apply in stream order, so a tag 4 after tag 1 overrides the derived
            // advance height.
            while (--propertyCount >= 0) {
                switch (dataReader.readByte()) {
                    case 0:
                        BitmapFont.upperCaseFlags[n5] = dataReader.readBoolean();
                        break;
                    case 1: {
                        short n6 = dataReader.readShort();
                        BitmapFont.glyphData[n5] = new byte[n6];
                        if (n6 > 0) {
                            dataReader.readFully(BitmapFont.glyphData[n5]);
                        }
                        // Defaults to byte 3 plus byte 4 of record 0, its height plus its vertical
                        // offset. This needs at least five bytes of data.
                        BitmapFont.advanceWidths[n5] = (byte) (BitmapFont.glyphData[n5][3] + BitmapFont.glyphData[n5][4]);
                        break;
                    }
                    case 2:
                        BitmapFont.letterSpacing[n5] = dataReader.readByte();
                        break;
                    case 3:
                        BitmapFont.baseOffsetsC[n5] = dataReader.readByte();
                        break;
                    case 4:
                        BitmapFont.advanceWidths[n5] = dataReader.readByte();
                        break;
                    case 5:
                        BitmapFont.ascentOffsets[n5] = dataReader.readByte();
                        break;
                    case 6:
                        BitmapFont.baseOffsetsB[n5] = dataReader.readByte();
                        break;
                    case 7:
                        BitmapFont.boolFlags[n5] = dataReader.readByte() != 0;
                        break;
                    case 8:
                        BitmapFont.spacing[n5] = dataReader.readByte();
                        break;
                    default:
                        break;
                }
            }
            // A non-positive spacing falls back to the width of record 0, so every group leader
            // needs glyph data from tag 1.
            if (BitmapFont.spacing[n5] <= 0) {
                BitmapFont.spacing[n5] = BitmapFont.glyphData[n5][2];
            }
            // the remaining entries of a group share the metrics just read
            for (; groupSize > 1; groupSize--) {
                n5++;
                BitmapFont.glyphCharSets[n5] = BitmapFont.glyphCharSets[n5 - 1];
                BitmapFont.advanceWidths[n5] = BitmapFont.advanceWidths[n5 - 1];
                BitmapFont.extraCounts[n5] = BitmapFont.extraCounts[n5 - 1];
                BitmapFont.upperCaseFlags[n5] = BitmapFont.upperCaseFlags[n5 - 1];
                BitmapFont.glyphData[n5] = BitmapFont.glyphData[n5 - 1];
                BitmapFont.letterSpacing[n5] = BitmapFont.letterSpacing[n5 - 1];
                BitmapFont.spacing[n5] = BitmapFont.spacing[n5 - 1];
                BitmapFont.ascentOffsets[n5] = BitmapFont.ascentOffsets[n5 - 1];
                BitmapFont.baseOffsetsB[n5] = BitmapFont.baseOffsetsB[n5 - 1];
                BitmapFont.baseOffsetsC[n5] = BitmapFont.baseOffsetsC[n5 - 1];
                BitmapFont.boolFlags[n5] = BitmapFont.boolFlags[n5 - 1];
            }
        }
    }

    public static boolean selectLanguage() {
        String string2;
        String string = string2 = GameCanvas.languages[GameCanvas.selectedLanguage].toLowerCase();
        String string3;
        if (string.equals("el")) {
            string3 = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (string2.equals("ru")) {
            string3 = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            string3 = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        letterCount = upperCount + lowerCount;
        // Cached glyph images are dropped only when the font path changes, and the return value
        // reports that change.
        boolean bl = !string3.equals(fontPath);
        if (bl && glyphEntries != null && glyphEntries.length > 0) {
            for (int i = glyphEntries.length - 1; i > -1; --i) {
                glyphEntries[i] = null;
            }
        }
        fontPath = string3;
        return bl;
    }

    /**
     * Lines are measured with Platform font 2 whatever n is. Text that already fits comes back as
     * one unchanged line.
     */
    public static String[] wrapText(int n, String string, int n2) {
        String[] stringArray;
        if (Platform.getStringWidth(2, string) > n2) {
            Vector vector = new Vector();
            int n4 = 0;
            int n3 = 1;
            int n5 = 1;
            while (n4 < n3) {
                if (Platform.getStringWidth(2, string.substring(n4, n3)) >= n2) {
                    // step back from the last word break until the line fits
                    for (; Platform.getStringWidth(2, string.substring(n4, n5)) >= n2; --n5) {
                    }
                    // A break at a space drops the space. Otherwise the line keeps the character
                    // at n5, so a word longer than the line is cut inside the word.
                    if (string.charAt(n5) == ' ') {
                        vector.addElement(string.substring(n4, n5));
                    } else {
                        vector.addElement(string.substring(n4, n5 + 1));
                    }
                    n4 = n5 + 1;
                } else if (n3 == string.length()) {
                    vector.addElement(string.substring(n4, n3));
                    break;
                }
                // n5 keeps the last word end that fitted, and n3 moves on to the next space or to
                // the end of the string.
                n5 = n3;
                n3 = string.indexOf(32, n3 + 1);
                if (n3 == -1) {
                    n3 = string.length();
                }
            }
            stringArray = new String[vector.size()];
            vector.copyInto(stringArray);
        } else {
            stringArray = new String[1];
            stringArray[0] = string;
        }
        return stringArray;
    }
}
