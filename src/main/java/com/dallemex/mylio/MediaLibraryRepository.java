/*
 * Keeps the media-library directory list through a DAO and the import on/off flag in
 * SharedPreferences. DAO writes are queued on the injected executor, while reads come straight
 * from the DAO. The flag is mirrored in a LiveData so screens see changes made through
 * setImportEnabled.
 */
package com.dallemex.mylio;

import android.content.SharedPreferences;
import android.os.Environment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class MediaLibraryRepository {
    private static final String kTag = "MediaLibraryRepository";

    /**
     * Standard public directory names such as DCIM and Pictures; Arrays.asList makes the list
     * fixed-size.
     */
    public static final List<String> kDefaultMediaLibraryDirs = Arrays.asList(
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES
    );

    private static final String kKeyIsImportEnabled = "isMediaLibraryImportEnabled";

    private static final boolean kDefaultIsImportEnabled = true;

    private final MediaLibraryDao mMediaLibraryDao;
    private final SharedPreferences mPreferences;
    private final Executor mExecutor;
    private final MutableLiveData<Boolean> mImportEnabled;

    public MediaLibraryRepository(MediaLibraryDao mediaLibraryDao, SharedPreferences preferences, Executor executor) {
        mMediaLibraryDao = mediaLibraryDao;
        mPreferences = preferences;
        mExecutor = executor;
        mImportEnabled = new MutableLiveData<>();
        // Seeding from preferences gives observers the stored flag, or true when none is saved, as
        // soon as they subscribe.
        mImportEnabled.setValue(isImportEnabled());
    }

    public List<MediaLibraryDirectory> getAll() {
        return mMediaLibraryDao.getAll();
    }

    public LiveData<List<MediaLibraryDirectory>> loadAll() {
        return mMediaLibraryDao.loadAll();
    }

    public void addDir(MediaLibraryDirectory dir) {
        // The insert runs on the executor, so this returns before the row exists; loadAll
        // observers see the row once it is written.
        mExecutor.execute(() -> mMediaLibraryDao.insertDir(dir));
    }

    public void removeDirs(List<String> dirUris) {
        mExecutor.execute(() -> mMediaLibraryDao.deleteDirsByUri(dirUris));
    }

    public boolean isImportEnabled() {
        return mPreferences.getBoolean(kKeyIsImportEnabled, kDefaultIsImportEnabled);
    }

    public LiveData<Boolean> isImportEnabledLive() {
        return mImportEnabled;
    }

    public void setImportEnabled(boolean enabled) {
        // apply() writes the preference asynchronously, while setValue notifies observers at once
        // and so must be called on the main thread.
        mPreferences.edit().putBoolean(kKeyIsImportEnabled, enabled).apply();
        mImportEnabled.setValue(enabled);
    }

    public void addDefaultDir(String defaultDir) {
        mExecutor.execute(() -> {
            // Both entities are built from the same string and inserted together in a single DAO
            // call.
            MediaLibraryDefaultDirectory defaultDirEntity = new MediaLibraryDefaultDirectory(defaultDir);
            MediaLibraryDirectory defaultMediaDirectoryEntity = new MediaLibraryDirectory(defaultDir);
            mMediaLibraryDao.insertDefaultDirAndDir(defaultDirEntity, defaultMediaDirectoryEntity);
        });
    }
}
