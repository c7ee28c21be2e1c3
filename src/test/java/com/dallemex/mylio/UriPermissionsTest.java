/*
 * Robolectric tests of UriPermissionsHelper and the folder-grants manager screen, with primary
 * storage and a shadowed SD card mounted. Grants are taken directly on the content resolver, and
 * the tests then check the manager's list, adding a folder through the picker and removing one
 * through action mode. They also cover mapping external-storage tree URIs to folders and back, and
 * whether the core can delete SD-card media depending on whether a write grant exists.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = SdCard.class)
public class UriPermissionsTest {
    private static final int kReadWrite =
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private File primary;
    private App app;
    private UriPermissionsHelper helper;

    /**
     * With lazy application loading the application is created on first access, so primary storage
     * is mounted before Host.app() is called.
     */
    @Before
    public void setUp() {
        primary = Host.mountPrimaryStorage();
        app = Host.app();
        SdCard.mount();
        helper = app.getUriPermissionsHelper();
    }

    /**
     * Document ids are "volume:path", e.g. "primary:DCIM"; a bare "primary" has no path part.
     */
    private static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    /**
     * The last path segment of a tree URI is the decoded document id, so grants read back as
     * "primary:DCIM"; a set makes the check order-free.
     */
    private Set<String> grants() {
        return app.getContentResolver().getPersistedUriPermissions().stream()
                .map(grant -> grant.getUri().getLastPathSegment()).collect(Collectors.toSet());
    }

    @Test
    public void managesTheFolderGrantsFromTheCore() {
        MainActivity main = Host.launch();
        app.getContentResolver().takePersistableUriPermission(tree("primary:DCIM"), kReadWrite);
        app.getContentResolver().takePersistableUriPermission(tree(SdCard.kUuid + ":Photos/2024"), kReadWrite);
        app.getMylioLib().launchUriPermissionsManager();
        UriPermissionsManagerActivity manager = Host.next(main);
        RecyclerView list = manager.findViewById(R.id.list);
        // The list fills asynchronously, so the looper is run until both granted folders appear.
        Host.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Set.of("primary DCIM", SdCard.kUuid + " Photos/2024"), rows(list));

        pickFolder(manager, tree("primary:Pictures"));
        Host.idleUntil(() -> list.getChildCount() == 3);
        // An unmounted volume id cannot be mapped to a folder, so the pick is refused with a toast
        // and the grant list stays at three.
        pickFolder(manager, tree("9999-0000:Elsewhere"));
        assertEquals("ErrorCannotFindDir", ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("primary:DCIM", SdCard.kUuid + ":Photos/2024", "primary:Pictures"), grants());

        // Long-clicking the DCIM row starts the selection action mode that the remove action
        // needs.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("DCIM".equals(((TextView) list.getChildAt(i).findViewById(R.id.path)).getText().toString())) {
                list.getChildAt(i).performLongClick();
            }
        }
        Host.idleUntil(() -> manager.mActionMode != null);
        manager.mActionMode.getMenu().performIdentifierAction(R.id.action_remove, 0);
        Host.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Set.of(SdCard.kUuid + ":Photos/2024", "primary:Pictures"), grants());
    }

    /**
     * Joins each visible row's volume and path text with a space, e.g. "primary DCIM".
     */
    private static Set<String> rows(RecyclerView list) {
        Set<String> rows = new java.util.HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.volume)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.path)).getText());
        }
        return rows;
    }

    /**
     * The floating button starts the folder picker; receiveResult then delivers treeUri as if the
     * user had chosen it.
     */
    private static void pickFolder(Activity manager, Uri treeUri) {
        manager.findViewById(R.id.fab).performClick();
        Intent picker = shadowOf(manager).getNextStartedActivity();
        shadowOf(manager).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(treeUri));
    }

    @Test
    public void treeUrisMapToFolders() {
        // The SD-card folder must exist for the mapping to succeed; "NotThere" below maps to null.
        File photos = new File(SdCard.root(), "Photos");
        photos.mkdirs();
        assertEquals(new File(primary, "DCIM/Camera"), helper.findDirFromExternalStorageTreeUri(tree("primary:DCIM/Camera")));
        assertEquals(new File(primary, "Documents/Notes"), helper.findDirFromExternalStorageTreeUri(tree("home:Notes")));
        // "internal:" ids resolve against the parent of the app's files directory.
        assertEquals(new File(app.getFilesDir().getParentFile(), "files"),
                helper.findDirFromExternalStorageTreeUri(tree("internal:files")));
        assertEquals(photos, helper.findDirFromExternalStorageTreeUri(tree(SdCard.kUuid + ":Photos")));
        assertEquals(new File(primary, "Download"), helper.findDirFromExternalStorageTreeUri(
                Uri.parse("content://com.android.providers.downloads.documents/tree/downloads")));

        // Null for a missing folder, an unmounted volume, an id with no path part, and an
        // authority other than external storage.
        assertNull(helper.findDirFromExternalStorageTreeUri(tree(SdCard.kUuid + ":NotThere")));
        assertNull(helper.findDirFromExternalStorageTreeUri(tree("9999-0000:Photos")));
        assertNull(helper.findDirFromExternalStorageTreeUri(tree("primary")));
        assertNull(helper.findDirFromExternalStorageTreeUri(
                DocumentsContract.buildTreeDocumentUri("com.example.documents", "primary:DCIM")));
    }

    @Test
    public void foldersMapBackToTreeUris() {
        assertEquals(tree("primary:DCIM"), helper.findExternalStorageTreeUriFromDir(primary, "DCIM"));
        assertEquals(tree(SdCard.kUuid + ":Photos"), helper.findExternalStorageTreeUriFromDir(SdCard.root(), "Photos"));
        assertEquals(tree("internal:files"), helper.findExternalStorageTreeUriFromDir(app.getFilesDir(), "files"));
        assertNull(helper.findExternalStorageTreeUriFromDir(null, "DCIM"));
        File photos = new File(SdCard.root(), "Photos");
        photos.mkdirs();
        // Mapping a folder to a URI and back returns the same folder once it exists.
        assertEquals(photos, helper.findDirFromExternalStorageTreeUri(
                helper.findExternalStorageTreeUriFromDir(SdCard.root(), "Photos")));
    }

    @Test
    public void theCoreDeletesMediaOnTheSdCardThroughAWriteGrant() {
        Host.launch();
        File photo = new File(SdCard.root(), "DCIM/Camera/a.jpg");
        Host.write(photo, "jpeg");
        // The media URI carries the file's path as a query parameter.
        String uri = "content://media/external/images/media/7?path=" + photo.getPath();
        // Backs tree URIs for both volume ids with their root folders.
        TestDocumentsProvider.register(Map.of(SdCard.kUuid, SdCard.root(), "primary", primary));

        app.getContentResolver().takePersistableUriPermission(tree(SdCard.kUuid + ":DCIM"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A read-only grant over the folder is not enough: deletion fails and the file remains.
        assertFalse(app.getMylioLib().deleteMedia(uri));
        assertTrue(photo.exists());

        // Taking the grant again with the write flag added lets the same delete succeed.
        app.getContentResolver().takePersistableUriPermission(tree(SdCard.kUuid + ":DCIM"), kReadWrite);
        assertTrue(app.getMylioLib().deleteMedia(uri));
        assertFalse(photo.exists());
    }
}
