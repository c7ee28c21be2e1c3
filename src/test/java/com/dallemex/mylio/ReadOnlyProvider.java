/*
 * Base for test content providers that the app only queries: getType returns null and insert,
 * delete and update throw UnsupportedOperationException, so a subclass supplies just onCreate and
 * query.
 */
package com.dallemex.mylio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A host provider that the app only reads from. */
public abstract class ReadOnlyProvider extends ContentProvider {
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
