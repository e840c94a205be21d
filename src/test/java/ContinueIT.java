import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 9: a game left through the menu resumes after the MIDlet starts again. */
public class ContinueIT {

    @Before
    public void newPhone() {
        Host.clearRecords();
    }

    @After
    public void end() throws Exception {
        Host.stop();
    }

    @Test
    public void aLeftGameResumesAfterARestart() throws Exception {
        Host.toMainMenu(false);
        Host.openBookPuzzle(3);
        int cell = 0;
        while (Host.digit(cell) != 0) {
            cell++;
        }
        Host.enter(cell, Host.solution(cell) % 9 + 1);
        int wrong = Host.digit(cell);
        int filled = Host.filledCells();
        Host.key(Host.LEFT_SOFT);
        Host.key('4');
        assertEquals(79, Host.panel());
        Host.answer(true);
        Host.waitMode(4);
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
