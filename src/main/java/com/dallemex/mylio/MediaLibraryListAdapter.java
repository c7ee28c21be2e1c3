/*
 * Shows media library directories as selectable rows in a RecyclerView. ListAdapter diffs each
 * submitted list with kDiffCallback. Each row's view holder reports clicks to this adapter, which
 * passes them on to the optional Listener set by its owner. Without a listener, clicks are dropped
 * and long clicks are reported as not handled.
 */
package com.dallemex.mylio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

public class MediaLibraryListAdapter extends ListAdapter<SelectableListItem<MediaLibraryDirectory>, MediaLibraryListViewHolder> implements MediaLibraryListViewHolder.Listener {

    interface Listener {
        public void onItemClicked(int position, MediaLibraryDirectory dir);
        public boolean onItemLongClicked(int position, MediaLibraryDirectory dir);
    }

    /**
     * This stays null until setListener is called, and setListener(null) detaches it again.
     */
    private Listener mListener;

    public MediaLibraryListAdapter() {

        super(kDiffCallback);
    }

    @NonNull
    @Override
    public MediaLibraryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.media_library_directory, parent, false);
        // The adapter is the listener for every row, so all clicks pass through onItemClicked and
        // onItemLongClicked here.
        return new MediaLibraryListViewHolder(rowView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaLibraryListViewHolder holder, int position) {

        SelectableListItem<MediaLibraryDirectory> item = getItem(position);
        holder.bind(item);
    }

    public void setListener(Listener listener) {

        mListener = listener;
    }

    @Override
    public void onItemClicked(int position, MediaLibraryDirectory dir) {

        if (null != mListener) {
            mListener.onItemClicked(position, dir);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, MediaLibraryDirectory dir) {

        if (null != mListener) {
            return mListener.onItemLongClicked(position, dir);
        }
        else {
            // Returning false tells the view that the long click was not consumed.
            return false;
        }
    }

    /**
     * Rows are matched by uri alone, so a new date or selection updates the existing row in place.
     * The content check also compares dateAdded and the selection flag, so toggling selection
     * rebinds the row and restyles it.
     */
    public static final DiffUtil.ItemCallback<SelectableListItem<MediaLibraryDirectory>> kDiffCallback = new DiffUtil.ItemCallback<SelectableListItem<MediaLibraryDirectory>>() {
        @Override
        public boolean areItemsTheSame(SelectableListItem<MediaLibraryDirectory> oldSelectableItem, SelectableListItem<MediaLibraryDirectory> newSelectableItem) {
            MediaLibraryDirectory oldItem = oldSelectableItem.getItem();
            MediaLibraryDirectory newItem = newSelectableItem.getItem();
            return oldItem.getUri().equals(newItem.getUri());
        }

        @Override
        public boolean areContentsTheSame(SelectableListItem<MediaLibraryDirectory> oldSelectableItem, SelectableListItem<MediaLibraryDirectory> newSelectableItem) {
            MediaLibraryDirectory oldItem = oldSelectableItem.getItem();
            MediaLibraryDirectory newItem = newSelectableItem.getItem();
            return
                    oldItem.getUri().equals(newItem.getUri()) &&
                    oldItem.getDateAdded() == newItem.getDateAdded() &&
                    oldSelectableItem.isSelected() == newSelectableItem.isSelected();
        }
    };
}
