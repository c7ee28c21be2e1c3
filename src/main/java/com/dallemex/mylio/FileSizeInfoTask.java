/*
 * Computes, for one file or a whole directory tree, its byte length and the space it would take on
 * two volumes with different allocation block sizes. It is a Callable so it can run on an
 * executor. call() walks the tree depth first through calculateSizeInfo, which adds each entry's
 * length, plus that length rounded up to each block size, into a FileSizeInfo. A thread interrupt,
 * or any entry that does not exist, makes the walk give up and return null rather than a partial
 * total.
 */
package com.dallemex.mylio;

import java.io.File;
import java.util.concurrent.Callable;

public class FileSizeInfoTask implements Callable<FileSizeInfo> {

    private final File mFile;
    private final long mSourceBlockSize;
    private final long mTargetBlockSize;

    /**
     * Both block sizes must be positive because they are used as a modulus when rounding; a zero
     * would make that rounding throw ArithmeticException.
     */
    public FileSizeInfoTask(File file, long sourceBlockSize, long targetBlockSize) {
        if (null == file) {
            throw new IllegalArgumentException("File cannot be null.");
        }
        if (sourceBlockSize <= 0) {
            throw new IllegalArgumentException("Block size for source must be greater than zero.");
        }
        if (targetBlockSize <= 0) {
            throw new IllegalArgumentException("Block size for target must be greater than zero.");
        }

        mFile = file;
        mSourceBlockSize = sourceBlockSize;
        mTargetBlockSize = targetBlockSize;
    }

    @Override
    public FileSizeInfo call() {
        return calculateSizeInfo(mFile);
    }

    private FileSizeInfo calculateSizeInfo(File file) {
        // Checked on every recursive call, so an interrupt stops even a deep walk at the next
        // entry.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        // Default size info to zero
        FileSizeInfo fileSizeInfo = new FileSizeInfo(0, 0, 0);

        if (file.exists()) {

            // If directory, recursively enumerate and accumulate contents
            if (file.isDirectory()) {

                // listFiles gives null for a directory that cannot be read; that directory then
                // counts only its own length.
                File[] files = file.listFiles();
                if (null != files) {
                    for (File dirFile : files) {
                        // Any null child result discards the whole directory total, whether it
                        // comes from an interrupt or from a child that vanished after listing.
                        FileSizeInfo dirFileSizeInfo = calculateSizeInfo(dirFile);
                        if (null != dirFileSizeInfo) {
                            fileSizeInfo.add(dirFileSizeInfo);
                        } else {

                            // Return null result if we become interrupted during accumulation
                            return null;
                        }
                    }
                }
            }

            // Accumulate file size and return result
            fileSizeInfo.add(file.length(),
                    calculateFileSizeOnDisk(file, mSourceBlockSize),
                    calculateFileSizeOnDisk(file, mTargetBlockSize));
            return fileSizeInfo;
        }

        // Missing files yield no result
        return null;
    }

    /**
     * Rounds the length up to a whole number of clusters: 5000 bytes with 4096-byte clusters
     * leaves 904, giving 5000 + 4096 - 904 = 8192. An exact multiple, or an empty file, is kept as
     * is.
     */
    private static long calculateFileSizeOnDisk(File file, long clusterSize) {
        long fileSize = file.length();
        long remainBytes = fileSize % clusterSize;

        if (remainBytes != 0) {
            fileSize = (fileSize + clusterSize) - remainBytes;
        }

        return fileSize;
    }
}
