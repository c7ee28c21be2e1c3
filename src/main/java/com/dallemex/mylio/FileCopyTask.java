/*
 * Copies a file or a whole directory tree, recursing depth-first, and returns true only when every
 * entry copies. It stops and returns false at the first failure or when the running thread is
 * interrupted, leaving entries already copied in place. An optional Listener gets progress as byte
 * counts: each directory reports its length() value, and file data is reported in batches of at
 * least 10 MB, followed by the remainder. The task is meant to run through call, for example on an
 * executor.
 */
package com.dallemex.mylio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class FileCopyTask implements Callable<Boolean> {

    public interface Listener {
        /**
         * Called periodically during the copy operation with the number of bytes copied
         * @param bytes the number of bytes copied
         */
        void onBytesCopied(final long bytes);
    }

    private static final String kTag = "FileCopyTask";

    /**
     * Progress threshold: 10,485,760 bytes.
     */
    private static final int k10MB = 1024*1024*10;
    /**
     * Read buffer of 32,768 bytes; 320 full reads make exactly one 10 MB report.
     */
    private static final int k32KB = 1024*32;

    // The source file, which may be a directory
    private final File mSource;

    // The target file, which may be a directory
    private final File mTarget;

    private final Listener mListener;

    public FileCopyTask(final File source, final File target, final Listener listener) {
        mSource = source;
        mTarget = target;
        mListener = listener;
    }

    @Override
    public Boolean call() {
        return copy(mSource, mTarget);
    }

    private boolean copy(final File source, final File target) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        if (source.isDirectory()) {
            if (target.exists() || target.mkdirs()) {
                if (mListener != null) {
                    // The directory's own length() value is counted toward progress, alongside
                    // file bytes.
                    mListener.onBytesCopied(source.length());
                }

                // Recurse into directories
                for (final String file : source.list()) {
                    // The first child that fails aborts the rest of the walk.
                    if (!copy(new File(source, file), new File(target, file))) {
                        return false;
                    }
                }
            } else {
                Log.e(kTag, String.format(
                        "Could not create target directory %s while attempting to copy directory %s", target,
                        source));
                return false;
            }
        } else {
            try (final InputStream in = new FileInputStream(source);
                 final OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[k32KB];

                int length;
                long copied = 0;
                // Stops at end of stream or as soon as the thread is interrupted between reads.
                while ((length = in.read(buffer)) > 0 && !Thread.currentThread().isInterrupted()) {
                    out.write(buffer, 0, length);

                    copied += length;

                    // Report progress in chunks of at least 10 MB
                    if (k10MB <= copied) {
                        if (mListener != null) {
                            mListener.onBytesCopied(copied);
                        }

                        // Example: a 25 MB file reports 10 MB after 320 reads, another 10 MB after
                        // 640, and the last 5 MB after the loop.
                        copied = 0;
                    }
                }

                // An interrupted copy is reported as a failure.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                if (mListener != null && 0 != copied) {
                    mListener.onBytesCopied(copied);
                }
            } catch (final Exception e) {
                // Any exception, such as an unreadable source or an unwritable target, yields
                // false; the exception itself is not logged.
                Log.e(kTag, String.format("Exception occurred while copying %s to %s", source, target));
                return false;
            }
        }

        return true;
    }
}
