package com.dallemex.mylio;

/**
 * A MediaStore selection with its arguments, as built by MediaStoreQueryBuilder.
 */
public class MediaStoreQuery {
    private final String mSelection;
    private final String[] mSelectionArgs;

    public MediaStoreQuery(String selection, String[] selectionArgs) {
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }
}
