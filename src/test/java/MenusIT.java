import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: each main-menu entry opens its screen, back returns, exit ends the MIDlet. */
public class MenusIT extends Job {

    @Test
    public void mainMenuEntriesOpenTheirScreensAndExitEndsTheMidlet() throws Exception {
        Host.toMainMenu(true);
        // a new phone's main menu: play, more, how to play, exit
        assertEquals(4, ((short[]) Host.get(Host.viewport, "menuEntries")).length);
        Host.choose(0, 9);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(4);
        Host.choose(1, 6);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(4);
        // Mode 8 asks to exit. The left soft key goes back and the right soft key ends the MIDlet.
        Host.choose(3, 8);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(4);
        Host.choose(3, 8);
        Host.key(Host.RIGHT_SOFT);
        Host.waitForTheEnd();
        // Once it has ended, the bridge no longer holds this MIDlet.
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Host.midlet);
    }
}
