/*
 * Robolectric tests of how the app behaves with respect to Play Services and a crash requested by
 * the core. Each test launches the app through Host. They check that vision calls return nothing,
 * that each failing Play Services status shows an alert titled by its resource key while success
 * shows none, and that causeJavaCrash surfaces on the main looper.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Test
    public void visionIsNotOperationalWithoutThePlayServicesApp() {
        Host.launch();
        MyloLib core = Host.app().getMylioLib();
        // 16 x 12 pixels at 4 bytes each, all zero.
        byte[] texture = new byte[16 * 12 * 4];
        assertFalse(core.initializeFaceDetector());
        assertEquals(0, core.runOCR(texture, 16, 12, 0).length);
        assertEquals(0, core.runFaceDetection(texture, 16, 12, 0).length);
    }

    @Test
    public void theStartTellsTheUserWhatIsWrongWithPlayServices() {
        // Map.of gives no iteration order, so each status is set and launched on its own rather
        // than relying on a sequence.
        Map<Integer, String> titles = Map.of(
                ConnectionResult.SERVICE_MISSING, "GooglePlayServicesMissingTitle",
                ConnectionResult.SERVICE_UPDATING, "GooglePlayServicesUpdatingTitle",
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, "GooglePlayServicesUpdateRequiredTitle",
                ConnectionResult.SERVICE_DISABLED, "GooglePlayServicesDisabledTitle",
                ConnectionResult.SERVICE_INVALID, "GooglePlayServicesInvalidTitle",
                ConnectionResult.SERVICE_MISSING_PERMISSION, "GooglePlayServicesMissingPermissionsTitle");
        for (Map.Entry<Integer, String> status : titles.entrySet()) {
            PlayServicesStatus.sStatus = status.getKey();
            Host.launch();
            assertEquals(status.getValue(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
        // Clears the recorded dialogs; without it, the last failure's dialog would still be
        // "latest" and the null check would fail.
        ShadowAlertDialog.reset();
        // The status is a static field, so it is set back to SUCCESS to leave later launches
        // unaffected.
        PlayServicesStatus.sStatus = ConnectionResult.SUCCESS;
        Host.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theCoreCanCrashTheMainThread() {
        Host.launch();
        Host.app().getMylioLib().causeJavaCrash();
        // The crash is posted to the main looper and only throws once idle runs the queued task.
        RuntimeException crash = assertThrows(RuntimeException.class,
                () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals("Test Crash", crash.getMessage());
    }
}
