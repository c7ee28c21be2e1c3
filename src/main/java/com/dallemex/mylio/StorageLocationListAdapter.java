/*
 * RecyclerView adapter that shows each File of the given list as a StorageLocationView,
 * classifying it with StorageHelper.getLocation on every bind, and keeps at most one row selected.
 * Tapping an unselected row selects it, reports its file to the Listener and rebinds the
 * previously selected row so its highlight clears. Tapping the selected row deselects it and
 * reports null.
 */
package com.dallemex.mylio;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class StorageLocationListAdapter extends RecyclerView.Adapter<StorageLocationViewHolder> {
    interface Listener {
        void onItemChosen(File file);
    }

    private final StorageHelper mStorageHelper;
    private final List<File> mStorageLocations;
    private Listener mListener;
    /**
     * Adapter position of the selected row, or NO_POSITION when none is selected.
     */
    private int mActivatedPosition;

    public StorageLocationListAdapter(StorageHelper storageHelper, List<File> locations) {
        mStorageHelper = storageHelper;
        mStorageLocations = locations;
        mActivatedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return mStorageLocations.size();
    }

    @Override
    public StorageLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        StorageLocationView itemView = (StorageLocationView) inflater.inflate(R.layout.storage_location_list_item,
                parent, false);
        return new StorageLocationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final StorageLocationViewHolder holder, final int position) {
        File file = mStorageLocations.get(position);
        StorageHelper.Location location = mStorageHelper.getLocation(file);
        final StorageLocationView view = holder.getView();
        view.updateFile(file, location);
        // Rebinding shows the row as selected only at mActivatedPosition. notifyItemChanged on the
        // previous row relies on this to clear its highlight.
        view.setActivated(position == mActivatedPosition);
        view.setOnClickListener((v) -> {
            // The position is read at click time because the row may have moved since it was
            // bound.
            int itemPosition = holder.getAdapterPosition();
            if (itemPosition == mActivatedPosition) {
                if (mListener != null) {
                    // Null tells the listener that the selection was cleared.
                    mListener.onItemChosen(null);
                }
                view.setActivated(false);
                mActivatedPosition = RecyclerView.NO_POSITION;
            } else {
                if (mListener != null) {
                    // Reports the file captured when this row was bound.
                    mListener.onItemChosen(file);
                }
                view.setActivated(true);
                if (RecyclerView.NO_POSITION != mActivatedPosition) {
                    // Rebinding runs onBindViewHolder for the old row, which resets its activated
                    // state.
                    notifyItemChanged(mActivatedPosition);
                }
                mActivatedPosition = itemPosition;
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

}
