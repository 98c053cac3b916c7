/*
 * Starts once with a licence URL in the descriptor and runs four tests in name order on that
 * session. Each test starts where the previous one left the screen: c_ expects the About info
 * screen b_ left open, and a_ and d_ start and end on the main menu. Menu contents are compared as
 * the space-joined item texts from Emulator.items, built from the GameCanvas.texts table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help, About (with a licence URL), the menu cheats and the app hidden in the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuInfoTest {

    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu("LicenceURL: http://localhost:1/licence");
    }

    private static void back() {
        Emulator.key(RIGHT_SOFT);
    }

    @Test
    public void a_helpOpensTheLongHelpListAndTheHowToPlayText() {
        Emulator.select(8);
        assertEquals(GameCanvas.texts[27] + " " + GameCanvas.texts[23], Emulator.items());
        Emulator.selectText(GameCanvas.texts[27]);
        String list = Emulator.items();
        assertTrue(list, list.startsWith(GameCanvas.texts[227]));
        assertTrue(list, list.endsWith(GameCanvas.texts[GameCanvas.texts.length - 1]));
        back();
        Emulator.selectText(GameCanvas.texts[23]);
        // Only a 20-character prefix of texts[92] is compared, so just the start of the
        // how-to-play text has to match.
        assertTrue(Emulator.items(), Emulator.items().startsWith(GameCanvas.texts[92].substring(0, 20)));
        back();
        back();
        assertSame(GameCanvas.gameScreen, Emulator.screen());
    }

    @Test
    public void b_aboutOffersTheLicenceLinkAndTheInfoWithTheDescriptorVersion() {
        Emulator.select(9);
        assertEquals(GameCanvas.texts[11] + " " + GameCanvas.texts[12], Emulator.items());
        Emulator.selectText(GameCanvas.texts[11]);
        assertEquals(GameCanvas.texts[13] + " " + GameCanvas.texts[104], Emulator.items());
        back();
        Emulator.selectText(GameCanvas.texts[12]);
        assertEquals(GameCanvas.texts[94] + "   " + GameCanvas.texts[96] + ": 1.0.0   " + GameCanvas.texts[95], Emulator.items());
    }

    @Test
    public void c_cheatsOnTheAboutScreen() {
        // Runs on the About info screen that b_ left open, and the cheat codes are typed there.
        assertSame(GameCanvas.demoScreen, Emulator.screen());
        Emulator.cheat("000");
        assertTrue("CHEATS: true", GameCanvas.instance.cheatsEnabled);
        assertTrue("the C marker", MenuScreen.cheatMarkerShown);
        Emulator.cheat("11");
        assertEquals("next level unlocked", 1, Emulator.field(MenuScreen.class, "unlockedLevel"));
        Emulator.cheat("22");
        assertEquals("all levels", 15, Emulator.field(MenuScreen.class, "unlockedLevel"));
        assertSame(GameCanvas.gameScreen, Emulator.screen());
        Emulator.cheat("33");
        // Language 1 is the German table, so texts[2] becomes Spielen; stepping again wraps back
        // to 0 so the help menu below is checked in English.
        assertEquals("next language", 1, GameCanvas.selectedLanguage);
        assertEquals("Spielen", GameCanvas.texts[2]);
        Emulator.cheat("33");
        assertEquals(0, GameCanvas.selectedLanguage);
        Emulator.select(8);
        Emulator.selectText("CHEATS");
        assertEquals("NEXT LVL ALL LVLS", Emulator.items());
        Emulator.selectText("NEXT LVL");
        // The NEXT LVL item goes one past the 15 that cheat 22 set, so the menu cheat does not
        // stop at 15.
        assertEquals(16, Emulator.field(MenuScreen.class, "unlockedLevel"));
        back();
        back();
        back();
        assertSame(GameCanvas.gameScreen, Emulator.screen());
    }

    @Test
    public void d_hiddenAppShowsThePausedScreenAndTheSoftKeyResumesTheMenuAndMusic() {
        assertEquals("menu music", 1, Emulator.field(MusicManager.class, "playingIndex"));
        // hideNotify and showNotify are called directly, as the platform would when the app is
        // hidden and shown again.
        GameCanvas2.instance.hideNotify();
        assertEquals("hiding stops the music", -1, Emulator.field(MusicManager.class, "playingIndex"));
        GameCanvas2.instance.showNotify();
        assertTrue("the paused screen", Emulator.waitFor(() -> GameCanvas.mode == 6 && GameCanvas.phase == 6, 3000));
        Emulator.key(FIRE);
        assertEquals("only the soft key resumes", 6, GameCanvas.mode);
        // Leaving the paused screen returns to mode 2 and restarts track 1, the same index the
        // menu played before hiding.
        Emulator.key(LEFT_SOFT);
        assertTrue(Emulator.waitFor(() -> GameCanvas.mode == 2, 3000));
        assertSame(GameCanvas.gameScreen, Emulator.screen());
        assertEquals("the music again", 1, Emulator.field(MusicManager.class, "playingIndex"));
        assertFalse(Emulator.ended());
    }
}
