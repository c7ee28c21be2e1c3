/*
 * Checks and requests Android runtime permissions for an Activity, using the Application as the
 * context for status checks. requestNeededPermissions reads the permissions declared in the app's
 * own manifest and asks, in one prompt, for each dangerous one not yet granted. Other methods
 * check or request calendar read access and the external storage read and write pair. Requests
 * only start the system prompt; the answer is delivered to the activity under the given request
 * code.
 */
package com.dallemex.mylio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsHelper {
    public PermissionsHelper(@NonNull Application application) {
        mApplication = application;
    }

    public void requestNeededPermissions(Activity activity, int request_code) {
        try {
            final PackageManager pm = mApplication.getPackageManager();
            final PackageInfo packageInfo =
                    pm.getPackageInfo(mApplication.getPackageName(),
                            PackageManager.GET_PERMISSIONS);

            final List<String> permissions = new ArrayList<>();

            // requestedPermissions comes from the GET_PERMISSIONS flag above and lists the
            // permissions the manifest asks for.
            for (String perm : packageInfo.requestedPermissions) {
                // A permission that this device does not define is skipped.
                PermissionInfo permInfo;
                try {
                    permInfo = pm.getPermissionInfo(perm, 0);
                } catch (PackageManager.NameNotFoundException unknown) {
                    continue;
                }
                // Only dangerous permissions are granted at runtime through a prompt; the others
                // need no request. The level's flag bits are left out of the comparison.
                if ((permInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    // Permissions already granted are dropped, so an app holding all of them shows
                    // no prompt at all.
                    if (ContextCompat.checkSelfPermission(mApplication, permInfo.name) == PackageManager.PERMISSION_DENIED) {
                        permissions.add(permInfo.name);
                    }
                }
            }

            if (!permissions.isEmpty()) {
                requestPermissions(activity, permissions, request_code);
            }
        } catch (PackageManager.NameNotFoundException nnf) {
            // Can't do anything
        }
    }

    public void requestReadCalendarPermission(Activity activity, int request_code) {
        requestPermission(activity, Manifest.permission.READ_CALENDAR, request_code);
    }

    public boolean hasReadCalendarPermission() {
        return hasPermission(Manifest.permission.READ_CALENDAR);
    }

    public void requestExternalStoragePermission(Activity activity, int request_code) {
        requestPermissions(activity, kExternalStoragePermissions, request_code);
    }

    public boolean hasExternalStoragePermission() {
        return hasPermissions(kExternalStoragePermissions);
    }

    public boolean hasExternalStoragePermissionBeenDeniedIndefinitely(@NonNull Activity activity) {
        final List<String> existing_permissions = kExternalStoragePermissions;
        // Returns true as soon as either storage permission reports that no rationale is due. The
        // platform also reports that for a permission never requested or already granted, so the
        // result carries meaning only after a denial.
        for (final String permission : existing_permissions) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    private void requestPermissions(
            Activity activity, List<String> permissions, int request_code) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), request_code);
    }

    private void requestPermission(Activity activity, String permission, int request_code) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, request_code);
    }

    private boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(mApplication, permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Every listed permission must be granted; an empty list returns true.
     */
    private boolean hasPermissions(List<String> permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Both storage permissions are always requested and checked together as one pair.
     */
    private final static List<String> kExternalStoragePermissions = Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final Application mApplication;
}
