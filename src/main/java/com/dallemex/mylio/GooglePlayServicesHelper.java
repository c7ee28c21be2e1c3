/*
 * Checks whether Google Play services can be used on the device and, when it can't, shows the user
 * a dialog suited to the reported status. check() asks GoogleApiAvailability for a status code and
 * routes each known failure code to its own handler. Each handler builds an AlertDialog whose
 * title, message and button text come from AppStrings. The outdated and disabled cases add a
 * button that fires the library's resolution PendingIntent; the other handlers offer only a
 * dismiss button. Codes with no handler fall back to the library's own error dialog.
 */
package com.dallemex.mylio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesHelper {
    private static final String TAG = "GooglePlayServices";
    /**
     * Request code handed to the library's error dialog for any status that has no handler below.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private static final int THEME_RESOURCE_ID = android.R.style.Theme_DeviceDefault_Dialog;

    private final Activity mActivity;
    private final AppStrings mStrings;

    public GooglePlayServicesHelper(Activity activity) {
        mActivity = activity;
        // Strings are looked up once, here, so every dialog reads its text from this one
        // AppStrings object.
        mStrings = App.get(activity).getStrings();
    }

    /**
     * Call on the UI thread, since every branch except SUCCESS shows a dialog tied to mActivity.
     */
    public void check() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int gmsCode = availability.isGooglePlayServicesAvailable(mActivity);
        switch (gmsCode) {
            case ConnectionResult.SUCCESS:
                // Google Play services is available, we're all good.
                Log.i(TAG, "Google Play services available.");
                break;

            case ConnectionResult.SERVICE_MISSING:
                handleGooglePlayServicesMissing();
                break;

            case ConnectionResult.SERVICE_UPDATING:
                handleGooglePlayServicesUpdating();
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                handleGooglePlayServicesUpdateRequired();
                break;

            case ConnectionResult.SERVICE_DISABLED:
                handleGooglePlayServicesDisabled();
                break;

            case ConnectionResult.SERVICE_INVALID:
                handleGooglePlayServicesInvalid();
                break;

            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                handleGooglePlayServicesMissingPermission();
                break;

            default:
                Log.e(TAG, "Google Play services NOT available!");
                // Fallback for codes without a custom dialog; the library chooses the dialog
                // content from gmsCode.
                availability.getErrorDialog(mActivity, gmsCode, RC_HANDLE_GMS).show();
                break;
        }
    }

    /**
     * Informational only: the single neutral button just closes the dialog, and the app carries on
     * without the service.
     */
    private void handleGooglePlayServicesMissing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID);
        builder.setTitle(mStrings.getString(AppStringId.GooglePlayServicesMissingTitle));
        builder.setMessage(mStrings.getString(AppStringId.GooglePlayServicesMissingMessage));
        builder.setNeutralButton(mStrings.getString(AppStringId.Ok), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    private void handleGooglePlayServicesUpdating() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID);
        builder.setTitle(mStrings.getString(AppStringId.GooglePlayServicesUpdatingTitle));
        builder.setMessage(mStrings.getString(AppStringId.GooglePlayServicesUpdatingMessage));
        builder.setNeutralButton(mStrings.getString(AppStringId.Ok), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Two-button dialog: Ignore closes it, and Update starts the library's resolution flow for an
     * outdated service.
     */
    private void handleGooglePlayServicesUpdateRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID);
        builder.setTitle(mStrings.getString(AppStringId.GooglePlayServicesUpdateRequiredTitle));
        builder.setMessage(mStrings.getString(AppStringId.GooglePlayServicesUpdateRequiredMessage));
        builder.setNegativeButton(mStrings.getString(AppStringId.Ignore), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(mStrings.getString(AppStringId.Update), (dialog, which) -> {
            try {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                // The intent is fetched for the same status code that led here and sent at once. A
                // CanceledException, raised if the intent can no longer be sent, is swallowed, so
                // nothing further happens.
                PendingIntent pendingIntent = availability.getErrorResolutionPendingIntent(
                        mActivity.getApplicationContext(), ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, 0);
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        });
        builder.create().show();
    }

    /**
     * Same shape as the update-required dialog, but its positive button asks to enable a disabled
     * service.
     */
    private void handleGooglePlayServicesDisabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID);
        builder.setTitle(mStrings.getString(AppStringId.GooglePlayServicesDisabledTitle));
        builder.setMessage(mStrings.getString(AppStringId.GooglePlayServicesDisabledMessage));
        builder.setNegativeButton(mStrings.getString(AppStringId.Ignore), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(mStrings.getString(AppStringId.Enable), (dialog, which) -> {
            try {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                PendingIntent pendingIntent = availability.getErrorResolutionPendingIntent(
                        mActivity.getApplicationContext(), ConnectionResult.SERVICE_DISABLED, 0);
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        });
        builder.create().show();
    }

    /**
     * Dismiss-only dialog for a service the library reports as invalid.
     */
    private void handleGooglePlayServicesInvalid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID);
        builder.setTitle(mStrings.getString(AppStringId.GooglePlayServicesInvalidTitle));
        builder.setMessage(mStrings.getString(AppStringId.GooglePlayServicesInvalidMessage));
        builder.setNeutralButton(mStrings.getString(AppStringId.Ok), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Dismiss-only dialog for when the service lacks a permission it needs.
     */
    private void handleGooglePlayServicesMissingPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, THEME_RESOURCE_ID);
        builder.setTitle(mStrings.getString(AppStringId.GooglePlayServicesMissingPermissionsTitle));
        builder.setMessage(mStrings.getString(AppStringId.GooglePlayServicesMissingPermissionsMessage));
        builder.setNeutralButton(mStrings.getString(AppStringId.Ok), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }
}
