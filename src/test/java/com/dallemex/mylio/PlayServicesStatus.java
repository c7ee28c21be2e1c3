package com.dallemex.mylio;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The state of the device's Play Services app, which Robolectric's device has none of. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesStatus {
    static int sStatus = ConnectionResult.SERVICE_MISSING;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return sStatus;
    }

    @Resetter
    public static void reset() {
        sStatus = ConnectionResult.SERVICE_MISSING;
    }
}
