// Stand-in for the crash-report client's listener for blocked-thread reports.
package syveto.library.watchdog;

public interface OnApplicationNotRespondingEvent {
    void onEvent(BacktraceWatchdogTimeoutException exception);
}
