/*
 * Row widget for one storage location. It inflates storage_location_view into itself and shows a
 * volume icon and name chosen from the Location, the path, and used versus total space on a 0–100
 * meter. While setVolumeSpaceValid(false) is in effect it shows a calculating text and an
 * indeterminate meter instead. Switching back redraws the real figures from mFile. The block size
 * and file size lines stay hidden until a caller passes a value other than -1.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class StorageLocationView extends RelativeLayout {
    private static final int kInvalidSize = -1;
    /**
     * Meter scale, so progress is the used share in percent.
     */
    private static final float kMax = 100;

    private final Context mContext;
    private final AppStrings mStrings;
    private File mFile;
    private boolean mVolumeSpaceValid;

    private ImageView mVolumeIcon;
    private TextView mVolumeName;
    private TextView mVolumeSpaceInfo;
    private ProgressBar mVolumeSpaceMeter;
    private TextView mVolumeBlockSize;
    private TextView mFilePath;
    private TextView mFileSize;

    public StorageLocationView(Context context) {
        this(context, null);
    }

    public StorageLocationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StorageLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        mStrings = App.get(context).getStrings();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.storage_location_view, this, true);

        mVolumeIcon = findViewById(R.id.volume_icon);
        mVolumeName = findViewById(R.id.volume_name);
        mVolumeSpaceInfo = findViewById(R.id.volume_space_info);
        mVolumeSpaceMeter = findViewById(R.id.volume_space_meter);
        mVolumeBlockSize = findViewById(R.id.volume_block_size);
        mFilePath = findViewById(R.id.file_path);
        mFileSize = findViewById(R.id.file_size);

        mVolumeSpaceMeter.setMax((int) kMax);

        mVolumeBlockSize.setVisibility(GONE);
        mFileSize.setVisibility(GONE);

        // Space starts out valid, so the first updateFile draws real figures at once.
        mVolumeSpaceValid = true;
    }

    public void updateFile(File file, StorageHelper.Location location) {
        mFile = file;

        // kUnknown matches no case, so the icon and name keep whatever the recycled view showed
        // before.
        switch (location) {
            case kInternal:
                mVolumeIcon.setBackgroundResource(R.drawable.ic_storage_white);
                mVolumeName.setText(mStrings.getString(AppStringId.Internal));
                break;

            case kPrimaryExternal:
                mVolumeIcon.setBackgroundResource(R.drawable.ic_storage_white);
                mVolumeName.setText(mStrings.getString(AppStringId.Primary));
                break;

            case kSecondaryExternal:
                mVolumeIcon.setBackgroundResource(R.drawable.ic_sd_storage_white);
                mVolumeName.setText(mStrings.getString(AppStringId.Secondary));
                break;
        }

        // The file must be non-null because its path is read here unconditionally.
        mFilePath.setText(mFile.getPath());
        updateVolumeSpace();
    }

    public void updateVolumeSpace() {
        if (mVolumeSpaceValid) {
            if (null != mFile) {
                // Both figures are for the partition that holds mFile.
                long total = mFile.getTotalSpace();
                long available = mFile.getFreeSpace();
                long used = total - available;

                mVolumeSpaceInfo.setText(mStrings.getString(AppStringId.SpaceInfo,
                        Formatter.formatFileSize(mContext, used), Formatter.formatFileSize(mContext, total)));

                mVolumeSpaceMeter.setIndeterminate(false);
                // The float kMax makes this float division: a 64 GB total with 16 GB free gives 48
                // * 100 / 64 = 75. A total of 0 gives 0/0 = NaN, which the int cast turns into 0.
                float percent = (used * kMax) / total;
                mVolumeSpaceMeter.setProgress((int) percent);
            }
        } else {
            mVolumeSpaceInfo.setText(mStrings.getString(AppStringId.Calculating));
            mVolumeSpaceMeter.setIndeterminate(true);
        }
    }

    public void setVolumeSpaceValid(boolean valid) {
        // Redraws only on a real change of state.
        if (mVolumeSpaceValid != valid) {
            mVolumeSpaceValid = valid;
            updateVolumeSpace();
        }
    }

    public void updateVolumeBlockSize(long size) {
        if (kInvalidSize == size) {
            mVolumeBlockSize.setVisibility(GONE);
        } else {
            mVolumeBlockSize.setVisibility(VISIBLE);
            mVolumeBlockSize.setText(mStrings.getString(AppStringId.VolumeBlockSize,
                    Formatter.formatShortFileSize(mContext, size)));
        }
    }

    public void updateFileSize(long size, long sizeOnDisk) {
        // Only size is checked against the sentinel; sizeOnDisk is shown beside it as given.
        if (kInvalidSize == size) {
            mFileSize.setVisibility(GONE);
        } else {
            mFileSize.setVisibility(VISIBLE);
            mFileSize.setText(mStrings.getString(AppStringId.StorageFileSize,
                    Formatter.formatFileSize(mContext, size), Formatter.formatFileSize(mContext, sizeOnDisk)));
        }
    }

}
