/*
 * Reuses LevelTableTest.playEach, which needs its levels ascending with 17 and 18 last.
 */
import org.junit.Test;

/** Levels 12..15 and the bonus levels 17 and 18 load and run (see LevelTableTest). */
public class LevelTableRestTest {

    @Test
    public void levelsTwelveToFifteenAndBonusLevelsLoadAndRun() throws Exception {
        LevelTableTest.playEach(12, 13, 14, 15, 17, 18);
    }
}
