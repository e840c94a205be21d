/*
 * Goes from a new phone's main menu to the version screen and back, then solves a book puzzle so
 * the main menu gains a rank entry, and checks that the rank screen reports the points that the
 * solve earned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the about screen shows the version, the rank screen the points and their message. */
public class AboutRankIT extends Job {

    /**
     * Reads one line of the text the game has laid out, using the viewport's character buffer and
     * its table of line starts and lengths.
     */
    static String screenLine(int line) throws Exception {
        return Host.line((char[]) Host.get(Host.viewport, "screenChars"), (int[]) Host.get(Host.viewport, "screenLines"), line);
    }

    @Test
    public void aboutShowsTheVersionAndRankThePoints() throws Exception {
        Host.toMainMenu(false);
        Host.choose(1, 6);
        Host.choose(1, 13);
        assertTrue(screenLine(4), screenLine(4).startsWith("Version 1.0.0"));
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(6);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(4);

        Host.openBookPuzzle(0);
        Host.fillBut(-1);
        Host.waitFor("the solved board", () -> Host.num("gameState") == 7);
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(5);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(9);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(4);
        // play, rank, more, how to play, exit
        Host.choose(1, 15);
        // The 115 points are the same value that BooksIT reads from save slot 9 after one solved
        // book puzzle.
        assertTrue(screenLine(3), screenLine(3).startsWith("Your rank points: 115"));
        assertEquals(46, Host.panel());
        Host.answer(true);
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(4);
    }
}
