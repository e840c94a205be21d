import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the packed MIDlet in MicroEmulator, headless, sends keys to it the way the
 * host does, and reads the game's state through the MIDlet's own class loader.
 */
public class Host {

    /**
     * These are the negative codes the emulated device sends for arrows, fire and the soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Class<?> viewport;
    static Class<?> canvas;

    /** Removes the record stores that earlier runs left, so the game starts as on a new phone. */
    static void clearRecords() {
        // Start uses "--rms file", which keeps the record stores under this directory.
        clear(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Children are deleted first so that a directory is empty when it is deleted. A missing path
     * lists null and is left alone.
     */
    static void clear(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
            }
        }
        file.delete();
    }

    /** Starts the MIDlet and waits until it asks about sound. */
    static void start() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240",
                "320", "--rms", "file", "--appclasspath", "target/nokia-ui-stub", "target/sudoku-1.0.0.jar"});
        // Polling stops only at the MIDlet named MainApp, and gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (midlet == null || !midlet.getClass().getName().equals("MainApp")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        // The classes come from the MIDlet's loader. The same names loaded by the test loader
        // would be other classes with their own statics.
        viewport = midlet.getClass().getClassLoader().loadClass("Viewport");
        canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // Mode 1 with vars[2] set is the sound question.
        waitFor("mode 1", () -> mode() == 1 && vars(2) != 0);
    }

    /** Ends the MIDlet as the host does when it closes it. */
    static void stop() throws Exception {
        // destroyApp is only sent to a MIDlet that is still running. Clearing midlet makes the
        // next start poll afresh.
        if (midlet != null && running()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        midlet = null;
    }

    /** Presses a key, holds it until the game has taken it, releases it and lets two frames pass. */
    static void key(int code) throws Exception {
        // a soft key counts only once its label has been painted (GameCanvas.keyPressed)
        int label = code == LEFT_SOFT ? 0x10000 : code == RIGHT_SOFT ? 0x8000 : 0;
        // For keys other than the soft keys the label is 0, so the wait ends at once. After 3
        // seconds the key is pressed anyway.
        for (long end = System.currentTimeMillis() + 3000; (num(canvas, "flags") & label) != label
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        // The key is held until stateFlags bit 0x20000 clears, for at most one second.
        long end = System.currentTimeMillis() + 1000;
        do {
            Thread.sleep(20);
        } while ((num("stateFlags") & 0x20000) != 0 && System.currentTimeMillis() < end);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Starts the MIDlet, answers the sound question and goes from the title to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        key(sound ? RIGHT_SOFT : LEFT_SOFT);
        // The title counts as ready once vars[19] is nonzero and vars[9] has reached it.
        waitFor("the title", () -> mode() == 3 && vars(19) != 0 && vars(9) == vars(19));
        key(FIRE);
        waitMode(4);
    }

    /** Picks a menu entry: the cursor starts on the first entry. */
    static void choose(int entry, int mode) throws Exception {
        // DOWN is pressed once for each entry below the first.
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        key(RIGHT_SOFT);
        waitMode(mode);
    }

    /** Waits until a mode is shown and takes keys. */
    static void waitMode(int mode) throws Exception {
        // Mode 0 needs no ready bit; other modes also wait for vars[2] bit 0.
        waitFor("mode " + mode, () -> mode() == mode && (mode == 0 || (vars(2) & 1) != 0));
    }

    /** True while a menu message or an in-game screen is open. */
    static boolean panelOpen() throws Exception {
        // Menu modes keep the open bit in vars[2]; the game keeps it in stateFlags.
        return mode() > 0 ? (vars(2) & 0x4000000) != 0 : (num("stateFlags") & 0x20) != 0;
    }

    /** The id of the open message or screen. */
    static int panel() throws Exception {
        // The id is read only after panelState reaches 34.
        waitFor("a message", () -> panelOpen() && num("panelState") == 34);
        return num("panelTextId");
    }

    /** Pages through the open message; a question is answered with yes or no. */
    static void answer(boolean yes) throws Exception {
        int id = panel();
        // Keys are pressed until the message closes or another one replaces it, at most 13
        // presses.
        for (int i = 0; panelOpen() && num("panelTextId") == id; i++) {
            if (i > 12) {
                throw new AssertionError("the message does not close");
            }
            // The left soft key is used only to say no on the last page of a question, when
            // panelChoice bits 8 to 15 are nonzero. Every other press is the right soft key.
            key((num("panelChoice") >> 8 & 255) > 0 && num("panelPage") >= num("panelPageCount") - 1 && !yes ? LEFT_SOFT : RIGHT_SOFT);
        }
    }

    /** The digit of a cell's solution, as the game holds it after solving the puzzle. */
    static int solution(int cell) throws Exception {
        return at("cellFlags", cell) & 15;
    }

    /** The digit shown in a cell, on the board of the player whose turn it is. */
    static int digit(int cell) throws Exception {
        // cellValues holds 81 cells for each player, and save byte 3 selects whose turn it is.
        return at("cellValues", save(3) * 81 + cell) & 15;
    }

    /** The first empty cell from a cell on, stepping by +1 or -1. */
    static int emptyCell(int from, int step) throws Exception {
        int cell = from;
        // The caller must know an empty cell lies that way, or the index leaves the board and
        // Array.get throws.
        while (digit(cell) != 0) {
            cell += step;
        }
        return cell;
    }

    /** Walks the cursor to a cell with the arrow keys. */
    static void moveTo(int cell) throws Exception {
        int side = save(3);
        // Each player has a cursor. The (… + 9) % 9 distance takes the shorter way round a
        // wrapping row: from column 1 to 8 it is 7, so LEFT is pressed twice.
        for (int i = 0; at("cursorCols", side) != cell % 9; i++) {
            if (i > 12) {
                throw new AssertionError("the cursor does not move");
            }
            int steps = (cell % 9 - at("cursorCols", side) + 9) % 9;
            key(steps <= 4 ? RIGHT : LEFT);
        }
        for (int i = 0; at("cursorRows", side) != cell / 9; i++) {
            if (i > 12) {
                throw new AssertionError("the cursor does not move");
            }
            int steps = (cell / 9 - at("cursorRows", side) + 9) % 9;
            key(steps <= 4 ? DOWN : UP);
        }
    }

    /** Selects a cell and enters a digit in it. */
    static void enter(int cell, int digit) throws Exception {
        moveTo(cell);
        key(FIRE);
        // 48 + digit is the key code of the digit's character.
        key(48 + digit);
    }

    /** Enters the solution in every empty cell but the given one (-1: none). */
    static void fillBut(int skipped) throws Exception {
        for (int cell = 0; cell < 81; cell++) {
            if (cell != skipped && digit(cell) == 0) {
                enter(cell, solution(cell));
            }
        }
    }

    /** From the main menu of a new phone: opens a puzzle of book 1 and declines the tutorial. */
    static void openBookPuzzle(int card) throws Exception {
        choose(0, 9);
        choose(0, 5);
        // The first book opened may show a message first.
        if (panelOpen()) {
            answer(true);
        }
        for (int i = 0; i < card; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitFor("the game", () -> mode() == 0);
        if (panel() == 64) {
            answer(false);
        }
        waitFor("play", () -> num("gameState") == 3);
    }

    static int filledCells() throws Exception {
        int filled = 0;
        for (int cell = 0; cell < 81; cell++) {
            filled += digit(cell) != 0 ? 1 : 0;
        }
        return filled;
    }

    /** After a book puzzle's solution is shown: reads its last screen and goes back to the books. */
    static void leaveSolution() throws Exception {
        waitFor("the solution", () -> num("gameState") == 9 && filledCells() == 81);
        if (panel() != 65) {
            throw new AssertionError("screen " + panel());
        }
        answer(true);
        key(RIGHT_SOFT);
        waitMode(5);
    }

    /** Opens the in-game menu and picks an entry by its number key. */
    static void menuEntry(char key) throws Exception {
        key(LEFT_SOFT);
        waitFor("the game menu", () -> num("gameState") == 4);
        key(key);
    }

    /** GameUtil.muted. */
    static boolean muted() throws Exception {
        // The field is read through the MIDlet's loader, like the other state.
        return ((Boolean) get(midlet.getClass().getClassLoader().loadClass("GameUtil"), "muted")).booleanValue();
    }

    static void waitForTheEnd() throws Exception {
        waitFor("the MIDlet to end", () -> ((Boolean) get(canvas, "threadStopped")).booleanValue());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Only static fields are read, since get is passed null; setAccessible also reaches private
     * ones.
     */
    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * The first static method with this name and arity is taken, so overloads of equal arity
     * cannot be told apart.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : viewport.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int num(String name) throws Exception {
        return num(viewport, name);
    }

    static int num(Class<?> type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static int at(String name, int index) throws Exception {
        return ((Number) Array.get(get(viewport, name), index)).intValue();
    }

    static int vars(int index) throws Exception {
        Object vars = get(viewport, "vars");
        // Before vars is allocated every index reads 0.
        return vars == null ? 0 : Array.getInt(vars, index);
    }

    static int save(int index) throws Exception {
        return at("saveData", index);
    }

    static int mode() throws Exception {
        return ((Number) get(canvas, "mode")).intValue();
    }

    static boolean running() throws Exception {
        // The MIDlet counts as running until its thread has stopped and running is false.
        return !((Boolean) get(canvas, "threadStopped")).booleanValue() || ((Boolean) get(canvas, "running")).booleanValue();
    }

    /** The current text's line, as the game holds it. */
    static String line(char[] text, int[] table, int index) {
        // Example: entry 2 << 16 | 4 gives two characters from index 4.
        return new String(text, table[index] & 0xffff, table[index] >> 16);
    }
}
