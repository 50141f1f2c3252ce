import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** A test that plays the game on a phone: a minute at most, and the game stopped after it. */
public abstract class GameOnPhone {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    protected Phone phone;

    @After
    public void stopGame() throws Exception {
        // Null when a test failed before booting the phone, so there is nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }
}
