/*
 * Shows a book puzzle's solution so that its card is marked, then renews the book from the card
 * list and checks that the mark is gone and save byte 7 is 1. It marks the card again, resets the
 * records from the menu, and checks that the mark is gone and byte 7 is back to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: renewing a book and resetting the records. */
public class RecordsIT extends Job {

    static void showSolution() throws Exception {
        Host.menuEntry('2');
        assertEquals(62, Host.panel());
        Host.answer(true);
        Host.leaveSolution();
    }

    /**
     * Asks the viewport's isMarked about a card, with the second argument held at 0.
     */
    static boolean marked(int card) throws Exception {
        return (Boolean) Host.call("isMarked", card, 0);
    }

    @Test
    public void renewingABookAndResettingRecordsClearTheMarks() throws Exception {
        Host.toMainMenu(false);
        Host.openBookPuzzle(0);
        showSolution();
        assertEquals(true, marked(0));
        Host.keys(Host.UP, Host.FIRE);
        assertEquals(81, Host.panel());
        Host.answer(true);
        assertEquals(73, Host.panel());
        Host.answer(true);
        assertEquals(false, marked(0));
        assertEquals(1, Host.save(7));

        Host.keys(Host.DOWN, Host.FIRE);
        Host.waitMode(0);
        // The renewed book opens a game again, and answer(false) declines its first question just
        // as openBookPuzzle does.
        Host.answer(false);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
        showSolution();
        assertEquals(true, marked(0));
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(9);
        Host.key(Host.LEFT_SOFT);
        Host.waitMode(4);
        Host.choose(1, 6);
        Host.keys(Host.DOWN, Host.DOWN, Host.RIGHT_SOFT);
        assertEquals(60, Host.panel());
        Host.answer(true);
        assertEquals(false, marked(0));
        // RulesTest shows renewBook moving byte 7 between 0 and 1, so resetting the records
        // returns it to the chapter a new phone starts on.
        assertEquals(0, Host.save(7));
    }
}
