/*
 * Binds one directory row: the tree uri is split into a volume label and a path label, and
 * selection is shown through the view's activated state. Clicks and long clicks anywhere on the
 * row go to the listener with the adapter position and the last bound directory, so bind must run
 * before any click.
 */
package com.dallemex.mylio;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MediaLibraryListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    interface Listener {

        public void onItemClicked(int position, MediaLibraryDirectory dir);
        public boolean onItemLongClicked(int position, MediaLibraryDirectory dir);
    }

    private final View mView;
    private final Listener mListener;

    private final TextView mVolume;
    private final TextView mPath;

    private MediaLibraryDirectory mDir;

    public MediaLibraryListViewHolder(View view, Listener listener) {
        super(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        mView = view;
        mListener = listener;

        mPath = view.findViewById(R.id.path);
        mVolume = view.findViewById(R.id.volume);
    }

    public void bind(SelectableListItem<MediaLibraryDirectory> selectableDir) {

        mDir = selectableDir.getItem();

        // The last path segment is split on colons: "primary:DCIM/Camera" gives volume "primary"
        // and path "DCIM/Camera". A segment with no colon shows in full as both path and volume,
        // and one with two or more colons shows in full as the path. "?" appears only when the
        // split yields no parts, as for ":".
        Uri treeUri = Uri.parse(mDir.getUri());
        String pathSegments = treeUri.getLastPathSegment();
        String[] pathSegmentComponents = pathSegments.split(":");
        String path = (2 == pathSegmentComponents.length ? pathSegmentComponents[1] : pathSegments);
        String volume = (1 <= pathSegmentComponents.length ? pathSegmentComponents[0] : "?");

        mPath.setText(path);
        mVolume.setText(volume);

        // stylize the selected state:
        mView.setActivated(selectableDir.isSelected());
    }

    @Override
    public void onClick(View view) {

        mListener.onItemClicked(getAdapterPosition(), mDir);
    }

    @Override
    public boolean onLongClick(View view) {

        return mListener.onItemLongClicked(getAdapterPosition(), mDir);
    }
}
