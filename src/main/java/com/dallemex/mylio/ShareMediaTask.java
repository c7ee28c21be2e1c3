/*
 * Exports media items to files on a background thread and launches a share chooser for them.
 * onPreExecute shows a progress dialog whose Cancel button cancels the task. doInBackground
 * exports each entry, wraps each file as a content URI, reports progress, and builds a send intent
 * whose MIME type is narrowed from the types it collects. onPostExecute dismisses the dialog and
 * either starts the chooser for result or shows an error dialog. mMyloLib.platformShareDone is
 * called on cancel and when the error dialog is confirmed.
 */
package com.dallemex.mylio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareMediaTask
        extends AsyncTask<ShareMediaTask.Params, ShareMediaTask.Progress, Intent> {
    /**
     * mediaHashes and filePaths are parallel lists, so index i of each describes the same item,
     * and filePaths must be at least as long as mediaHashes.
     */
    public static class Params {
        final List<String> mediaHashes;
        final List<String> filePaths;

        Params(List<String> mediaHashes, List<String> filePaths) {
            this.mediaHashes = mediaHashes;
            this.filePaths = filePaths;
        }
    }

    public static class Progress {
        final String info;
        /**
         * Zero-based index of the item being exported; the final update uses mediaIndex equal to
         * mediaCount to mark completion.
         */
        final int mediaIndex;
        final int mediaCount;

        Progress(String info, int mediaIndex, int mediaCount) {
            this.info = info;
            this.mediaIndex = mediaIndex;
            this.mediaCount = mediaCount;
        }
    }

    private final static int THEME_RESOURCE_ID = android.R.style.Theme_DeviceDefault_Dialog;

    private final Activity mActivity;
    private final int mRequestCode;
    private final MyloLib mMyloLib;

    /**
     * These views are created in onPreExecute and later read on the UI thread by the progress,
     * cancel and post-execute callbacks.
     */
    private ProgressBar mProgressBar;
    private TextView mProgressCount;
    private TextView mProgressInfo;
    private AlertDialog mProgressDialog;

    ShareMediaTask(Activity activity, int requestCode, MyloLib myloLib) {
        mActivity = activity;
        mRequestCode = requestCode;
        mMyloLib = myloLib;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.share_media_progress_dialog_content, null);
        boolean externalStorageIsReady = false;
        String externalStorageState = Environment.getExternalStorageState();
        // The warning stays hidden when storage is mounted, whether read-write or read-only.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED) ||
                externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            externalStorageIsReady = true;
        }
        TextView warningTextView = dialogView.findViewById(R.id.warning);
        warningTextView.setText(App.get(mActivity).getStrings().getString(
                AppStringId.ShareMediaProgressWarningMessage));
        int warningVisibility = externalStorageIsReady ? View.GONE : View.VISIBLE;
        warningTextView.setVisibility(warningVisibility);
        mProgressBar = dialogView.findViewById(R.id.progress_bar);
        // Shows a spinner with max 0 until the first progress update switches the bar to
        // determinate.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setMax(0);
        mProgressCount = dialogView.findViewById(R.id.progress_count);
        mProgressInfo = dialogView.findViewById(R.id.progress_info);
        mProgressDialog = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID)
                .setMessage(App.get(mActivity).getStrings().getString(AppStringId.PrepMediaMsg))
                .setCancelable(false)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                    cancel(true);
                })
                .create();
        mProgressDialog.show();
    }

    @Override
    protected Intent doInBackground(Params... args) {
        // Only the first Params argument is used.
        List<String> mediaHashes = args[0].mediaHashes;
        List<String> filePaths = args[0].filePaths;
        int mediaCount = mediaHashes.size();
        Set<String> mimeTypes = new HashSet<>();
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(mActivity);
        List<ClipData.Item> clipItems = new ArrayList<>();
        for (int index = 0; index < mediaCount; ++index) {
            String mediaHash = mediaHashes.get(index);
            // Entries with a null hash are skipped without a progress update, so the shown count
            // can jump.
            if (mediaHash != null) {
                File mediaFile = new File(filePaths.get(index));
                publishProgress(new Progress(mediaFile.getName(), index, mediaCount));
                String exportedMediaFilePath = mMyloLib.exportMediaToFile(mediaHashes.get(index),
                        filePaths.get(index));
                // A failed export aborts the whole share, and the null result leads onPostExecute
                // to show the error dialog.
                if (exportedMediaFilePath == null) {
                    return null;
                }
                File exportedMediaFile = new File(exportedMediaFilePath);
                try {
                    Uri uri = MylioFileProvider.getUriForFile(mActivity, exportedMediaFile);
                    // An item whose extension has no known MIME type is still shared but adds no
                    // type; for example jpg plus an unknown extension still yields image/jpeg.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                    if (!extension.isEmpty()) {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                        extension.toLowerCase());
                        if (mimeType != null) {
                            mimeTypes.add(mimeType);
                        }
                    }
                    intentBuilder.addStream(uri);
                    // The URIs go into ClipData as well as the stream extras, so that
                    // FLAG_GRANT_READ_URI_PERMISSION applies to them.
                    clipItems.add(new ClipData.Item(uri));
                } catch (IllegalArgumentException illegalArgumentException) {
                    return null;
                }
            }
        }
        // A final update with the index equal to the count shows "n / n" and clears the info text.
        publishProgress(new Progress("", mediaCount, mediaCount));
        String chooserType = determineBestMimeType(mimeTypes);
        intentBuilder.setType(chooserType);
        Intent shareIntent = intentBuilder.getIntent();
        // With nothing exported there is nothing to share, and onPostExecute shows the error dialog.
        if (clipItems.isEmpty()) {
            return null;
        }
        // ClipData takes its first item in the constructor, and the remaining items are appended
        // in order.
        ClipData clipData = new ClipData(
                new ClipDescription("", new String[]{chooserType}),
                clipItems.get(0));
        int itemCount = clipItems.size();
        for (int i = 1; i < itemCount; ++i) {
            clipData.addItem(clipItems.get(i));
        }
        shareIntent.setClipData(clipData);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
        return shareIntent;
    }

    @Override
    protected void onCancelled(Intent intent) {
        // Runs instead of onPostExecute after a cancel, so the library is told the share ended and
        // the dialog is closed here.
        super.onCancelled(intent);
        mMyloLib.platformShareDone();
        mProgressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        String dialogMessage = values[0].info;
        int mediaIndex = values[0].mediaIndex;
        int mediaCount = values[0].mediaCount;
        mProgressBar.setMax(mediaCount);
        mProgressBar.setProgress(mediaIndex);
        // Progress bar style is set to indeterminate by default so that the progress circle
        // will progress until the first progress bar update occurs. After that, transition
        // to horizontal bar progress style (determinate) after the first update
        mProgressBar.setIndeterminate(false);
        // Converts the zero-based index for display; index 0 of 3 shows "1 / 3", and the final
        // update with index 3 shows "3 / 3".
        int mediaNumber = (mediaIndex < mediaCount) ? mediaIndex + 1 : mediaCount;
        mProgressCount.setText(String.format("%d / %d", mediaNumber, mediaCount));
        mProgressInfo.setText(dialogMessage);
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        mProgressDialog.dismiss();
        if (intent != null) {
            try {
                Intent chooserIntent;
                // Below API N a custom chooser is built; from N on the platform chooser is used,
                // and EXTRA_EXCLUDE_COMPONENTS hides this app's own MainActivity.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    chooserIntent = AppChooserIntentBuilder.from(mActivity)
                            .setTitle("Share with")
                            .addIntent(intent)
                            .build();
                } else {
                    chooserIntent = Intent.createChooser(intent, "Share with");
                    chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                            new ComponentName[]{new ComponentName(
                                    mActivity.getApplication().getPackageName(),
                                    MainActivity.class.getName())});
                }
                // The chooser's result returns to mActivity under mRequestCode.
                mActivity.startActivityForResult(chooserIntent, mRequestCode);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(mActivity, "No application(s) found to share media.",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // On the failure path the library is notified only when the user presses OK.
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID)
                    .setMessage(App.get(mActivity).getStrings().getString(
                            AppStringId.PrepMediaError))
                    .setNeutralButton(App.get(mActivity).getStrings().getString(AppStringId.Ok),
                            (dialog, whichButton) -> {
                                mMyloLib.platformShareDone();
                                dialog.dismiss();
                            }).create();
            alertDialog.show();
        }
    }

    private static String determineBestMimeType(Set<String> mimeTypesSet) {
        if (!mimeTypesSet.isEmpty()) {
            String[] mimeTypes = mimeTypesSet.toArray(new String[0]);
            if (mimeTypes.length == 1) {
                return mimeTypes[0];
            } else {
                Set<String> types = new HashSet<>();
                for (String mimeType : mimeTypes) {
                    // The split limit of 2 keeps only the top-level type before the first slash.
                    String[] mimeTypeParts = mimeType.split("/", 2);
                    types.add(mimeTypeParts[0]);
                }
                if (types.size() == 1) {
                    return types.toArray(new String[0])[0] + "/*";
                }
            }
        }
        return "*/*";
    }
}
