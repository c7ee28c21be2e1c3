/*
 * Tests how the app keeps the media library's import folders and how the core finds, deletes and
 * adds media inside them. setUp mounts a primary storage root and resets the singletons before
 * each test. Folder lists are read from MediaLibraryRepository on the core thread and cut down to
 * each tree URI's document id, such as "primary:DCIM". One test drives MediaLibraryManagerActivity
 * through its permission button, import switch, folder picker and remove action. The others grant
 * or withhold storage permission, launch MainActivity and check the default scan and queries
 * against TestMediaStore. Waits go through Host.idleUntil because folder changes show up only
 * after queued work runs.
 */
package com.dallemex.mylio;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaLibraryTest {
    /**
     * Storage root under which each test lays out its DCIM, Movies, Download and other files.
     */
    private File root;
    private App app;
    private MyloLib core;

    @Before
    public void setUp() {
        root = Host.mountPrimaryStorage();
        Host.resetSingletons();
        app = Host.app();
        core = app.getMylioLib();
    }

    /**
     * Tree URI of the external storage documents provider; the document id has the volume:path
     * form, as in "primary:Pictures".
     */
    private static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    private List<String> libraryFolders() {
        // The last path segment of a tree URI is its decoded document id, so "primary:DCIM" comes
        // back as written.
        return Host.onCoreThread(() -> app.getMediaLibraryRepository().getAll()).stream()
                .map(dir -> Uri.parse(dir.getUri()).getLastPathSegment()).collect(Collectors.toList());
    }

    private void awaitLibraryFolders(int count) {
        // Waits for an exact count, so a list that grows past count keeps it waiting.
        Host.idleUntil(() -> libraryFolders().size() == count);
    }

    @Test
    public void managesTheImportFoldersFromTheCore() {
        MainActivity main = Host.launch();
        core.launchMediaLibraryImportManager();
        MediaLibraryManagerActivity manager = Host.next(main);
        // Without storage permission the manager shows the permission button and hides the import
        // switch.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.permission_button).getVisibility());
        assertEquals(View.INVISIBLE, manager.findViewById(R.id.import_switch).getVisibility());

        manager.findViewById(R.id.permission_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(manager).getLastRequestedPermission();
        Host.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The result is handed back by hand, using the request code and permissions the activity
        // asked for, with both marked granted.
        manager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idleUntil(() -> manager.findViewById(R.id.import_switch).getVisibility() == View.VISIBLE);

        Switch importSwitch = manager.findViewById(R.id.import_switch);
        assertTrue(importSwitch.isChecked());
        // Each click flips the core's import flag; the flag is read on the core thread.
        importSwitch.performClick();
        assertFalse(Host.onCoreThread(core::isMediaLibraryImportEnabled));
        importSwitch.performClick();
        assertTrue(Host.onCoreThread(core::isMediaLibraryImportEnabled));
        core.disableMediaLibraryImport();
        // The switch also follows changes made from the core side.
        Host.idleUntil(() -> !importSwitch.isChecked());
        // Back from another screen with import off: the list and the add button stay hidden.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(manager);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(manager);
        assertEquals(View.INVISIBLE, manager.findViewById(R.id.fab).getVisibility());
        core.enableMediaLibraryImport();
        Host.idleUntil(importSwitch::isChecked);

        // Each pick goes through the add button, the document tree picker and a RESULT_OK reply.
        pickFolder(manager, tree("primary:DCIM"));
        pickFolder(manager, tree("primary:Pictures"));
        RecyclerView list = manager.findViewById(R.id.list);
        Host.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("primary", ((TextView) list.getChildAt(0).findViewById(R.id.volume)).getText().toString());
        assertEquals(Set.of("primary:DCIM", "primary:Pictures"), new HashSet<>(libraryFolders()));
        // Each accepted folder keeps a persisted URI permission, so two picks give two.
        assertEquals(2, app.getContentResolver().getPersistedUriPermissions().size());

        pickFolder(manager, tree("1234-ABCD:Photos"));
        // A tree on the volume 1234-ABCD, which the device does not list, is refused with this
        // toast; the list at the end shows it was never added.
        assertEquals("ErrorCannotFindDir", ShadowToast.getTextOfLatestToast());

        View dcim = list.getChildAt(1);
        // The row's path label drops the volume part of the document id.
        assertEquals("DCIM", ((TextView) dcim.findViewById(R.id.path)).getText().toString());
        // A long click opens the action mode, and its remove item drops the selected folder from
        // the repository.
        dcim.performLongClick();
        Host.idleUntil(() -> manager.mActionMode != null);
        manager.mActionMode.getMenu().performIdentifierAction(R.id.action_remove, 0);
        awaitLibraryFolders(1);
        assertEquals(List.of("primary:Pictures"), libraryFolders());
    }

    /**
     * Mimics the user picking a folder: clicks the add button, checks that an OPEN_DOCUMENT_TREE
     * intent was started and answers it with the tree URI as data.
     */
    private static void pickFolder(Activity manager, Uri treeUri) {
        manager.findViewById(R.id.fab).performClick();
        Intent picker = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(manager).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(treeUri));
    }

    @Test
    public void scansTheDefaultFoldersAndKeepsOutOnesTheUserRemoved() {
        // With permission granted before launch, the first start adds the four default folders.
        Host.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Host.launch();
        awaitLibraryFolders(4);
        assertEquals(Set.of("primary:DCIM", "primary:Documents", "primary:Pictures", "primary:Movies"),
                new HashSet<>(libraryFolders()));

        MediaLibraryRepository repository = app.getMediaLibraryRepository();
        repository.removeDirs(List.of(tree("primary:DCIM").toString()));
        awaitLibraryFolders(3);
        // A second launch scans the defaults again, and DCIM must stay out because the user
        // removed it.
        Host.launch();
        // The repository runs its work in order: once this is in, the scan is done.
        repository.addDir(new MediaLibraryDirectory(tree("primary:Marker").toString()));
        awaitLibraryFolders(4);
        assertFalse(libraryFolders().contains("primary:DCIM"));
    }

    @Test
    public void theCoreFindsDeletesAndAddsMediaOfTheLibraryFolders() throws Exception {
        Host.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.register(new File(root, "Pictures"));
        long now = System.currentTimeMillis() / 1000;
        File photo = jpeg(new File(root, "DCIM/Camera/a.jpg"));
        File movie = new File(root, "Movies/b.mp4");
        Host.write(movie, "mp4");
        File hidden = jpeg(new File(root, "DCIM/.thumbnails/c.jpg"));
        File outside = jpeg(new File(root, "Download/d.jpg"));
        // Dates are in seconds: the photo is three days old and the other rows are from now.
        long photoId = store.add(photo, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", now - 3 * 86400);
        // The movie row has media type NONE, yet it is expected as a video URI, so its video MIME
        // type decides.
        long movieId = store.add(movie, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, "video/mp4", now);
        // The file under .thumbnails and the one in Download are expected to be left out of
        // getAllMedia.
        store.add(hidden, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", now);
        store.add(outside, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", now);
        Host.launch();
        awaitLibraryFolders(4);

        // Expected form: the media table's content URI by id, with the file path as a path query
        // parameter.
        String photoUri = "content://media/external/images/media/" + photoId + "?path=" + photo.getPath();
        String movieUri = "content://media/external/video/media/" + movieId + "?path=" + movie.getPath();
        assertEquals(Set.of(photoUri, movieUri), Set.of(Host.onCoreThread(core::getAllMedia)));
        // The cutoff is two days in milliseconds; only the photo, at 3 × 86400 s, is older.
        assertArrayEquals(new String[]{photoUri}, core.findMediaOlderThanMs(2 * 86400 * 1000L));

        Bitmap thumbnail = core.getThumbnail(photoUri);
        assertNotNull(thumbnail);
        // Deletion removes both the file and its store row, taking the store from four rows to
        // three.
        assertTrue(core.deleteMedia(photoUri));
        assertFalse(photo.exists());
        assertEquals(3, store.count());

        assertTrue(core.addFileToMediaStore(outside.getPath()));
        // The count goes back to four, so a new row is added even though this path already had
        // one.
        assertEquals(4, store.count());
        core.platformRunMediaScanner(new String[]{outside.getPath()});
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(outside.getPath()));
        assertTrue(core.hasPhotoAccess());
    }

    @Test
    public void withoutStoragePermissionTheCoreFindsAndAddsNothing() {
        TestMediaStore store = TestMediaStore.register(new File(root, "Pictures"));
        File photo = jpeg(new File(root, "DCIM/a.jpg"));
        store.add(photo, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", 0);
        Host.launch();
        app.getMediaLibraryRepository().addDir(new MediaLibraryDirectory(tree("primary:DCIM").toString()));
        awaitLibraryFolders(1);

        // Without permission the result is an empty array, not the null returned for folders that
        // map to no directory.
        assertEquals(0, Host.onCoreThread(core::getAllMedia).length);
        assertFalse(core.hasPhotoAccess());
        // Adding is refused, and the store keeps its single row.
        assertFalse(core.addFileToMediaStore(photo.getPath()));
        assertEquals(1, store.count());
    }

    @Test
    public void libraryFoldersThatMapToNoDirectoryGiveNoMedia() {
        Host.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        TestMediaStore.register(new File(root, "Pictures"));
        Host.launch();
        awaitLibraryFolders(4);
        MediaLibraryRepository repository = app.getMediaLibraryRepository();
        // The DCIM entry is spelled out with its encoded colon, the same string that
        // tree("primary:DCIM") gives.
        repository.removeDirs(Arrays.asList("content://com.android.externalstorage.documents/tree/primary%3ADCIM",
                tree("primary:Documents").toString(), tree("primary:Pictures").toString(), tree("primary:Movies").toString()));
        repository.addDir(new MediaLibraryDirectory(tree("1234-ABCD:Photos").toString()));
        Host.idleUntil(() -> libraryFolders().equals(List.of("1234-ABCD:Photos")));

        // When the only folder maps to no directory, getAllMedia returns null.
        assertNull(Host.onCoreThread(core::getAllMedia));
    }

    /**
     * Writes a real 64×48 JPEG at quality 90, creating parent folders as needed, so thumbnails
     * have an image to decode; a failed write fails the test.
     */
    private static File jpeg(File file) {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
