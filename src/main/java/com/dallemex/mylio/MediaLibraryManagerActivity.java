/*
 * Screen for managing the directories the app imports media from. Until external-storage access is
 * held it shows a permission prompt; after that it shows an import on/off switch, the list of
 * chosen directories, and a button that adds one through the system directory picker. All UI state
 * lives in MediaLibraryViewModel, and its observers drive visibility, switch state and list
 * contents. A long press starts a selection, which the selection observer turns into a contextual
 * action mode offering removal. Activity and permission results come back as RequestCode ordinals
 * and are routed to handlers from there.
 */
package com.dallemex.mylio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class MediaLibraryManagerActivity extends AppCompatActivity {
    private static final String kTag = "MediaLibManagerActivity";

    private AppStrings mStrings;
    private PermissionsHelper mPermissionsHelper;
    private UriPermissionsHelper mUriPermissionsHelper;
    private StorageHelper mStorageHelper;

    private ActionBar mActionBar;
    private TextView mPermissionsStatus;
    private Button mGrantButton;

    Switch mImportSwitch;
    private TextView mImportEnableMessage;
    private RecyclerView mList;
    private MediaLibraryListAdapter mListAdapter;
    private View mDivider;

    private FloatingActionButton mFab;
    ActionMode mActionMode;

    MediaLibraryViewModel mViewModel;

    /**
     * Launches pass these ordinals as request codes, and results map back through values(), so
     * reordering or inserting constants changes which handler a result reaches.
     */
    private enum RequestCode {
        OpenDocumentTree,
        RequestExternalStoragePermission,
        LaunchAppDetails,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = App.get(this);
        setContentView(R.layout.media_library_manager_activity);

        mStrings = app.getStrings();
        mStorageHelper = app.getStorageHelper();
        mPermissionsHelper = app.getPermissionsHelper();
        mUriPermissionsHelper = app.getUriPermissionsHelper();

        // The init calls only find views and attach listeners that reach mViewModel later, so the
        // view model can be created last. LiveData observers fire only once the activity starts,
        // so mDivider and mFab may still be looked up after initViewModel.
        initActionBar();
        initPermissions();
        initToggle();
        initList();
        initViewModel();

        mDivider = findViewById(R.id.divider);

        mFab = findViewById(R.id.fab);
        // The chosen tree comes back in onActivityResult under OpenDocumentTree and goes to
        // handleOpenDocumentTreeResult.
        mFab.setOnClickListener(v -> {
            OpenDocumentTreeHelper.launchOpenDocumentTreeActivity(this, RequestCode.OpenDocumentTree.ordinal());
        });
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(mStrings.getString(AppStringId.MediaLibraryManager));
        }
    }

    private void initPermissions() {
        mGrantButton = findViewById(R.id.permission_button);
        mGrantButton.setText(mStrings.getString(AppStringId.Grant));
        // The outcome arrives in onRequestPermissionsResult; the button is visible only while the
        // permission is missing.
        mGrantButton.setOnClickListener(v -> {
            mPermissionsHelper.requestExternalStoragePermission(this, RequestCode.RequestExternalStoragePermission.ordinal());
        });

        mPermissionsStatus = findViewById(R.id.permission_status);
        mPermissionsStatus.setText(mStrings.getString(AppStringId.MediaLibraryPermissions));
    }

    private void initToggle() {
        mImportSwitch = findViewById(R.id.import_switch);
        // The listener only forwards the change. The repository's LiveData feeds the value back
        // into the isImportEnabled observer, whose setChecked with an unchanged state does not
        // call this listener again.
        mImportSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            mViewModel.setImportEnabled(isChecked);
        });

        mImportEnableMessage = findViewById(R.id.import_enable_message);
        mImportEnableMessage.setText(mStrings.getString(AppStringId.MediaLibraryEnableImport));
    }

    private void initList() {
        mList = findViewById(R.id.list);
        mListAdapter = new MediaLibraryListAdapter();
        // Selection has two entry points. A long press with no action mode selects the item, and
        // the selection observer then opens the mode. While the mode is open, plain clicks toggle
        // items and long presses are not consumed.
        mListAdapter.setListener(new MediaLibraryListAdapter.Listener() {
            @Override
            public void onItemClicked(int position, MediaLibraryDirectory item) {
                if(mActionMode != null) {
                    mViewModel.toggleDirectorySelection(item);
                }
            }

            @Override
            public boolean onItemLongClicked(int position, MediaLibraryDirectory item) {
                if (mActionMode == null) {
                    mViewModel.toggleDirectorySelection(item);
                    return true;
                } else {
                    return false;
                }
            }
        });
        mList.setAdapter(mListAdapter);
        mList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initViewModel() {
        // The factory injects the shared media-library repository, and the provider keeps one view
        // model per activity, so selection and permission state survive rotation.
        mViewModel = ViewModelProviders.of(this, new MediaLibraryViewModelFactory(
                AppRepository.getInstance(this)
                        .getMediaLibraryRepository()
        )).get(MediaLibraryViewModel.class);

        // With permission held, the hasPermission observer shows the list and fab only while import
        // is enabled, so both observers agree whichever is delivered last.
        mViewModel.isImportEnabled().observe(this, enabled -> {
            if (enabled != null) {
                mImportSwitch.setChecked(enabled);
                int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
                mFab.setVisibility(visibility);
                mList.setVisibility(visibility);
            }
        });

        // Rebuilds the rows with the current selection so a database change keeps selected items
        // marked.
        mViewModel.loadMediaLibraryImportDirs().observe(this, dirs -> {
            if (dirs != null) {
                updateItems(dirs, mViewModel.getSelectedMediaLibraryDirUris().getValue());
            }
        });

        // A non-null selection means selection mode. The first value opens the action mode; later
        // values only update the title, so three selected URIs show "3 item(s) selected".
        mViewModel.getSelectedMediaLibraryDirUris().observe(this, uris -> {
            if (uris != null) {
                if (mActionMode == null) {
                    mActionMode = startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode (ActionMode mode, Menu menu){
                            getMenuInflater().inflate(R.menu.media_library_manager_context, menu);
                            // The switch stays locked while items are selected, because the import
                            // flag also hides the list; onDestroyActionMode unlocks it.
                            mImportSwitch.setEnabled(false);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode (ActionMode mode, Menu menu){
                            // not used
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked (ActionMode mode, MenuItem item){
                            switch(item.getItemId())
                            {
                                case R.id.action_remove:
                                    // Removal reads the current selection, so it must run before
                                    // finish(), whose onDestroyActionMode clears the selection.
                                    mViewModel.removeSelectedImportDirectories();
                                    mode.finish();
                                    return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode (ActionMode mode){
                            // Setting the selection to null re-triggers the observer, which skips
                            // the action-mode branch and redraws every row unselected. Nulling
                            // mActionMode lets the next long press start a new mode.
                            mViewModel.clearSelectedDirectories();
                            mActionMode = null;
                            mImportSwitch.setEnabled(true);
                        }
                    });
                }

                mActionMode.setTitle(String.format("%d item(s) selected", uris.size()));
            }

            // This also runs for a null selection, so the list is redrawn when selection ends. It
            // reads the cached value of the same LiveData the directory observer watches.
            updateItems(mViewModel.loadMediaLibraryImportDirs().getValue(), uris);
        });

        mViewModel.hasPermission().observe(this, hasPermission -> {
            // With the permission held, the prompt is hidden and the import controls are shown.
            // The list and fab still follow the import flag, so a held permission with import off
            // leaves both INVISIBLE.
            if (hasPermission != null && hasPermission) {
                mGrantButton.setVisibility(View.GONE);
                mPermissionsStatus.setVisibility(View.GONE);
                mImportSwitch.setVisibility(View.VISIBLE);
                mImportEnableMessage.setVisibility(View.VISIBLE);
                mDivider.setVisibility(View.VISIBLE);
                Boolean enabled = mViewModel.isImportEnabled().getValue();
                int visibility = enabled != null && enabled ? View.VISIBLE : View.INVISIBLE;
                mList.setVisibility(visibility);
                mFab.setVisibility(visibility);

            } else {
                mGrantButton.setVisibility(View.VISIBLE);
                mPermissionsStatus.setVisibility(View.VISIBLE);
                mImportSwitch.setVisibility(View.INVISIBLE);
                mImportEnableMessage.setVisibility(View.INVISIBLE);
                mDivider.setVisibility(View.INVISIBLE);
                mList.setVisibility(View.INVISIBLE);
                mFab.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the permission on every resume picks up changes made in system settings and
        // gives the hasPermission observer its first value.
        checkPermissions();
    }

    /**
     * Wraps each directory with whether its URI is in the selection. Null dirs submits an empty
     * list; a null selection marks every row unselected.
     */
    private void updateItems(List<MediaLibraryDirectory> dirs, List<String> selectedUris) {
        List<SelectableListItem<MediaLibraryDirectory>> items = new ArrayList<>();

        if(dirs != null) {
            for (MediaLibraryDirectory dir : dirs) {
                boolean selected = selectedUris != null && selectedUris.contains(dir.getUri());
                items.add(new SelectableListItem<>(dir, selected));
            }
        }

        mListAdapter.submitList(items);
    }

    private void checkPermissions() {
        mViewModel.setHasPermission(mPermissionsHelper.hasExternalStoragePermission());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Permission-request results never arrive here; they go to onRequestPermissionsResult.
        switch (RequestCode.values()[requestCode]) {
            case OpenDocumentTree:
                handleOpenDocumentTreeResult(resultCode, data);
                break;
            case LaunchAppDetails:
                handleLaunchAppDetailsResult();
                break;
            default:
                break;
        }
    }

    private void handleOpenDocumentTreeResult(int resultCode, Intent data) {
        Uri treeUri = OpenDocumentTreeHelper.extractUriFromOpenDocumentTreeResult(resultCode, data);
        if (treeUri != null) {
            Log.d(kTag, String.format("handleOpenDocumentTreeUri(%s)", treeUri));

            // Only trees the helper can map to a directory are kept. The URI permission is
            // persisted before the tree URI string is stored as the directory's URI.
            if (mUriPermissionsHelper.findDirFromExternalStorageTreeUri(treeUri) != null) {
                mUriPermissionsHelper.persistUriPermissions(treeUri);
                MediaLibraryDirectory dir = new MediaLibraryDirectory(treeUri.toString());
                mViewModel.addImportDir(dir);
            } else {
                Toast.makeText(this, mStrings.getString(AppStringId.ErrorCannotFindDir), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleLaunchAppDetailsResult() {
        // On return from the app's settings page the permission is re-read, since it may have been
        // granted there.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (RequestCode.values()[requestCode]) {
            case RequestExternalStoragePermission:
                // grantResults is not consulted; the permission is queried again through the
                // helper.
                handleRequestExternalStoragePermissionResult(mPermissionsHelper.hasExternalStoragePermission());
                break;
            default:
                break;
        }
    }

    /**
     * If granted, the UI state is refreshed. If denied with no further prompting possible, the
     * app's settings page opens and its return is handled as LaunchAppDetails. Any other denial
     * changes nothing, so the Grant button stays visible.
     */
    private void handleRequestExternalStoragePermissionResult(boolean hasPermission) {
        if (hasPermission) {
            checkPermissions();

        } else if (mPermissionsHelper.hasExternalStoragePermissionBeenDeniedIndefinitely(this)) {
            launchAppDetails();
        }
    }

    private void launchAppDetails() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI with this app's name opens this app's own details page.
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivityForResult(i, RequestCode.LaunchAppDetails.ordinal());
    }

}
