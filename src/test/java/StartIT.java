import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the sound question, then the title and the main menu. */
public class StartIT extends Job {

    @Test
    public void answeringYesTurnsSoundOnAndTheTitleLeadsToTheMainMenu() throws Exception {
        Host.toMainMenu(true);
        assertEquals(false, Host.muted());
        // Mode 4 is the main menu, the mode TimeAttackIT and TutorialIT wait for at their end.
        assertEquals(4, Host.mode());
    }

    @Test
    public void answeringNoTurnsSoundOff() throws Exception {
        Host.toMainMenu(false);
        assertEquals(true, Host.muted());
    }
}
