/*
 * Classifies paths as internal, primary external or secondary external storage, and returns the
 * app's directories and space figures on each, mostly by passing calls through to Application and
 * Environment. Secondary volumes are every entry after the first in getExternalFilesDirs. Their
 * volume roots come from getRootOfExternalDir, which cuts off the app-specific suffix learned from
 * primary storage and cached in mExternalAppDirPath. getLocation compares a path against those
 * roots, so its answer follows whatever getRootOfExternalDir yields. Lookups between volume UUID
 * and volume path first try the public StorageVolume API on releases newer than N, then fall back
 * to reflection on StorageManager.getVolumeList.
 */
package com.dallemex.mylio;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageHelper {
    private static final String kTag = "StorageHelper";
    /**
     * Read-only storage still counts as available, not just fully mounted. Storage shared over USB
     * is unmounted for the app, so it does not.
     */
    private static final List<String> kAvailableStorageStates = Arrays.asList(
            Environment.MEDIA_MOUNTED,
            Environment.MEDIA_MOUNTED_READ_ONLY);

    private final Application mApplication;
    /**
     * App-specific suffix relative to the primary storage root, for example "/Android/data/pkg"
     * when the root is "/storage/emulated/0" and the app dir is
     * "/storage/emulated/0/Android/data/pkg". It stays null while primary external storage has no
     * app files dir, and getRootOfExternalDir retries filling it.
     */
    private String mExternalAppDirPath;

    public enum StandardDir {
        kMusic,
        kPodcasts,
        kRingtones,
        kAlarms,
        kNotifications,
        kPictures,
        kMovies,
        kDownloads,
        kDCIM,
        kDocuments,
    }

    public enum Location {
        kUnknown,
        kInternal,
        kPrimaryExternal,
        kSecondaryExternal,
    }

    public StorageHelper(Application application) {
        mApplication = application;
        // Computed up front and may be null here if shared storage is unavailable at construction
        // time.
        mExternalAppDirPath = getExternalAppDirPath();
    }

    /**
     * Returns kUnknown only for a null or nonexistent path. Primary is checked before secondary
     * volumes, and any other existing path falls back to kInternal. The test is a prefix match on
     * raw path strings, not on path components.
     */
    public Location getLocation(File path) {
        if (null == path || !path.exists()) {
            return Location.kUnknown;
        }

        File external = getPrimaryExternalDir();
        if (null != external && path.getPath().startsWith(external.getPath())) {
            return Location.kPrimaryExternal;
        }

        for (File dir : getSecondaryExternalDirs()) {
            // Secondary roots can be null when a volume is unavailable or its root could not be
            // derived, so null entries are skipped.
            if (dir != null && path.getPath().startsWith(dir.getPath())) {
                return Location.kSecondaryExternal;
            }
        }
        return Location.kInternal;
    }

    public File getInternalAppDir() {
        // The parent of the files dir is the app's private data directory.
        return mApplication.getFilesDir().getParentFile();
    }

    public File getInternalAppFilesDir() {
        return mApplication.getFilesDir();
    }

    public File getInternalAppCacheDir() {
        return mApplication.getCacheDir();
    }

    public long getInternalTotalSpace() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    public long getInternalAvailableSpace() {
        // Usable space is the space this app can write to, which can be less than the partition's
        // free space.
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * Index 0 is the primary volume root and later entries are secondary roots, each mapped
     * through getRootOfExternalDir, so any entry may be null.
     */
    public List<File> getExternalDirs() {
        List<File> list = new ArrayList<>();
        File[] dirs = mApplication.getExternalFilesDirs(null);
        for (File dir : dirs) {
            list.add(getRootOfExternalDir(dir));
        }
        return list;
    }

    public List<File> getExternalAppFilesDirs() {
        // Entries may be null for volumes that are currently unavailable, and the list is
        // fixed-size because it wraps the returned array.
        return Arrays.asList(mApplication.getExternalFilesDirs(null));
    }

    public File getPrimaryExternalDir() {
        // Root of primary shared storage as a whole, not the app's own directory on it.
        return Environment.getExternalStorageDirectory();
    }

    public File getPrimaryExternalAppDir() {
        // Null when primary shared storage is unavailable. Otherwise the parent of the files dir
        // is the app's package directory on that storage.
        File path = mApplication.getExternalFilesDir(null);
        return path != null ? path.getParentFile() : null;
    }

    public File getPrimaryExternalAppFilesDir() {
        return mApplication.getExternalFilesDir(null);
    }

    public File getPrimaryExternalAppCacheDir() {
        return mApplication.getExternalCacheDir();
    }

    public File getPrimaryExternalDCIMDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public File getPrimaryExternalDocumentsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public File getPrimaryExternalDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public File getPrimaryExternalMoviesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    public File getPrimaryExternalMusicDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    public File getPrimaryExternalPicturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public long getPrimaryExternalTotalSpace() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    public long getPrimaryExternalAvailableSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public boolean isPrimaryExternalStorageAvailable() {
        // Any state outside kAvailableStorageStates, such as unmounted or removed, counts as
        // unavailable.
        return kAvailableStorageStates.contains(Environment.getExternalStorageState());
    }

    public List<File> getSecondaryExternalDirs() {
        List<File> list = new ArrayList<>();
        File[] dirs = mApplication.getExternalFilesDirs(null);
        // Starts at 1 because entry 0 of getExternalFilesDirs is the primary volume.
        for (int i = 1; i < dirs.length; i++) {
            list.add(getRootOfExternalDir(dirs[i]));
        }
        return list;
    }

    public List<File> getSecondaryExternalAppDirs() {
        List<File> list = new ArrayList<>();
        File[] dirs = mApplication.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            // A null placeholder keeps each index equal to its position in getExternalFilesDirs
            // minus one.
            if (null == dirs[i]) {
                list.add(null);
            } else {
                list.add(dirs[i].getParentFile());
            }
        }
        return list;
    }

    public List<File> getSecondaryExternalAppFilesDirs() {
        File[] dirs = mApplication.getExternalFilesDirs(null);
        // Drops entry 0, the primary volume. A device with only primary storage yields an empty
        // list.
        return Arrays.asList(Arrays.copyOfRange(dirs, 1, dirs.length));
    }

    public String findVolumePathFromVolumeUuid(String uuid) {
        Log.d(kTag, String.format("findVolumePathFromVolumeUuid(%s)", uuid));

        String result;
        // The API lookup runs only on releases newer than N. A null result there still falls
        // through to the reflection lookup, and null comes back when neither finds the UUID.
        if (Build.VERSION_CODES.N < Build.VERSION.SDK_INT) {
            result = findVolumePathFromVolumeUuidApi24(uuid);
            if (null != result) {
                Log.d(kTag, String.format("found path %s", result));
                return result;
            }
        }

        result = findVolumePathFromVolumeUuidLegacy(uuid);
        return result;
    }

    private String findVolumePathFromVolumeUuidApi24(String uuid) {
        android.os.storage.StorageManager storageManager =
                (android.os.storage.StorageManager) mApplication.getSystemService(Context.STORAGE_SERVICE);
        if (null != storageManager) {
            // Volumes with a null UUID never match. A reflection failure on one matching volume is
            // logged and the loop goes on to the remaining volumes.
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                Log.d(kTag, volume.toString());
                String volumeUuid = volume.getUuid();
                if (null != volumeUuid && volumeUuid.equals(uuid)) {
                    try {
                        // getPath is reached through reflection, so this relies on the method
                        // existing at run time.
                        Method method = volume.getClass().getMethod("getPath");
                        return (String) method.invoke(volume);
                    } catch (Exception e) {
                        // unexpected
                        Log.e(kTag, String.format("Exception occurred during findVolumePathFromVolumeUuidApi24(%s)",
                                uuid));
                    }
                }
            }
        }
        return null;
    }

    private String findVolumePathFromVolumeUuidLegacy(String uuid) {
        android.os.storage.StorageManager storageManager =
                (android.os.storage.StorageManager) mApplication.getSystemService(Context.STORAGE_SERVICE);
        if (null != storageManager) {
            try {
                // The whole loop sits in one try, so any reflection failure ends the search and
                // the method returns null.
                Method storageManagerGetVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Object[] volumes = (Object[])storageManagerGetVolumeList.invoke(storageManager);
                for (Object volume : volumes) {
                    Method volumeGetPath = volume.getClass().getMethod("getPath");
                    Method volumeGetUuid = volume.getClass().getMethod("getUuid");
                    String path = (String)volumeGetPath.invoke(volume);
                    String volumeUuid = (String)volumeGetUuid.invoke(volume);
                    Log.d(kTag, String.format("uuid: %s path: %s", (volumeUuid != null ? volumeUuid : "null"), path));
                    // The first volume in list order whose UUID equals the argument wins.
                    if (volumeUuid != null && volumeUuid.equals(uuid)) {
                        return path;
                    }
                }
            }

            catch(Exception e) {
                // unexpected
                Log.e(kTag, String.format("Exception occurred during findVolumePathFromVolumeUuidLegacy(%s)",
                        uuid));
            }
        }
        return null;
    }

    public String findVolumeUuidFromVolumePath(String path) {
        Log.d(kTag, String.format("findVolumeUuidFromVolumePath(%s)", path));

        String result;
        // Same two-stage order as findVolumePathFromVolumeUuid. A null UUID from the API lookup
        // also sends the call on to the legacy lookup.
        if (Build.VERSION_CODES.N < Build.VERSION.SDK_INT) {
            result = findVolumeUuidFromVolumePathApi24(path);
            if (null != result) {
                Log.d(kTag, String.format("found uuid %s", result));
                return result;
            }
        }

        result = findVolumeUuidFromVolumePathLegacy(path);
        return result;
    }

    private String findVolumeUuidFromVolumePathApi24(String path) {
        android.os.storage.StorageManager storageManager =
                (android.os.storage.StorageManager) mApplication.getSystemService(Context.STORAGE_SERVICE);
        if (null != storageManager) {
            // requires API 24
            StorageVolume volume = storageManager.getStorageVolume(new File(path));
            if (null != volume) {
                return volume.getUuid();
            }
        }
        return null;
    }

    private String findVolumeUuidFromVolumePathLegacy(String path) {
        android.os.storage.StorageManager storageManager =
                (android.os.storage.StorageManager) mApplication.getSystemService(Context.STORAGE_SERVICE);
        if (null != storageManager) {
            try {
                Method storageManagerGetVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Object[] volumes = (Object[])storageManagerGetVolumeList.invoke(storageManager);
                for (Object volume : volumes) {
                    Method volumeGetPath = volume.getClass().getMethod("getPath");
                    Method volumeGetUuid = volume.getClass().getMethod("getUuid");
                    String volumePath = (String)volumeGetPath.invoke(volume);
                    String volumeUuid = (String)volumeGetUuid.invoke(volume);
                    Log.d(kTag, String.format("uuid: %s path: %s", (volumeUuid != null ? volumeUuid : "null"), volumePath));
                    // Prefix match: the first volume in list order whose path starts the argument
                    // wins, and its UUID is returned even when it is null.
                    if (volumePath != null && path.startsWith(volumePath)) {
                        return volumeUuid;
                    }
                }
            }

            catch(Exception e) {
                // unexpected
                Log.e(kTag, String.format("Exception occurred during findVolumeUuidFromVolumePathLegacy(%s)",
                        path));
            }
        }
        return null;
    }

    public List<File> getSecondaryExternalAppCacheDirs() {
        File[] dirs = mApplication.getExternalCacheDirs();
        // Same shape as getSecondaryExternalAppFilesDirs, but over cache dirs.
        return Arrays.asList(Arrays.copyOfRange(dirs, 1, dirs.length));
    }

    /**
     * Returns null for a null path, when the suffix is still unknown, or when the suffix does not
     * occur in the path. For example, "/storage/ABCD-1234/Android/data/pkg/files" with suffix
     * "/Android/data/pkg" is cut at the first match and gives "/storage/ABCD-1234".
     */
    private File getRootOfExternalDir(File path) {
        if (path != null) {
            if (null == mExternalAppDirPath) {
                mExternalAppDirPath = getExternalAppDirPath();
            }

            if (null != mExternalAppDirPath) {
                String pathStr = path.getPath();
                int index = pathStr.indexOf(mExternalAppDirPath);
                if (index != -1) {
                    String rootPath = pathStr.substring(0, index);
                    return new File(rootPath);
                }
            }
        }
        return null;
    }

    /**
     * Removes the primary root string from the app dir path. For example,
     * "/storage/emulated/0/Android/data/pkg" minus "/storage/emulated/0" gives
     * "/Android/data/pkg". String.replace removes every occurrence, not only the leading one.
     */
    private String getExternalAppDirPath() {
        File appFilesDir = getPrimaryExternalAppFilesDir();
        if (null != appFilesDir) {
            File external = getPrimaryExternalDir();
            String externalStr = external.getPath();
            String appDirStr = appFilesDir.getParentFile().getPath();
            return appDirStr.replace(externalStr, "");
        }
        return null;
    }
}
