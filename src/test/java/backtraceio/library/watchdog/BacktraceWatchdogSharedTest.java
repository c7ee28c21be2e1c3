/*
 * Checks that sendReportCauseBlockedThread reports a blocked thread's stack to the listener when
 * one is given, leaving the client untouched, and otherwise to the client as a
 * BacktraceWatchdogTimeoutException. A sleeping thread is used because its stack stays the same
 * while it is compared.
 */
package backtraceio.library.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import backtraceio.library.BacktraceClient;
import backtraceio.library.BacktraceCredentials;

@RunWith(RobolectricTestRunner.class)
public class BacktraceWatchdogSharedTest {
    /**
     * Records the report in mSent instead of sending it; the credentials point at a local URL.
     */
    private static class Client extends BacktraceClient {
        Exception mSent;

        Client() {
            super(RuntimeEnvironment.getApplication(), new BacktraceCredentials("http://localhost/post"));
        }

        @Override
        public void send(Exception report) {
            mSent = report;
        }
    }

    @Test
    public void aBlockedThreadIsReportedToTheListenerElseToTheClient() throws Exception {
        Thread blocked = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // released
            }
        });
        blocked.start();
        // Waits until the thread is asleep, so its stack no longer changes between the report and
        // the comparison.
        while (blocked.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        Client client = new Client();
        AtomicReference<BacktraceWatchdogTimeoutException> heard = new AtomicReference<>();
        BacktraceWatchdogShared.sendReportCauseBlockedThread(client, blocked, heard::set, "Watchdog");
        assertNull(client.mSent);
        // The reported exception carries the blocked thread's stack trace rather than the
        // caller's.
        assertArrayEquals(blocked.getStackTrace(), heard.get().getStackTrace());

        BacktraceWatchdogShared.sendReportCauseBlockedThread(client, blocked, null, "Watchdog");
        assertArrayEquals(blocked.getStackTrace(), client.mSent.getStackTrace());
        assertSame(BacktraceWatchdogTimeoutException.class, client.mSent.getClass());
        // Interrupting ends the 60-second sleep, so the thread finishes with the test.
        blocked.interrupt();
    }
}
