/*
 * Shows the progress of a storage move run by StorageMoverService and keeps the user on this
 * screen until the move ends. While the activity is resumed it registers a status receiver and
 * asks the service for an immediate report. Each StorageMoverServiceInfo that arrives first
 * refreshes both location views and then picks one handler by status. That handler sets the status
 * text, the progress widgets, the info texts and which buttons are enabled. Cancel asks the
 * service to stop, and Done marks the files directory ready and restarts the app.
 */
package com.dallemex.mylio;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class StorageMoverStatusActivity extends AppCompatActivity {
    private AppStrings mStrings;
    private StorageHelper mStorageHelper;
    private StorageManager mStorageManager;
    /**
     * Created in each onResume and passed back to unregisterReceiver in onPause, so at most one
     * registration is live at a time.
     */
    private StorageMoverService.StatusReceiver mStatusReceiver;
    private ActionBar mActionBar;
    private StorageLocationView mSourceLocationView;
    private StorageLocationView mTargetLocationView;
    private TextView mStatusText;
    private TextView mInsufficientSpaceInfo;
    private TextView mStorageUsageInfo;
    private TextView mStorageUsageLink;
    private ProgressBar mProgressCircle;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private Button mCancelButton;
    private Button mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the application object
        App app = App.get(this);

        // Set main view
        setContentView(R.layout.storage_mover_status_activity);

        // Get the application strings
        mStrings = app.getStrings();

        // Must come after mStrings is set, because the title is read from it.
        initActionBar();

        mSourceLocationView = findViewById(R.id.source_location);
        mTargetLocationView = findViewById(R.id.target_location);

        TextView sourceStorageLabel = findViewById(R.id.source_storage);
        TextView targetStorageLabel = findViewById(R.id.target_storage);
        TextView statusLabel = findViewById(R.id.label_status);

        sourceStorageLabel.setText(mStrings.getString(AppStringId.StorageSource));
        targetStorageLabel.setText(mStrings.getString(AppStringId.StorageTarget));
        statusLabel.setText(mStrings.getString(AppStringId.Status));

        mStatusText = findViewById(R.id.text_status);
        mInsufficientSpaceInfo = findViewById(R.id.text_insufficient_space_info);

        mStorageUsageInfo = findViewById(R.id.text_storage_usage_info);
        mStorageUsageInfo.setText(mStrings.getString(AppStringId.StorageMoverStorageUsageInfo));

        mStorageUsageLink = findViewById(R.id.text_storage_usage_link);
        // The URL opened is the link view's own displayed text, so that text must parse as a URI.
        mStorageUsageLink.setOnClickListener(view -> {
            CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();

            // Enable url bar hiding
            tabsBuilder.enableUrlBarHiding();

            // Build a tab intent
            CustomTabsIntent tabsIntent = tabsBuilder.build();

            tabsIntent.intent.setData(Uri.parse(mStorageUsageLink.getText().toString()));

            startActivity(tabsIntent.intent);
        });

        // Both progress widgets spin indeterminately until the first status report sets their real
        // state.
        mProgressCircle = findViewById(R.id.progress_circle);
        mProgressCircle.setIndeterminate(true);

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);

        mProgressText = findViewById(R.id.progress_text);
        mProgressText.setVisibility(View.INVISIBLE);

        // Cancel
        mCancelButton = findViewById(R.id.btn_cancel);
        mCancelButton.setText(mStrings.getString(AppStringId.Cancel));
        // Both buttons start disabled and only the status handlers enable them, so nothing can be
        // pressed before the first report arrives.
        mCancelButton.setEnabled(false);
        // The screen switches to "Canceling" at once and the button is disabled so the request is
        // not repeated. The final Canceled state arrives later through the receiver.
        mCancelButton.setOnClickListener(view -> {
            StorageMoverService.requestCancel(StorageMoverStatusActivity.this);
            mStatusText.setText(mStrings.getString(AppStringId.Canceling));
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressText.setVisibility(View.INVISIBLE);
            mCancelButton.setEnabled(false);
        });

        // Done
        mDoneButton = findViewById(R.id.btn_done);
        mDoneButton.setText(mStrings.getString(AppStringId.Done));
        mDoneButton.setEnabled(false);
        mDoneButton.setOnClickListener(view -> {
            // The status is written before the restart so the relaunched app sees the files
            // directory as ready.
            mStorageManager.setFilesDirStatus(StorageManager.Status.kReady);

            MyloLib.restartMylio(StorageMoverStatusActivity.this);
        });

        // Get the storage helper
        mStorageHelper = app.getStorageHelper();

        // Get the storage manager
        mStorageManager = app.getStorageManager();
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();

        if (null != mActionBar) {
            mActionBar.setTitle(mStrings.getString(AppStringId.StorageMover));
        }
    }

    /**
     * The receiver is registered before the status request so that the reply to that request is
     * delivered here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Register the status receiver
        mStatusReceiver = StorageMoverService.registerReceiver(this, serviceInfo -> {
            // Update the main view elements with the information received
            handleStorageMoverServiceInfo(serviceInfo);
        });

        // Request status immediately from the service
        StorageMoverService.requestStatus(this);
    }

    /**
     * No updates arrive while the activity is paused. The next onResume requests a fresh status,
     * so the screen catches up.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the status receiver
        StorageMoverService.unregisterReceiver(this, mStatusReceiver);
    }

    /**
     * Back presses are swallowed, so Done is the only way off this screen, and it is enabled only
     * in ended states.
     */
    @Override
    public void onBackPressed() {
        // Ignore any back button presses because we don't want the user to back out of this screen
    }

    /**
     * The location views are refreshed on every report, whatever the status. A status the switch
     * does not list leaves the rest of the screen unchanged.
     */
    private void handleStorageMoverServiceInfo(StorageMoverServiceInfo serviceInfo) {
        // Update the source and target location views with the info provided from the service
        StorageLocation source = serviceInfo.getSourceLocation();
        StorageLocation target = serviceInfo.getTargetLocation();

        mSourceLocationView.updateFile(
                source.getFile(),
                mStorageHelper.getLocation(source.getFile()));
        mSourceLocationView.updateVolumeBlockSize(
                source.getBlockSize());
        mSourceLocationView.updateFileSize(
                source.getSize(),
                source.getSizeOnDisk());

        mTargetLocationView.updateFile(
                target.getFile(),
                mStorageHelper.getLocation(target.getFile()));
        mTargetLocationView.updateVolumeBlockSize(
                target.getBlockSize());
        // The target view is given the source's size together with the target's own on-disk size.
        mTargetLocationView.updateFileSize(
                source.getSize(),
                target.getSizeOnDisk());

        // Update the main view based on the new status code received from the service
        switch (serviceInfo.getStatus()) {
            case kCanceled:
                handleCanceled();
                break;
            case kPreparing:
                handlePreparing();
                break;
            case kCalculating:
                handleCalculating();
                break;
            case kCopying:
                // The source size is passed as the total and the target size as the amount copied
                // so far.
                handleCopying(source.getSize(), target.getSize());
                break;
            case kCleaning:
                handleCleaning();
                break;
            case kFailure:
                handleFailure(mStrings.getString(AppStringId.Failure));
                break;
            case kFailurePreparing:
                handleFailure(mStrings.getString(AppStringId.StorageMoverErrPrepFailure));
                break;
            case kFailureErrorCalculating:
                handleFailure(mStrings.getString(AppStringId.StorageMoverErrCalculatingSpace));
                break;
            case kFailureInsufficientStorage:
                handleInsufficientSpaceFailure(target);
                break;
            case kFailureErrorCopying:
                handleFailure(mStrings.getString(AppStringId.StorageMoverErrCopyFailure));
                break;
            case kSuccess:
                handleSuccess();
                break;
        }
    }

    /**
     * An ended state: all progress is hidden and only Done is enabled.
     */
    private void handleCanceled() {
        mStatusText.setText(mStrings.getString(AppStringId.Canceled));

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);
        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(false);
        mDoneButton.setEnabled(true);
    }

    /**
     * Only in this state is the target volume space shown as not valid. Cancel is allowed.
     */
    private void handlePreparing() {
        mStatusText.setText(mStrings.getString(AppStringId.Preparing));

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(false);

        mProgressCircle.setVisibility(View.VISIBLE);
        mProgressCircle.setIndeterminate(true);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);

        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(true);
        mDoneButton.setEnabled(false);
    }

    /**
     * Same layout as preparing, except that both volume spaces are shown as valid.
     */
    private void handleCalculating() {
        mStatusText.setText(mStrings.getString(AppStringId.Calculating));

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.VISIBLE);
        mProgressCircle.setIndeterminate(true);

        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);

        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(true);
        mDoneButton.setEnabled(false);
    }

    /**
     * The percentage is computed in float before the int cast. For example, 1 of 3 bytes gives
     * 33.33, which is stored as 33. The text shows both sizes formatted for display.
     */
    private void handleCopying(long totalSize, long copiedSize) {
        mStatusText.setText(mStrings.getString(AppStringId.Copying));

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.VISIBLE);
        mProgressCircle.setIndeterminate(true);

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress((int) (100.0f * copiedSize / totalSize));

        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(mStrings.getString(
                AppStringId.StorageMoverCopyProgress,
                Formatter.formatFileSize(this, copiedSize),
                Formatter.formatFileSize(this, totalSize)));

        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(true);
        mDoneButton.setEnabled(false);
    }

    /**
     * The source volume space is shown as not valid, and both buttons are disabled so the user can
     * neither cancel nor leave during cleanup.
     */
    private void handleCleaning() {
        mStatusText.setText(mStrings.getString(AppStringId.Cleaning));

        mSourceLocationView.setVolumeSpaceValid(false);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.VISIBLE);
        mProgressCircle.setIndeterminate(true);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);

        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(false);
        mDoneButton.setEnabled(false);
    }

    /**
     * Shared by the four failure statuses, which differ only in the message passed in. Done is
     * enabled.
     */
    private void handleFailure(String statusMessage) {
        mStatusText.setText(statusMessage);

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);
        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(false);
        mDoneButton.setEnabled(true);
    }

    /**
     * Unlike the other failures, this one reveals the space explanation, the storage usage info
     * and its link.
     */
    private void handleInsufficientSpaceFailure(StorageLocation target) {
        mStatusText.setText(mStrings.getString(AppStringId.StorageMoverErrInsufficientSpace));

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);

        mInsufficientSpaceInfo.setVisibility(View.VISIBLE);

        // For example, a sizeOnDisk of 800 MB is shown as 1000 MB. freeSpace is read from the
        // target file when this runs, not taken from the service report.
        long sizeOnDisk = target.getSizeOnDisk();
        long freeSpace = target.getFile().getFreeSpace();

        // Scale the on-disk size by a factor of 100/80
        long actualSizeOnDisk = (long) (sizeOnDisk * 100.0 / 80.0);

        mInsufficientSpaceInfo.setText(mStrings.getString(
                AppStringId.StorageMoverErrInsufficientSpaceInfo,
                Formatter.formatFileSize(this, actualSizeOnDisk),
                Formatter.formatFileSize(this, freeSpace)));

        mStorageUsageInfo.setVisibility(View.VISIBLE);
        mStorageUsageLink.setVisibility(View.VISIBLE);

        mCancelButton.setEnabled(false);
        mDoneButton.setEnabled(true);
    }

    /**
     * Done is enabled so the user can mark storage ready and restart.
     */
    private void handleSuccess() {
        mStatusText.setText(mStrings.getString(AppStringId.Success));

        mSourceLocationView.setVolumeSpaceValid(true);
        mTargetLocationView.setVolumeSpaceValid(true);

        mProgressCircle.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);
        mInsufficientSpaceInfo.setVisibility(View.GONE);
        mStorageUsageInfo.setVisibility(View.GONE);
        mStorageUsageLink.setVisibility(View.GONE);

        mCancelButton.setEnabled(false);
        mDoneButton.setEnabled(true);
    }
}
