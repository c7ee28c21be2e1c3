/*
 * Backs a RecyclerView list of persisted URI permissions, each wrapped with a selection flag. It
 * inflates rows, binds each item to a view holder and passes itself to every holder as its click
 * listener. It then forwards those clicks to the outside listener set with setListener.
 */
package com.dallemex.mylio;

import android.content.UriPermission;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

public class UriPermissionsListAdapter
        extends ListAdapter<SelectableListItem<UriPermission>, UriPermissionsListViewHolder>
        implements UriPermissionsListViewHolder.Listener {
    /**
     * Receives the row position and the permission for taps and long presses made on this
     * adapter's rows.
     */
    interface Listener {
        void onItemClicked(int position, UriPermission item);
        boolean onItemLongClicked(int position, UriPermission item);
    }

    /**
     * Rows are matched by permission URI and redrawn when the permission's string form or its
     * selection flag changes. Toggling selection alone therefore rebinds the row.
     */
    public static final DiffUtil.ItemCallback<SelectableListItem<UriPermission>> kDiffCallback =
            new DiffUtil.ItemCallback<SelectableListItem<UriPermission>>() {
                @Override
                public boolean areItemsTheSame(@NonNull SelectableListItem<UriPermission> oldItem,
                                               @NonNull SelectableListItem<UriPermission> newItem) {
                    UriPermission oldPermission = oldItem.getItem();
                    UriPermission newPermission = newItem.getItem();

                    return oldPermission.getUri().equals(newPermission.getUri());
                }

                @Override
                public boolean areContentsTheSame(@NonNull SelectableListItem<UriPermission> oldItem,
                                                  @NonNull SelectableListItem<UriPermission> newItem) {
                    UriPermission oldPermission = oldItem.getItem();
                    UriPermission newPermission = newItem.getItem();

                    return oldPermission.toString().equals(newPermission.toString()) &&
                            oldItem.isSelected() == newItem.isSelected();
                }
            };

    /**
     * Null until setListener is called. Until then taps are dropped and long presses return false.
     */
    private UriPermissionsListAdapter.Listener mListener;

    public UriPermissionsListAdapter() {
        super(kDiffCallback);
    }

    @NonNull
    @Override
    public UriPermissionsListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.media_library_directory, parent, false);

        // The adapter itself is the holder's listener, so every row's clicks pass through
        // onItemClicked and onItemLongClicked below.
        return new UriPermissionsListViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull UriPermissionsListViewHolder viewHolder, int position) {
        SelectableListItem<UriPermission> current = getItem(position);

        viewHolder.bind(current);
    }

    public void setListener(UriPermissionsListAdapter.Listener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClicked(int position, UriPermission item) {
        if (mListener != null) {
            mListener.onItemClicked(position, item);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, UriPermission item) {
        // The outside listener's return value is passed back to the holder. Without a listener the
        // result is false.
        if (mListener != null) {
            return mListener.onItemLongClicked(position, item);
        }

        return false;
    }
}
