/*
 * Drives the game from tests the way a player would. start writes a descriptor and boots the
 * emulator, toMainMenu walks the opening screens, and select, cheat and playLevel press keys
 * through GameCanvas2.instance. Every helper is static and acts on whatever screen is current, so
 * calls must follow the game's screen order. Each key press blocks for about 300 ms so the game's
 * own thread can react. Reads go straight to static fields of GameCanvas, GameScreen and the
 * entities, waitFor polls them, and most helpers throw AssertionError when the expected screen or
 * level does not appear in time.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts PlatformMIDlet in MicroEmulator's headless emulator, in this JVM (the system class
 * loader), so a test reads the game's own state. Each test class runs in a fresh JVM.
 */
final class Emulator {

    private Emulator() {
    }

    /** Starts the MIDlet with a descriptor holding the plain properties plus the given lines. */
    static void start(String... jadLines) throws IOException {
        // The descriptor is a temporary file that is removed when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // These are the four attributes every descriptor needs, and MIDlet-1 names
            // PlatformMIDlet as the class to start.
            w.write("MIDlet-Name: Platform Game\nMIDlet-Vendor: Platform Game Developers\nMIDlet-Version: 1.0.0\nMIDlet-1: Platform Game,,PlatformMIDlet\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        // Set before the emulator brings up AWT, so no window is opened.
        System.setProperty("java.awt.headless", "true");
        // RMS storage is memory unless the rms property says otherwise (runInNewJvm passes file).
        // The 240 x 320 device size is the one EntityRulesTest lays touch zones out for.
        Headless.main(new String[]{"--rms", System.getProperty("rms", "memory"), "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getAbsolutePath(), "PlatformMIDlet"});
    }

    /** The screen shown now, or null. */
    static ListMenu screen() {
        return GameCanvas.currentScreen;
    }

    /** The text ids, or for items without one their text, of the current screen's items. */
    static String items() {
        StringBuilder b = new StringBuilder();
        // Items are joined by single spaces, so select, which splits on spaces, expects entries of
        // one word each.
        ListMenu menu = GameCanvas.currentScreen;
        for (int i = 0; menu != null && i < menu.items.size(); i++) {
            LayoutItem item = (LayoutItem) menu.items.elementAt(i);
            b.append(i == 0 ? "" : " ").append(item.content instanceof String ? item.content : String.valueOf(item.textId));
        }
        return b.toString();
    }

    /** Starts the game and answers the language list and the sound prompt (Yes). */
    static void toMainMenu(String... jadLines) throws IOException {
        start(jadLines);
        // Phase 2 with a screen shown is taken as the end of loading.
        if (!waitFor(() -> GameCanvas.phase == 2 && screen() != null, 30000)) {
            throw new AssertionError("the game did not finish loading");
        }
        for (int i = 0; i < 5 && screen() != GameCanvas.gameScreen; i++) {
            // The language list shows its two names as text, and FIRE picks the selected one. Any
            // other screen, the sound prompt, gets the left soft key for Yes.
            key(items().equals("en de") ? -5 : -6);
            // The wait's result is not checked, because the loop test itself decides whether the
            // main menu has appeared.
            waitFor(() -> screen() != null, 2000);
        }
        if (screen() != GameCanvas.gameScreen) {
            throw new AssertionError("no main menu: " + items());
        }
    }

    /** Moves the selection of the current list to the item with this text id and selects it. */
    static void select(int textId) {
        ListMenu menu = screen();
        String[] ids = items().split(" ");
        // The match is by position in the split list, which equals the item index as long as every
        // entry is a single word.
        int target = java.util.Arrays.asList(ids).indexOf(String.valueOf(textId));
        if (target < 0) {
            throw new AssertionError("no item " + textId + " in " + items());
        }
        // Down is pressed at most once per item, so a selection that never reaches the target
        // still ends the loop, and FIRE then selects whatever is highlighted.
        for (int i = 0; i < ids.length && selectedIndex(menu) != target; i++) {
            key(-2);
        }
        key(-5);
    }

    /** Moves the selection of the current list to the item showing this text and selects it. */
    static void selectText(String text) {
        ListMenu menu = screen();
        int target = -1;
        for (int i = 0; i < menu.items.size(); i++) {
            LayoutItem item = (LayoutItem) menu.items.elementAt(i);
            // Items without string content are matched through their own texts array, and when
            // several items match, the last one wins.
            if (text.equals(item.content instanceof String ? item.content : item.texts[item.textId])) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no item " + text + " in " + items());
        }
        for (int i = 0; i < menu.items.size() && selectedIndex(menu) != target; i++) {
            key(-2);
        }
        key(-5);
    }

    /**
     * Runs main with args in a new JVM and returns the rest of the last line it printed that
     * starts with prefix ("" if none). With a home, the JVM keeps its RMS as files under it; with
     * a resources folder, that folder comes first on the class path.
     */
    static String runInNewJvm(File home, File resources, Class<?> main, String prefix, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child runs with this JVM's own java binary and class path.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        if (home != null) {
            // user.home points the file-backed RMS at home, so two runs with the same home share
            // saved data.
            cmd.add("-Duser.home=" + home);
            cmd.add("-Drms=file");
        }
        cmd.add("-cp");
        // Putting resources first lets its files shadow same-named resources on the normal class
        // path.
        cmd.add((resources == null ? "" : resources + File.pathSeparator) + System.getProperty("java.class.path"));
        cmd.add(main.getName());
        cmd.addAll(java.util.Arrays.asList(args));
        // stderr is merged into stdout, so a matching line on either stream counts.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String result = "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Reading to the end of the stream drains the child's output before waitFor, so a full
            // pipe cannot stall the child. Each matching line overwrites the previous result.
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith(prefix)) {
                    result = line.substring(prefix.length());
                }
            }
        }
        p.waitFor();
        return result;
    }

    /** A static field of a game class, private ones included. */
    static Object field(Class<?> owner, String name) {
        try {
            // getDeclaredField finds only fields declared on owner itself, and get(null) works
            // only for static fields.
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // An unknown name fails the test as an AssertionError rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The RGB colour of a pixel of the emulated display, as last painted. */
    static int pixel(int x, int y) {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // The mask drops the alpha byte so results compare with plain RGB values.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** True once the MIDlet has been destroyed (notifyDestroyed). */
    static boolean ended() {
        return org.microemu.MIDletBridge.getMIDletContext(PlatformMIDlet.instance) == null;
    }

    /** The index of the selected item of a list. */
    static int selectedIndex(ListMenu menu) {
        // indexOf gives -1 when the selected item is not in the list.
        return menu.items.indexOf(menu.selectedItem);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        // The condition is not checked again once the deadline has passed, so a condition that
        // becomes true during the last 50 ms sleep is missed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                // A RuntimeException thrown by the condition counts as not yet true, and polling
                // goes on.
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
            sleep(50);
        }
        return false;
    }

    /** Presses and releases a MIDP key code the way the emulator hands it to GameCanvas2. */
    static void key(int keyCode) {
        // Called on the test thread. The two 150 ms pauses let the game's own thread run with the
        // key down, and again after it is up.
        GameCanvas2.instance.keyPressed(keyCode);
        sleep(150);
        GameCanvas2.instance.keyReleased(keyCode);
        sleep(150);
    }

    /** Enters a cheat code the way a player does: #, the digits, *. */
    static void cheat(String digits) {
        // 35 and 42 are the MIDP codes of # and *, and each digit is passed as its character code,
        // which is the matching KEY_NUM0..KEY_NUM9 value (48..57).
        key(35);
        for (char c : digits.toCharArray()) {
            key(c);
        }
        key(42);
    }

    /** From the main menu: turns cheats on in the About screen (# 0 0 0 *) and comes back. */
    static void cheatsOn() {
        select(9);
        waitFor(() -> screen() == GameCanvas.demoScreen, 3000);
        // The same code toggles: entered again during a level it turns cheats off, as
        // EntityBossTest does.
        cheat("000");
        // The right soft key leaves the About screen.
        key(-7);
        if (!waitFor(() -> screen() == GameCanvas.gameScreen, 3000)) {
            throw new AssertionError("not back on the main menu: " + items());
        }
    }

    /**
     * From the main menu: cheats on, all levels unlocked (# 2 2 *), then Play and the level list
     * (or, for 16..18, the bonus list); returns once the level runs (mode 3).
     */
    static void playLevel(int level) {
        cheatsOn();
        // Entered on the main menu, where 22 unlocks every level.
        cheat("22");
        select(2);
        select(level >= 16 ? 17 : 16);
        // Levels 16..18 are in the bonus list, which starts at 16, so down is pressed level - 16
        // times there and level times in the main list.
        for (int i = 0; i < (level >= 16 ? level - 16 : level); i++) {
            key(-2);
        }
        key(-5);
        if (!waitFor(() -> GameCanvas.mode == 3 && GameScreen.levelIndex == level && GameCanvas.levelLoadStep > 12, 20000)) {
            throw new AssertionError("level " + level + " did not start");
        }
    }

    /** Holds a MIDP key down (until {@link #release}). */
    static void hold(int keyCode) {
        GameCanvas2.instance.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameCanvas2.instance.keyReleased(keyCode);
    }

    /** Holds a MIDP key down for the given time, then releases it. */
    static void hold(int keyCode, long millis) {
        GameCanvas2.instance.keyPressed(keyCode);
        sleep(millis);
        GameCanvas2.instance.keyReleased(keyCode);
        // The short pause lets the release be seen before the next call.
        sleep(100);
    }

    /** Runs the frog right until it has passed x on the ground (off a ledge, say); returns once it stands. */
    static void runPast(int x) {
        MovingEntity frog = GameScreen.player;
        hold(-4);
        // posX is 16.16 fixed point. The key stays down until x is passed and moveType is neither
        // 9 nor 10.
        waitFor(() -> frog.posX >> 16 >= x && frog.moveType != 9 && frog.moveType != 10, 3000);
        release(-4);
        // moveType 2 is the standing state this waits for. Both waits end silently after 3 s, so
        // the frog may still be moving when this returns.
        waitFor(() -> frog.moveType == 2, 3000);
    }

    /** From the main menu, selects Play (text 2) and waits until the level runs in phase/mode 3. */
    static void playToLevel() {
        select(2);
        if (!waitFor(() -> GameCanvas.phase == 3 && GameCanvas.mode == 3 && GameScreen.player != null, 20000)) {
            throw new AssertionError("no level: phase " + GameCanvas.phase + " mode " + GameCanvas.mode + " items " + items());
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the flag again keeps the interrupt visible to callers, and the sleep ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
