/*
 * Starts a duel and checks, turn by turn, that only the player to move has a running clock and
 * that a wrong digit passes the turn and adds time. It then checks that filling the board ends on
 * a screen naming the player with the lower clock. saveData slot 3 holds whose turn it is, the
 * same slot Host.digit uses to choose a board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a duel, turn by turn, to its end screen. */
public class DuelIT extends Job {

    /**
     * Reads a player's clock as a 32-bit value through readInt32, at 11 for player 0 and 15 for
     * player 1.
     */
    static int clock(int player) throws Exception {
        return (Integer) Host.call("readInt32", 11 + 4 * player);
    }

    /**
     * Waits for the turn screen with no message over it, then dismisses it with the right soft key
     * and waits for play.
     */
    static void nextTurn() throws Exception {
        Host.waitFor("the turn screen", () -> Host.num("gameState") == 12 && !Host.panelOpen());
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
    }

    @Test
    public void playersTakeTurnsUntilTheBoardIsFull() throws Exception {
        Host.toMainMenu(false);
        Host.choose(0, 9);
        Host.choose(2, 14);
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(0);
        assertEquals(27, Host.panel());
        Host.answer(true);
        nextTurn();
        assertEquals(2, Host.num("gameType"));

        int start = clock(0);
        Thread.sleep(500);
        assertTrue(clock(0) > start);
        int cell = Host.emptyCell(0, 1);
        Host.enter(cell, Host.solution(cell));
        Host.waitFor("player 2's turn", () -> Host.save(3) == 1);
        nextTurn();
        int player1 = clock(0);
        start = clock(1);
        Thread.sleep(500);
        assertTrue(clock(1) > start);
        assertEquals(player1, clock(0));

        // a wrong digit costs player 2 thirty seconds and the turn
        cell = Host.emptyCell(cell, 1);
        int before = clock(1);
        Host.enter(cell, Host.solution(cell) % 9 + 1);
        Host.waitFor("player 1's turn", () -> Host.save(3) == 0);
        // The check uses >= because the clock also runs while the wrong digit is being entered.
        assertTrue(clock(1) >= before + 420);
        // Since the turn has passed, digit now reads player 1's board, where this cell is still
        // empty.
        assertEquals(0, Host.digit(cell));

        while (Host.filledCells() < 81) {
            nextTurn();
            cell = Host.emptyCell(0, 1);
            Host.enter(cell, Host.solution(cell));
            // Each pass enters one correct digit for whoever is to move, and the wait accepts
            // either the next turn screen or the end screen.
            Host.waitFor("the move", () -> Host.num("gameState") == 12 || Host.num("gameState") == 7);
        }
        Host.waitFor("the end screen", () -> Host.num("gameState") == 7);
        // the end screen names player 1, whose clock shows less time
        assertTrue(clock(0) < clock(1));
        assertEquals(0, Host.call("duelWinner"));
    }
}
