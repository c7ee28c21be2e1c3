/*
 * Holds the five arguments of one ContentResolver query and returns them unchanged. The arrays are
 * kept by reference, so the builder that made them and every caller of the accessors share the
 * same arrays.
 */
package com.dallemex.mylio.utils;

import android.net.Uri;

/**
 * The arguments of one ContentResolver query, as a QueryBuilder builds them.
 */
public class Query {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    /**
     * Each argument is stored as given, with no checks, so any of them may be null.
     */
    public Query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                 String sortOrder) {
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    public Uri uri() {
        return mUri;
    }

    public String[] projection() {
        return mProjection;
    }

    public String selection() {
        return mSelection;
    }

    public String[] selectionArgs() {
        return mSelectionArgs;
    }

    public String sortOrder() {
        return mSortOrder;
    }
}
