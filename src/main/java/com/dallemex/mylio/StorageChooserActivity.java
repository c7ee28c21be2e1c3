/*
 * Lets the user pick one storage location from paths passed in the launching intent, then returns
 * the choice as the activity result. onCreate turns the path strings into Files and builds the
 * list, the Cancel button and the Choose button. The adapter's listener records the current
 * selection and keeps Choose enabled only while it is non-null. Choose returns RESULT_OK with the
 * File, and Cancel returns RESULT_CANCELED.
 */
package com.dallemex.mylio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageChooserActivity extends AppCompatActivity {
    /**
     * The caller supplies an ArrayList of path strings under this key; the result carries a File
     * under kExtraChosenStorageLocation.
     */
    public static final String kExtraStorageLocationPaths =
            "ExtraStorageLocationPaths";
    public static final String kExtraChosenStorageLocation =
            "ExtraChosenStorageLocation";

    private static final String kTag = "StorageChooserActivity";

    private ActionBar mActionBar;
    private AppStrings mStrings;
    private List<File> mStorageLocations;
    private File mChosenStorageLocation;
    private StorageHelper mStorageHelper;
    private Button mCancelButton;
    private Button mChooseButton;
    private RecyclerView mStorageLocationsList;
    private StorageLocationListAdapter mStorageLocationsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.get(this);
        mStrings = app.getStrings();
        mStorageLocations = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        // With no extras or no path list, the chooser shows an empty list and Choose stays
        // disabled.
        if (extras != null) {
            List<String> storageLocationPaths =
                    extras.getStringArrayList(kExtraStorageLocationPaths);
            if (storageLocationPaths != null) {
                for (String storageLocationPath : storageLocationPaths) {
                    mStorageLocations.add(new File(storageLocationPath));
                }
            }
        }
        mStorageHelper = app.getStorageHelper();
        setContentView(R.layout.storage_chooser_activity);
        // initChooseButton must run before any selection callback, because the listener installed
        // by initStorageLocationsList reads mChooseButton.
        initActionBar();
        initStorageLocationsList();
        initCancelButton();
        initChooseButton();
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(mStrings.getString(AppStringId.StorageLocation));
        }
    }

    private void initStorageLocationsList() {
        mStorageLocationsList = findViewById(R.id.list_storage_locations);
        mStorageLocationsListAdapter =
                new StorageLocationListAdapter(mStorageHelper, mStorageLocations);
        // A null location clears the choice and disables Choose, so Choose is enabled only while a
        // location is held.
        mStorageLocationsListAdapter.setListener(storageLocation -> {
            mChosenStorageLocation = storageLocation;
            if (storageLocation != null) {
                if (!mChooseButton.isEnabled()) {
                    mChooseButton.setEnabled(true);
                }
            } else if (mChooseButton.isEnabled()) {
                mChooseButton.setEnabled(false);
            }
        });
        // Fixed size tells the RecyclerView that content changes do not resize it, so it can skip
        // relayout.
        mStorageLocationsList.setHasFixedSize(true);
        mStorageLocationsList.setAdapter(mStorageLocationsListAdapter);
        mStorageLocationsList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initCancelButton() {
        mCancelButton = findViewById(R.id.btn_cancel);
        mCancelButton.setText(mStrings.getString(AppStringId.Cancel));
        mCancelButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    private void initChooseButton() {
        mChooseButton = findViewById(R.id.btn_choose);
        mChooseButton.setText(mStrings.getString(AppStringId.Choose));
        // Starts disabled so that a click can only happen after a non-null location has been
        // chosen.
        mChooseButton.setEnabled(false);
        mChooseButton.setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            // File is Serializable, so it travels through the Serializable overload of putExtra.
            returnIntent.putExtra(kExtraChosenStorageLocation, mChosenStorageLocation);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });
    }
}
