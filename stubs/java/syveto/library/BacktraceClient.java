// Stand-in for the crash-report client, which no registry serves under this package name. There is
// no crash server here: send logs the report.
package syveto.library;

import android.util.Log;

public class BacktraceClient {
    private static final String kTag = "BacktraceClient";

    public void send(Throwable report) {
        Log.e(kTag, "Crash report", report);
    }
}
