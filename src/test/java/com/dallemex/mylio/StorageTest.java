/*
 * Runs the storage mover end to end under Robolectric. The core asks for the storage manager, the
 * chooser, review and status screens pick and confirm a target, and StorageMoverService copies the
 * files folder between the internal and primary external app folders. setUp seeds the internal
 * folder with two files that move and with a catalog and fonts that stay. The helpers move and
 * done walk a move from the core's request through the result to the restart, and
 * MoveWaitingOnAPipe holds a move in the middle of its copy. The service is driven by hand:
 * started, given its queued commands, left until the status screen enables Done, then destroyed.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;

/**
 * With lazy loading, setUp can reset singletons and mount primary storage before its first
 * Host.app call.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorageTest {
    private App app;
    private File internal;
    private File primary;

    @Before
    public void setUp() {
        Host.resetSingletons();
        Host.mountPrimaryStorage();
        app = Host.app();
        internal = app.getStorageHelper().getInternalAppFilesDir();
        primary = app.getStorageHelper().getPrimaryExternalAppFilesDir();
        // The two files that a move carries: one in a subfolder and one at the top of the folder.
        Host.write(new File(internal, "photos/a.jpg"), "jpeg");
        Host.write(new File(internal, "notes.txt"), "notes");
        // The catalog and the unpacked assets stay in the internal folder.
        Host.write(new File(internal, "Mylo.mylodb"), "catalog");
        Host.write(new File(internal, "fonts/f.ttf"), "font");
    }

    @Test
    public void movesTheFilesFolderToPrimaryStorageAndBack() {
        MainActivity main = Host.launch();

        StorageMoverStatusActivity status = move(main, primary);
        assertEquals("Success", text(status, R.id.text_status));
        main = done(status);
        // After Done the files are only in primary, the catalog and fonts did not travel, and both
        // the storage manager and the core (through setMylioFilesDir) point at primary.
        assertEquals("jpeg", Host.read(new File(primary, "photos/a.jpg")));
        assertEquals("notes", Host.read(new File(primary, "notes.txt")));
        assertFalse(new File(internal, "photos").exists() || new File(internal, "notes.txt").exists());
        assertFalse(new File(primary, "Mylo.mylodb").exists() || new File(primary, "fonts").exists());
        assertEquals(primary, app.getStorageManager().getFilesDir());
        CoreTrace.await("setMylioFilesDir " + primary.getPath());

        // The move back starts from the main activity that Done returned, and the chooser then
        // offers internal as its one row.
        done(move(main, internal));
        assertEquals("jpeg", Host.read(new File(internal, "photos/a.jpg")));
        assertFalse(new File(primary, "photos").exists());
        assertEquals(internal, app.getStorageManager().getFilesDir());
    }

    @Test
    public void aMoveNotYetAcknowledgedShowsItsResultAtTheNextStart() {
        // The move's status screen is left without pressing Done, so its result must wait for the
        // next start.
        move(Host.launch(), primary);

        // The app is started again before Done was pressed.
        StorageMoverStatusActivity status = Host.next(Host.launch());
        // A fresh service gives the status screen the saved result.
        ServiceController<StorageMoverService> mover = Host.startService(StorageMoverService.class);
        Host.idleUntil(() -> status.findViewById(R.id.btn_done).isEnabled());
        assertEquals("Success", text(status, R.id.text_status));
        mover.destroy();
        done(status);
        // Acknowledging the result with Done returns the folder status to kReady.
        assertEquals(StorageManager.Status.kReady, app.getStorageManager().getFilesDirStatus());
    }

    @Test
    public void aMissingFilesFolderCanBeReset() {
        // The location names a card folder that does not exist, saved in the storage_locs
        // preferences as "secondary:" followed by the path; the next start shows it as missing.
        File gone = new File(primary.getParentFile(), "removed-card/files");
        app.getSharedPreferences("storage_locs", Context.MODE_PRIVATE).edit()
                .putString("files_dir_loc", "secondary:" + gone.getPath()).commit();

        StorageMissingActivity missing = Host.next(Host.launch());
        assertEquals(gone.getPath(), text(missing, R.id.missing_storage_location));
        // Retry starts again, and the folder is still missing.
        missing.findViewById(R.id.btn_retry).performClick();
        // Idling one second lets the retry's restart run; the activity after it is the start, and
        // the one after that the missing screen again.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        missing = Host.next(Host.next(missing));
        missing.findViewById(R.id.btn_reset).performClick();
        StorageResetActivity reset = Host.next(missing);
        reset.findViewById(R.id.btn_reset).performClick();
        // Reset points the files folder back to internal at once, before any restart.
        assertEquals(internal, app.getStorageManager().getFilesDir());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // After the restart the main activity opens, because the internal folder exists.
        assertTrue(Host.next(reset) instanceof MainActivity);
    }

    @Test
    public void choosingTheFolderInUseMovesNothing() {
        MainActivity main = Host.launch();
        shadowOf(main).clearNextStartedActivities(); // the start's permission request
        app.getMylioLib().launchStorageManager();
        StorageManagerActivity manager = Host.next(main);
        manager.findViewById(R.id.btn_change_storage_location).performClick();
        android.content.Intent chooser = shadowOf(manager).getNextStartedActivity();
        // The chooser's result is faked with the internal folder, which is the folder in use: the
        // manager shows a toast and starts nothing.
        shadowOf(manager).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra(StorageChooserActivity.kExtraChosenStorageLocation, internal));
        assertEquals("StorageChangeAlreadyAtLocation", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(manager).getNextStartedActivity());
    }

    @Test
    public void theCoreResetsTheStorageLocations() throws Exception {
        Host.launch();
        app.getStorageManager().setFilesDir(primary);
        // The core's call comes from a thread other than the main one; join waits for the reset to
        // finish before the check.
        Thread core = new Thread(() -> app.getMylioLib().resetStorageLocations());
        core.start();
        core.join();
        assertEquals(internal, app.getStorageManager().getFilesDir());
    }

    @Test
    public void aTargetWithoutEnoughSpaceIsRefused() throws Exception {
        try (RandomAccessFile huge = new RandomAccessFile(new File(internal, "huge.mov"), "rw")) {
            huge.setLength(1L << 42); // sparse: 4 TB apparently, no space really
        }
        StorageMoverService.requestMove(app, internal, primary);
        ServiceController<StorageMoverService> mover = Host.startService(StorageMoverService.class);
        StorageMoverStatusActivity status = Host.start(
                new android.content.Intent(app, StorageMoverStatusActivity.class));
        Host.deliverCommands(mover);
        Host.idleUntil(() -> status.findViewById(R.id.btn_done).isEnabled());

        assertEquals("StorageMoverErrInsufficientSpace", text(status, R.id.text_status));
        assertEquals(View.VISIBLE, status.findViewById(R.id.text_insufficient_space_info).getVisibility());
        // The space needed is the size on disk over 0.8: 4 TiB / 0.8 = 5.50 TB.
        assertTrue(text(status, R.id.text_insufficient_space_info)
                .startsWith("StorageMoverErrInsufficientSpaceInfo 5.50 TB "));
        // The move is refused before any copy, so nothing reached primary and the files folder is
        // unchanged.
        assertFalse(new File(primary, "notes.txt").exists());
        assertEquals(internal, app.getStorageManager().getFilesDir());
    }

    @Test
    public void aStatusQueryWithNoMoveAndASourceThatCannotBeListedEndTheService() {
        // The first status query ever: the service has no move to save when it stops.
        StorageMoverService.requestStatus(app);
        Host.startService(StorageMoverService.class).destroy();

        // A single file given as the source cannot be listed as a folder. Preparation fails with
        // StorageMoverErrPrepFailure, and the service stops itself.
        StorageMoverService.requestMove(app, new File(internal, "notes.txt"), primary);
        ServiceController<StorageMoverService> mover = Host.startService(StorageMoverService.class);
        StorageMoverStatusActivity status = Host.start(
                new android.content.Intent(app, StorageMoverStatusActivity.class));
        Host.deliverCommands(mover);
        Host.idleUntil(() -> status.findViewById(R.id.btn_done).isEnabled());
        assertEquals("StorageMoverErrPrepFailure", text(status, R.id.text_status));
        assertTrue(shadowOf(mover.get()).isStoppedBySelf());
        mover.destroy();
    }

    @Test
    public void aMoveCanBeCancelled() throws Exception {
        // The move is held copying by the pipe; Cancel shows Canceling at once, and the commands
        // queued since are then delivered to the service.
        MoveWaitingOnAPipe move = new MoveWaitingOnAPipe();
        ServiceController<StorageMoverService> mover = move.mover;
        StorageMoverStatusActivity status = move.status;
        status.findViewById(R.id.btn_cancel).performClick();
        assertEquals("Canceling", text(status, R.id.text_status));
        Host.deliverCommands(mover);
        // A blocked open or read of a pipe does not return on a thread interrupt, so a byte is
        // written once the test's thread waits in destroy; that lets the worker end.
        Thread system = Thread.currentThread();
        new Thread(() -> {
            try (FileOutputStream writer = new FileOutputStream(move.pipe)) {
                // Once onDestroy waits for the worker, the worker has been interrupted.
                while (system.getState() != Thread.State.TIMED_WAITING) {
                    Thread.sleep(10);
                }
                writer.write(1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        mover.destroy(); // what Android does once the service stopped itself

        Host.idleUntil(() -> status.findViewById(R.id.btn_done).isEnabled());
        assertEquals("Canceled", text(status, R.id.text_status));
        // None of the partial copy stays in primary, the source is whole, and the folder in use is
        // still internal.
        assertFalse(new File(primary, "notes.txt").exists() || new File(primary, "photos").exists());
        assertTrue(new File(internal, "notes.txt").exists());
        assertEquals(internal, app.getStorageManager().getFilesDir());
    }

    @Test
    public void theStartAfterAMoveKilledWhileCopyingShowsThatMove() throws Exception {
        // The saved status says a move was under way, as it would be after the process died during
        // the copy.
        app.getStorageManager().setFilesDirStatus(StorageManager.Status.kMoving);
        // The process dies while the copy waits: the service gets no onDestroy.
        MoveWaitingOnAPipe killed = new MoveWaitingOnAPipe();

        // The new start sees kMoving and opens the status screen, which shows Failure with the
        // saved source and target folders.
        StorageMoverStatusActivity status = Host.next(Host.launch());
        ServiceController<StorageMoverService> mover = Host.startService(StorageMoverService.class);
        Host.idleUntil(() -> status.findViewById(R.id.btn_done).isEnabled());
        assertEquals("Failure", text(status, R.id.text_status));
        assertEquals(internal.getPath(), text(status.findViewById(R.id.source_location), R.id.file_path));
        assertEquals(primary.getPath(), text(status.findViewById(R.id.target_location), R.id.file_path));
        mover.destroy();
        done(status);
        // Done leaves the files where they were, in internal.
        assertEquals(internal, app.getStorageManager().getFilesDir());
        assertEquals("jpeg", Host.read(new File(internal, "photos/a.jpg")));
        assertEquals("notes", Host.read(new File(internal, "notes.txt")));

        // What the process's death would have ended: the old worker, still waiting on the pipe.
        java.lang.reflect.Field field = StorageMoverService.class.getDeclaredField("mExecutor");
        field.setAccessible(true);
        java.util.concurrent.ExecutorService worker = (java.util.concurrent.ExecutorService) field.get(killed.mover.get());
        worker.shutdownNow();
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(killed.pipe)) {
                out.write(1);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.setDaemon(true); // a worker interrupted before it opened the pipe never reads it
        writer.start();
        assertTrue(worker.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** A move of the internal folder to primary storage, shown copying while its copy waits on a pipe. */
    private final class MoveWaitingOnAPipe {
        /**
         * A named pipe inside the folder being moved: the copy blocks on it until a writer comes.
         */
        final File pipe = new File(internal, "incoming");
        final ServiceController<StorageMoverService> mover;
        final StorageMoverStatusActivity status;

        MoveWaitingOnAPipe() throws Exception {
            // mkfifo is run on the host system; exit code 0 means the pipe was made.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            StorageMoverService.requestMove(app, internal, primary);
            mover = Host.startService(StorageMoverService.class);
            StorageMoverStatusActivity copying = Host.start(
                    new android.content.Intent(app, StorageMoverStatusActivity.class));
            Host.deliverCommands(mover);
            // The copy waits on the pipe until somebody writes to it.
            Host.idleUntil(() -> "Copying".equals(text(copying, R.id.text_status)));
            status = copying;
        }
    }

    /** From the core's launchStorageManager to the status screen's final status. */
    private StorageMoverStatusActivity move(MainActivity main, File target) {
        app.getMylioLib().launchStorageManager();
        StorageManagerActivity manager = Host.next(main);
        manager.findViewById(R.id.btn_change_storage_location).performClick();

        StorageChooserActivity chooser = Host.next(manager);
        RecyclerView list = chooser.findViewById(R.id.list_storage_locations);
        assertEquals(1, list.getChildCount()); // the folder in use is not offered
        StorageLocationView choice = (StorageLocationView) list.getChildAt(0);
        assertEquals(target.getPath(), text(choice, R.id.file_path));
        choice.performClick();
        // Drawn again, the chosen row still shows chosen.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(list.getChildAt(0).isActivated());
        chooser.findViewById(R.id.btn_choose).performClick();
        // The chooser's result goes back to the manager, which then starts the review.
        Host.returnResult(manager, chooser);

        StorageMoverReviewActivity review = Host.next(manager);
        review.findViewById(R.id.btn_move).performClick();
        // Confirming the move sets the folder status to kMoving before the service has run.
        Host.returnResult(manager, review);
        assertEquals(StorageManager.Status.kMoving, app.getStorageManager().getFilesDirStatus());

        // The service and the status screen both exist before the queued move command is
        // delivered, so the screen sees every status from the start.
        ServiceController<StorageMoverService> mover = Host.startService(StorageMoverService.class);
        StorageMoverStatusActivity status = Host.next(manager);
        Host.deliverCommands(mover);
        Host.idleUntil(() -> status.findViewById(R.id.btn_done).isEnabled());
        // The service is destroyed only once the result is shown, as Android would do after the
        // service stopped itself.
        mover.destroy();
        return status;
    }

    /** Done restarts the app on the folder that the move left. */
    private MainActivity done(StorageMoverStatusActivity status) {
        status.findViewById(R.id.btn_done).performClick();
        // Idling one second lets the restart run before the next activity is taken.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Host.next(status);
    }

    /**
     * One overload reads a TextView from an activity, the other from a view such as a list row or
     * a location panel.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
