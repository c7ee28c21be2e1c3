/*
 * Holds the media-library screen's state across configuration changes: the directory list from the
 * repository, the URIs selected for removal, and whether storage permission is held. The import
 * flag passes straight through to the repository's LiveData.
 */
package com.dallemex.mylio;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class MediaLibraryViewModel extends ViewModel {

    private final MediaLibraryRepository mRepository;

    private LiveData<List<MediaLibraryDirectory>> mMediaLibraryDirsWithReadPermission;
    private final MutableLiveData<List<String>> mSelectedMediaLibraryDirUris;
    private final MutableLiveData<Boolean> mHasPermission;

    public MediaLibraryViewModel(MediaLibraryRepository repository) {
        mRepository = repository;
        mSelectedMediaLibraryDirUris = new MutableLiveData<>();
        mHasPermission = new MutableLiveData<>();
    }

    public LiveData<List<MediaLibraryDirectory>> loadMediaLibraryImportDirs() {
        // Created once and cached, so the activity's getValue() reads use the same LiveData
        // instance it observes.
        if (mMediaLibraryDirsWithReadPermission == null) {
            mMediaLibraryDirsWithReadPermission = mRepository.loadAll();
        }
        return mMediaLibraryDirsWithReadPermission;
    }

    public LiveData<List<String>> getSelectedMediaLibraryDirUris() {
        return mSelectedMediaLibraryDirUris;
    }

    public void addImportDir(MediaLibraryDirectory dir) {
        mRepository.addDir(dir);
    }

    public void toggleDirectorySelection(MediaLibraryDirectory item) {
        // Null means nothing is selected. The first toggle creates the list; later toggles edit
        // that list in place and re-post it. Deselecting the last item leaves an empty list, not
        // null, so one URI toggled twice ends as an empty list.
        List<String> ids = mSelectedMediaLibraryDirUris.getValue();
        String itemId = item.getUri();
        if(ids == null) {
            ids = new ArrayList<>();
            ids.add(itemId);
        }
        else if(ids.contains(itemId)) {
            ids.remove(itemId);
        }
        else {
            ids.add(itemId);
        }

        mSelectedMediaLibraryDirUris.setValue(ids);
    }

    public void removeSelectedImportDirectories() {
        // Hands the current selection list to the repository, which deletes those URIs on its
        // executor.
        mRepository.removeDirs(mSelectedMediaLibraryDirUris.getValue());
    }

    public void clearSelectedDirectories() {
        mSelectedMediaLibraryDirUris.setValue(null);
    }

    public LiveData<Boolean> isImportEnabled() {
        return mRepository.isImportEnabledLive();
    }

    public void setImportEnabled(boolean enabled) {
        mRepository.setImportEnabled(enabled);
    }

    public LiveData<Boolean> hasPermission() {
        return mHasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        mHasPermission.setValue(hasPermission);
    }
}
