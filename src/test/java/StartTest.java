/*
 * Drives the emulated game from a cold start through its first-run screens and checks what each
 * one shows. The first test runs in this JVM: it waits for the language list and picks with fire,
 * then waits for the sound prompt's hints and answers with the left soft key. It then checks the
 * main menu and that the down key and the '2' key move its selection. The second test runs
 * FirstScreen twice in fresh JVMs that share one temporary home directory, so the second run
 * starts from whatever the first left there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

    /**
     * Key codes handed to Emulator.key; the test also sends -2 as down and the character '2' as a
     * code.
     */
    private static final int FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void firstStartPicksLanguageThenSoundThenMainMenu() throws Exception {
        Emulator.start();
        assertTrue("the language list", Emulator.waitFor(() -> GameCanvas.phase == 2 && "en de".equals(Emulator.items()), 30000));
        Emulator.key(FIRE);
        assertTrue("the sound prompt", Emulator.waitFor(() -> GameCanvas.texts[68].equals(Emulator.items()), 5000));
        // The hints count as drawn once pixels near both bottom corners differ in colour from the
        // pixel at x 60 on this same row, three rows above the bottom edge.
        int bottom = GameCanvas.screenHeight - 3;
        assertTrue("the Yes and No hints", Emulator.waitFor(() -> Emulator.pixel(2, bottom) != Emulator.pixel(60, bottom)
                && Emulator.pixel(237, bottom) != Emulator.pixel(60, bottom), 3000));
        Emulator.key(LEFT_SOFT);
        assertTrue("the main menu", Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 5000));
        assertEquals("2 7 8 9 10", Emulator.items());
        assertEquals(2, GameCanvas.phase);
        int first = Emulator.selectedIndex(Emulator.screen());
        Emulator.key(-2);
        assertEquals("down moves the selection", first + 1, Emulator.selectedIndex(Emulator.screen()));
        Emulator.key('2');
        assertEquals("2 moves it back", first, Emulator.selectedIndex(Emulator.screen()));
    }

    @Test
    public void secondStartSkipsTheLanguageList() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        // The expected values are compared with what FirstScreen prints after this same prefix:
        // the language list on the first run, the sound prompt once the home already holds the
        // first run's state.
        assertEquals("en de", Emulator.runInNewJvm(home, null, FirstScreen.class, "FIRST "));
        assertEquals("the sound prompt", "Enable sound?", Emulator.runInNewJvm(home, null, FirstScreen.class, "FIRST "));
    }

    /** Prints the first screen's items, answers it, and ends once the main menu shows. */
    public static final class FirstScreen {
        public static void main(String[] args) throws Exception {
            Emulator.start();
            Emulator.waitFor(() -> GameCanvas.phase == 2 && Emulator.screen() != null, 30000);
            System.out.println("FIRST " + Emulator.items());
            // At most ten keys are sent: fire while the language list shows, the left soft key on
            // any other screen, stopping as soon as the main menu is up.
            for (int i = 0; i < 10 && Emulator.screen() != GameCanvas.gameScreen; i++) {
                Emulator.key(Emulator.items().equals("en de") ? FIRE : LEFT_SOFT);
            }
            // Ends the JVM outright, even if other non-daemon threads are still running.
            System.exit(0);
        }
    }
}
