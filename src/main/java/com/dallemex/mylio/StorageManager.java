/*
 * Persists the chosen files directory, a move status and a launch-at-startup flag in the private
 * "storage_locs" SharedPreferences. The directory is stored as a location token, not as a path:
 * "internal", "primary", or "secondary:" followed by a path. Internal and primary are resolved
 * back through StorageHelper to the app's current directories when read. Defaults are internal,
 * kReady and false, and every write uses apply().
 */
package com.dallemex.mylio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

public class StorageManager {
    private static final String kTag = "StorageManager";
    private static final String kPrefsFilename = "storage_locs";
    private static final String kDirLocSeparator = ":";
    private static final String kDirLocInternal = "internal";
    private static final String kDirLocPrimary = "primary";
    private static final String kDirLocSecondary = "secondary";
    private static final String kKeyFilesDirLoc ="files_dir_loc";
    private static final String kKeyFilesDirStatus ="files_dir_status";
    private static final String kKeyLaunchAtStartup ="launch_at_startup";
    private static final String kDefaultDirLoc = kDirLocInternal;
    private static final Status kDefaultDirStatus = Status.kReady;

    public enum Status {
        kReady,
        kMoving,
    }

    private final Application mApplication;
    private final StorageHelper mStorageHelper;
    private final SharedPreferences mPrefs;

    public StorageManager(Application application, StorageHelper storageHelper) {
        mApplication = application;
        mStorageHelper = storageHelper;
        mPrefs = mApplication.getSharedPreferences(kPrefsFilename, Context.MODE_PRIVATE);
    }

    public File getFilesDir() {
        String encoded = mPrefs.getString(kKeyFilesDirLoc, kDefaultDirLoc);
        return decodeLocation(encoded);
    }

    /**
     * A directory that getLocation reports as kUnknown, such as one that does not exist, encodes
     * to null and leaves the stored value unchanged.
     */
    public void setFilesDir(File dir) {
        String encoded = encodeLocation(dir);
        if (encoded != null) {
            mPrefs.edit().putString(kKeyFilesDirLoc, encoded).apply();
        }
    }

    public Status getFilesDirStatus() {
        String name = mPrefs.getString(kKeyFilesDirStatus, kDefaultDirStatus.name());
        // Status.valueOf throws IllegalArgumentException if the stored name is not a Status
        // constant.
        return Status.valueOf(name);
    }

    public void setFilesDirStatus(Status status) {
        mPrefs.edit().putString(kKeyFilesDirStatus, status.name()).apply();
    }

    private String encodeLocation(File filesDir) {
        StorageHelper.Location location = mStorageHelper.getLocation(filesDir);
        switch (location) {
            case kInternal:
                return kDirLocInternal;

            case kPrimaryExternal:
                return kDirLocPrimary;

            case kSecondaryExternal:
                // For example, "secondary:/storage/ABCD-1234/Android/data/pkg/files".
                return String.format("%s%s%s", kDirLocSecondary, kDirLocSeparator, filesDir.getPath());

            default:
                return null;
        }
    }

    private File decodeLocation(String encodedLocation) {
        // Limit 2 keeps any later ':' inside parts[1], so "secondary:/a:b" splits into "secondary"
        // and "/a:b".
        String[] parts = encodedLocation.split(kDirLocSeparator, 2);
        switch (parts[0]) {
            case kDirLocInternal:
                return mStorageHelper.getInternalAppFilesDir();

            case kDirLocPrimary:
                return mStorageHelper.getPrimaryExternalAppFilesDir();

            case kDirLocSecondary:
                // A stored path is returned even when no current secondary dir matches it, for
                // example when that volume is not mounted now.
                if (2 == parts.length) {
                    String filesDirPath = parts[1];
                    List<File> dirs = mStorageHelper.getSecondaryExternalAppFilesDirs();
                    for (File dir : dirs) {
                        if (dir != null && filesDirPath.equals(dir.getPath())) {
                            return dir;
                        }
                    }
                    return new File(filesDirPath);
                }
                // malformed secondary location falls through

            default:
                // Unknown tokens, and "secondary" without a path, decode to null.
                return null;
        }
    }

    public void setLaunchAtStartup(boolean enable) {
        mPrefs.edit().putBoolean(kKeyLaunchAtStartup, enable).apply();
    }

    public boolean getLaunchAtStartup() {
        return mPrefs.getBoolean(kKeyLaunchAtStartup, false);
    }

    public void reset() {
        // Clearing makes all three getters return their defaults.
        mPrefs.edit().clear().apply();
    }
}
