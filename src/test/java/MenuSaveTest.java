/*
 * Checks that settings, language and progress survive a restart. Two JVMs share one home directory
 * for the file record store. The "change" run sets the values through the menus so that they are
 * saved, and the "show" run only prints what it loaded. The parent compares that single "STATE "
 * line, which begins with the first screen the second start showed.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Saving: settings, language and progress go to record store "RMS0" and the
 * next start reads them back. Each start runs in its own JVM with file RMS under one home.
 */
public class MenuSaveTest {

    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void aRestartKeepsSettingsLanguageAndProgress() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        // The change run's output is ignored; only the record store it leaves behind matters.
        Emulator.runInNewJvm(home, null, Session.class, "STATE ", "change");
        assertEquals("sound prompt in German, then: sound High, Hard, pad right (mirrored), level 1 unlocked",
                "Ton einschalten? | 1 3 0 1 1 1 0 | 1 | 1 | true", Emulator.runInNewJvm(home, null, Session.class, "STATE ", "show"));
    }

    /** "change": picks English, changes options, language and progress. "show": prints them. */
    public static final class Session {
        public static void main(String[] args) throws Exception {
            Emulator.start();
            Emulator.waitFor(() -> GameCanvas.phase == 2 && Emulator.screen() != null, 30000);
            String first = Emulator.items();
            // At most five keys get past the startup screens. FIRE takes the first entry of the
            // language list, and the left soft key answers any other prompt. The loop stops once
            // gameScreen, the main menu, is showing.
            for (int i = 0; i < 5 && Emulator.screen() != GameCanvas.gameScreen; i++) {
                Emulator.key(Emulator.items().equals("en de") ? FIRE : LEFT_SOFT);
            }
            if (args[0].equals("change")) {
                // Cheat "11" sets unlockedLevel to 1, which the show run reads back.
                Emulator.cheatsOn();
                Emulator.cheat("11");
                Emulator.select(7);
                // Item 7 opens the options. Down walks four rows, and fire is pressed only on rows
                // with the listed label indices.
                for (int option = 0; option < 4; option++) {
                    int label = Emulator.screen().selectedItem.labelIndex;
                    if (label == 47 || label == 24 || label == 149 || label == 56) {
                        Emulator.key(FIRE);
                    }
                    Emulator.key(-2);
                }
                Emulator.key(RIGHT_SOFT);
            } else {
                byte[] s = GameCanvas.settings;
                StringBuilder b = new StringBuilder();
                for (byte v : s) {
                    b.append(b.length() == 0 ? "" : " ").append(v);
                }
                System.out.println("STATE " + first + " | " + b + " | " + GameCanvas.selectedLanguage + " | "
                        + Emulator.field(MenuScreen.class, "unlockedLevel") + " | " + GameScreen.mirrored);
            }
            System.exit(0);
        }
    }
}
