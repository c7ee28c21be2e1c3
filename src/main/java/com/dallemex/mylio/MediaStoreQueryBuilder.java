/*
 * Builds a MediaStore selection string and its matching argument array from filters on file path,
 * date added and date modified. Each filter kind has its own SelectionBuilder and argument list.
 * Each add method appends a clause with orWith and pushes its argument. build() joins the three
 * group selections with andWith and concatenates the three argument lists in the same group order.
 * reset() empties every group so the same instance can be reused for a new query.
 */
package com.dallemex.mylio;

import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.dallemex.mylio.utils.SelectionBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MediaStoreQueryBuilder {
    @NonNull
    public MediaStoreQuery build() {
        final String selection = buildSelection();
        final String[] selectionArgs = buildSelectionArgs();
        return new MediaStoreQuery(selection, selectionArgs);
    }

    public void includeDirectory(@NonNull String directory) {
        // MediaStore.Files.FileColumns.DATA contains full file paths (not directories).
        // Matching with LIKE against the directory followed by "/%" restricts the results to
        // the files within the passed directory, including those in its subdirectories.
        mDataSelectionBuilder.orWith(String.format(
                "%s like ?", MediaStore.Files.FileColumns.DATA));
        // "%%" in the format is a literal percent sign, so a directory "/sdcard/DCIM" becomes the
        // argument "/sdcard/DCIM/%".
        mDataSelectionArgs.add(String.format("%s/%%", directory));
    }

    public void addedAfter(@NonNull Calendar date) {
        // The column sits on the right of the comparison, so this clause keeps rows whose
        // DATE_ADDED is strictly later than the given date.
        mDateAddedSelectionBuilder.orWith(String.format(
                "? < %s", MediaStore.Files.FileColumns.DATE_ADDED));
        mDateAddedSelectionArgs.add(String.valueOf(convertToSecondsSince1970(date)));
    }

    public void addedBefore(@NonNull Calendar date) {
        mDateAddedSelectionBuilder.orWith(String.format(
                "%s < ?", MediaStore.Files.FileColumns.DATE_ADDED));
        mDateAddedSelectionArgs.add(String.valueOf(convertToSecondsSince1970(date)));
    }

    public void modifiedAfter(@NonNull Calendar date) {
        mDateModifiedSelectionBuilder.orWith(String.format(
                "? < %s", MediaStore.Files.FileColumns.DATE_MODIFIED));
        mDateModifiedSelectionArgs.add(String.valueOf(convertToSecondsSince1970(date)));
    }

    public void modifiedBefore(@NonNull Calendar date) {
        mDateModifiedSelectionBuilder.orWith(String.format(
                "%s < ?", MediaStore.Files.FileColumns.DATE_MODIFIED));
        mDateModifiedSelectionArgs.add(String.valueOf(convertToSecondsSince1970(date)));
    }

    /**
     * MediaStore date columns hold seconds, so the milliseconds are divided by 1000. Integer
     * division drops the remainder, e.g. 1,700,000,001,999 ms gives 1,700,000,001 s.
     */
    private static long convertToSecondsSince1970(@NonNull Calendar date) {
        final long millisSince1970 = date.getTimeInMillis();
        return millisSince1970 / 1000;
    }

    public void reset() {
        mDataSelectionBuilder.reset();
        mDataSelectionArgs.clear();

        mDateAddedSelectionBuilder.reset();
        mDateAddedSelectionArgs.clear();

        mDateModifiedSelectionBuilder.reset();
        mDateModifiedSelectionArgs.clear();
    }

    private String buildSelection() {
        final SelectionBuilder builder = new SelectionBuilder();
        builder.andWith(mDataSelectionBuilder.build());
        builder.andWith(mDateAddedSelectionBuilder.build());
        builder.andWith(mDateModifiedSelectionBuilder.build());
        return builder.build();
    }

    /**
     * Arguments bind to the "?" placeholders by position, so they are appended in the same data,
     * date-added, date-modified order that buildSelection uses. Reordering either method alone
     * would bind values to the wrong clauses.
     */
    private String[] buildSelectionArgs() {
        final List<String> selectionArgs = new ArrayList<>();
        selectionArgs.addAll(mDataSelectionArgs);
        selectionArgs.addAll(mDateAddedSelectionArgs);
        selectionArgs.addAll(mDateModifiedSelectionArgs);
        return selectionArgs.toArray(new String[0]);
    }


    // Member variables
    private final SelectionBuilder mDataSelectionBuilder = new SelectionBuilder();
    private final List<String> mDataSelectionArgs = new ArrayList<>();
    private final SelectionBuilder mDateAddedSelectionBuilder = new SelectionBuilder();
    private final List<String> mDateAddedSelectionArgs = new ArrayList<>();
    private final SelectionBuilder mDateModifiedSelectionBuilder = new SelectionBuilder();
    private final List<String> mDateModifiedSelectionArgs = new ArrayList<>();
}
