import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SolverTest {

    /**
     * Reads 81 digits row by row, with 0 for an empty cell; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    static byte[] grid(String digits) {
        byte[] cells = new byte[81];
        for (int i = 0; i < 81; i++) {
            cells[i] = (byte) (digits.charAt(i) - '0');
        }
        return cells;
    }

    /** Solves a puzzle as the game does and compares the filled board with the solution. */
    static void assertSolves(String puzzle, String solution) {
        byte[] board = grid(puzzle);
        Viewport.loadSolver(board, 0);
        // 0 means the search filled the board; contradicting givens give -1, as the last test
        // shows.
        assertEquals(0, Viewport.solveBacktrack());
        // Only after this does board hold the filled cells that the next line compares.
        Viewport.applySolverResult(board, 0);
        assertArrayEquals(grid(solution), board);
    }

    @Test
    public void completesAPuzzleWithOneSolution() {
        assertSolves("530070000600195000098000060800060003400803001700020006060000280000419005000080079",
                "534678912672195348198342567859761423426853791713924856961537284287419635345286179");
    }

    @Test
    public void aTrialThatGoesTooDeepLeavesTheOthersTheirDepth() {
        // the first trials of this sparse puzzle reach the depth limit; the search goes on
        assertSolves("530008910072005000000002560850061000000000000710000800060000280000000605000006109",
                "534678912672195348981342567859761423246583791713429856165937284398214675427856139");
    }

    @Test
    public void answersMinusOneForContradictingGivens() {
        // two 5s in the first row
        Viewport.loadSolver(grid("530070005600195000098000060800060003400803001700020006060000280000419005000080079"), 0);
        assertEquals(-1, Viewport.solveBacktrack());
    }
}
