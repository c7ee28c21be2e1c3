/*
 * Confirmation screen for moving storage from one location to another. It reads the source and
 * target Files from its intent extras and shows each one with its StorageHelper location type. It
 * shows an extra warning only when the target is secondary external. Move returns RESULT_OK and
 * Cancel returns RESULT_CANCELED. The activity performs no move itself; the caller acts on the
 * result using its own copy of the target.
 */
package com.dallemex.mylio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class StorageMoverReviewActivity extends AppCompatActivity {

    /**
     * Extra keys whose values the caller must put as Serializable File objects.
     */
    public static final String kExtraStorageLocationSource = "ExtraStorageLocationSource";
    public static final String kExtraStorageLocationTarget = "ExtraStorageLocationTarget";

    private static final String kTag = StorageMoverReviewActivity.class.getSimpleName();

    private AppStrings mStrings;
    private StorageHelper mStorageHelper;

    private ActionBar mActionBar;

    private StorageLocationView mSourceLocationView;
    private StorageLocationView mTargetLocationView;
    private Button mMoveButton;
    private Button mCancelButton;

    private File mStorageLocationSource;
    private File mStorageLocationTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.get(this);

        Bundle extras = getIntent().getExtras();
        // Without extras, both fields stay null and are passed that way to getLocation and the
        // location views.
        if (extras != null) {
            mStorageLocationSource =
                    (File) extras.getSerializable(kExtraStorageLocationSource);
            mStorageLocationTarget =
                    (File) extras.getSerializable(kExtraStorageLocationTarget);
        }

        mStrings = app.getStrings();
        mStorageHelper = app.getStorageHelper();
        setContentView(R.layout.storage_mover_review_activity);

        initActionBar();

        // Each location type is computed once and used both for its view and for the warning
        // switch below.
        StorageHelper.Location sourceLoc = mStorageHelper.getLocation(mStorageLocationSource);
        StorageHelper.Location targetLoc = mStorageHelper.getLocation(mStorageLocationTarget);

        // Strings
        TextView textView = findViewById(R.id.label_source);
        textView.setText(mStrings.getString(AppStringId.StorageSource));
        textView = findViewById(R.id.label_target);
        textView.setText(mStrings.getString(AppStringId.StorageTarget));
        textView = findViewById(R.id.warning_msg);
        textView.setText(mStrings.getString(AppStringId.StorageMoverWarning));

        // Source location
        mSourceLocationView = findViewById(R.id.storage_location_source);
        mSourceLocationView.updateFile(mStorageLocationSource, sourceLoc);

        // Target location
        mTargetLocationView = findViewById(R.id.storage_location_target);
        mTargetLocationView.updateFile(mStorageLocationTarget, targetLoc);

        // External warning
        View externalWarning = findViewById(R.id.external_warning);
        // The external warning is hidden for kInternal and kPrimaryExternal and shown for
        // kSecondaryExternal.
        switch (targetLoc) {
            case kInternal:
            case kPrimaryExternal:
                externalWarning.setVisibility(View.GONE);
                break;
            case kSecondaryExternal:
                externalWarning.setVisibility(View.VISIBLE);
                break;
        }

        // Move button
        mMoveButton = findViewById(R.id.btn_move);
        mMoveButton.setText(mStrings.getString(AppStringId.Move));
        // Move only reports consent; the result intent carries no data, so the caller must already
        // hold the target.
        mMoveButton.setOnClickListener(view -> startMove());

        // Cancel button
        mCancelButton = findViewById(R.id.btn_cancel);
        mCancelButton.setText(mStrings.getString(AppStringId.Cancel));
        mCancelButton.setOnClickListener(view -> {
            // This is the same result as the default when the user backs out, so the caller treats
            // both alike.
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    // ========================================================================
    // Action bar
    // ========================================================================

    private void initActionBar() {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(mStrings.getString(AppStringId.StorageManager));
        }
    }

    // ========================================================================
    // Move
    // ========================================================================

    private void startMove() {
        // RESULT_OK with no data is what StorageManagerActivity checks before setting the moving
        // status and requesting the move.
        setResult(RESULT_OK);
        finish();
    }
}
