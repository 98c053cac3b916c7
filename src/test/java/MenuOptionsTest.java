/*
 * Starts the emulator, swaps MicroEmulator's device for a proxy that can vibrate and records each
 * buzz, then walks to the main menu. Five tests in name order share this session and its settings:
 * each cycles an option with fire and checks the stored setting, the label shown and any side
 * effect on music, vibration or the mirrored pad. Later tests depend on earlier values, for
 * example d_ expects the exact bytes that a_ to c_ left. Music state and volume are read by
 * reflection from MusicManager and AudioPlayer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Options on a device that can vibrate: each item cycled with fire, its
 * setting and side effect, the save on leaving, and the language switch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuOptionsTest {

    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Durations the game asked the device to vibrate for (vibrate(0) is only the probe). */
    private static final List<Integer> buzzes = new ArrayList<>();

    @BeforeClass
    public static void startOnAVibratingDevice() throws Exception {
        Emulator.start();
        // MicroEmulator's devices cannot vibrate; this one can, and records each request. It is
        // installed before loading step 9 builds the options menus, which probe vibrate(0).
        Device real = DeviceFactory.getDevice();
        // Every Device method except vibrate goes to the real device; vibrate always reports
        // success, so the game offers the vibration option, and only positive durations are
        // recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                if ((Integer) args[0] > 0) {
                    buzzes.add((Integer) args[0]);
                }
                return true;
            }
            return method.invoke(real, args);
        }));
        assertTrue(Emulator.waitFor(() -> GameCanvas.phase == 2 && Emulator.screen() != null, 30000));
        for (int i = 0; i < 5 && Emulator.screen() != GameCanvas.gameScreen; i++) {
            Emulator.key(Emulator.items().equals("en de") ? FIRE : LEFT_SOFT);
            Emulator.waitFor(() -> Emulator.screen() != null, 2000);
        }
        assertTrue(Emulator.screen() == GameCanvas.gameScreen);
    }

    /** Opens Options from the main menu and moves to the item with this label. */
    private static LayoutItem option(int label) {
        if (Emulator.screen() == GameCanvas.gameScreen) {
            Emulator.select(7);
        }
        ListMenu menu = Emulator.screen();
        // Moves down one item at a time until labelIndex matches, trying at most once per item, so
        // an absent label ends at the assert below instead of looping.
        for (int i = 0; i < menu.items.size() && menu.selectedItem.labelIndex != label; i++) {
            Emulator.key(-2);
        }
        assertEquals("the option labelled " + label, label, menu.selectedItem.labelIndex);
        return menu.selectedItem;
    }

    /** The text an option item shows for its current value. */
    private static String shown(LayoutItem item) {
        // content holds, per value, an index into the item's texts, and childIndex picks the
        // current value, so the label is texts[content[childIndex]].
        return item.texts[((int[]) item.content)[item.childIndex]];
    }

    private static int playing() {
        return (Integer) Emulator.field(MusicManager.class, "playingIndex");
    }

    private static AudioPlayer track() {
        // Slot 1 of MusicManager's sounds array is taken as the music track, the same index
        // playingIndex reports while the menu music plays.
        return (AudioPlayer) ((Updatable[]) Emulator.field(MusicManager.class, "sounds"))[1];
    }

    private static int trackVolume() throws Exception {
        java.lang.reflect.Field f = AudioPlayer.class.getDeclaredField("volume");
        f.setAccessible(true);
        return f.getInt(track());
    }

    @Test
    public void a_soundPlaysTheTrackAtTheChosenVolumeAndStopsAtOff() throws Exception {
        // Yes on the start-up sound prompt leaves setting 1 at 2; fire then cycles it 2, 3, 0, 1,
        // and the track volume follows as 66, 100, stopped, 33.
        assertEquals("Yes on the sound prompt: Medium", 2, GameCanvas.getSetting(1));
        assertEquals("the /l track plays", 1, playing());
        assertEquals(66, trackVolume());
        LayoutItem sound = option(47);
        assertEquals(GameCanvas.texts[49], shown(sound));
        Emulator.key(FIRE);
        assertEquals(3, GameCanvas.getSetting(1));
        assertEquals(GameCanvas.texts[50], shown(sound));
        assertEquals(100, trackVolume());
        Emulator.key(FIRE);
        assertEquals(0, GameCanvas.getSetting(1));
        assertEquals(GameCanvas.texts[55], shown(sound));
        assertEquals("off stops the music", -1, playing());
        Emulator.key(FIRE);
        assertEquals(1, GameCanvas.getSetting(1));
        assertEquals(GameCanvas.texts[48], shown(sound));
        assertEquals("low starts it again", 1, playing());
        assertEquals(33, trackVolume());
    }

    @Test
    public void b_vibrationIsOfferedAndBuzzesWhenSwitchedOn() {
        LayoutItem vibration = option(53);
        // Vibration starts on (texts[54]); the first fire switches it off without a buzz and the
        // second switches it on with one buzz of 200, the only one recorded so far.
        assertEquals(GameCanvas.texts[54], shown(vibration));
        Emulator.key(FIRE);
        assertEquals(0, GameCanvas.getSetting(0));
        assertEquals(GameCanvas.texts[55], shown(vibration));
        assertTrue("no buzz when switched off", buzzes.isEmpty());
        Emulator.key(FIRE);
        assertEquals(1, GameCanvas.getSetting(0));
        assertEquals(Arrays.asList(200), buzzes);
    }

    @Test
    public void c_difficultyAndPadPosition() {
        LayoutItem difficulty = option(24);
        Emulator.key(FIRE);
        assertEquals(1, GameCanvas.getSetting(4));
        assertEquals(GameCanvas.texts[26], shown(difficulty));
        LayoutItem pad = option(149);
        // GameScreen.mirrored follows setting 3 at once, before the menu is left.
        assertFalse(GameScreen.mirrored);
        Emulator.key(FIRE);
        assertEquals(1, GameCanvas.getSetting(3));
        assertEquals(GameCanvas.texts[151], shown(pad));
        assertTrue("the touch pad is mirrored", GameScreen.mirrored);
    }

    @Test
    public void d_leavingOptionsSavesTheChangedSettings() {
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000));
        byte[] saved = Platform.loadRecord(0);
        // The record begins with the seven setting bytes as a_ to c_ left them, with vibration,
        // sound, pad and difficulty at indices 0, 1, 3 and 4.
        assertArrayEquals(new byte[]{1, 1, 0, 1, 1, 1, 0}, Arrays.copyOf(saved, 7));
        assertEquals("mirrored is the record's last byte", 1, saved[saved.length - 1]);
        assertEquals("the menu music plays again", 1, playing());
    }

    @Test
    public void e_languageSwitchesTheTextsAtOnceAndIsSaved() {
        Emulator.select(9);
        // Opening About first caches demoScreen, so the test can see the language switch drop it.
        assertTrue(GameCanvas.demoScreen != null);
        Emulator.key(RIGHT_SOFT);
        LayoutItem language = option(56);
        assertEquals("English", shown(language));
        Emulator.key(FIRE);
        assertEquals(1, GameCanvas.selectedLanguage);
        assertEquals("Spielen", GameCanvas.texts[2]);
        assertEquals("the item names the new language", "Deutsch", shown(language));
        assertNull("cached screens are dropped", GameCanvas.demoScreen);
        Emulator.key(RIGHT_SOFT);
        assertTrue(Emulator.waitFor(() -> Emulator.screen() == GameCanvas.gameScreen, 3000));
        // Byte 7, right after the seven setting bytes, holds the saved language.
        assertEquals("the saved language", 1, Platform.loadRecord(0)[7]);
        Emulator.select(9);
        // Reopening About rebuilds the screen in German, so its items contain Danke.
        assertTrue(Emulator.items(), Emulator.items().contains("Danke"));
    }
}
