/*
 * Serializable holder that pairs a File with its volume block size, logical size and size on disk.
 * The value -1 means a figure is not yet known: the one-argument constructor starts all three
 * there, and the setters fill them in later.
 */
package com.dallemex.mylio;

import java.io.File;
import java.io.Serializable;

public class StorageLocation implements Serializable {
    /**
     * Same -1 sentinel that StorageLocationView checks before showing block and file sizes.
     */
    private static final long kInvalidSize = -1;

    private File mFile;
    private long mBlockSize;
    private long mSize;
    private long mSizeOnDisk;

    public StorageLocation(File file) {
        this(file, kInvalidSize, kInvalidSize, kInvalidSize);
    }

    public StorageLocation(File file, long blockSize, long size, long sizeOnDisk) {
        mFile = file;
        mBlockSize = blockSize;
        mSize = size;
        mSizeOnDisk = sizeOnDisk;
    }

    public File getFile() {
        return mFile;
    }

    public long getBlockSize() {
        return mBlockSize;
    }

    public void setBlockSize(long size) {
        mBlockSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getSizeOnDisk() {
        return mSizeOnDisk;
    }

    public void setSizeOnDisk(long size) {
        mSizeOnDisk = size;
    }
}
