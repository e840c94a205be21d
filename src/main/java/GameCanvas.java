/*
 * Runs a full-screen game on its own thread. initGame sizes the screen, loads fonts, images and
 * save data, enters mode 1 and starts run(). That loop ticks Viewport about every 71 ms; when a
 * tick reports the frame ready it sets FLAG_DRAWING and repaints, and paint() clears the flag, so
 * the loop waits for each paint. The static flags word is shared by the loop, paint and the key
 * handlers. Mode zero or below sends updates, drawing and keys to Viewport's board calls, and
 * positive modes to its layout calls.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One instance is both the loop body and the media listener; instance must be assigned before
 * initGame, since getScreenWidth and GameUtil.playerListener read it.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    // constants

    static final int FLAG_DRAWING = 0x01;
    static final int FLAG_MODE_CHANGE = 0x02;
    /**
     * While set, keyPressed and keyReleased ignore every key; setMode clears it.
     */
    static final int FLAG_INPUT_LOCKED = 0x04;
    static final int FLAG_STOPPING = 0x10;
    /**
     * Either bit sends run() into its transition branch instead of ticking.
     */
    static final int FLAG_TRANSITION = FLAG_MODE_CHANGE | FLAG_STOPPING;
    /**
     * Set by initGame when loadSaveData returns true.
     */
    static final int FLAG_OFFER_RESUME = 0x800;
    static final int FLAG_SOFT_KEY_BAR = 0x1000;
    /**
     * Right soft key (-7) reaches the game only while this is set; FLAG_LEFT_LABEL does the same
     * for -6.
     */
    static final int FLAG_RIGHT_LABEL = 0x8000;
    static final int FLAG_LEFT_LABEL = 0x10000;
    static final int FLAG_RESTART_MUSIC = 0x40000;

    public static MainApp midlet;

    public static Graphics graphics = null;
    /**
     * 22 when the soft key bar flag is set, otherwise 0.
     */
    public static int offsetY = 0;

    public static GameCanvas instance = null;

    public static Display display = null;

    public static int screenWidth;
    public static int screenHeight;

    // game state variables

    public static int mode;
    public static int nextMode;
    /**
     * Mode in force before the last setMode call.
     */
    public static int previousMode;

    /**
     * Loop ticks since the last setMode, which resets it to 0.
     */
    public static int tickCount;
    // volatile: run() polls flags, paused and running while paint() and the host's key events change
    // them, and finish() polls threadStopped while run() ends.
    public static volatile int flags;

    // thread and timing

    public static volatile boolean threadStopped = false;
    public static volatile boolean paused = false;

    public static long startTime = 0L;
    public static long lastEventTime = 0L;

    public static volatile boolean running = false;

    // constructor

    public GameCanvas(MainApp app) {
        midlet = app;
    }

    // engine initialization

    public static void initGame() {
        System.gc();

        flags = 0;
        // Both sizes are clamped to at least 240 by 320, so Viewport is laid out for that minimum
        // even on a smaller display.
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();

        Viewport.screenWidth = screenWidth;
        Viewport.screenHeight = screenHeight;
        Viewport.originX = 0;
        Viewport.originY = 0;

        GameUtil.initEngine(midlet, screenWidth, screenHeight, 0, 0, 0);
        GameUtil.playerListener = instance;

        Viewport.createSaveData();

        System.gc();

        flags |= FLAG_SOFT_KEY_BAR;

        // Slots 0 and 4 are loaded; the other four are copies of them, so each load must come
        // before the copies that name its slot.
        int glyphCount = 6;
        Viewport.allocateGlyphs(glyphCount);

        int glyphIndex = 0;
        Viewport.loadFont(glyphIndex++, 3, 102);
        Viewport.copyFont(glyphIndex++, 0, 105);
        Viewport.copyFont(glyphIndex++, 0, 108);
        Viewport.copyFont(glyphIndex++, 0, 106);
        Viewport.loadFont(glyphIndex++, 2, 101);
        Viewport.copyFont(glyphIndex++, 4, 106);

        Viewport.loadImages();
        Viewport.initPanels();
        Viewport.allocBuffers();

        if (Viewport.loadSaveData()) {
            flags |= FLAG_OFFER_RESUME;
        }

        // FLAG_SOFT_KEY_BAR is set unconditionally above, so offsetY is always 22 after initGame.
        offsetY = (flags & FLAG_SOFT_KEY_BAR) != 0 ? 22 : 0;

        // Entering mode 1 before the thread starts means the first tick already runs in layout
        // mode.
        setMode(1);
        startGameThread(71);
    }

    // cleanup

    public static void releaseResources() {
        // Music is stopped before buffers and images are freed; paused is then set so paint() and
        // run() skip all work afterwards.
        Viewport.stopSelectedMusic();
        Viewport.releaseBuffers();
        Viewport.unloadImages();
        Viewport.release();
        Viewport.releaseSaveData();

        graphics = null;

        GameUtil.shutdown();
        GameUtil.directGraphics = null;
        paused = true;

        instance = null;
        display = null;

        System.gc();
    }

    /**
     * stopGameThread only clears running, so this polls threadStopped every 50 ms until run() has
     * ended, then unloads the board or layout side according to the current mode.
     */
    public static void finish() {
        stopGameThread();

        while (!threadStopped) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
            }
        }

        if (mode <= 0) {
            Viewport.releaseBoard();
        } else {
            Viewport.unload();
        }

        releaseResources();
    }

    // main game loop (runs on separate thread)

    public void run() {
        // Cleared on entry so finish() waits for this run to end.
        threadStopped = false;

        while (running) {
            // skip while paused or while a repaint is pending
            if (paused || (flags & FLAG_DRAWING) != 0) {
                continue;
            }

            // Example: a tick taking 20 ms leads to a 51 ms sleep; a tick of 71 ms or more sleeps
            // not at all.
            long frameStart = System.currentTimeMillis();

            if ((flags & FLAG_TRANSITION) == 0) {
                tickCount++;

                boolean stillDrawing;

                // Each tick call returns whether the frame is still being built.
                if (mode <= 0) {
                    stillDrawing = Viewport.updateGame();
                } else {
                    stillDrawing = Viewport.tick();
                }

                // A false result means the frame is ready: start the selected music and request
                // one paint.
                if (!stillDrawing) {
                    Viewport.startSelectedMusic();
                    flags |= FLAG_DRAWING;
                    instance.repaint();
                } else {
                    flags &= ~FLAG_DRAWING;
                }

                // frame timing
                long elapsed = System.currentTimeMillis() - frameStart;
                try {
                    if (elapsed < 71L) {
                        Thread.sleep(71L - elapsed);
                    }
                } catch (InterruptedException ie) {
                }
            } else {
                // transition between modes
                flags &= ~FLAG_MODE_CHANGE;

                // FLAG_MODE_CHANGE is already cleared, so a mode change is applied once; when
                // stopping, the loop releases resources itself and breaks; otherwise nextMode
                // takes effect and FLAG_DRAWING is cleared so the next pass ticks.
                if ((flags & FLAG_STOPPING) != 0) {
                    stopGameThread();
                    releaseResources();
                    break;
                }

                setMode(nextMode);
                flags &= ~FLAG_DRAWING;
            }
        }

        // Set before notifyDestroyed so the wait in finish() ends.
        threadStopped = true;
        midlet.notifyDestroyed();
    }

    // painting

    public void paint(Graphics g) {
        // Repaints the loop did not request, or that arrive while paused, draw nothing.
        if (paused || (flags & FLAG_DRAWING) == 0) {
            return;
        }

        // The direct graphics wrapper is rebuilt from each Graphics passed in, so GameUtil draws
        // on the current one.
        GameUtil.directGraphics = DirectUtils.getDirectGraphics(g);

        g.setClip(0, 0, screenWidth, screenHeight);

        if (Viewport.font != null) {
            g.setFont(Viewport.font);
        }

        if (mode <= 0) {
            Viewport.render(g);
        } else {
            Viewport.paint(g);
        }

        // Clearing lets run() tick the next frame.
        flags &= ~FLAG_DRAWING;
    }

    // input handling

    public void keyPressed(int keyCode) {
        if ((flags & FLAG_INPUT_LOCKED) != 0) {
            return;
        }

        int mapped = translateKey(keyCode);
        // Key state is recorded before the soft-key gate, so a disabled soft key is still marked
        // held.
        Viewport.setKeyState(mapped, true);

        int actionCode;

        // Examples: 5 sends KEY_NUM5 even when it maps to FIRE; another key mapping to FIRE sends
        // FIRE; a key mapping to any other action sends its raw keyCode.
        if (mapped == -6 || mapped == -7) {
            // soft keys, ignored unless enabled
            actionCode = mapped;
            // Code -6 needs FLAG_LEFT_LABEL and -7 needs FLAG_RIGHT_LABEL; otherwise the press is
            // dropped.
            if ((mapped == -6 && (flags & FLAG_LEFT_LABEL) == 0) ||
                (mapped == -7 && (flags & FLAG_RIGHT_LABEL) == 0)) {
                return;
            }
        } else if (keyCode == KEY_NUM5 || mapped != FIRE) {
            // normal key
            actionCode = keyCode;
        } else {
            // fire action from any key other than 5
            actionCode = FIRE;
        }

        // toggle sound on # press
        if (actionCode == KEY_POUND) {
            // Sound is toggled first, then a music restart is requested, which does nothing when
            // muted.
            GameUtil.toggleSound();
            scheduleMusicRestart(true);
        }

        // Board modes handle the press at once; layout modes queue it for their tick.
        if (mode <= 0) {
            Viewport.onKeyPressed(actionCode);
        } else {
            Viewport.queueEvent(actionCode);
        }
    }

    public void keyReleased(int keyCode) {
        if ((flags & FLAG_INPUT_LOCKED) != 0) {
            return;
        }

        // Cleared through the same translation as the press, so the same held-key entry is reset.
        Viewport.setKeyState(translateKey(keyCode), false);
    }

    /**
     * Any exception from getGameAction, as for a key code the device does not map, yields 0.
     */
    public static int toGameAction(int keyCode) {
        int action = 0;
        try {
            action = instance.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action;
    }

    // screen helpers

    public static int getScreenWidth() {
        return Math.max(240, instance.getWidth());
    }

    public static int getScreenHeight() {
        return Math.max(320, instance.getHeight());
    }

    public static void vibrate() {
        // Vibrates only when save data exists and bit 0x20 of its first element is set.
        if (Viewport.saveData != null && (Viewport.saveData[0] & 0x20) != 0) {
            GameUtil.vibrate(display);
        }
    }

    // thread control

    public static void startGameThread(int delay) {
        stopGameThread();
        running = true;
        // The single instance is the body of each new thread.
        new Thread(instance).start();
    }

    public static void stopGameThread() {
        // Does not wait; finish() uses threadStopped for that.
        running = false;
    }

    // lifecycle

    public void showNotify() {
        paused = false;
        // Held keys are cleared so keys held while hidden do not stay pressed.
        Viewport.heldKeys = 0;

        // With vars present, bits 0x60 are added to element 2; otherwise play turns into the game
        // menu only if no 0x500 bit is set.
        if (Viewport.vars != null) {
            Viewport.vars[2] |= 0x60;
        } else if (Viewport.gameState == Viewport.GS_PLAY && (Viewport.stateFlags & 0x500) == 0) {
            Viewport.gameState = Viewport.GS_MENU;
        }

        scheduleMusicRestart(true);
    }

    public void hideNotify() {
        // While paused, run() skips ticks and paint() returns at once.
        paused = true;
    }

    public static void pauseGame() {
        // Music is stopped only while the loop thread has not ended.
        if (!threadStopped) {
            Viewport.stopSelectedMusic();
        }
    }

    // player listener

    public void playerUpdate(Player player, String event, Object data) {
        // Only END_OF_MEDIA is handled; every other event is ignored.
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }
        scheduleMusicRestart(false);
    }

    // scheduling

    public static void scheduleMusicRestart(boolean immediate) {
        // While muted nothing is scheduled; otherwise only an immediate request sets
        // FLAG_RESTART_MUSIC, whatever the mode.
        if (GameUtil.isMuted()) {
            return;
        }

        if (mode > 0 && immediate) {
            flags |= FLAG_RESTART_MUSIC;
        } else if (immediate) {
            flags |= FLAG_RESTART_MUSIC;
        }
    }

    // mode management

    public static void setMode(int newMode) {
        // Called from initGame and from the loop's transition branch.
        previousMode = mode;
        mode = newMode;
        tickCount = 0;
        flags &= ~FLAG_INPUT_LOCKED;

        if (mode <= 0) {
            Viewport.initBoard();
        } else {
            Viewport.loadLayout();
        }
    }

    // key translation

    public static int translateKey(int keyCode) {
        // 5 is not listed, so it goes through getGameAction, which is why keyPressed also tests
        // the raw KEY_NUM5.
        switch (keyCode) {
            case -7:
            case -6:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM7:
            case KEY_NUM9:
                return keyCode;
            default:
                return toGameAction(keyCode);
        }
    }
}
