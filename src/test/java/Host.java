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

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Class<?> viewport;
    static Class<?> canvas;

    /** Removes the record stores that earlier runs left, so the game starts as on a new phone. */
    static void clearRecords() {
        clear(new File(System.getProperty("user.home"), ".microemulator"));
    }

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
        long end = System.currentTimeMillis() + 20000;
        while (midlet == null || !midlet.getClass().getName().equals("MainApp")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        viewport = midlet.getClass().getClassLoader().loadClass("Viewport");
        canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        waitFor("mode 1", () -> mode() == 1 && vars(2) != 0);
    }

    /** Ends the MIDlet as the host does when it closes it. */
    static void stop() throws Exception {
        if (midlet != null && running()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        midlet = null;
    }

    /** Presses and releases a key, held for two frames, then lets the game run three frames. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(140);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(220);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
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

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : viewport.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(viewport, name)).intValue();
    }

    static int at(String name, int index) throws Exception {
        return ((Number) Array.get(get(viewport, name), index)).intValue();
    }

    static int vars(int index) throws Exception {
        Object vars = get(viewport, "vars");
        return vars == null ? 0 : Array.getInt(vars, index);
    }

    static int save(int index) throws Exception {
        return at("saveData", index);
    }

    static int mode() throws Exception {
        return ((Number) get(canvas, "mode")).intValue();
    }

    static boolean running() throws Exception {
        return !((Boolean) get(canvas, "threadStopped")).booleanValue() || ((Boolean) get(canvas, "running")).booleanValue();
    }

    /** The current text's line, as the game holds it. */
    static String line(char[] text, int[] table, int index) {
        return new String(text, table[index] & 0xffff, table[index] >> 16);
    }
}
