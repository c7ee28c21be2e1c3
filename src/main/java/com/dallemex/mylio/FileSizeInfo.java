/*
 * Holds running totals of a logical size and of the sizes on source and target disks; each add
 * overload sums field by field into this object.
 */
package com.dallemex.mylio;

public class FileSizeInfo {
    private long mSize;
    private long mSourceSizeOnDisk;
    private long mTargetSizeOnDisk;

    public FileSizeInfo(final long size, final long sourceSizeOnDisk, final long targetSizeOnDisk) {
        mSize = size;
        mSourceSizeOnDisk = sourceSizeOnDisk;
        mTargetSizeOnDisk = targetSizeOnDisk;
    }

    public long getSize() {
        return mSize;
    }

    public long getSourceSizeOnDisk() {
        return mSourceSizeOnDisk;
    }

    public long getTargetSizeOnDisk() {
        return mTargetSizeOnDisk;
    }

    /**
     * The sums are not checked for long overflow, and a null other throws NullPointerException.
     */
    public void add(final FileSizeInfo other) {
        mSize += other.getSize();
        mSourceSizeOnDisk += other.getSourceSizeOnDisk();
        mTargetSizeOnDisk += other.getTargetSizeOnDisk();
    }

    public void add (final long size, final long sourceSizeOnDisk, final long targetSizeOnDisk) {
        mSize += size;
        mSourceSizeOnDisk += sourceSizeOnDisk;
        mTargetSizeOnDisk += targetSizeOnDisk;
    }
}
