package com.dallemex.mylio;

import android.database.sqlite.SQLiteConstraintException;

import androidx.lifecycle.LiveData;

import java.util.List;

public abstract class MediaLibraryDao {

    private static final String kQueryAll = "select * from media_library_dirs order by date_added desc";

    // adds on the very first run; ignored on future runs
    protected abstract void insertDefaultDir(MediaLibraryDefaultDirectory defaultDir);

    /**
     * A constraint failure in insertDefaultDir skips insertDir, so the directory is only added
     * alongside a default that was not there before.
     */
    public void insertDefaultDirAndDir(MediaLibraryDefaultDirectory defaultDir, MediaLibraryDirectory dir) {
        try {
            insertDefaultDir(defaultDir);
            insertDir(dir);
        } catch (SQLiteConstraintException e) {
            // don't do anything in this case; the dir was not added
        }
    }

    public abstract void insertDir(MediaLibraryDirectory dir);

    public abstract List<MediaLibraryDirectory> getAll();

    public abstract LiveData<List<MediaLibraryDirectory>> loadAll();

    public abstract MediaLibraryDirectory findDirByUri(String uri);

    public abstract void deleteDirsByUri(List<String> uris);

}
