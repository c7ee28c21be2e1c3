/*
 * Copies a list of content URIs into files under an import directory, off the main thread, while a
 * modal dialog shows which item is being copied. onPreExecute builds the dialog and keeps weak
 * references to it and its widgets. doInBackground derives a file name for each URI, copies its
 * bytes through a file-provider URI and publishes progress, which onProgressUpdate shows on the
 * bar and counter. onPostExecute closes the dialog and gives the listener the paths that were
 * copied. The context is held only weakly and checked again per item, so the copy stops early once
 * it is released; a cancel from the dialog ends in onCancelled, which just closes the dialog.
 */
package com.dallemex.mylio;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MediaImportTask extends AsyncTask<MediaImportTask.Params, MediaImportTask.Progress, MediaImportTask.Result> {

    private static final int THEME_RESOURCE_ID = android.R.style.Theme_DeviceDefault_Dialog;
    private static final String kTag = "MediaImportTask";

    /**
     * Weak, so the task does not keep an activity alive while it runs.
     */
    private final WeakReference<Context> mWeakContext;
    private final File mImportDir;
    private final MediaImportHelper.Listener mListener;
    /**
     * The dialog and widget references are set only when a context is available in onPreExecute.
     */
    private WeakReference<AlertDialog> mWeakProgressDialog;
    private WeakReference<ProgressBar> mWeakProgressBar;
    private WeakReference<TextView> mWeakProgressCount;
    private WeakReference<TextView> mWeakProgressInfo;

    public MediaImportTask(WeakReference<Context> weakContext, File importDir, MediaImportHelper.Listener listener) {
        mWeakContext = weakContext;
        mImportDir = importDir;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = mWeakContext.get();
        if (null != context) {
            // Create indeterminate progress dialog
            LayoutInflater inflater = LayoutInflater.from(context);
            View progressView = inflater.inflate(R.layout.prep_media_import_progress_dialog_content, null);

            ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
            // Indeterminate until the first progress update supplies a real maximum.
            progressBar.setIndeterminate(true);
            progressBar.setMax(0);
            mWeakProgressBar = new WeakReference<>(progressBar);

            TextView progressCount = progressView.findViewById(R.id.progress_count);
            mWeakProgressCount = new WeakReference<>(progressCount);

            TextView progressInfo = progressView.findViewById(R.id.progress_info);
            mWeakProgressInfo = new WeakReference<>(progressInfo);

            AppStrings appStrings = App.get(context).getStrings();
            // Back and outside touches cannot close the dialog. Only Cancel can, and its
            // cancel(true) makes AsyncTask report through onCancelled instead of onPostExecute.
            AlertDialog progressDialog = new AlertDialog.Builder(context, THEME_RESOURCE_ID)
                    .setMessage(appStrings.getString(AppStringId.PrepMediaImportMsg))
                    .setCancelable(false)
                    .setView(progressView)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancel(true))
                    .create();
            mWeakProgressDialog = new WeakReference<>(progressDialog);

            progressDialog.show();
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        // Only the first Params object is read; the helper passes exactly one.
        List<Uri> mediaUris = params[0].mediaUris;
        String mimeType = params[0].mimeType;

        int mediaCount = mediaUris.size();
        List<String> importedFilePaths = new ArrayList<>();

        prepareImportDir();

        // Items that yield no file name still publish progress, so the counter keeps advancing
        // past them.
        for (int i = 0; i < mediaUris.size(); i++) {
            Context context = mWeakContext.get();
            if (null != context) {
                ContentResolver resolver = context.getContentResolver();
                Uri mediaUri = mediaUris.get(i);

                String filenameWithExt = determineFilenameWithExt(resolver, mediaUri, mimeType);
                if (null != filenameWithExt) {
                    publishProgress(new Progress(filenameWithExt, i, mediaCount));
                    try {
                        // Keep only the last name component so the target stays inside the import dir
                        File targetFile = new File(mImportDir, new File(filenameWithExt).getName());
                        // An existing file with the same name is reused rather than given a new
                        // name, and the copy writes into it.
                        targetFile.createNewFile();
                        Uri targetUri = MylioFileProvider.getUriForFile(context, targetFile);

                        // copyMedia gives false when either stream cannot be opened. Other I/O
                        // errors reach the catch below, where the item is only logged.
                        boolean importSuccess = copyMedia(resolver, mediaUri, targetUri);
                        if (importSuccess) {
                            importedFilePaths.add(targetFile.getPath());
                        }
                    } catch (IOException e) {
                        Log.e(kTag, String.format("Error importing media from uri %s", mediaUri));
                    }
                } else {
                    Log.e(kTag, String.format("Error importing media from uri %s", mediaUri));
                    publishProgress(new Progress("", i, mediaCount));
                }
            } else {
                // If the weak reference is dead, it's time to bail
                break;
            }
        }

        // A final update with index equal to count fills the bar and makes the counter read "n /
        // n".
        publishProgress(new Progress("", mediaCount, mediaCount));

        // A partial result is returned as well: the list holds only the items that copied, and may
        // be empty.
        return new Result(importedFilePaths);
    }

    private void prepareImportDir() {
        if (!mImportDir.exists()) {
            mImportDir.mkdirs();
        }
    }

    /**
     * The name is tried in order: the provider's DISPLAY_NAME, the last segment of its DATA path,
     * the URI's last path segment, then a generated temp name. The result is null only when
     * creating that temp file fails.
     */
    private String determineFilenameWithExt(ContentResolver resolver, Uri mediaUri, String providedMimeType) {
        // Attempt to query ContentResolver for title
        String filename = "";
        Cursor cur = resolver.query(mediaUri, null, null, null, null);
        if (null != cur) {
            if (cur.moveToFirst()) {
                int titleIdx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (-1 != titleIdx) {
                    filename = cur.getString(titleIdx);
                } else {
                    int dataIdx = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (-1 != dataIdx) {
                        filename = Uri.parse(cur.getString(dataIdx)).getLastPathSegment();
                    }
                }
            }
            cur.close();
        }

        // Fallback to using Uri's last path segment or a temp name
        if (null == filename || filename.isEmpty()) {
            filename = mediaUri.getLastPathSegment();
        }
        if (null == filename || filename.isEmpty()) {
            try {
                // createTempFile makes a real empty file in the default temp directory; only its
                // name is used here.
                filename = File.createTempFile("media", "").getName();
            } catch (Exception e) {
                return null;
            }
        }

        // Determine file extension
        String ext = "";
        int idx = filename.lastIndexOf(".");
        if (-1 != idx) {
            // The extension keeps its dot, and a dot anywhere counts, so a name like ".hidden" is
            // treated as already having one.
            ext = filename.substring(idx);
        }

        // When no extension is found, one is added from the MIME type, and the resolver's type
        // wins over the intent's. For example, a name "IMG_1" with type image/jpeg becomes
        // "IMG_1.jpg".
        if (ext.isEmpty()) {
            String derivedMimeType = resolver.getType(mediaUri);
            String mimeType = (null != derivedMimeType) ? derivedMimeType : providedMimeType;

            if (null != mimeType) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mimeTypeExt = mimeTypeMap.getExtensionFromMimeType(mimeType);
                if (null != mimeTypeExt) {
                    filename = String.format("%s.%s", filename, mimeTypeExt);
                }
            }
        }

        return filename;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. A FileNotFoundException from either open yields
     * false; any other IOException goes to the caller.
     */
    private boolean copyMedia(ContentResolver resolver, Uri srcUri, Uri targetUri) throws IOException {

        boolean importSuccess = false;

        // Copy media to import file target
        // Both streams are closed on every path, errors included.
        try (OutputStream outputStream = resolver.openOutputStream(targetUri, "w")) {
            try (InputStream inputStream = resolver.openInputStream(srcUri)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                do {
                    bytesRead = inputStream.read(buffer);
                    if (-1 != bytesRead) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } while (-1 != bytesRead);
                // Set only after the whole source has been read and written.
                importSuccess = true;
            } catch (FileNotFoundException ignored) {
            }
        } catch (FileNotFoundException ignored) {
        }

        return importSuccess;
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);

        // Dismiss progress dialog if event handler didn't happen to do so already
        AlertDialog progressDialog = mWeakProgressDialog.get();
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(Progress... params) {
        super.onProgressUpdate(params);

        String info = params[0].info;
        // mediaIndex counts items already done, so the bar shows it as is, while the text shows
        // the item in progress, one higher and capped at max. Index 2 of 5 gives bar 2/5 and text
        // "3 / 5"; the final (5, 5) gives "5 / 5", and an empty list gives "0 / 0".
        int progress = params[0].mediaIndex;
        int max = params[0].mediaCount;

        ProgressBar progressBar = mWeakProgressBar.get();
        if (null != progressBar) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
            progressBar.setIndeterminate(false);
        }

        if (progress < max) {
            progress += 1;
        } else {
            progress = max;
        }
        TextView progressCount = mWeakProgressCount.get();
        if (null != progressCount) {
            String progressCountText = String.format("%d / %d", progress, max);
            progressCount.setText(progressCountText);
        }

        TextView progressInfo = mWeakProgressInfo.get();
        if (null != progressInfo) {
            progressInfo.setText(info);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // Dismiss progress dialog if event handler didn't happen to do so already
        AlertDialog progressDialog = mWeakProgressDialog.get();
        if (null != progressDialog) {
            progressDialog.dismiss();
        }

        // Handle results
        if (null != result) {

            // Successful import - notify listener
            mListener.onImportMedia(result.mediaPaths);
        } else {

            // Handle import error
            Context context = mWeakContext.get();
            if (null != context) {
                new AlertDialog.Builder(context, THEME_RESOURCE_ID)
                        .setMessage(App.get(context).getStrings().getString(AppStringId.PrepMediaImportError))
                        .setNeutralButton(App.get(context).getStrings().getString(AppStringId.Ok), (dialog, which) -> {dialog.dismiss();})
                        .create()
                        .show();
            }
        }
    }

    /**
     * Input for one run: the URIs to copy, and the intent's MIME type, which may be null and only
     * serves as a fallback when choosing an extension.
     */
    public static class Params {
        final List<Uri> mediaUris;
        final String mimeType;

        Params(List<Uri> mediaUris, String mimeType) {
            this.mediaUris = mediaUris;
            this.mimeType = mimeType;
        }
    }

    /**
     * mediaIndex is zero-based and equals mediaCount only in the final update; info is the file
     * name, or empty when none is known.
     */
    public static class Progress {
        final String info;
        final int mediaIndex;
        final int mediaCount;

        Progress(String info, int mediaIndex, int mediaCount) {
            this.info = info;
            this.mediaIndex = mediaIndex;
            this.mediaCount = mediaCount;
        }
    }

    /**
     * Paths of the files written under the import directory, in URI order.
     */
    public static class Result {
        final List<String> mediaPaths;

        Result(List<String> mediaPaths) {
            this.mediaPaths = mediaPaths;
        }
    }
}
