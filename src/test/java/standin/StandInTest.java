package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Base of the tests that run the app against the stand-in server: serve() gives the server the
 * data text, await() waits for the app's background threads, sent() lists the broadcasts sent.
 * The clock reads Prague time, as the gauge sites' pages do.
 */
public abstract class StandInTest {

    private TimeZone zone;

    @Before
    public void pragueTime() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
    }

    @After
    public void restoreTime() {
        TimeZone.setDefault(zone);
    }

    /** Lets the app's background threads of this test end, so that none of them reaches the next test. */
    @After
    public void awaitAppThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && appThreadsRunning()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Whether a thread other than this one is running the app's code. */
    protected static boolean appThreadsRunning() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(
                e -> e.getKey() != Thread.currentThread() && Arrays.stream(e.getValue()).anyMatch(
                        frame -> frame.getClassName().startsWith("cz.calvotra.")));
    }

    /** Serves the data lines (see Data) from now on; returns the data the server holds. */
    protected static Data serve(String... lines) throws Exception {
        return StandInServer.serve(String.join("\n", lines)).data();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The broadcasts sent so far with this action. */
    protected static List<Intent> sent(String action) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }
}
