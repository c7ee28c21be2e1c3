/*
 * Wraps the platform MediaStore for external media. findMedia lists files matching a caller's
 * selection as content URI strings, deleteMedia removes one entry, and getThumbnail loads a mini
 * thumbnail. Each public method first checks external-storage permission and, without it, returns
 * an empty set, false or null. URIs from findMedia carry the row id as their last path segment,
 * which extractId parses back for thumbnails.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MediaStoreHelper {
    private static final String kTag = "MediaStoreHelper";

    private static final String kColumnId = BaseColumns._ID;
    private static final String kColumnData = MediaStore.MediaColumns.DATA;
    private static final String kColumnMediaType = MediaStore.Files.FileColumns.MEDIA_TYPE;
    private static final String kColumnMimeType = MediaStore.Files.FileColumns.MIME_TYPE;

    /**
     * The generic files table is the one queried; each result is re-addressed under the image or
     * video table when its type is known.
     */
    private static final Uri kFilesUri = MediaStore.Files.getContentUri("external");
    private static final Uri kImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri kVideosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private final Context mAppContext;
    private final PermissionsHelper mPermissionsHelper;
    /**
     * Column order is free here, since the indexes are looked up by name.
     */
    private static final String[] kProjection = {kColumnId, kColumnData, kColumnMediaType, kColumnMimeType};

    public MediaStoreHelper(Context appContext, PermissionsHelper permissionsHelper) {
        mAppContext = appContext;
        mPermissionsHelper = permissionsHelper;
    }

    public Set<String> findMedia(MediaStoreQuery query) {
        Set<String> mediaUris = new HashSet<>();
        if (mPermissionsHelper.hasExternalStoragePermission()) {
            String selection = query.getSelection();
            String[] args = query.getSelectionArgs();
            long start = System.currentTimeMillis();
            Log.i(kTag, "Performing media query...");
            // No sort order is passed, and results go into a set, so duplicates collapse and row
            // order is not kept.
            Cursor cursor = mAppContext.getContentResolver().query(kFilesUri, kProjection, selection, args, null);
            Log.i(kTag, String.format("Query completed in %d milliseconds.", System.currentTimeMillis() - start));
            if (cursor != null) {
                start = System.currentTimeMillis();
                Log.i(kTag, "Extracting media data from query...");
                // On an empty result moveToFirst is false, which skips the loop but still closes
                // the cursor.
                if (cursor.moveToFirst()) {
                    int actualIdColumnIndex = cursor.getColumnIndexOrThrow(kColumnId);
                    int actualDataColumnIndex = cursor.getColumnIndexOrThrow(kColumnData);
                    int actualMediaTypeColumnIndex = cursor.getColumnIndexOrThrow(kColumnMediaType);
                    int actualMimeTypeColumnIndex = cursor.getColumnIndexOrThrow(kColumnMimeType);
                    do {
                        String actualId = cursor.getString(actualIdColumnIndex);
                        String actualData = cursor.getString(actualDataColumnIndex);
                        int actualMediaType = cursor.getInt(actualMediaTypeColumnIndex);
                        String actualMimeType = cursor.getString(actualMimeTypeColumnIndex);

                        File file = new File(actualData);
                        // Keeps only existing regular files with no hidden component in their
                        // path, so rows for deleted files or for directories are dropped.
                        if (file.isFile() && !isFileHidden(file)) {
                            Uri baseUri = getBackwardCompatibleUri(actualMediaType, actualMimeType);
                            Uri fileUri = Uri.withAppendedPath(baseUri, actualId);
                            // For example, an image row with id 42 at /sdcard/DCIM/a.jpg becomes
                            // the images URI with /42 appended, followed by
                            // ?path=/sdcard/DCIM/a.jpg. The query keeps the id as the last path
                            // segment.
                            mediaUris.add(String.format("%s?path=%s", fileUri.toString(), actualData));
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
                Log.i(kTag, String.format("Extraction completed in %d milliseconds.", System.currentTimeMillis() - start));
                Log.i(kTag, String.format("Found %d media.", mediaUris.size()));
            }
        }

        return mediaUris;
    }

    public boolean deleteMedia(Uri uri) {
        boolean success = true;
        if (mPermissionsHelper.hasExternalStoragePermission()) {
            int rowsAffected = mAppContext.getContentResolver().delete(uri, null, null);
            // Success needs exactly one deleted row; zero rows or more than one are both logged as
            // failure.
            if (1 != rowsAffected) {
                success = false;
                Log.e(kTag, String.format("Failure removing %s from the media store", uri));
            } else {
                Log.d(kTag, String.format("Success removing %s from the media store", uri));

            }
        } else {
            success = false;
        }
        return success;
    }

    public Bitmap getThumbnail(Uri uri) {
        if (mPermissionsHelper.hasExternalStoragePermission()) {
            try {
                // A non-numeric last segment throws here and is caught below, so the method
                // returns null.
                long id = extractId(uri);
                // URIs under neither the images nor the videos table, such as generic files-table
                // URIs, fall through to null.
                if (isImageUri(uri)) {
                    return getThumbnailForImage(id);
                } else if (isVideoUri(uri)) {
                    return getThumbnailForVideo(id);
                }
            } catch (Exception e) {
                Log.e(kTag, String.format("Error extracting id from uri: %s", uri.toString()));
            }
        }
        return null;
    }

    /**
     * Walks up the parent chain, so a file is hidden if it or any ancestor is hidden;
     * /sdcard/.thumbs/a.jpg counts as hidden through .thumbs. Recursion stops when getParentFile
     * returns null above the root.
     */
    private static boolean isFileHidden(File file) {
        boolean hidden = false;

        if (file != null) {
            if (file.isHidden()) {
                hidden = true;
            } else {
                File parent = file.getParentFile();
                hidden = isFileHidden(parent);
            }
        }
        return hidden;
    }

    private Uri getBackwardCompatibleUri(int mediaType, String mimeType) {
        Uri uri;
        // The reported media type wins. Any other type shares the MEDIA_TYPE_NONE branch, because
        // default falls into it, and there the MIME prefix decides: type none with image/png maps
        // to images. A null or unknown MIME type keeps the files table.
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uri = kImagesUri;
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uri = kVideosUri;
                break;
            default:
            case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
                if (mimeType != null) {
                    if (isImageMimeType(mimeType)) {
                        uri = kImagesUri;
                    } else if (isVideoMimeType(mimeType)) {
                        uri = kVideosUri;
                    } else {
                        uri = kFilesUri;
                    }
                } else {
                    uri = kFilesUri;
                }
                break;
        }
        return uri;
    }

    private boolean isImageMimeType(String mimeType) {
        return mimeType.startsWith("image");
    }

    private boolean isVideoMimeType(String mimeType) {
        return mimeType.startsWith("video");
    }

    private long extractId(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static boolean isImageUri(Uri uri) {
        // A string prefix test, so a query string after the id does not change the result.
        return uri.toString().startsWith(kImagesUri.toString());
    }

    private static boolean isVideoUri(Uri uri) {
        return uri.toString().startsWith(kVideosUri.toString());
    }

    private Bitmap getThumbnailForImage(long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(
                mAppContext.getContentResolver(),
                id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null);
    }

    private Bitmap getThumbnailForVideo(long id) {
        return MediaStore.Video.Thumbnails.getThumbnail(
                mAppContext.getContentResolver(),
                id,
                MediaStore.Video.Thumbnails.MINI_KIND,
                null);
    }
}
