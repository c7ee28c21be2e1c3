/*
 * Checks the paths between the core and Android intents for sharing out, importing sent media,
 * writing mail and opening files or pages. setUp resets the singletons, launches MainActivity and
 * clears the intent its start queued, so each test's started activities come from the core.
 * Outgoing files travel as file provider URIs with a read grant. Incoming media is copied into the
 * cache folder and handed to the core as importMedia. Errors show up as dialogs or toasts whose
 * text is matched exactly, and CoreTrace confirms calls back into the core such as
 * platformShareDone.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareTest {
    private App app;
    private MyloLib core;
    private MainActivity main;

    @Before
    public void setUp() {
        Host.resetSingletons();
        app = Host.app();
        core = app.getMylioLib();
        main = Host.launch();
        shadowOf(main).clearNextStartedActivities(); // the start's permission request
    }

    @Test
    public void theCoreSharesMediaThroughAChooser() {
        File photo = new File(app.getFilesDir(), "library/1.jpg");
        File drawing = new File(app.getFilesDir(), "library/2.png");
        Host.write(photo, "jpeg");
        Host.write(drawing, "png");
        String shareDir = core.getSharedMediaDirPath();
        // The chooser shows up only after the main looper runs, hence the wait that follows.
        Host.onCoreThread(() -> {
            // Each call copies the source into the share folder under a new name; Beach.jpg is
            // later read back with the photo's bytes.
            core.platformAddMediaForSharing(photo.getPath(), shareDir + "/Beach.jpg");
            core.platformAddMediaForSharing(drawing.getPath(), shareDir + "/Pier.png");
            core.platformShareMedia();
            return null;
        });
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Stream URIs keep the order the media was added and point into the provider's
        // external_cache path under the share names.
        assertEquals("content://com.dallemex.mylio.fileprovider/external_cache/Pier.png", streams.get(1).toString());
        ClipData clip = share.getClipData();
        assertEquals(2, clip.getItemCount());
        // The read grant flag, together with the ClipData, lets the receiving app open the
        // streams.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("jpeg", Host.read(new File(shareDir, "Beach.jpg")));

        // Returning from the chooser reports platformShareDone to the core.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        CoreTrace.await("platformShareDone");
        core.platformClearSharedMedia();
        // Everything in the folder goes, .nomedia too: the next getSharedMediaDirPath makes it again.
        assertEquals(0, new File(shareDir).list().length);
    }

    @Test
    public void aFailedExportOrNothingToShareShowsTheErrorAndEndsTheShare() {
        String shareDir = core.getSharedMediaDirPath();
        // A source path that does not exist makes preparation fail, so a PrepMediaError dialog
        // appears and no chooser is started.
        core.platformAddMediaForSharing("/nowhere/1.jpg", shareDir + "/Beach.jpg");
        core.platformShareMedia();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "PrepMediaError".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The neutral button closes the dialog and ends the share.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        CoreTrace.await("platformShareDone");

        // Reset so that the next wait cannot match the first dialog.
        ShadowAlertDialog.reset();
        core.platformClearSharedMedia();
        // Sharing with nothing added gives the same error.
        core.platformShareMedia();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "PrepMediaError".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void mediaSentFromAnotherAppIsImported() {
        File sent = new File(app.getExternalCacheDir(), "IMG_0042");
        Host.write(sent, "jpeg");
        // The three-argument form sets a display name, which the import uses: IMG_0042 arrives as
        // Harbour.jpg, while clip.mp4 keeps its own name.
        Uri uri = MylioFileProvider.getUriForFile(app, sent, "Harbour.jpg");
        File other = new File(app.getExternalCacheDir(), "clip.mp4");
        Host.write(other, "mp4");
        Uri uri2 = MylioFileProvider.getUriForFile(app, other);

        // At start
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg").setClassName(app, MainActivity.class.getName());
        Host.start(view);
        // Imported copies land in the app's cache folder.
        File imported = new File(app.getCacheDir(), "Harbour.jpg");
        CoreTrace.await("importMedia " + imported.getPath());
        assertEquals("jpeg", Host.read(imported));

        // While running
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(uri2, uri)));
        main.onNewIntent(send);
        // Several streams become one call, with their paths in EXTRA_STREAM order separated by
        // spaces.
        CoreTrace.await("importMedia " + new File(app.getCacheDir(), "clip.mp4").getPath() + " " + imported.getPath());
    }

    @Test
    public void theCoreWritesAMailWithItsAttachment() {
        // The file sits on the SdCard volume, so the attachment URI must come from the card's
        // external root.
        File log = new File(SdCard.root(), "Android/data/com.dallemex.mylio/files/report.zip"); // on the SD card
        Host.write(log, "zip");
        String[] to = {"support@example.com"};
        Host.onCoreThread(() -> {
            core.createMailMessage("Report", "See attached", to, log.getPath());
            return null;
        });
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(to[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment goes out as the file provider URI of that same file.
        assertEquals(MylioFileProvider.getUriForFile(app, log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // An empty attachment path gives a mail with no stream.
        core.createMailMessage("Hello", "No attachment", to, "");
        mail = shadowOf(main).getNextStartedActivity();
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theCoreOpensFilesWebSitesAndHtmlFiles() throws Exception {
        // Another app plays videos, and this app's import filter takes them too.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, videos);
        File movie = new File(SdCard.root(), "Android/data/com.dallemex.mylio/files/library/2.mp4");
        Host.write(movie, "mp4");
        core.openFile(movie.getPath(), "video/mp4");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries no extra initial intents and its target names the player directly,
        // so the app's own matching activity is not offered.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS)); // the player alone
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(player, open.getComponent());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file goes out as a file provider URI together with its MIME type.
        assertEquals(MylioFileProvider.getUriForFile(app, movie), open.getData());
        assertEquals("video/mp4", open.getType());

        core.openWebSite("https://example.com/help");
        assertEquals(Uri.parse("https://example.com/help"), shadowOf(main).getNextStartedActivity().getData());

        File page = new File(app.getFilesDir(), "help/index.html");
        Host.write(page, "<html><body>Help</body></html>");
        core.viewHtmlFile(page.getPath());
        ViewHtmlFileActivity viewer = Host.next(main);
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Uri.fromFile(page).toString(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withNoPlayerForAFileTheUserIsToldAndTheAppDoesNotTakeItBack() {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Host.write(clip, "mp4");
        core.openFile(clip.getPath(), "video/mp4");
        // When no other app plays the type, a toast appears and nothing is started, so the app's
        // own import activity is not offered either.
        assertEquals("UnableToFindExtMediaPlayer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
