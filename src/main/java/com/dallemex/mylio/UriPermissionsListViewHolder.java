/*
 * Shows one held URI permission as a list row, splitting the last path segment of its URI into a
 * volume part and a path part. Taps and long presses go to the Listener along with the adapter
 * position and the bound UriPermission. mUriPermission stays null until bind has run.
 */
package com.dallemex.mylio;

import android.content.UriPermission;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class UriPermissionsListViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    interface Listener {
        void onItemClicked(int position, UriPermission item);
        boolean onItemLongClicked(int position, UriPermission item);
    }

    private final View mView;
    private final Listener mListener;

    private final TextView mPath;
    private final TextView mVolume;

    private UriPermission mUriPermission;

    public UriPermissionsListViewHolder(View itemView, Listener listener) {
        super(itemView);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        mView = itemView;
        mListener = listener;
        mPath = itemView.findViewById(R.id.path);
        mVolume = itemView.findViewById(R.id.volume);
    }

    public void bind(SelectableListItem<UriPermission> item) {
        mUriPermission = item.getItem();

        String segment = mUriPermission.getUri().getLastPathSegment();
        // Splitting "vol:dir/sub" gives volume "vol" and path "dir/sub". A segment with no colon
        // has one element, so both views show the whole segment. With two or more colons, the path
        // is the whole segment. "?" appears only when the segment is nothing but colons, since
        // split drops trailing empty strings.
        String[] uriComponents = segment.split(":");
        String path = 2 == uriComponents.length ? uriComponents[1] : segment;
        String volume = 1 <= uriComponents.length ? uriComponents[0] : "?";

        mPath.setText(path);
        mVolume.setText(volume);

        // The activated state carries the selection flag to the row view.
        mView.setActivated(item.isSelected());
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time, so it follows later list changes. It can be
        // RecyclerView.NO_POSITION if the row has left the adapter.
        mListener.onItemClicked(getAdapterPosition(), mUriPermission);
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener's result decides whether the long press is consumed. False lets the view
        // also report a click on release.
        return mListener.onItemLongClicked(getAdapterPosition(), mUriPermission);
    }
}
