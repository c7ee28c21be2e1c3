// Stand-in for the crash-report client's blocked-thread report.
package syveto.library.watchdog;

public class BacktraceWatchdogTimeoutException extends Exception {
    public BacktraceWatchdogTimeoutException() {
        super("Blocked thread detected");
    }
}
