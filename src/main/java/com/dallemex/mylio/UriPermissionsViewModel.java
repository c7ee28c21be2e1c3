/*
 * Holds, as LiveData for the manager screen, the URI permissions read from the helper and the URIs
 * the user has selected. Selection starts as null, meaning no selection mode. The first toggle
 * creates a list, and clearing sets it back to null rather than empty. Every update goes through
 * setValue, so these methods must be called on the main thread.
 */
package com.dallemex.mylio;

import android.content.UriPermission;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class UriPermissionsViewModel extends ViewModel {

    private final UriPermissionsHelper mHelper;
    private final MutableLiveData<List<UriPermission>> mUriPermissions;
    private final MutableLiveData<List<Uri>> mSelectedUriPermissions;

    public UriPermissionsViewModel(UriPermissionsHelper uriPermissionsHelper) {
        mHelper = uriPermissionsHelper;
        mUriPermissions = new MutableLiveData<>();
        mSelectedUriPermissions = new MutableLiveData<>();
    }

    public LiveData<List<UriPermission>> getUriPermissions() {
        return mUriPermissions;
    }

    public LiveData<List<Uri>> getSelectedUriPermissions() {
        return mSelectedUriPermissions;
    }

    public void loadUriPermissions() {
        mUriPermissions.setValue(mHelper.getAllUriPermissions());
    }

    public void toggleUriPermissionSelection(Uri uri) {
        // The current list is changed in place and then set again; without setValue, observers
        // would not hear of the change.
        List<Uri> selectedUriPermissions = mSelectedUriPermissions.getValue();

        // Example: null becomes [a]; toggling a again gives [], which is still non-null.
        if (null == selectedUriPermissions) {
            selectedUriPermissions = new ArrayList<>();
            selectedUriPermissions.add(uri);
        } else if (selectedUriPermissions.contains(uri)) {
            selectedUriPermissions.remove(uri);
        } else {
            selectedUriPermissions.add(uri);
        }

        mSelectedUriPermissions.setValue(selectedUriPermissions);
    }

    /**
     * Each selected URI is released through the helper, and the list is then reloaded. The
     * selection itself is left for clearSelectedUriPermissions.
     */
    public void removeSelectedUriPermissions() {
        List<Uri> selectedUriPermissions = mSelectedUriPermissions.getValue();
        if (null != selectedUriPermissions) {
            for (Uri uri : selectedUriPermissions) {
                mHelper.releaseUriPermissions(uri);
            }

            loadUriPermissions();
        }
    }

    public void clearSelectedUriPermissions() {
        // Null, not an empty list, marks that no selection mode is active.
        mSelectedUriPermissions.setValue(null);
    }
}
