/*
 * Wraps MIDP services for the game: fonts, images and data streams from resources or URLs, saves
 * in record stores, the shared Painter, vibration, sleeping and exiting the app. Most failures are
 * caught and turned into a null result or ignored, so callers must check returned readers, images
 * and records for null. Screen size and the repaint flag are read from and written to GameCanvas2
 * statics.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

public final class Platform {

    /**
     * The single Painter that every getRenderer call returns.
     */
    static final Painter renderer = new Painter();
    static Graphics graphics;
    static Font[] fonts;
    /**
     * Only ever incremented, by retainLock.
     */
    private static int lockCount = 0;

    public static int getScreenWidth() {
        return GameCanvas2.screenWidth;
    }

    /**
     * Returns the height of fonts[2], the plain medium font, so loadFonts must have run first.
     */
    public static int getFontHeight(int size) {
        return fonts[2].getHeight();
    }

    /**
     * fontIndex follows the loadFonts order, 0 to 5.
     */
    public static int getStringWidth(int fontIndex, String text) {
        return fonts[fontIndex].stringWidth(text);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null if opening fails, since any Throwable is caught.
     */
    public static DataReader openDataStream(String url) {
        DataReader reader = null;

        try {
            DataInputStream stream = Connector.openDataInputStream(url);
            reader = new DataReader(stream);
        } catch (Throwable ignored) {
        }

        return reader;
    }

    /**
     * Returns null when the resource is missing or the image cannot be decoded.
     */
    public static GlyphEntry loadImage(String path) {
        InputStream stream = ContextHolder.getResourceAsStream(PlatformMIDlet.instance.getClass(), path);
        Image image = stream == null ? null : readImage(stream);
        GlyphEntry entry;
        if (image == null) {
            entry = null;
        } else {
            entry = new GlyphEntry(image);
        }

        return entry;
    }

    /**
     * Nothing is caught here, so a decoding error from Image.createImage reaches the caller.
     */
    public static GlyphEntry createImage(byte[] data, int offset, int length) {
        return new GlyphEntry(Image.createImage(data, offset, length));
    }

    public static Painter getRenderer() {
        return renderer;
    }

    public static String getVersion() {
        return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    public static String getAppProperty2(String key) {
        return ((MIDlet) PlatformMIDlet.instance).getAppProperty(key);
    }

    /**
     * The stream is closed in finally whether decoding succeeds or fails, and a failed close is
     * ignored.
     */
    private static Image readImage(InputStream stream) {
        Image image;
        try {
            image = Image.createImage(stream);
            sleep(50);
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }

        }
        return image;
    }

    /**
     * Even indices are plain and odd indices bold. 0 and 1 are small, 2 and 3 medium, 4 and 5
     * large.
     */
    static void loadFonts() {
        fonts = new Font[6];
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static void flushFrame() {
        GameCanvas2.stop();
    }

    public static void vibrateDevice(int duration) {
        PlatformMIDlet.display.vibrate(duration);
    }

    public static void retainLock() {
        ++lockCount;
    }

    public static Updatable createPlayer(int id, byte[] voiceData) {
        return new AudioPlayer(id, voiceData);
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * Always writes record id 1. In an empty store padding is 0, so no padding is added and the
     * single new record gets id 1. Errors are ignored and the store is closed in finally.
     */
    private static void writeRecordStore(String name, int index, byte[] data, int length) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
            int recordCount = store.getNumRecords();
            if (recordCount < 1) {
                int padding = -recordCount;

                for (int i = 0; i < padding; ++i) {
                    store.addRecord(data, 0, 1);
                }

                store.addRecord(data, 0, length);
            } else {
                // In a store that already has records, record 1 is overwritten in place.
                store.setRecord(1, data, 0, length);
            }
        } catch (Exception ignored) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }

        }

    }

    /**
     * Opens without creating, so a missing store throws, is caught, and gives null, as an empty
     * store does. Only record 1 is read.
     */
    private static byte[] readRecordStore(String name, int index) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() < 1) {
                return null;
            }

            return store.getRecord(1);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }

        }
    }

    /**
     * Each slot has its own store named "RMS" plus the slot number, so slot 2 uses "RMS2".
     */
    public static void saveRecord(int slot, byte[] data, int length) {
        try {
            writeRecordStore(new StringBuffer().append("RMS").append(slot).toString(), 0, data, length);
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns null when the slot's store does not exist or holds no records.
     */
    public static byte[] loadRecord(int slot) {
        return readRecordStore(new StringBuffer().append("RMS").append(slot).toString(), 0);
    }

    /**
     * Returns null when the resource is not found.
     */
    public static DataReader openResourceStream(String path) {
        InputStream stream = ContextHolder.getResourceAsStream(PlatformMIDlet.instance.getClass(), path);
        DataReader reader;
        if (stream == null) {
            reader = null;
        } else {
            reader = new DataReader(new DataInputStream(stream));
        }

        return reader;
    }

    /**
     * Runs Updatable.stopAll, requests the URL, waits 300 ms, then destroys the app. A failed
     * request is ignored and the app still exits.
     */
    public static void openUrl(String url) {
        Updatable.stopAll();

        try {
            ((MIDlet) PlatformMIDlet.instance).platformRequest(url);
        } catch (Exception ignored) {
        }

        sleep(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    public static int getScreenHeight() {
        return GameCanvas2.screenHeight;
    }

    public static void requestRepaint() {
        GameCanvas2.repaintRequested = true;
    }

    /**
     * Zero or a negative value yields instead of sleeping. An interrupt ends the sleep early
     * without notice.
     */
    public static void sleep(int millis) {
        if (millis <= 0) {
            Thread.yield();
        } else {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
            }
        }

    }

    public static void gc() {
        System.gc();
    }
}
