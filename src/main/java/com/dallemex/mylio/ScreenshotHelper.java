/*
 * Takes a screenshot of the current GL framebuffer and saves it as a JPEG file. takeScreenshot
 * asks the main thread to prepare a Screenshot through MainActivity, blocks on the returned
 * future, and then reads the pixels on the calling thread. The result is the screenshot's file on
 * success, or null if the activity is gone, preparation fails, or capture fails. Since
 * captureScreenshot needs a GL context, takeScreenshot must also be called from a GL thread.
 */
package com.dallemex.mylio;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ScreenshotHelper {
    private static final String kTag = "ScreenshotHelper";

    /**
     * Weak so that this helper does not keep a destroyed activity alive; a cleared reference
     * completes the future with null.
     */
    private final WeakReference<MainActivity> mWeakMainActivity;

    public ScreenshotHelper(MainActivity mainActivity) {
        mWeakMainActivity = new WeakReference<>(mainActivity);
    }

    public File takeScreenshot() {
        // The future is completed on the main looper, either by MainActivity.prepareScreenshot or
        // with null when the activity has been collected.
        Future<Screenshot> screenshotFuture = prepareScreenshot();
        try {
            Screenshot screenshot = screenshotFuture.get();
            if (screenshot != null) {
                if (captureScreenshot(screenshot)) {
                    return screenshot.getFile();
                } else {
                    Log.e(kTag, "Unable to capture screenshot");
                }
            } else {
                Log.e(kTag, "Unable to prepare screenshot");
            }
        } catch (ExecutionException executionException) {
            Log.e(kTag, "ExecutionException occurred while taking screenshot");
        } catch (InterruptedException e) {
            Log.e(kTag, "InterruptedException occurred while taking screenshot");
        }
        return null;
    }

    private Future<Screenshot> prepareScreenshot() {
        ScreenshotFuture screenshotFuture = new ScreenshotFuture();
        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity mainActivity = mWeakMainActivity.get();
            if (mainActivity != null) {
                mainActivity.prepareScreenshot(screenshotFuture);
            } else {
                screenshotFuture.put(null);
            }
        });
        return screenshotFuture;
    }

    // Must be called from a GL thread
    private boolean captureScreenshot(Screenshot screenshot) {
        int width = screenshot.getWidth();
        int height = screenshot.getHeight();
        // Pixel count; the buffer holds 4 bytes (RGBA) per pixel.
        int size = width * height;
        ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
        // With native order on a little-endian device, the RGBA bytes read back as ints of the
        // form 0xAABBGGRR.
        buffer.order(ByteOrder.nativeOrder());
        // Reads from the bottom-left origin, so row 0 of the buffer is the bottom row on screen.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixelsBuffer = new int[size];
        buffer.asIntBuffer().get(pixelsBuffer);
        // Convert ABGR -> ARGB
        for (int i = 0; i < size; ++i) {
            int pixel = pixelsBuffer[i];
            // Swaps the red and blue bytes and keeps alpha and green; for example 0xFF332211
            // (R=0x11, G=0x22, B=0x33) becomes 0xFF112233.
            pixelsBuffer[i] = ((pixel & 0xff00ff00) | ((pixel & 0x0000ff) << 16) | ((pixel & 0xff0000) >> 16));
        }
        // The offset of the last row and a negative stride flip the image vertically; for width 4
        // and height 3, the offset is 8, so the bitmap's top row comes from the last GL row.
        bitmap.setPixels(pixelsBuffer, size - width, -width, 0, 0, width, height);
        boolean ok = false;
        File file = screenshot.getFile();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(screenshot.getFile());
            // Quality 100 is the maximum JPEG quality, and ok reflects whether compress succeeded.
            ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException ioException) {
            ok = false;
            Log.e(kTag, String.format("Failure creating screenshot (IO exception): %s", file));
        }
        return ok;
    }
}
