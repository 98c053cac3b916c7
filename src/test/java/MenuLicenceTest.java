/*
 * Runs a local licence server on the port it reports, starts the game with the licence check on
 * and pointed at it, and waits for the refusal to appear in messageLines. Loading must still be at
 * step 2 and phase 1 when fire ends the app, and the server is stopped in finally even if an
 * assert fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The licence (MRC) check against the stand-in licence server in stubs/, which
 * never answers "valid": the game shows the answer and ends without reaching the menus.
 */
public class MenuLicenceTest {

    @Test
    public void aRefusedLicenceIsShownAndEndsTheGame() throws Exception {
        LicenceServer server = new LicenceServer(0);
        try {
            Emulator.start("EnableMRC: ON", "MrcURL: http://localhost:" + server.port() + "/mrc?game=platform", "CarrierDeviceId: 4912345");
            assertTrue("the answer is shown", Emulator.waitFor(() -> Emulator.field(GameCanvas.class, "messageLines") != null, 15000));
            assertArrayEquals(new String[]{"License: denied"}, (String[]) Emulator.field(GameCanvas.class, "messageLines"));
            assertEquals("loading holds at the check", 2, GameCanvas.loadingStep);
            Emulator.key(-5);
            assertTrue("the game ends", Emulator.waitFor(Emulator::ended, 5000));
            assertEquals("the menus were never reached", 1, GameCanvas.phase);
        } finally {
            server.stop();
        }
    }
}
