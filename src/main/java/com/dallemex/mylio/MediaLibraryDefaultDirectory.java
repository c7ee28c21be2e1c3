/*
 * Holds the uri of one default directory, inserted by the DAO into media_library_default_dirs.
 */
package com.dallemex.mylio;

import androidx.annotation.NonNull;

public class MediaLibraryDefaultDirectory {

    @NonNull
    private final String mUri;

    public MediaLibraryDefaultDirectory(@NonNull String uri) {
        mUri = uri;
    }

    @NonNull
    public String getUri() {
        return mUri;
    }
}
