/*
 * Holds one library directory as a uri string plus the time it was added; the DAO sorts by that
 * time, newest first.
 */
package com.dallemex.mylio;

import androidx.annotation.NonNull;

public class MediaLibraryDirectory {

    @NonNull
    private final String mUri;

    private final long mDateAdded;

    /**
     * Uses the current wall-clock time in milliseconds as dateAdded.
     */
    public MediaLibraryDirectory(@NonNull String uri) {
        this(uri, System.currentTimeMillis());
    }

    public MediaLibraryDirectory(@NonNull String uri, long dateAdded) {
        mUri = uri;
        mDateAdded = dateAdded;
    }

    @NonNull
    public String getUri() {
        return mUri;
    }

    public long getDateAdded() {
        return mDateAdded;
    }
}
