/*
 * Opens a book puzzle and works the in-game menu. It takes a hint, flips the sound, leaves to the
 * main menu with the board saved and resumes it, shows the solution, starts another puzzle and
 * exits through the menu until the canvas thread stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 4: the in-game menu's hint, solution, sound, leave and exit (clear board is in CreateIT). */
public class GameMenuIT extends Job {

    @Test
    public void menuEntriesAct() throws Exception {
        Host.toMainMenu(false);
        Host.openBookPuzzle(0);
        int filled = Host.filledCells();
        // entries: hint, solution, sound, main menu, exit
        Host.menuEntry('1');
        assertEquals(54, Host.panel());
        Host.answer(true);
        Host.waitFor("the hint", () -> Host.num("gameState") == 3);
        assertEquals(filled + 1, Host.filledCells());
        assertEquals(1, Host.save(6));

        boolean muted = Host.muted();
        Host.menuEntry('3');
        assertNotEquals(muted, Host.muted());
        Host.key(Host.LEFT_SOFT);

        Host.menuEntry('4');
        assertEquals(79, Host.panel());
        Host.answer(true);
        Host.waitMode(4);
        // Save slots 43 to 123 hold one byte per cell, so the nonzero ones should number the
        // filled cells plus the hint.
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
        Host.menuEntry('2');
        assertEquals(62, Host.panel());
        Host.answer(true);
        Host.leaveSolution();
        assertEquals(true, Host.call("isBitSet", 0, 1, 2, 23));

        // Back among the cards, RIGHT and FIRE open card 1 just as openBookPuzzle does, and
        // answer(false) declines the same opening question.
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitMode(0);
        Host.answer(false);
        Host.waitFor("play", () -> Host.num("gameState") == 3);
        Host.menuEntry('5');
        assertEquals(59, Host.panel());
        Host.answer(true);
        // Confirming exit stops the canvas thread, and waitForTheEnd polls for exactly that.
        Host.waitForTheEnd();
    }
}
