/*
 * Checks menu rules on one running game set up by Emulator. start opens the main menu with two
 * descriptor properties, Shop and Long, which the URL checks resolve. Private static GameCanvas
 * methods and fields are reached by reflection. The music and cheat checks drive the shared static
 * state of GameCanvas, MusicManager and MenuScreen through keys and setSetting. The language check
 * starts its own JVM, whose startup reads a list written to a temporary directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: descriptor URLs (resolveUrl, urlEncode), the side effects of
 * setSetting on the music, the cheat digit entry, and the compaction of the /lang language list.
 */
public class MenuRulesTest {

    /**
     * The address is 19 characters and the run of x's adds 120, so it is 139 characters long. That
     * is past the 128 characters above which resolveUrl returns the bare address instead of the
     * prefixed one.
     */
    private static final String LONG = "http://localhost:1/" + "x".repeat(120);

    @BeforeClass
    public static void start() throws Exception {
        // Each argument is a descriptor line of name, colon and value. The space in Shop's address
        // comes back as '+' once it is encoded.
        Emulator.toMainMenu("Shop: http://localhost:1/a b", "Long: " + LONG);
    }

    /**
     * resolveUrl is private and static, so it is looked up by reflection and invoked with a null
     * receiver.
     */
    private static String resolve(String value) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("resolveUrl", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, value);
    }

    private static String encode(String text) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("urlEncode", String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, text);
    }

    @Test
    public void urlsComeFromTheDescriptor() throws Exception {
        // A value without "jad:" comes back unchanged. "jad:Name" reads that property and gives
        // null when it is unset.
        assertEquals("a plain value stays", "http://localhost:1/p", resolve("http://localhost:1/p"));
        assertEquals("http://localhost:1/a b", resolve("jad:Shop"));
        assertNull("an unset property", resolve("jad:Nothing"));
        // After '|' comes a prefix. The result is the prefix, "&url=" and the encoded address, so
        // ':' becomes %3a, '/' becomes %2f and the space becomes '+'. A blank prefix leaves the
        // plain address.
        assertEquals("a prefix gets the encoded address", "q?a=1&url=http%3a%2f%2flocalhost%3a1%2fa+b", resolve("jad:Shop|q?a=1"));
        assertNull(resolve("jad:Nothing|q?a=1"));
        assertEquals("a blank prefix is dropped", "http://localhost:1/a b", resolve("jad:Shop| "));
        assertEquals("over 128 characters the bare address", LONG, resolve("jad:Long|q?a=1"));
    }

    @Test
    public void urlEncodeKeepsLettersDigitsAndMarksAndEscapesTheRestInTwoHexDigits() throws Exception {
        // Letters, digits, '-', '_' and '.' pass through and a space becomes '+'. Every other
        // character becomes '%' plus two lowercase hex digits, so a newline gives %0a.
        assertEquals("Az09-_.", encode("Az09-_."));
        assertEquals("a+b", encode("a b"));
        assertEquals("%2f%26%3d%0a", encode("/&=\n"));
    }

    /**
     * playingIndex is -1 while nothing plays.
     */
    private static int playing() {
        return (Integer) Emulator.field(MusicManager.class, "playingIndex");
    }

    @Test
    public void soundSettingsStartAndStopTheMenuMusic() {
        assertEquals(0, GameScreen.gameState);
        GameCanvas.setSetting(1, 0);
        assertEquals("off stops", -1, playing());
        // Going from level 0 to 3 starts track 1 at volume 100. Level 1 later keeps it playing at
        // 33, so the level picks the volume.
        GameCanvas.setSetting(1, 3);
        assertEquals("0 -> on plays", 1, playing());
        assertEquals(100, Emulator.field(MusicManager.class, "volume"));
        // Setting 2 entering value 1 stops the music, and leaving 1 plays it again.
        GameCanvas.setSetting(2, 1);
        assertEquals("setting 2 entering 1 stops", -1, playing());
        GameCanvas.setSetting(2, 2);
        assertEquals("and leaving 1 plays again", 1, playing());
        GameCanvas.setSetting(1, 1);
        assertEquals("on -> on keeps playing, quieter", 1, playing());
        assertEquals(33, Emulator.field(MusicManager.class, "volume"));
        // With volume level 0, play(0) starts nothing. Volume level 1 and setting 2 at 0 are set
        // back afterwards.
        MusicManager.setVolume(0);
        MusicManager.play(0);
        assertEquals("volume level 0 keeps it silent", -1, playing());
        MusicManager.setVolume(1);
        GameCanvas.setSetting(2, 0);
    }

    @Test
    public void textRowsGoOnPastBlankLines() {
        ListMenu text = new ListMenu(30, 20, 72);
        // The leading newline and the empty line between A and B each give an empty row, so blank
        // lines do not end the text.
        text.appendText("\nA\n\nB");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < text.items.size(); i++) {
            rows.append('[').append(((LayoutItem) text.items.elementAt(i)).content).append(']');
        }
        assertEquals("[][A][][B]", rows.toString());
    }

    private static Object state(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.instance);
    }

    @Test
    public void cheatDigitEntry() throws Exception {
        // Cheats start off. '#' (key 35) outside About then opens no entry.
        assertFalse(GameCanvas.instance.cheatsEnabled);
        Emulator.key(35);
        assertFalse("# outside About, cheats off: no entry", (Boolean) state("cheatEntry"));
        // Item 9 opens About, where '#' starts digit entry even with cheats off.
        Emulator.select(9);
        Emulator.key(35);
        // Keys 50, 53, 57 and 48 are the digits 2, 5, 9 and 0. Each new digit enters the low
        // nibble, which gives 0x2590.
        for (int key : new int[]{50, 53, 57, 48}) {
            Emulator.key(key);
        }
        assertEquals("four digits, newest in the low nibble", 0x2590, state("cheatCode"));
        assertEquals(4, state("cheatDigits"));
        Emulator.key(49);
        assertFalse("a fifth digit ends the entry", (Boolean) state("cheatEntry"));
        // Emulator.cheat enters a digit code. With cheats off, "11" leaves unlockedLevel at 0.
        Emulator.cheat("11");
        assertEquals("codes do nothing while cheats are off", 0, Emulator.field(MenuScreen.class, "unlockedLevel"));
        Emulator.cheat("00");
        assertFalse("two zeros are not the switch", GameCanvas.instance.cheatsEnabled);
        Emulator.key(35);
        Emulator.key(48);
        Emulator.key(-2);
        assertFalse("another key ends the entry", (Boolean) state("cheatEntry"));
        // "000" flips cheatsEnabled each time it is entered.
        Emulator.cheat("000");
        assertTrue(GameCanvas.instance.cheatsEnabled);
        Emulator.cheat("000");
        assertFalse("the switch toggles", GameCanvas.instance.cheatsEnabled);
        // The right soft key leaves About for gameScreen, where the main menu is shown.
        Emulator.key(-7);
        assertSame(GameCanvas.gameScreen, Emulator.screen());
    }

    @Test
    public void languagesWithoutTextsAreDroppedFromTheList() throws Exception {
        // Writes a short count, then one UTF string per code. "xx" has no texts, so only en and de
        // should remain.
        File dir = Files.createTempDirectory("lang").toFile();
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, "lang")))) {
            o.writeShort(3);
            o.writeUTF("en");
            o.writeUTF("xx");
            o.writeUTF("de");
        }
        // runInNewJvm returns the printed line that starts with "LANG ", without the prefix.
        String result = Emulator.runInNewJvm(null, dir, Languages.class, "LANG ");
        // A count of 2 followed by en and de shows that xx was dropped and de moved up. The first
        // screen offers the same two.
        assertEquals("2 en de | en de", result);
    }

    /** Prints the language count, the first languages and the first screen's items. */
    public static final class Languages {
        public static void main(String[] args) throws Exception {
            Emulator.start();
            Emulator.waitFor(() -> GameCanvas.phase == 2 && Emulator.screen() != null, 30000);
            System.out.println("LANG " + GameCanvas.languageCount + " " + GameCanvas.languages[0] + " " + GameCanvas.languages[1] + " | " + Emulator.items());
            System.exit(0);
        }
    }
}
