/*
 * An MIDP canvas that runs the game loop on its own thread, maps device key codes to game key
 * numbers and passes key and pointer events on to a MenuScreen that is created on that thread. run
 * calls runFrame roughly every 71 ms, pauses the game while the canvas is hidden, and paints only
 * when repaintRequested is set. forceRepaint and paint hand over through renderPending: the caller
 * blocks until paint has drawn a frame and cleared the flag. stop sets runState to 1, which ends
 * the loop and destroys the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas2 extends Canvas implements Runnable {

    /**
     * Set by the constructor. forceRepaint relies on it, so a canvas must have been constructed
     * before forceRepaint is called.
     */
    public static GameCanvas2 instance = null;
    static boolean repaintRequested = true;
    private long lastFrameTime;
    private volatile boolean shown;
    private volatile boolean hidden;
    private static Thread gameThread;
    private static MenuScreen game;
    /**
     * 0 while running and 1 once stop has been called. It is volatile because the loop thread
     * reads a value that other threads write.
     */
    private static volatile int runState;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by forceRepaint and cleared by paint. paint draws nothing while it is false, so
     * system-initiated repaints outside forceRepaint leave the screen untouched.
     */
    private static volatile boolean renderPending;

    public GameCanvas2() {
        instance = this;
    }

    /**
     * Codes 48 to 57 are the MIDP keys KEY_NUM0 to KEY_NUM9 and become 1 to 10. 42 (KEY_STAR)
     * becomes 11 and 35 (KEY_POUND) becomes 12. -8, the clear (back) key, becomes 13. Any code not
     * listed gives -1.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0 : return 1;
            case Canvas.KEY_NUM1 : return 2;
            case Canvas.KEY_NUM2 : return 3;
            case Canvas.KEY_NUM3 : return 4;
            case Canvas.KEY_NUM4 : return 5;
            case Canvas.KEY_NUM5 : return 6;
            case Canvas.KEY_NUM6 : return 7;
            case Canvas.KEY_NUM7 : return 8;
            case Canvas.KEY_NUM8 : return 9;
            case Canvas.KEY_NUM9 : return 10;
            case Canvas.KEY_STAR : return 11;
            case Canvas.KEY_POUND : return 12;
            // The negative device codes -1 to -4 become 17 to 20, -5 becomes 16, -6 becomes 14 and
            // -7 becomes 15.
            case -1 : return 17;
            case -2 : return 18;
            case -3 : return 19;
            case -4 : return 20;
            case -5 : return 16;
            case -6 : return 14;
            case -7 : return 15;
            case -8 : return 13;
            default :
                return -1;
        }
    }

    public static void stop() {
        runState = 1;
        Updatable.stopAll();
    }

    public static void forceRepaint() {
        renderPending = true;
        instance.repaint();
        instance.serviceRepaints();
        // serviceRepaints normally delivers paint before it returns. This 5 ms poll covers the
        // case where paint has not yet cleared the flag.
        while (renderPending) {
            Platform.sleep(5);
        }
    }

    public final void start() {
        // runState is reset before the thread starts, so a stop from an earlier run does not end
        // the new loop at once.
        runState = 0;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void hideNotify() {
        hidden = true;
        shown = false;
        MusicManager.stopAll();
    }

    public final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        if (game != null) {
            game.handleKey(mapped);
        }
    }

    public final void keyReleased(int keyCode) {
        // Release events go to GameCanvas whether or not game exists, and unmapped keys arrive
        // there as -1.
        GameCanvas.forwardKeyEvent(mapKey(keyCode));
    }

    public final void paint(Graphics g) {
        // The canvas monitor serialises frames, so two paint calls never run paintFrame at the
        // same time.
        synchronized (this) {
            if (!renderPending) {
                return;
            } else {
                Platform.graphics = g;
                Platform.renderer.graphics = g;
                screenWidth = getWidth();
                screenHeight = getHeight();
                try {
                    if (Platform.graphics == null) {
                        return;
                    }
                    Graphics gfx = Platform.graphics;
                    // Undoes any translation left on the Graphics, so paintFrame always draws from
                    // the screen origin.
                    gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                    game.paintFrame();

                } catch (Exception unused) {
                }
                // Cleared even when paintFrame throws, so the forceRepaint that is waiting still
                // returns.
                renderPending = false;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        MenuScreen.forwardPointer(x, y);
    }

    public final void pointerPressed(int x, int y) {
        if (game != null) {
            game.onPointer(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (game != null) {
            game.onPointerReleased(x, y);
        }
    }

    @Override
    public final void run() {
        try {
            // The canvas is made current before its size is read and the fonts are loaded.
            if (PlatformMIDlet.display.getCurrent() != this) {
                PlatformMIDlet.display.setCurrent(this);
            }
            screenWidth = getWidth();
            screenHeight = getHeight();
            Platform.loadFonts();
            game = new MenuScreen();
            while (runState != 1) {
                // hidden is set by hideNotify. The inner loop clears it and then sleeps in 100 ms
                // steps until the canvas is shown again. If hideNotify fires again during that
                // wait, the loop waits once more before the game resumes.
                if (hidden) {
                    game.pauseGame();
                    while (hidden) {
                        hidden = false;
                        do {
                            Platform.sleep(100);
                        } while (!shown && !isShown());
                    }
                    game.endPause();
                    Platform.retainLock();
                }
                game.runFrame();
                // Only the first frame, and the frames that requestRepaint asks for, are painted here.
                if (repaintRequested) {
                    repaintRequested = false;
                    GameCanvas2.forceRepaint();
                }
                // frame pacing: about 71 ms per frame
                int remaining = 71 - (int) (Platform.currentTimeMillis() - lastFrameTime);
                if (remaining > 0) {
                    Platform.sleep(Math.min(71, remaining));
                } else {
                    Platform.sleep(0);
                }
                lastFrameTime = Platform.currentTimeMillis();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after stop or after any exception escapes the loop. Either way the MIDlet ends.
        PlatformMIDlet.instance.notifyDestroyed();
    }

    public final void showNotify() {
        shown = true;
    }

    protected final void sizeChanged(int w, int h) {
        if (game != null) {
            game.onResize(w, h);
        }
    }
}
