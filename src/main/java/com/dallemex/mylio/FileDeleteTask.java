/*
 * Deletes a file or a directory tree depth-first and returns true when the path is gone or never
 * existed. It returns false at the first failure or interrupt, leaving entries not yet reached on
 * disk.
 */
package com.dallemex.mylio;

import android.util.Log;

import java.io.File;
import java.util.concurrent.Callable;

public class FileDeleteTask implements Callable<Boolean> {

    private static final String kTag = "FileDeleteTask";

    private final File mFile;

    public FileDeleteTask(final File file) {
        mFile = file;
    }

    @Override
    public Boolean call() {
        return delete(mFile);
    }

    private boolean delete(final File file) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        // A path that does not exist counts as success.
        if (file.exists()) {
            if (!file.isDirectory()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(kTag, String.format("Could not delete file %s", file));
                }
                return deleted;
            } else {
                // Recurse into sub directories. A directory that cannot be listed is not deleted.
                final File[] children = file.listFiles();
                if (null == children) {
                    Log.e(kTag, String.format("Could not list directory %s", file));
                    return false;
                }
                for (final File child : children) {
                    if (!delete(child)) {
                        return false;
                    }
                }

                // The directory is removed only after all its children, when it should be empty.
                if (!file.delete()) {
                    Log.e(kTag, String.format("Could not delete empty directory %s", file));
                    return false;
                }
            }
        }

        return true;
    }
}
