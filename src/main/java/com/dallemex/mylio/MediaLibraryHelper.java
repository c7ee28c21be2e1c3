/*
 * Finds default media folders on each external storage volume and passes their tree uris to the
 * repository, and rescans whenever storage is mounted. The constructor builds a storage receiver
 * whose mount callback calls scanAndAddNewDefaultDirs; unmount events do nothing. startListener
 * registers that receiver with the context and stopListener unregisters it, so the two calls have
 * to be paired.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class MediaLibraryHelper {

    private final static String kTag = "MediaLibraryHelper";

    private final Context mContext;
    private final StorageHelper mStorageHelper;
    private final MediaLibraryRepository mRepository;
    private final UriPermissionsHelper mUriPermissionsHelper;

    private StorageMonitor mStorageMonitor;

    public MediaLibraryHelper(Context context,
                              StorageHelper storageHelper,
                              MediaLibraryRepository repository,
                              UriPermissionsHelper uriPermissionsHelper) {
        mContext = context;
        mStorageHelper = storageHelper;
        mRepository = repository;
        mUriPermissionsHelper = uriPermissionsHelper;
        mStorageMonitor = new StorageMonitor() {
            @Override
            public void onMediaMounted(Uri path) {
                // a new media directory may have shown up; scan for some dirs!
                scanAndAddNewDefaultDirs();
            }

            @Override
            public void onMediaUnmounted(Uri path) {
            }
        };
    }

    /**
     * Every non-null external directory is combined with each relative path in
     * kDefaultMediaLibraryDirs, and combinations with no tree uri are skipped. Nothing here
     * filters duplicates, so each scan passes the same uris to addDefaultDir again.
     */
    public void scanAndAddNewDefaultDirs() {
        for (File externalDir : mStorageHelper.getExternalDirs()) {
            if (null != externalDir) {
                for (String dirRelativePath : MediaLibraryRepository.kDefaultMediaLibraryDirs) {
                    Uri treeUri = mUriPermissionsHelper.findExternalStorageTreeUriFromDir(externalDir, dirRelativePath);
                    if (null != treeUri) {
                        mRepository.addDefaultDir(treeUri.toString());
                    }
                }
            }
        }
    }

    public void startListener() {

        // The receiver is registered with the filter the monitor itself supplies.
        mContext.registerReceiver(mStorageMonitor, mStorageMonitor.getFilter());
    }

    public void stopListener() {

        mContext.unregisterReceiver(mStorageMonitor);
    }
}
