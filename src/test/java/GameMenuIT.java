import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 4: the in-game menu's hint, solution, sound, leave and exit (clear board is in CreateIT). */
public class GameMenuIT {

    @Before
    public void newPhone() {
        Host.clearRecords();
    }

    @After
    public void end() throws Exception {
        Host.stop();
    }

    static void menuEntry(char key, int screen) throws Exception {
        Host.key(Host.LEFT_SOFT);
        Host.waitFor("the game menu", () -> Host.num("gameState") == 4);
        Host.key(key);
        if (screen != 0) {
            assertEquals(screen, Host.panel());
        }
    }

    @Test
    public void menuEntriesAct() throws Exception {
        Host.toMainMenu(false);
        Host.openBookPuzzle(0);
        int filled = Host.filledCells();
        // entries: hint, solution, sound, main menu, exit
        menuEntry('1', 54);
        Host.answer(true);
        Host.waitFor("the hint", () -> Host.num("gameState") == 3);
        assertEquals(filled + 1, Host.filledCells());
        assertEquals(1, Host.save(6));

        boolean muted = (Boolean) Host.get(Host.midlet.getClass().getClassLoader().loadClass("GameUtil"), "soundOn");
        menuEntry('3', 0);
        assertNotEquals(muted, Host.get(Host.midlet.getClass().getClassLoader().loadClass("GameUtil"), "soundOn"));
        Host.key(Host.LEFT_SOFT);

        menuEntry('4', 79);
        Host.answer(true);
        Host.waitMode(4);
        int saved = 0;
        for (int cell = 0; cell < 81; cell++) {
            saved += Host.save(43 + cell) != 0 ? 1 : 0;
        }
        assertEquals(filled + 1, saved);
        assertEquals(1, Host.save(1));

        Host.choose(1, 10);
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("the game", () -> Host.mode() == 0 && Host.num("gameState") == 3);
        assertEquals(filled + 1, Host.filledCells());
        menuEntry('2', 62);
        Host.answer(true);
        Host.leaveSolution();
        assertEquals(true, Host.call("isBitSet", 0, 1, 2, 23));

        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitMode(0);
        Host.answer(false);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
        menuEntry('5', 59);
        Host.answer(true);
        Host.waitFor("the MIDlet to end", () -> ((Boolean) Host.get(Host.canvas, "threadStopped")).booleanValue());
    }
}
