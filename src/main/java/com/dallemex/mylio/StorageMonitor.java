/*
 * Base broadcast receiver for media mount and unmount events. It builds its own IntentFilter for
 * the two media actions with the file data scheme, which callers pass when registering. onReceive
 * logs each event and routes it to the matching abstract callback with the intent's data URI.
 */
package com.dallemex.mylio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

public abstract class StorageMonitor extends BroadcastReceiver {

    private static final String kTag = StorageMonitor.class.getSimpleName();
    private static final String kFileScheme = "file";

    private final IntentFilter mFilter;

    public StorageMonitor() {
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, and an IntentFilter with no data scheme would
        // not match intents that have data.
        mFilter.addDataScheme(kFileScheme);
    }

    public IntentFilter getFilter() {
        return mFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A null action is ignored, and actions other than the two handled cases fall through the
        // switch with no callback.
        if (action != null) {
            Uri data = intent.getData();

            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    Log.i(kTag, String.format("Media mounted: %s", data));
                    onMediaMounted(data);
                    break;
                case Intent.ACTION_MEDIA_UNMOUNTED:
                    Log.i(kTag, String.format("Media unmounted: %s", data));
                    onMediaUnmounted(data);
                    break;
            }
        }
    }

    public abstract void onMediaMounted(Uri data);

    public abstract void onMediaUnmounted(Uri data);
}
