package com.dallemex.mylio;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

/**
 * Derives the physical screen size in inches from the real display metrics.
 */
public class ScreenHelper {
    public ScreenHelper(Application application) {
        final WindowManager window_manager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);

        mDisplayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display, including areas taken by system bars.
        window_manager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);

        // Figure out the approximate density dpi bucket for each of densityDpi, xdpi and ydpi.
        // Note that getScreenDensityDpi() will still just return the value from DisplayMetrics
        final int screen_density_dpi_bucket = getDensityDpiBucket(mDisplayMetrics.densityDpi);
        final int screen_x_density_dpi_bucket = getDensityDpiBucket(mDisplayMetrics.xdpi);
        final int screen_y_density_dpi_bucket = getDensityDpiBucket(mDisplayMetrics.ydpi);

        // If xdpi or ydpi fall in a different bucket than densityDpi, use densityDpi (alone)
        // to determine the screen size
        float active_dpi_x = mDisplayMetrics.xdpi;
        float active_dpi_y = mDisplayMetrics.ydpi;
        // For example, densityDpi 480 and xdpi 403.4 share bucket 480, so xdpi is used. If xdpi
        // were reported as 150 (bucket 160), both axes would fall back to 480.
        if ((screen_x_density_dpi_bucket != screen_density_dpi_bucket) ||
                (screen_y_density_dpi_bucket != screen_density_dpi_bucket)) {
            active_dpi_x = mDisplayMetrics.densityDpi;
            active_dpi_y = mDisplayMetrics.densityDpi;
        }

        // For example, 1080 x 2340 px at 403.4 dpi gives about 2.68 x 5.80 in and a diagonal of
        // about 6.39 in.
        mScreenWidthInInches = mDisplayMetrics.widthPixels / active_dpi_x;
        mScreenHeightInInches = mDisplayMetrics.heightPixels / active_dpi_y;
        mScreenSize = (float) Math.sqrt(
                Math.pow(mScreenWidthInInches, 2) + Math.pow(mScreenHeightInInches, 2));
    }

    /**
     * Returns the smallest bucket at or above raw_dpi: 200 maps to 240, and 700 maps to 640.
     */
    private static int getDensityDpiBucket(float raw_dpi) {
        for (final Integer bucket_value : kDensityDpiBuckets) {
            if (raw_dpi <= bucket_value) {
                return bucket_value;
            }
        }

        return kDensityDpiBuckets.get(kDensityDpiBuckets.size() - 1);
    }

    // Density dpi buckets in ascending order; values above the last bucket map to the last one
    private final static List<Integer> kDensityDpiBuckets =
            Arrays.asList(120, 160, 240, 320, 480, 640);

    public int getScreenDensityDpi() {
        return mDisplayMetrics.densityDpi;
    }

    public float getScreenDensity() {
        return mDisplayMetrics.density;
    }

    public int getScreenWidthInPixels() {
        return mDisplayMetrics.widthPixels;
    }

    public int getScreenHeightInPixels() {
        return mDisplayMetrics.heightPixels;
    }

    public float getScreenWidthInInches() {
        return mScreenWidthInInches;
    }

    public float getScreenHeightInInches() {
        return mScreenHeightInInches;
    }

    public float getScreenSizeInInches() {
        return mScreenSize;
    }

    private final DisplayMetrics mDisplayMetrics;
    private final float mScreenWidthInInches;
    private final float mScreenHeightInInches;
    private final float mScreenSize;
}
