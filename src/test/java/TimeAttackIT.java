import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a time attack round solved, then the clock running out. */
public class TimeAttackIT extends Job {

    /**
     * The clock counts down in ticks: 42 ticks are 3 seconds, so 14 ticks are one second.
     */
    static int clock() throws Exception {
        return (Integer) Host.call("readInt32", 11);
    }

    @Test
    public void aSolvedBoardEndsTheRoundAndTheClockEndsTheGame() throws Exception {
        Host.toMainMenu(false);
        Host.choose(0, 9);
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(0);
        assertEquals(68, Host.panel());
        Host.answer(true);
        Host.waitFor("the round screen", () -> Host.num("gameState") == 14);
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
        assertEquals(3, Host.num("gameType"));
        int start = clock();
        Thread.sleep(500);
        // Half a second should take about 7 ticks off, but only a decrease is checked.
        assertTrue(clock() < start);

        // a wrong digit is taken off again and costs 3 seconds (42 ticks)
        int cell = Host.emptyCell(0, 1);
        Host.moveTo(cell);
        int before = clock();
        // solution % 9 + 1 always differs from the solution: 9 gives 1, 4 gives 5.
        Host.enter(cell, Host.solution(cell) % 9 + 1);
        Host.waitFor("the wrong digit", () -> Host.digit(cell) != 0);
        Host.waitFor("the wrong digit to go", () -> Host.digit(cell) == 0);
        // the game empties the cell first and takes the penalty off the clock after it, in one paint
        Thread.sleep(100);
        assertTrue(before - clock() >= 42);

        Host.fillBut(-1);
        Host.waitFor("the round's end", () -> Host.num("gameState") == 7);
        assertEquals(1, Host.save(22));
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("the next round", () -> Host.num("gameState") == 14);
        Host.key(Host.RIGHT_SOFT);
        Host.waitFor("play", () -> Host.num("gameState") == 3);

        // the clock is set to one second before it runs out
        while (clock() > 14) {
            Host.call("writeInt32", 11, 14);
            Thread.sleep(100);
        }
        // Panel 69 follows the clock running out, where panel 68 opened the round.
        assertEquals(69, Host.panel());
        Host.answer(true);
        assertEquals(0, Host.save(1));
        Host.key(Host.RIGHT_SOFT);
        Host.waitMode(4);
    }
}
