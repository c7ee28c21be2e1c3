/*
 * Serves app files through a FileProvider and lets callers attach a display name to the URI they
 * get back. That name is then reported instead of the provider's own when the URI is queried.
 * Names live in a static map shared by all instances, keyed by URI and filled only when a non-null
 * name is passed.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MylioFileProvider extends FileProvider {

    public static Uri getUriForFile(@NonNull Context context, @NonNull File file) {
        return getUriForFile(context, file, null);
    }

    public static Uri getUriForFile(
            @NonNull Context context, @NonNull File file, @Nullable String displayName) {
        final Uri uri = getUriForFile(context, getAuthority(context), file);

        if (null != displayName) {
            // The map is emptied once it holds more than 16 entries, before the new pair is
            // stored. With 17 entries the next call clears it and leaves just the new pair, so it
            // never grows past 17. A repeated URI overwrites its earlier name.
            if (kMaxDisplayNamesCacheMapSize < (kDisplayNamesCacheMap.size())) {
                kDisplayNamesCacheMap.clear();
            }

            kDisplayNamesCacheMap.put(uri, displayName);
        }

        return uri;
    }

    private static String getAuthority(@NonNull Context context) {
        return context.getResources().getString(R.string.file_provider_authority);
    }

    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (null == cursor) {
            return null;
        }

        // If the display name column doesn't exist, this MylioFileProvider hack won't work
        final int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (-1 == displayNameIndex) {
            return cursor;
        }

        return new CursorWrapper(cursor) {
            @Nullable

            @Override
            public String getString(int columnIndex) {
                // Only getString on the display-name column is redirected. A URI with no cached
                // name, and every other column or getter, fall through to the wrapped cursor.
                if (columnIndex == displayNameIndex) {
                    final String displayName = getDisplayNameForUri(uri);
                    if (null != displayName) {
                        return displayName;
                    }
                }

                return cursor.getString(columnIndex);
            }
        };
    }

    @Nullable
    private String getDisplayNameForUri(@NonNull Uri uri) {
        return kDisplayNamesCacheMap.get(uri);
    }

    private static final int kMaxDisplayNamesCacheMapSize = 16;

    // Use a map to cache mappings to display names.
    // Note that there is a slight risk that the same URI is used to mean different files
    // and, so, different names without the display name cache being cleared in between.
    private static final Map<Uri, String> kDisplayNamesCacheMap =
            new ConcurrentHashMap<>(kMaxDisplayNamesCacheMapSize);
}
