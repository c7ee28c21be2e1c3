// Stand-in for the crash-report client's logger: it writes to the Android log.
package syveto.library.logger;

import android.util.Log;

public class BacktraceLogger {
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
