import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 1: the sound question, then the title and the main menu. */
public class StartIT {

    @Before
    public void newPhone() {
        Host.clearRecords();
    }

    @After
    public void end() throws Exception {
        Host.stop();
    }

    static boolean muted() throws Exception {
        return ((Boolean) Host.get(Host.midlet.getClass().getClassLoader().loadClass("GameUtil"), "soundOn")).booleanValue();
    }

    @Test
    public void answeringYesTurnsSoundOnAndTheTitleLeadsToTheMainMenu() throws Exception {
        Host.toMainMenu(true);
        // GameUtil.soundOn is true while the sound is off
        assertEquals(false, muted());
        assertEquals(4, Host.mode());
    }

    @Test
    public void answeringNoTurnsSoundOff() throws Exception {
        Host.toMainMenu(false);
        assertEquals(true, muted());
    }
}
