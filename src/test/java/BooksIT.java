/*
 * Plays a book puzzle with sound on: it tries two number keys on the first screen, enters a digit,
 * toggles a note, fills every cell but one, has a wrong last digit taken back, and then checks the
 * solved board's saved mark and points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a puzzle from a book played to the end. */
public class BooksIT extends Job {

    @Test
    public void aBookPuzzleIsPlayedToItsEnd() throws Exception {
        Host.toMainMenu(true);
        Host.choose(0, 9);
        Host.choose(0, 5);
        assertEquals(36, Host.panel());
        Host.answer(true);
        Host.key('3');
        assertEquals(1, Host.vars(12));
        Host.key('1');
        assertEquals(0, Host.vars(12));
        Host.keys(Host.RIGHT, Host.DOWN, Host.FIRE);
        Host.waitMode(0);
        assertEquals(64, Host.panel());
        Host.answer(false);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
        assertEquals(1, Host.save(1));
        assertEquals(6, Host.save(19));

        int first = Host.emptyCell(0, 1);
        Host.enter(first, Host.solution(first));
        assertEquals(Host.solution(first), Host.digit(first));

        int noted = Host.emptyCell(first + 1, 1);
        Host.moveTo(noted);
        // After '0', the digit key 4 lands in the cell's notes and not in its value; note digit d
        // is stored as bit d - 1, so 4 reads back as 1 << 3.
        Host.keys('0', '4');
        assertEquals(1 << 3, Host.call("readNotes", noted, 0));
        Host.key('4');
        assertEquals(0, Host.call("readNotes", noted, 0));
        Host.key(Host.RIGHT);

        int last = Host.emptyCell(80, -1);
        Host.fillBut(last);
        // The expression solution % 9 + 1 always gives a different digit: a 9 becomes 1 and a 4
        // becomes 5.
        Host.enter(last, Host.solution(last) % 9 + 1);
        assertEquals(53, Host.panel());
        Host.answer(true);
        // Answering yes to the message takes the wrong digit back out, so the cell is empty again.
        assertEquals(0, Host.digit(last));
        Host.enter(last, Host.solution(last));
        Host.waitFor("the solved board", () -> Host.num("gameState") == 7);
        assertEquals(true, Host.call("isBitSet", Host.call("puzzleIndex", 0, 6), 0, 2, 23));
        assertEquals(115, Host.save(9));
        assertTrue((Host.save(0) & 0x80) != 0);
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(5);
    }
}
