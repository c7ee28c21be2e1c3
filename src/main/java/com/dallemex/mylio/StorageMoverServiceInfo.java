/*
 * Carries one status report from the storage mover service: the current status plus the source and
 * target storage locations. The status activity reads the three values to redraw its screen, and
 * the setters let the same object be updated in place.
 */
package com.dallemex.mylio;

import java.io.Serializable;

/**
 * Serializing an instance also writes the status and both location objects, so their types must be
 * serializable too.
 */
public class StorageMoverServiceInfo implements Serializable {
    private StorageMoverService.Status mStatus;
    private StorageLocation mSourceLocation;
    private StorageLocation mTargetLocation;

    public StorageMoverServiceInfo(
            StorageMoverService.Status status,
            StorageLocation sourceLocation,
            StorageLocation targetLocation) {
        mStatus = status;
        mSourceLocation = sourceLocation;
        mTargetLocation = targetLocation;
    }

    public StorageMoverService.Status getStatus() {
        return mStatus;
    }

    public void setStatus(StorageMoverService.Status status) {
        mStatus = status;
    }

    public StorageLocation getSourceLocation() {
        return mSourceLocation;
    }

    public void setSourceLocation(StorageLocation sourceLocation) {
        mSourceLocation = sourceLocation;
    }

    public StorageLocation getTargetLocation() {
        return mTargetLocation;
    }

    public void setTargetLocation(StorageLocation targetLocation) {
        mTargetLocation = targetLocation;
    }
}
