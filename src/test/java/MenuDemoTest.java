/*
 * Starts the emulator once with demo mode and three link properties in the descriptor, then runs
 * four tests in name order that share that one session, so each must leave the main menu on screen
 * for the next. A listener on MicroEmulator's messages records every URL the game asks the host to
 * open, letting the tests check that the prompts open nothing and only the final upsell does. The
 * last test ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Demo mode (DemoMode=ON) with the link URLs in the descriptor: the
 * splash message, badge and buy item, the link prompts, the level limit, and the upsell on exit
 * whose link ends the app through platformRequest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuDemoTest {

    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The URLs the MIDlet handed to platformRequest (MicroEmulator's headless host logs them). */
    private static final List<String> requested = new CopyOnWriteArrayList<>();

    private static String splashText;

    @BeforeClass
    public static void startInDemoMode() throws Exception {
        // Only messages with the platformRequest prefix are kept, and the URL is the text after
        // the first colon and space.
        Message.addListener((level, title, text, e) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                requested.add(text.substring(text.indexOf(": ") + 2));
            }
        });
        Emulator.start("DemoMode: ON", "PortalURL: http://localhost:1/portal", "PartnerURL: http://localhost:1/partner",
                "BuyURL: http://localhost:1/buy");
        // The credit lines are captured once the splash reaches state 5, and a_ later compares
        // them with the demo text.
        assertTrue("the demo splash", Emulator.waitFor(() -> (Integer) Emulator.field(MenuScreen.class, "splashState") == 5, 20000));
        splashText = String.join(" ", (String[]) Emulator.field(MenuScreen.class, "creditLines"));
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 2 && Emulator.screen() != null, 20000));
        // Start-up may show a language list (items "en de") that fire confirms, or prompts that
        // the left soft key answers; up to five steps are taken until the main menu appears.
        for (int i = 0; i < 5 && Emulator.screen() != GameCanvas.gameScreen; i++) {
            Emulator.key(Emulator.items().equals("en de") ? FIRE : LEFT_SOFT);
            Emulator.waitFor(() -> Emulator.screen() != null, 2000);
        }
        assertSame(GameCanvas.gameScreen, Emulator.screen());
    }

    @Test
    public void a_demoSplashBadgeBuyItemAndNoCheats() {
        assertEquals(GameCanvas.texts[105], splashText);
        assertEquals("Buy (4) on the main menu", "2 4 7 5 6 8 9 10", Emulator.items());
        assertEquals("the DEMO badge, tiles[18]", 0xFF0000, Emulator.pixel(4, 4));
        Emulator.select(9);
        assertTrue(Emulator.items(), Emulator.items().startsWith("DEMO "));
        Emulator.cheat("000");
        assertFalse(GameCanvas.instance.cheatsEnabled);
        Emulator.key(RIGHT_SOFT);
        assertSame(GameCanvas.gameScreen, Emulator.screen());
    }

    @Test
    public void b_portalPartnerAndBuyShowTheirPromptsAndNoReturns() {
        Emulator.select(5);
        assertEquals(GameCanvas.texts[102] + " " + GameCanvas.texts[104], Emulator.items());
        Emulator.key(RIGHT_SOFT);
        assertSame(GameCanvas.gameScreen, Emulator.screen());
        Emulator.select(6);
        assertEquals(GameCanvas.texts[103] + " " + GameCanvas.texts[104], Emulator.items());
        Emulator.key(RIGHT_SOFT);
        Emulator.select(4);
        assertEquals(GameCanvas.demoMessages[0], Emulator.items());
        Emulator.key(RIGHT_SOFT);
        assertSame(GameCanvas.gameScreen, Emulator.screen());
        assertTrue(requested.isEmpty());
        assertFalse(Emulator.ended());
    }

    @Test
    public void c_finishingLevelOneKeepsTheDemoAtLevelOne() throws Exception {
        Field unlocked = MenuScreen.class.getDeclaredField("unlockedLevel");
        unlocked.setAccessible(true);
        // The unlocked level is set to 1 by reflection and a finished level 1 is faked through
        // levelIndex and pendingMode 2, so resumeGame takes its level-end path without the level
        // being played.
        unlocked.setInt(null, 1);
        GameScreen.levelIndex = 1;
        GameScreen.pendingMode = 2;
        // The level-end hook, as runFrame calls it when a level is finished.
        ((MenuScreen) GameCanvas.instance).resumeGame();
        assertEquals(1, unlocked.getInt(null));
        assertEquals("setting 6 marks the demo as used up", 1, GameCanvas.getSetting(6));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord(0)));
        // The record holds the settings bytes and one more byte before the unlocked level, which
        // is read as a four-byte int.
        saved.skipBytes(GameCanvas.settings.length + 1);
        assertEquals("the saved unlocked level", 1, saved.readInt());
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000));
    }

    @Test
    public void d_exitShowsTheUpsellWhoseLinkEndsTheApp() {
        // Exit first asks the usual texts[97] question; in demo mode the left soft key then leads
        // to the texts[106] upsell instead of ending at once.
        Emulator.select(10);
        assertEquals(GameCanvas.texts[97], Emulator.items());
        Emulator.key(LEFT_SOFT);
        assertEquals(GameCanvas.texts[106], Emulator.items());
        Emulator.key(LEFT_SOFT);
        assertTrue(Emulator.waitFor(Emulator::ended, 5000));
        // Only the buy link was requested across the whole class, which also confirms the earlier
        // prompts opened nothing.
        assertEquals("[http://localhost:1/buy]", requested.toString());
    }
}
