package com.dallemex.mylio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class OpenDocumentTreeHelper {
    /**
     * Launches the Intent.ACTION_OPEN_DOCUMENT_TREE activity.
     * The result of this activity can be processed by a call to extractUriFromOpenDocumentTreeResult().
     * @param activity The activity in which to embed the Activity Launch.
     * @param request_code An Activity Result RequestCode. This function is intended to be used in a
     *                     pair with extractUriFromOpenDocumentTreeResult().
     */
    public static void launchOpenDocumentTreeActivity(@NonNull AppCompatActivity activity,
                                                      int request_code) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Lets the tree access granted by the picker be taken as a persistable permission, so it
        // can outlive the process.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // Asks the system picker to also show advanced roots such as device storage. A picker that
        // does not read the extra shows its default roots.
        intent.putExtra(kExtraShowAdvanced, true);

        activity.startActivityForResult(intent, request_code);
    }

    /**
     * Constructor; throws an AssertionError, as this class is a utility class, not meant
     * for instantiation.
     */
    private OpenDocumentTreeHelper() {
        throw new AssertionError(
                "OpenDocumentTreeHelper is a utility class and not intended for instantiation");
    }

    /**
     * Extracts a Uri from the passed-in Activity Result Intent.
     * @param result_code An Activity Result ResultCode.
     * @param result_data An Activity Result Intent.
     * @return A URI if present, otherwise null.
     */
    @Nullable
    public static Uri extractUriFromOpenDocumentTreeResult(int result_code,
                                                           @Nullable Intent result_data) {
        // Note that "Cancelled" is Activity.RESULT_CANCELED (0)
        if (Activity.RESULT_OK != result_code) {
            return null;
        }

        // A RESULT_OK without an intent still yields null.
        if (null == result_data) {
            return null;
        }

        // This may also be null if the result intent carries no data.
        return result_data.getData();
    }

    private static final String kExtraShowAdvanced = "android.content.extra.SHOW_ADVANCED";
    private static final String kTag = "OpenDocumentTreeHelper";
}
