/*
 * Screen that lists the URI permissions the app holds, adds a directory tree through the system
 * picker, and removes selected grants through a contextual action mode. The view model holds two
 * LiveData values, the permission list and the selected URIs. Observers on both rebuild the
 * adapter rows from their current pair, so a change to either redraws selection marks. A long
 * press outside action mode starts selecting, and the first non-null selection opens the action
 * mode. Ending the action mode clears the selection.
 */
package com.dallemex.mylio;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/* ---------------------------------------------------------------------------------------------- */
public class UriPermissionsManagerActivity extends AppCompatActivity {

    /**
     * Request codes are sent as ordinals of this enum and mapped back with values()[index], so the
     * order of the constants is the code.
     */
    private enum RequestCode {
        OpenDocumentTree,
    }

    private static final String kTag = "UriPermissionsManagerActivity";

    private AppStrings mStrings;
    private StorageHelper mStorageHelper;
    private UriPermissionsHelper mUriPermissionsHelper;

    private FloatingActionButton mFab;
    private RecyclerView mList;
    private ActionBar mActionBar;
    private UriPermissionsListAdapter mListAdapter;

    /**
     * Set when the contextual action mode starts and reset to null in onDestroyActionMode; the
     * click handlers check it to tell the two modes apart.
     */
    ActionMode mActionMode;
    UriPermissionsViewModel mViewModel;

    /* ---------------------------------------------------------------------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.get(this);

        setContentView(R.layout.uri_permissions_manager_activity);
        mStrings = app.getStrings();
        mStorageHelper = app.getStorageHelper();
        mUriPermissionsHelper = app.getUriPermissionsHelper();

        // mStrings must be set before initActionBar. The adapter must exist before initViewModel,
        // because every observer callback ends in updateItems.
        initActionBar();
        initList();
        initViewModel();

        mFab = findViewById(R.id.fab);
        // Launches the picker with request code 0, the ordinal of OpenDocumentTree, which
        // onActivityResult maps back.
        mFab.setOnClickListener(view -> OpenDocumentTreeHelper.launchOpenDocumentTreeActivity(this, RequestCode.OpenDocumentTree.ordinal()));
    }

    /* ---------------------------------------------------------------------------------------- */
    private void initActionBar() {
        mActionBar = getSupportActionBar();

        if (null != mActionBar) {
            mActionBar.setTitle(mStrings.getString(AppStringId.UriPermissionsManager));
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    private void initList() {
        mList = findViewById(R.id.list);

        mListAdapter = new UriPermissionsListAdapter();
        mListAdapter.setListener(new UriPermissionsListAdapter.Listener() {
            @Override
            public void onItemClicked(int position, UriPermission item) {
                // Outside action mode a plain tap does nothing.
                if (null != mActionMode) {
                    mViewModel.toggleUriPermissionSelection(item.getUri());
                }
            }

            @Override
            public boolean onItemLongClicked(int position, UriPermission item) {
                // Inside action mode this returns false, leaving the long press unconsumed, so the
                // row also gets a click on release and onItemClicked toggles it there.
                if (null == mActionMode) {
                    // The first toggle turns the selection from null into a list, and the
                    // selection observer reacts by opening the action mode.
                    mViewModel.toggleUriPermissionSelection(item.getUri());
                    return true;
                } else {
                    return false;
                }
            }
        });

        mList.setAdapter(mListAdapter);
        mList.setLayoutManager(new LinearLayoutManager(this));
    }

    /* ---------------------------------------------------------------------------------------- */
    private void initViewModel() {
        // The factory supplies the helper the view model needs, and the provider hands back the
        // same instance across configuration changes.
        mViewModel = ViewModelProviders.of(this, new UriPermissionsViewModelFactory(mUriPermissionsHelper)).get(UriPermissionsViewModel.class);

        mViewModel.getUriPermissions().observe(this, uriPermissions -> {
            if (null != uriPermissions) {
                // Rows are rebuilt with the current selection so reloading the list keeps
                // selection marks.
                updateItems(uriPermissions, mViewModel.getSelectedUriPermissions().getValue());
            }
        });

        mViewModel.getSelectedUriPermissions().observe(this, selectedUriPermissions -> {
            if (null != selectedUriPermissions) {
                // This observer fires on every toggle, so the action mode is started only the
                // first time.
                if (null == mActionMode) {
                    mActionMode = startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            getMenuInflater().inflate(R.menu.uri_permissions_manager_context, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // False reports that the menu was not changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_remove:
                                    mViewModel.removeSelectedUriPermissions();
                                    // removeSelectedUriPermissions must run before finish, because
                                    // finishing calls onDestroyActionMode, which clears the
                                    // selection.
                                    mode.finish();
                                    return true;
                                default:
                                    return false;
                            }
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Setting the selection to null makes the observer skip the
                            // action-mode block and unmark every row through updateItems.
                            mViewModel.clearSelectedUriPermissions();
                            mActionMode = null;
                        }
                    });
                }

                // Deselecting every row leaves an empty list, not null. Toggling one row twice
                // keeps the bar open with "0 item(s) selected".
                mActionMode.setTitle(String.format("%d item(s) selected", selectedUriPermissions.size()));
            }

            // This also runs for a null selection, which clears all selection marks.
            updateItems(mViewModel.getUriPermissions().getValue(), selectedUriPermissions);
        });

        // Fills the list for the first time; the observer applies it once the activity is active.
        mViewModel.loadUriPermissions();
    }

    /* ---------------------------------------------------------------------------------------- */
    private void updateItems(List<UriPermission> uriPermissions, List<Uri> selectedUriPermissions) {
        // A new list is built on each call. A null permission list gives an empty one, which
        // empties the list view.
        List<SelectableListItem<UriPermission>> items = new ArrayList<>();

        if (null != uriPermissions) {
            for (UriPermission up : uriPermissions) {
                // Selection is matched by Uri equality, so a row stays marked after reloading as
                // long as its URI is unchanged.
                boolean selected = null != selectedUriPermissions && selectedUriPermissions.contains(up.getUri());
                items.add(new SelectableListItem<>(up, selected));
            }
        }

        mListAdapter.submitList(items);
    }

    /* ---------------------------------------------------------------------------------------- */
    @Override
    protected void onActivityResult(int requestCodeIndex, int resultCode, Intent data) {
        super.onActivityResult(requestCodeIndex, resultCode, data);

        // Request code 0 maps back to OpenDocumentTree; only codes issued from RequestCode
        // ordinals are expected here.
        RequestCode requestCode = RequestCode.values()[requestCodeIndex];

        switch (requestCode) {
            case OpenDocumentTree:
                handleOpenDocumentTreeResult(resultCode, data);
                break;
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    private void handleOpenDocumentTreeResult(int resultCode, Intent data) {
        Uri uri = OpenDocumentTreeHelper.extractUriFromOpenDocumentTreeResult(resultCode, data);
        // A null URI from the helper ends handling with no message.
        if (uri != null) {
            // The grant is kept only if the helper can resolve the tree to a directory; otherwise
            // nothing is persisted and a toast is shown.
            boolean isProbablyPrimaryExternalStorageUri = null != mUriPermissionsHelper.findDirFromExternalStorageTreeUri(uri);
            if (isProbablyPrimaryExternalStorageUri) {
                mUriPermissionsHelper.persistUriPermissions(uri);
                // Reloads so the list shows the newly persisted grant.
                mViewModel.loadUriPermissions();
            } else {
                Toast.makeText(this, mStrings.getString(AppStringId.ErrorCannotFindDir), Toast.LENGTH_LONG).show();
            }
        }
    }
}
