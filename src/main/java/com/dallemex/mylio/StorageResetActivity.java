/*
 * Lets the user point the app's files directory back to internal storage. Both buttons end by
 * restarting the app, and only Reset changes the stored files directory and its status first.
 */
package com.dallemex.mylio;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class StorageResetActivity extends AppCompatActivity {
    private ActionBar mActionBar;
    private AppStrings mStrings;
    private StorageHelper mStorageHelper;
    private StorageManager mStorageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the application object
        App app = App.get(this);

        // Set main view
        setContentView(R.layout.storage_reset_activity);

        // Get the application interfaces
        mStrings = app.getStrings();
        mStorageHelper = app.getStorageHelper();
        mStorageManager = app.getStorageManager();

        // Initialize the action bar
        initActionBar();

        // Populate main view elements
        TextView messageText = findViewById(R.id.message);
        TextView descriptionText = findViewById(R.id.description_reset_storage);

        messageText.setText(mStrings.getString(AppStringId.StorageResetMsg1));
        descriptionText.setText(mStrings.getString(AppStringId.StorageResetMsg2));

        // Cancel
        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setText(mStrings.getString(AppStringId.Cancel));
        // Restarts without touching the storage settings.
        cancelButton.setOnClickListener(view -> MyloLib.restartMylio(StorageResetActivity.this));

        // Reset
        Button resetButton = findViewById(R.id.btn_reset);
        resetButton.setText(mStrings.getString(AppStringId.Reset));
        // The order matters: the directory is set, then the status is marked ready, then the app
        // restarts and picks up the new directory.
        resetButton.setOnClickListener(view -> {
            // Point the files directory back to the internal app files directory
            mStorageManager.setFilesDir(
                    mStorageHelper.getInternalAppFilesDir());
            mStorageManager.setFilesDirStatus(StorageManager.Status.kReady);

            MyloLib.restartMylio(StorageResetActivity.this);
        });
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();

        if (null != mActionBar) {
            mActionBar.setTitle(mStrings.getString(AppStringId.StorageReset));
        }
    }
}
