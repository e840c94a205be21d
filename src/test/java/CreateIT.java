/*
 * Enters givens into a created board one at a time, waiting for the game's check after each. It
 * checks that a clash is refused and that clear board empties the grid, then enters the whole
 * puzzle and has it accepted, solved and played to the end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: a puzzle created, checked by the solver and played; the menu's clear board. */
public class CreateIT extends Job {

    /**
     * The puzzle lists 81 cells row by row, with 0 for an empty cell; cell 0 holds the 5 that is
     * entered first below.
     */
    static final String PUZZLE = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";

    static void given(int cell, int digit) throws Exception {
        Host.enter(cell, digit);
        Host.waitFor("the check", () -> (Host.num("stateFlags") & 0x500) == 0);
    }

    @Test
    public void aCreatedPuzzleIsCheckedAndPlayed() throws Exception {
        Host.toMainMenu(false);
        Host.choose(0, 9);
        Host.choose(3, 0);
        assertEquals(28, Host.panel());
        Host.answer(true);
        assertEquals(4, Host.num("gameType"));

        given(0, 5);
        // A given is stored as its digit plus 16, so a 5 reads as 21.
        assertEquals(5 | 16, Host.at("cellFlags", 0));
        given(8, 5);
        // A second 5 in cell 8 shares row 0 with cell 0's 5, so the board refuses it and both the
        // flags and the digit stay 0.
        assertEquals(0, Host.at("cellFlags", 8));
        assertEquals(0, Host.digit(8));
        given(1, 3);
        Host.menuEntry('2');
        assertEquals(35, Host.panel());
        Host.answer(true);
        assertEquals(0, Host.filledCells());

        given(0, 5);
        Host.menuEntry('1');
        assertEquals(31, Host.panel());
        Host.answer(true);
        Host.key(Host.LEFT_SOFT);
        // The loop starts at cell 1 because cell 0's 5 was entered again just above.
        for (int cell = 1; cell < 81; cell++) {
            if (PUZZLE.charAt(cell) != '0') {
                given(cell, PUZZLE.charAt(cell) - '0');
            }
        }
        Host.menuEntry('1');
        assertEquals(34, Host.panel());
        Host.answer(true);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
        assertEquals(5, Host.num("gameType"));
        // Cell 2 is empty in the puzzle, so this 4 can only come from the solver's solution.
        assertEquals(4, Host.solution(2));
        Host.fillBut(-1);
        Host.waitFor("the solved board", () -> Host.num("gameState") == 7);
    }
}
