/*
 * Changes each option on the options screen and checks each change in save byte 0 or save byte 10.
 * It then restarts to see that the changes are kept, and checks that a game draws its digits from
 * image 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;

import org.junit.Test;

/** Job 10: each option changes its setting, which is saved; the theme picks the digit set. */
public class OptionsIT extends Job {

    @Test
    public void optionsChangeAndAreSaved() throws Exception {
        Host.toMainMenu(true);
        Host.choose(1, 6);
        Host.choose(0, 12);
        boolean muted = Host.muted();
        int flags = Host.save(0);
        // RIGHT on the first row flips sound; each later row's key flips one bit of save byte 0
        // (0x20, then 0x40) or steps save byte 10.
        Host.key(Host.RIGHT);
        assertNotEquals(muted, Host.muted());
        Host.keys(Host.DOWN, Host.RIGHT);
        assertEquals(flags ^ 0x20, Host.save(0));
        Host.keys(Host.DOWN, Host.LEFT);
        assertEquals(flags ^ 0x60, Host.save(0));
        Host.keys(Host.DOWN, Host.RIGHT, Host.RIGHT);
        assertEquals(2, Host.save(10));
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(6);
        Host.stop();

        Host.toMainMenu(false);
        assertEquals(flags ^ 0x60, Host.save(0));
        assertEquals(2, Host.save(10));
        Host.openBookPuzzle(0);
        // assertSame requires the very same array object, not an equal copy.
        assertSame(Array.get(Host.get(Host.viewport, "images"), 12), Host.get(Host.viewport, "digitImages"));
    }
}
