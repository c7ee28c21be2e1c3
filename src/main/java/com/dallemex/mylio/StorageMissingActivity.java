/*
 * Shown when the files directory reported by StorageManager is missing. It displays localized
 * messages and that directory's path, and offers two buttons. Reset opens StorageResetActivity and
 * finishes, and Retry calls MyloLib.restartMylio. While this activity exists, a StorageMonitor
 * registered in onCreate and unregistered in onDestroy calls restartMylio whenever any media is
 * mounted.
 */
package com.dallemex.mylio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class StorageMissingActivity extends AppCompatActivity {

    private AppStrings mStrings;

    private ActionBar mActionBar;

    private StorageMonitor mStorageMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.get(this);
        setContentView(R.layout.storage_missing_activity);

        mStrings = app.getStrings();
        initActionBar();

        StorageManager storageManager = app.getStorageManager();

        // Message
        TextView txt = findViewById(R.id.message);
        txt.setText(mStrings.getString(AppStringId.StorageMissingMsg1));

        // Description
        txt = findViewById(R.id.description_missing_storage);
        txt.setText(mStrings.getString(AppStringId.StorageMissingMsg2));

        // Missing storage location
        txt = findViewById(R.id.missing_storage_location);
        // The path shown is the StorageManager files directory, the same one this screen reports
        // as missing.
        txt.setText(storageManager.getFilesDir().getPath());

        // Reset button
        Button btn = findViewById(R.id.btn_reset);
        btn.setText(mStrings.getString(AppStringId.Reset));
        btn.setOnClickListener(view -> {
            Intent i = new Intent(StorageMissingActivity.this, StorageResetActivity.class);
            // CLEAR_TOP together with NEW_TASK starts the reset screen fresh; this activity then
            // finishes itself.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        });

        // Retry button
        btn = findViewById(R.id.btn_retry);
        btn.setText(mStrings.getString(AppStringId.Retry));
        btn.setOnClickListener(view -> MyloLib.restartMylio(StorageMissingActivity.this));

        // Register receiver to monitor for mounted media
        mStorageMonitor = new StorageMonitor() {
            @Override
            public void onMediaMounted(Uri uri) {
                // Any mount event triggers a restart, whatever volume the uri names; unmount
                // events are ignored.
                MyloLib.restartMylio(StorageMissingActivity.this);
            }

            @Override
            public void onMediaUnmounted(Uri uri) {
                // do nothing
            }
        };
        // The receiver is registered with the monitor's own filter. The unregisterReceiver call in
        // onDestroy must stay paired with this registration.
        registerReceiver(mStorageMonitor, mStorageMonitor.getFilter());
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(mStrings.getString(AppStringId.StorageMissing));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mStorageMonitor);
    }
}
