/*
 * Turns an incoming view or share intent into a background copy of the referenced media into the
 * app's internal cache directory. handleIntent picks the URI or URIs out of the intent according
 * to its action. It hands them, with the intent's MIME type, to a new MediaImportTask, whose
 * listener receives the paths of the copied files.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaImportHelper {

    public interface Listener {
        void onImportMedia(List<String> mediaPaths);
    }

    private final Context mContext;
    private final StorageHelper mStorageHelper;
    private final Listener mListener;

    /**
     * The listener is passed unchanged to every task; it is called on the main thread when a task
     * completes without being cancelled.
     */
    public MediaImportHelper(Context context, StorageHelper storageHelper, Listener listener) {
        mContext = context;
        mStorageHelper = storageHelper;
        mListener = listener;
    }

    /**
     * Intents with no action, or with an action other than view, send or send-multiple, are
     * ignored.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (null != action) {
            switch (action) {
                case Intent.ACTION_VIEW:
                    handleActionView(intent);
                    break;
                case Intent.ACTION_SEND:
                    handleActionSend(intent);
                    break;
                case Intent.ACTION_SEND_MULTIPLE:
                    handleActionSendMultiple(intent);
                    break;
            }
        }
    }

    private void handleActionSend(Intent intent) {
        Uri mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (null != mediaUri) {
            // A single item is wrapped in a one-element list, so every action goes through the
            // same task.
            startMediaImportTask(Arrays.asList(mediaUri), intent.getType());
        }
    }

    private void handleActionSendMultiple(Intent intent) {
        ArrayList<Uri> mediaUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (null != mediaUris) {
            startMediaImportTask(mediaUris, intent.getType());
        }
    }

    private void handleActionView(Intent intent) {
        Uri mediaUri = intent.getData();
        if (null != mediaUri) {
            startMediaImportTask(Arrays.asList(mediaUri), intent.getType());
        }
    }

    private void startMediaImportTask(List<Uri> mediaUris, String mimeType) {
        // Only a weak reference reaches the task, so a running import does not keep the context
        // alive.
        WeakReference<Context> weakContext = new WeakReference<>(mContext);
        File importDir = mStorageHelper.getInternalAppCacheDir();
        MediaImportTask.Params params = new MediaImportTask.Params(mediaUris, mimeType);
        // The thread-pool executor lets several imports run at once instead of queuing behind
        // other AsyncTasks on the serial executor.
        new MediaImportTask(weakContext, importDir, mListener).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
