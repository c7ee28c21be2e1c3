/*
 * Maps document ids of the form volume:path onto files under the volume folders given at
 * registration. Queries return one row for a document or a row for each child of a folder, and
 * call deletes the document's file.
 */
package com.dallemex.mylio;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Map;

/**
 * The external storage documents provider belongs to the host, and Robolectric has none. This one
 * serves the documents of the volumes it is given, by "volume:path" ids, for what DocumentFile
 * asks of a tree: children, names and deletes.
 */
public class TestDocumentsProvider extends ReadOnlyProvider {
    private Map<String, File> mVolumes;

    /**
     * The volume map is set on the instance only after it is created, so it must be given before
     * any query.
     */
    static void register(Map<String, File> volumes) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info).get().mVolumes = volumes;
    }

    /**
     * The text before the first colon picks the volume and the rest is the path under it, so "v:"
     * maps to the volume folder itself.
     */
    private File file(String documentId) {
        String[] parts = documentId.split(":", 2);
        return new File(mVolumes.get(parts[0]), parts[1]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor rows = new MatrixCursor(projection);
        String documentId = DocumentsContract.getDocumentId(uri);
        // A URI ending in "children" lists the folder; any other URI gives one row for the
        // document itself.
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] files = children ? file(documentId).listFiles() : new File[]{file(documentId)};
        // A root id already ends in a colon and takes child names directly, while a deeper id
        // takes a slash first: "v:" gives "v:a", and "v:a" gives "v:a/b".
        String parent = documentId.endsWith(":") ? documentId : documentId + "/";
        // listFiles gives null for a plain file or a missing folder, which becomes an empty
        // cursor.
        for (File file : files == null ? new File[0] : files) {
            MatrixCursor.RowBuilder row = rows.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, children ? parent + file.getName() : documentId);
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            // Every file that is not a folder is reported as image/jpeg.
            row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg");
        }
        return rows;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method is handled as a delete of the document in EXTRA_URI; a file that is not
        // deleted throws.
        Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
        if (!file(DocumentsContract.getDocumentId(document)).delete()) {
            throw new IllegalStateException("Not deleted: " + document);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
