/*
 * Drives the tutorial through Host: each answer must bring up the expected next panel, the cursor
 * must sit where the script puts it, and a 9 in the centre cell returns to mode 4 with bit 8 set
 * in save value 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the scripted tutorial, run to its end by a 9 in the centre. */
public class TutorialIT extends Job {

    @Test
    public void theTutorialEndsOnANineInTheCentre() throws Exception {
        Host.toMainMenu(false);
        Host.choose(2, 0);
        assertEquals(37, Host.panel());
        Host.answer(true);
        assertEquals(38, Host.panel());
        assertEquals(6, Host.at("cursorCols", 0));
        assertEquals(3, Host.at("cursorRows", 0));
        Host.answer(true);
        assertEquals(39, Host.panel());
        // Cells are numbered row × 9 + column, so 40 is row 4, column 4, the board's centre.
        assertEquals(40, Host.at("cursorRows", 0) * 9 + Host.at("cursorCols", 0));
        Host.answer(true);
        Host.key(Host.FIRE);
        assertEquals(40, Host.panel());
        Host.answer(true);
        Host.key('9');
        assertEquals(42, Host.panel());
        assertEquals(9, Host.digit(40));
        Host.answer(true);
        Host.waitMode(4);
        assertTrue((Host.save(0) & 8) != 0);
    }
}
