package com.dallemex.mylio;

/**
 * AppStrings passes ordinal() to native code as the string id, so declaration order is the
 * contract. Inserting, removing or reordering a constant shifts every later id. Adding at the end
 * keeps existing ids. The arguments noted beside a constant fill the String parameters of
 * getString in the listed order.
 */
public enum AppStringId {
    Ok,
    Yes,
    No,
    Add,
    Remove,
    Retry,
    Change,
    Choose,
    Move,
    Done,
    Reset,
    Complete,
    Failure,
    Success,
    Copying,
    Cleaning,
    Preparing,
    Calculating,
    Canceling,
    Canceled,
    Cancel,
    Finished,
    Status,
    Grant,
    StorageManager,
    StorageLocation,
    Internal,
    Primary,
    Secondary,
    StorageReset,
    VolumeBlockSize,
    StorageFileSize,
    StorageMoverErrPrepFailure,
    StorageMoverErrCalculatingSpace,
    StorageMoverErrInsufficientSpace,
    StorageMoverErrCopyFailure,
    Ignore,
    Enable,
    Update,
    UnableToFindExtMediaPlayer,
    PrepMediaMsg,
    /**
     * The overloads take only Strings, so numeric arguments must be formatted by the caller.
     */
    PrepMediaError,    // arg: Numeric error (integer) returned from mediaData
    PrepMediaImportMsg,
    PrepMediaImportError,    // arg: Numeric error (integer) returned from mediaData
    GooglePlayServicesDisabledTitle,
    GooglePlayServicesDisabledMessage,
    GooglePlayServicesInvalidTitle,
    GooglePlayServicesInvalidMessage,
    GooglePlayServicesMissingTitle,
    GooglePlayServicesMissingMessage,
    GooglePlayServicesMissingPermissionsTitle,
    GooglePlayServicesMissingPermissionsMessage,
    GooglePlayServicesUpdatingTitle,
    GooglePlayServicesUpdatingMessage,
    GooglePlayServicesUpdateRequiredTitle,
    GooglePlayServicesUpdateRequiredMessage,
    ShareMediaProgressWarningMessage,  // arg: number of items remaining
    MediaLibrary,
    MediaLibraryManager,
    MediaLibraryAddError,    // arg: item that could not be added
    MediaLibraryAddDuplicate,    // arg: item that was a duplicate and not added
    MediaLibraryListHeader,
    ErrorCannotFindDir, // arg: directory
    MediaLibraryEnableImport,  // arg: count directories found in MediaStore
    MediaLibraryPermissions,
    UriPermissionsManager,
    UriPermissionsListHeader,
    SpaceInfo,      // args: Available space, total space
    MylioShutdownMsg,
    MylioRestartMsg,
    MylioFilesStorageLocation,
    StorageChangeAlreadyAtLocation,
    StorageMover,
    StorageSource,
    StorageTarget,
    StorageMoverWarning,
    StorageMoverCopyProgress,   // args: percent, copied, total
    StorageMoverErrInsufficientSpaceInfo, // args: space needed, space available, sourceAvailability
    StorageMoverStorageUsageInfo, //args storageName, percentUsed, avaialble space (file sizes), displayIsLowBatteryWarning
    StorageMissing,
    StorageMissingMsg1,
    StorageMissingMsg2,
    StorageResetMsg1,
    StorageResetMsg2,
    FeatureNotSupported,
    OpenCalendar,
    SupportOptions,
}
