/*
 * Runs the change-storage-location flow for the app's files directory. It shows where the files
 * directory currently lives, then starts StorageChooserActivity with the candidate locations. The
 * chosen File is kept in mChosenTarget and passed to StorageMoverReviewActivity. When the review
 * returns RESULT_OK, the activity marks the files directory as moving and asks StorageMoverService
 * to move it to mChosenTarget. It then opens StorageMoverStatusActivity and finishes. Both child
 * activities are started for a result, and their request codes are RequestCode ordinals that
 * onActivityResult maps back to the enum.
 */
package com.dallemex.mylio;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class StorageManagerActivity extends AppCompatActivity {

    private static final String kTag = StorageManagerActivity.class.getSimpleName();
    /**
     * Bundle key under which mChosenTarget survives activity recreation between the chooser step
     * and the review result.
     */
    private static final String kKeyChosenTarget = "KeyChosenTarget";

    private AppStrings mStrings;
    private StorageHelper mStorageHelper;
    private StorageManager mStorageManager;

    private ActionBar mActionBar;
    private StorageLocationView mFilesStorageLocationView;

    /**
     * Target picked in the chooser, or null until one is picked. It is set in
     * handleChangeFilesStorageLocationData and read later when the review returns, so it must
     * still hold the same value across the review step.
     */
    private File mChosenTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.get(this);
        mStrings = app.getStrings();
        mStorageHelper = app.getStorageHelper();
        mStorageManager = app.getStorageManager();
        setContentView(R.layout.storage_manager_activity);

        initActionBar();

        // files location
        TextView filesLocation = findViewById(R.id.storage_location_label);
        filesLocation.setText(mStrings.getString(AppStringId.MylioFilesStorageLocation));
        mFilesStorageLocationView = findViewById(R.id.storage_location);
        // Besides filling the location view, this call sets up the Change button's label and click
        // handler.
        updateFilesStorageLocation();

        // done button
        Button doneButton = findViewById(R.id.btn_done);
        doneButton.setText(mStrings.getString(AppStringId.Done));
        // Done does not simply finish this activity; it hands this activity to
        // MyloLib.restartMylio.
        doneButton.setOnClickListener(view -> MyloLib.restartMylio(StorageManagerActivity.this));
    }

    // ========================================================================
    // Save/Restore state
    // ========================================================================

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null target is saved. On restore, getSerializable returns null for the absent
        // key, so mChosenTarget stays null.
        if (mChosenTarget != null) {
            outState.putSerializable(kKeyChosenTarget, mChosenTarget);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mChosenTarget = (File) savedInstanceState.getSerializable(kKeyChosenTarget);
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
    // Location
    // ========================================================================

    private void updateFilesStorageLocation() {
        // The location type for the view comes from StorageHelper, based on the directory
        // StorageManager currently reports.
        File filesDir = mStorageManager.getFilesDir();
        StorageHelper.Location loc = mStorageHelper.getLocation(filesDir);
        mFilesStorageLocationView.updateFile(filesDir, loc);

        Button changeLocationBtn = findViewById(R.id.btn_change_storage_location);
        changeLocationBtn.setText(mStrings.getString(AppStringId.Change));
        changeLocationBtn.setOnClickListener(view -> startChangeFilesLocationActivity());
    }

    private void startChangeFilesLocationActivity() {
        Intent i = new Intent(this, StorageChooserActivity.class);

        ArrayList<String> locations = new ArrayList<>();
        // The internal directory is always offered. Primary and secondary external directories are
        // added only when they are non-null, so the list order is internal, primary, then
        // secondaries.
        locations.add(mStorageHelper.getInternalAppFilesDir().getPath());

        File primaryDir = mStorageHelper.getPrimaryExternalAppFilesDir();
        if (primaryDir != null) {
            locations.add(primaryDir.getPath());
        }

        for (File file : mStorageHelper.getSecondaryExternalAppFilesDirs()) {
            if (file != null) {
                locations.add(file.getPath());
            }
        }

        // Don't offer the current location
        locations.remove(mStorageManager.getFilesDir().getPath());

        // The chooser gets plain path strings, with the first entry equal to the current path
        // already removed. Its answer comes back as a File, read in
        // handleChangeFilesStorageLocationData.
        i.putStringArrayListExtra(StorageChooserActivity.kExtraStorageLocationPaths, locations);
        // The request code is the enum ordinal: 0 for ChangeFilesStorageLocation and 1 for
        // MoveFilesStorageLocation.
        startActivityForResult(i, RequestCode.ChangeFilesStorageLocation.ordinal());
    }

    // ========================================================================
    // Activity Result
    // ========================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This turns the int back into the enum by ordinal, so the RequestCode constant order must
        // match the codes used in both startActivityForResult calls.
        RequestCode rc = RequestCode.values()[requestCode];
        switch (rc) {
            case ChangeFilesStorageLocation:
                onChangeFilesStorageLocationResult(resultCode, data);
                break;
            case MoveFilesStorageLocation:
                onMoveFilesStorageLocationResult(resultCode, data);
                break;
        }
    }

    private enum RequestCode {
        ChangeFilesStorageLocation,
        MoveFilesStorageLocation
    }

    private void onChangeFilesStorageLocationResult(int resultCode, Intent data) {
        // Only RESULT_OK with non-null data leads anywhere; any other result leaves mChosenTarget
        // as it was.
        switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    handleChangeFilesStorageLocationData(data);
                }
                break;
        }
    }

    private void onMoveFilesStorageLocationResult(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                // The status is set to kMoving before the move is requested and before the status
                // screen opens.
                mStorageManager.setFilesDirStatus(StorageManager.Status.kMoving);
                StorageMoverService.requestMove(this, mStorageManager.getFilesDir(),
                                                mChosenTarget);
                startActivity(new Intent(this, StorageMoverStatusActivity.class));
                // This screen finishes because the status activity takes over once the move
                // starts.
                finish();
                break;
        }
    }

    // ========================================================================
    // Change Files Location
    // ========================================================================

    private void handleChangeFilesStorageLocationData(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // mChosenTarget is overwritten with the chooser's answer, which may be null if that
            // extra is absent.
            mChosenTarget = (File) extras.getSerializable(StorageChooserActivity.kExtraChosenStorageLocation);
            // Path strings are compared exactly; only an identical path gets the toast, and
            // anything else goes on to the review step.
            if (mChosenTarget != null) {
                // Check if the chosen target is the same as the current target
                if (mStorageManager.getFilesDir().getPath().equals(mChosenTarget.getPath())) {
                    Toast.makeText(this,
                                   mStrings.getString(
                                           AppStringId.StorageChangeAlreadyAtLocation),
                                   Toast.LENGTH_SHORT).show();
                } else {
                    startMoveFilesLocationActivity();
                }
            }
        }
    }

    private void startMoveFilesLocationActivity() {
        Intent i = new Intent(StorageManagerActivity.this, StorageMoverReviewActivity.class);
        // Source and target travel as Serializable File extras, which the review activity reads
        // back with getSerializable.
        i.putExtra(StorageMoverReviewActivity.kExtraStorageLocationSource,
                   mStorageManager.getFilesDir());
        i.putExtra(StorageMoverReviewActivity.kExtraStorageLocationTarget, mChosenTarget);
        startActivityForResult(i, RequestCode.MoveFilesStorageLocation.ordinal());
    }
}
