/*
 * Leaves a book puzzle through the in-game menu with a wrong digit on the board, restarts the
 * MIDlet, accepts the resume question and checks that the wrong digit and the filled count come
 * back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: a game left through the menu resumes after the MIDlet starts again. */
public class ContinueIT extends Job {

    @Test
    public void aLeftGameResumesAfterARestart() throws Exception {
        Host.toMainMenu(false);
        Host.openBookPuzzle(3);
        int cell = Host.emptyCell(0, 1);
        Host.enter(cell, Host.solution(cell) % 9 + 1);
        int wrong = Host.digit(cell);
        int filled = Host.filledCells();
        Host.menuEntry('4');
        assertEquals(79, Host.panel());
        Host.answer(true);
        Host.waitMode(4);
        // This stops only the MIDlet; Job clears the record stores once per test, so the first
        // run's save is still there for the second start.
        Host.stop();

        Host.toMainMenu(false);
        assertEquals(51, Host.panel());
        Host.answer(true);
        Host.waitFor("the resumed game", () -> Host.mode() == 0 && Host.num("gameState") == 3);
        assertEquals(3, Host.save(19));
        assertEquals(wrong, Host.digit(cell));
        assertEquals(filled, Host.filledCells());
    }
}
