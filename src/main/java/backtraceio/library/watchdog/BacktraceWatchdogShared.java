/*
 * Builds a watchdog timeout exception that carries a blocked thread's current stack trace and logs
 * it. It then hands the exception to the listener if one is given, or otherwise to the client's
 * send.
 */
package backtraceio.library.watchdog;

import backtraceio.library.BacktraceClient;
import backtraceio.library.logger.BacktraceLogger;

class BacktraceWatchdogShared {
    static void sendReportCauseBlockedThread(
            BacktraceClient client,
            Thread runningThread,
            OnApplicationNotRespondingEvent notRespondingEvent,
            String tag) {

        BacktraceWatchdogTimeoutException blockedThreadReport = new BacktraceWatchdogTimeoutException();
        blockedThreadReport.setStackTrace(runningThread.getStackTrace());

        BacktraceLogger.e(tag, "Blocked thread detected, sending a report", blockedThreadReport);

        // The listener takes precedence, so the client sends nothing when one is set. If both are
        // null, the report is only logged.
        if (notRespondingEvent != null) {
            notRespondingEvent.onEvent(blockedThreadReport);
        } else {
            if (client != null) {
                client.send(blockedThreadReport);
            }
        }
    }
}
