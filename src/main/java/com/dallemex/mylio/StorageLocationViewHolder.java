/*
 * Keeps the row typed as StorageLocationView so the adapter reaches it without casting itemView.
 */
package com.dallemex.mylio;

import androidx.recyclerview.widget.RecyclerView;

public class StorageLocationViewHolder extends RecyclerView.ViewHolder {
    private final StorageLocationView mView;

    public StorageLocationViewHolder(StorageLocationView view) {
        super(view);
        mView = view;
    }

    public StorageLocationView getView() {
        return mView;
    }
}
