/*
 * Gathers device figures for analytics. init caches the real screen size in static fields, and
 * getTimeSinceAppStartup measures how long the process has been running. Newer platforms give the
 * process start time through the Process API; older ones have it parsed from the process's /proc
 * stat file. A start time of zero, meaning it could not be found, is reported as Long.MAX_VALUE.
 */
package com.dallemex.mylio.analytics;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class AnalyticsHelper {

    /**
     * Both sizes stay 0 until init has run.
     */
    private static int s_screenWidth =  0;
    private static int s_screenHeight = 0;

    /* ---------------------------------------------------------------------------------------- */
    public static void init(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size without subtracting system decorations.
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);

        s_screenWidth =  metrics.widthPixels;
        s_screenHeight = metrics.heightPixels;
    }

    /* ---------------------------------------------------------------------------------------- */
    private static long getProcessStartUptimeMillisPreN() {
        long startUptimeMillis = 0;

        try {
            final String filePath = "/proc/" + android.os.Process.myPid() + "/stat";
            String catLine;

            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                catLine = reader.readLine();
            }

            // Cutting at the last ") " keeps spaces inside the parenthesised command name from
            // shifting fields. Index 0 is then ")", index 1 is the state, and index 20 is the
            // start time in clock ticks.
            String[] catFields = catLine.substring(catLine.lastIndexOf(") ")).split(" ");
            long startTicks = Long.parseLong(catFields[20]);
            // Clock ticks per second come from sysconf(_SC_CLK_TCK), reached by reflection through
            // libcore.
            int clockTicksName = Class.forName("libcore.io.OsConstants").getField("_SC_CLK_TCK").getInt(null);
            Object libcore = Class.forName("libcore.io.Libcore").getField("os").get(null);
            long ticksPerSecond = (long) libcore.getClass().getMethod("sysconf", int.class).invoke(libcore, clockTicksName);
            // Example: 5000 ticks at 100 ticks per second gives 50000 ms.
            startUptimeMillis = ((1000L * startTicks) / ticksPerSecond);
        } catch (IOException | NumberFormatException | IndexOutOfBoundsException | ReflectiveOperationException ex) {
            // Intentional no-op.
        }

        // Any caught failure leaves this at 0, which the caller treats as unknown.
        return startUptimeMillis;
    }

    /* ---------------------------------------------------------------------------------------- */
    private static long getTimeSinceAppStartup() {
        long startUptimeMillis = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startUptimeMillis = android.os.Process.getStartUptimeMillis();
        } else {
            startUptimeMillis = getProcessStartUptimeMillisPreN();
        }

        // Example: an uptime of 120000 ms and a start time of 100000 ms give 20000 ms.
        return (0 == startUptimeMillis) ? Long.MAX_VALUE : (SystemClock.uptimeMillis() - startUptimeMillis);
    }
}
