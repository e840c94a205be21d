import org.junit.After;
import org.junit.Before;

/** Test helper: each host test starts on a new phone and ends the MIDlet it started. */
public abstract class Job {

    @Before
    public void newPhone() {
        // Clearing the records before each test makes start meet the sound question again.
        Host.clearRecords();
    }

    @After
    public void end() throws Exception {
        // This runs even after a failed test, so the next test starts its own MIDlet.
        Host.stop();
    }
}
