/*
 * Keeps media rows in one in-memory SQLite table and serves them by the row id at the end of a
 * URI. register creates the provider under MediaStore.AUTHORITY with a folder for inserted items.
 * add seeds rows that point at existing files, insert gives each new row a file named by its id in
 * that folder, and the open methods open whatever path a row holds.
 */
package com.dallemex.mylio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Android's media provider belongs to the host, and Robolectric has none. This one keeps its rows
 * in SQLite, files or images alike, and answers queries, inserts, updates, deletes and file opens
 * the way the media store does, by row id.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase mDb;
    /**
     * The folder where inserted rows get their files; register sets it after the provider is
     * created.
     */
    private File mInsertDir;

    static TestMediaStore register(File insertDir) {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        TestMediaStore store = Robolectric.buildContentProvider(TestMediaStore.class).create(info).get();
        store.mInsertDir = insertDir;
        // The folder is made at registration so files opened for writing there can be created.
        insertDir.mkdirs();
        return store;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("create table files (_id integer primary key, _data text, media_type integer,"
                + " mime_type text, date_added integer, date_modified integer, _display_name text,"
                + " title text, description text, is_pending integer)");
        return true;
    }

    /**
     * Adds a row for an existing file and returns its id; dateAddedSeconds is stored in date_added
     * as given.
     */
    long add(File file, int mediaType, String mimeType, long dateAddedSeconds) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("media_type", mediaType);
        values.put("mime_type", mimeType);
        values.put("date_added", dateAddedSeconds);
        return mDb.insert("files", null, values);
    }

    long count() {
        return android.database.DatabaseUtils.queryNumEntries(mDb, "files");
    }

    /**
     * A URI whose last segment is all digits selects that row alone and drops the caller's
     * selection; any other URI keeps it. For ".../files/12" the clause is "_id = 12".
     */
    private static String byId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? "_id = " + last : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return mDb.query("files", projection, byId(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row is inserted first to learn its id, then its _data is set to that id plus ".jpg"
        // in the insert folder, replacing any _data the caller gave; id 3 gives 3.jpg.
        long id = mDb.insert("files", null, values);
        ContentValues data = new ContentValues();
        data.put("_data", new File(mInsertDir, id + ".jpg").getPath());
        mDb.update("files", data, "_id = " + id, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("files", values, byId(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("files", byId(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file comes from the row's _data path, and no row means FileNotFoundException. The
        // mode string is parsed into ParcelFileDescriptor flags, so "w" can create the file.
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        // A typed open ignores the MIME filter and opens the whole file read-only, with its length
        // left unknown.
        return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
