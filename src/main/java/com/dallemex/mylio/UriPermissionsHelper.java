package com.dallemex.mylio;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between document tree URIs and file system directories, and takes or releases persisted
 * read/write URI grants.
 */
public class UriPermissionsHelper {
    private static final String kTag = "UriPermissionsHelper";

    private static final String kAuthorityExternalStorageProvider = "com.android.externalstorage.documents";
    private static final String kPathTree = "tree";

    private static final Uri kExternalStorageTreeUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + kAuthorityExternalStorageProvider + "/" + kPathTree);

    /**
     * The same read and write flags are used to take and to release a grant.
     */
    private static final int kReadWriteUriPermissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    // Maps fixed tree URIs (e.g. the Downloads tree URI) to their corresponding directories
    private final Map<String, File> mTreeUriDirMap;

    private final Application mApplication;
    private final ContentResolver mContentResolver;
    private final StorageHelper mStorageHelper;

    public UriPermissionsHelper(Application application, StorageHelper storageHelper) {
        mApplication = application;
        mContentResolver = mApplication.getContentResolver();
        mStorageHelper = storageHelper;

        mTreeUriDirMap = new HashMap<>();

        // The Downloads tree URI has no "volume:path" document id, so it is matched by exact
        // string to a fixed directory.
        mTreeUriDirMap.put(
                "content://com.android.providers.downloads.documents/tree/downloads",
                mStorageHelper.getPrimaryExternalDownloadsDir());
    }

    public List<UriPermission> getAllUriPermissions() {
        return mContentResolver.getPersistedUriPermissions();
    }

    public void persistUriPermissions(Uri uri) {
        mContentResolver.takePersistableUriPermission(uri, kReadWriteUriPermissionFlags);
    }

    public void releaseUriPermissions(Uri uri) {
        mContentResolver.releasePersistableUriPermission(uri, kReadWriteUriPermissionFlags);
    }

    /**
     * Returns the directory behind a tree URI, or null if it cannot be resolved. The last path
     * segment is split at the first colon only, so colons inside the path are kept. For example,
     * "primary:Pictures/Trips" gives the volume "primary" and the path "Pictures/Trips".
     */
    public File findDirFromExternalStorageTreeUri(Uri uri) {
        if (isExternalStorageTreeUri(uri)) {
            String[] parts = uri.getLastPathSegment().split(":", 2);

            if (2 != parts.length) {
                Log.e(kTag, String.format("Error extracting info from tree uri %s", uri));
                return null;
            }

            String volumeUuid = parts[0];
            String documentId = parts[1];

            // "primary" falls through to "home" when there is no primary external dir. Cases that
            // break with a null dir continue to the /storage lookups below.
            switch (volumeUuid) {
                case "primary": {
                    File dir = mStorageHelper.getPrimaryExternalDir();

                    if (null != dir) {
                        return new File(dir, documentId);
                    }
                }
                // fall through
                case "home": {
                    File dir = mStorageHelper.getPrimaryExternalDocumentsDir();

                    if (null != dir) {
                        return new File(dir, documentId);
                    }
                } break;
                // "internal" is the volume id that findExternalStorageTreeUriFromDir writes for
                // kInternal directories.
                case "internal":
                    return new File(mStorageHelper.getInternalAppDir(), documentId);
            }

            // Try the standard mount path first, then look up the volume path from its UUID
            File dir = new File(String.format("/storage/%s/%s", volumeUuid, documentId));

            if (dir.exists()) {
                return dir;
            }

            String path = mStorageHelper.findVolumePathFromVolumeUuid(volumeUuid);

            if (null != path) {
                dir = new File(path, documentId);

                if (dir.exists()) {
                    return dir;
                }
            }
        } else {
            // Any other tree URI resolves only through an exact match against the fixed map.
            String key = uri.toString();

            // Check to see if it's in the map
            if (mTreeUriDirMap.containsKey(key)) {
                return mTreeUriDirMap.get(key);
            }
        }

        Log.d(kTag, "Unable to find corresponding directory");

        return null;
    }

    public Uri findExternalStorageTreeUriFromDir(File dir, String relativePath) {
        if (null != dir) {
            Uri.Builder builder = new Uri.Builder();

            builder.scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(kAuthorityExternalStorageProvider)
                    .path(kPathTree);

            switch (mStorageHelper.getLocation(dir)) {
                case kPrimaryExternal:
                    return builder.appendPath(String.format("primary:%s", relativePath)).build();
                case kSecondaryExternal: {
                    String uuid = mStorageHelper.findVolumeUuidFromVolumePath(dir.getPath());

                    if (null != uuid) {
                        return builder.appendPath(String.format("%s:%s", uuid, relativePath)).build();
                    }
                } break;
                case kInternal:
                    return builder.appendPath(String.format("internal:%s", relativePath)).build();
            }
        }

        return null;
    }

    /**
     * Finds the DocumentFile for a file under a persisted write grant by walking the granted tree
     * one name at a time. The first grant that resolves fully wins, in the order the content
     * resolver lists them. Returns null if none resolves.
     */
    public DocumentFile findDocumentFileWithWritePermission(File file) {
        String filename = file.getPath();
        String treeDirPath;
        String relativePath;

        Log.i(kTag, String.format("Searching for %s...", filename));

        List<UriPermission> permissionList = mContentResolver.getPersistedUriPermissions();

        for (UriPermission permission : permissionList) {
            // Only write permissions are of interest
            if (!permission.isWritePermission()) {
                continue;
            }

            // Get the URI from the ones we have permission(s) for
            Uri treeUri = permission.getUri();

            // Convert the access-granted URI back to a path for comparison purposes
            File treeDir = findDirFromExternalStorageTreeUri(treeUri);

            if (null == treeDir) {
                continue;
            }

            treeDirPath = treeDir.getPath();

            // Make sure the path ends with a trailing separator so that only whole path elements
            // will be compared (e.g. '/abc/e' would otherwise match '/abc/er/def')
            if (!treeDirPath.endsWith(File.separator)) {
                treeDirPath = treeDirPath + File.separator;
            }

            // The only way for the input filename to partially or fully match the URI path is if
            // its path starts with the URI path
            if (!filename.startsWith(treeDirPath)) {
                continue;
            }

            // Removing the URI path from the beginning leaves the path relative to the URI
            relativePath = filename.substring(treeDirPath.length());

            Log.i(kTag, String.format("Looking in %s...", treeDirPath));

            // Break up the relative path (starts after the tree path) into its path elements
            String[] documentIds = relativePath.split(File.separator);

            // Set up for a loop, starting with the URI as a document file
            DocumentFile documentFile = DocumentFile.fromTreeUri(mApplication, treeUri);

            // The intent of this loop is to simply traverse the URI for each relative path
            // until it completely matches or completely fails to do so, and at the end the
            // result will either be a non-null or null document file
            for (String documentId : documentIds) {
                // If there's no document for this part of the path then we've failed to fully
                // match and should stop searching
                if (null == documentFile) {
                    break;
                }

                // Get the next document from the URI and repeat the test back at the top
                documentFile = documentFile.findFile(documentId);
            }

            // Check the final result
            if (null != documentFile) {
                Log.i(kTag, String.format("Found corresponding document file %s", documentFile.getUri()));

                return documentFile;
            }

            Log.i(kTag, "Unable to find corresponding document file");
        }

        Log.i(kTag, "Unable to find corresponding document file");

        return null;
    }

    /**
     * A tree URI from the external storage provider.
     */
    public static boolean isExternalStorageTreeUri(Uri uri) {
        return isTreeUri(uri) && kAuthorityExternalStorageProvider.equals(uri.getAuthority());
    }

    /**
     * DocumentsContract.isTreeUri only exists from API 24. Older devices fall back to checking
     * that the first path segment is "tree" and that at least one more segment follows.
     */
    public static boolean isTreeUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) &&
                ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        ? isTreeUri(uri.getPathSegments())
                        : DocumentsContract.isTreeUri(uri));
    }

    private static boolean isTreeUri(List<String> pathSegments) {
        return pathSegments.size() >= 2 && kPathTree.equals(pathSegments.get(0));
    }
}
