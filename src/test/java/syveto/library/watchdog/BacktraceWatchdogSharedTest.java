package syveto.library.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import syveto.library.BacktraceClient;

@RunWith(RobolectricTestRunner.class)
public class BacktraceWatchdogSharedTest {
    private static class Client extends BacktraceClient {
        Throwable mSent;

        @Override
        public void send(Throwable report) {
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
        while (blocked.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        Client client = new Client();
        AtomicReference<BacktraceWatchdogTimeoutException> heard = new AtomicReference<>();
        BacktraceWatchdogShared.sendReportCauseBlockedThread(client, blocked, heard::set, "Watchdog");
        assertNull(client.mSent);
        assertArrayEquals(blocked.getStackTrace(), heard.get().getStackTrace());

        BacktraceWatchdogShared.sendReportCauseBlockedThread(client, blocked, null, "Watchdog");
        assertArrayEquals(blocked.getStackTrace(), client.mSent.getStackTrace());
        assertSame(BacktraceWatchdogTimeoutException.class, client.mSent.getClass());
        blocked.interrupt();
    }
}
