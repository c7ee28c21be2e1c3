/*
 * Exercises the app's bridge to its native core, the MyloLib object that the application creates,
 * from a Robolectric device. Each test starts the main activity through Host, arranges device
 * state through Robolectric shadows, then calls the bridge and checks its answers or the Android
 * side effects it causes. Some tests read calls that went the other way, from the bridge into the
 * core, through CoreTrace, which reads the trace lines logged since the last initPlatform. Tests
 * marked LazyApplication prepare files or storage before the application is created, because the
 * app reads them as it starts.
 */
package com.dallemex.mylio;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The tests expect any text not in this slash-separated form to yield null from the date and
     * time formatters.
     */
    private static final String kDate = "2024/03/05 14:07:09"; // as the core writes it, in UTC

    @Test
    @Config(qualifiers = "en-rUS")
    public void formatsForTheCoreInEnglish() {
        Host.launch();
        MyloLib core = Host.app().getMylioLib();
        // Grouping follows the locale from the qualifiers, with a comma every three digits here
        // and a dot in the German test.
        assertEquals("1,234,567", core.stringFromNumber(1234567));
        // The answer is built as country, dot, language.
        assertEquals("US.en", core.getDefaultLanguage());
        // With the first flag true the date is spelled out in full; with it false the short
        // numeric form is used. The last flag is false throughout these tests.
        assertEquals("March 5, 2024", core.stringFromDate(kDate, true, false));
        assertEquals("3/5/24", core.stringFromDate(kDate, false, false));
        assertEquals("2:07 PM", core.stringFromTime(kDate, false, false));
        // With the first flag true the time gains seconds and the zone, and the zone is UTC
        // because the input is read as UTC.
        assertEquals("2:07:09 PM UTC", core.stringFromTime(kDate, true, false));
        // The capital E with acute accent comes back lowercased and decomposed into a plain e
        // followed by a combining acute accent.
        assertEquals("e\u0301mile", core.normalizeAndLowerCase("\u00c9mile"));
        assertNull(core.stringFromDate("5 March 2024", true, false));
        assertNull(core.stringFromTime("14:07", true, false));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void formatsForTheCoreInGerman() {
        // The 24-hour setting has to be written before launch, so the bridge finds it when it
        // formats times below.
        Settings.System.putString(Host.app().getContentResolver(), Settings.System.TIME_12_24, "24");
        Host.launch();
        MyloLib core = Host.app().getMylioLib();
        assertEquals("1.234.567", core.stringFromNumber(1234567));
        assertEquals("DE.de", core.getDefaultLanguage());
        assertEquals("5. März 2024", core.stringFromDate(kDate, true, false));
        assertEquals("14:07", core.stringFromTime(kDate, false, false));
    }

    @Test
    public void readsTheDeviceStateForTheCore() throws Exception {
        MainActivity main = Host.launch();
        App app = Host.app();
        MyloLib core = app.getMylioLib();

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A shift of 30 is 1024 cubed bytes, so 3L << 30 bytes is 3 × 1024 = 3072 MB and 8L << 30
        // is 8192 MB.
        memory.availMem = 3L << 30;
        memory.totalMem = 8L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        core.updateMemoryInfo();
        assertEquals(3072, core.getAvailPhysicalMemoryMB());
        assertEquals(8192, core.getTotalPhysicalMemoryMB());

        // A sticky broadcast is kept after it is sent, so the bridge can read the latest battery
        // state when asked. Plugged into AC counts as on power, and USB does not.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(core.getPowerStatus());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertFalse(core.getPowerStatus());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A Wi-Fi network counts as enabled while it is still connecting. Ethernet does not
        // satisfy this check, and neither does a connected mobile network, which counts as
        // cellular instead.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(core.isWifiOrLanEnabled());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(core.isWifiOrLanEnabled());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(core.isWifiOrLanEnabled());
        assertTrue(core.isCellularEnabled());

        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(connection);
        assertEquals(0x1701a8c0, core.getIpAddress()); // the address's bytes, lowest first
        // The test expects only non-loopback interfaces, each address 4 bytes long when tagged
        // version 4 and 16 bytes otherwise.
        for (OsNetwork network : core.getOsNetworks()) {
            assertFalse(InetAddress.getByAddress(network.address).isLoopbackAddress());
            assertEquals(network.ipVersion == 4 ? 4 : 16, network.address.length);
        }
        // Enabling takes one Wi-Fi multicast lock and disabling releases it, bringing the count
        // back to zero.
        core.enableMulticast();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        core.disableMulticast();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        assertFalse(core.isMicrosoftDuo());
        // The answer comes from this system feature, so before it is set the same call returns
        // false.
        shadowOf(app.getPackageManager()).setSystemFeature("com.microsoft.device.display.displaymask", true);
        assertTrue(core.isMicrosoftDuo());

        core.preventSleep();
        // Keeping the device awake is done through the main window's keep-screen-on flag, not a
        // wake lock.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        core.restoreSleep();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        core.lockInterfaceOrientation();
        // Locking pins the activity to portrait, and unlocking hands the choice back to the
        // system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        core.unlockInterfaceOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());

        View decor = main.getWindow().getDecorView();
        core.setFullScreenMode(true);
        // Full screen hides both the navigation and status bars in immersive mode.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE, decor.getSystemUiVisibility());
        core.showSystemStatusBar(false);
        // Hiding the status bar replaces the whole visibility value, so the navigation and
        // immersive flags set just before are gone.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        core.setFullScreenMode(false);
        // Leaving full screen resets the value to zero, whatever was set before.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

        core.copyTextToClipboard("Copied caption");
        assertEquals("Copied caption", app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());

        // The identifier is read back from the secure settings' ANDROID_ID unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", core.getMachineUniqueIdentifier());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void thePreferencesReachTheCoreAtStart() throws Exception {
        // What an earlier run of the app left in its preferences
        File prefs = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.dallemex.mylio-dataDir").resolve("shared_prefs/MYLO.xml").toFile();
        // The file is written where the application will look for its MYLO preferences, before the
        // lazily created application exists to read them.
        Host.write(prefs, "<map><string name=\"lastCatalogPath\">/data/Mylo.mylodb</string></map>");
        Host.launch();
        // The start hands the core every stored preference as parallel key and value lists on the
        // initPlatform call.
        assertTrue(CoreTrace.await("initPlatform ").endsWith(" keys=[lastCatalogPath] values=[/data/Mylo.mylodb]"));

        PreferencesHelper.setPreference("theme", "dark");
        assertEquals("dark", PreferencesHelper.getPreference("theme", "light"));
        // Keys set now sit alongside those loaded from the earlier run, so both names are
        // expected.
        assertEquals(Set.of("theme", "lastCatalogPath"), Set.copyOf(PreferencesHelper.getKeys()));
        PreferencesHelper.clearAllPreferences();
        assertEquals("light", PreferencesHelper.getPreference("theme", "light"));
        // Clearing empties the store, so reads fall back to the given default.
        assertTrue(PreferencesHelper.getValues().isEmpty());

        // The expected text is the id's name followed by each argument, space separated, which is
        // how the string table resolves here.
        assertEquals("SpaceInfo 1 GB 2 GB", Host.app().getStrings().getString(AppStringId.SpaceInfo, "1 GB", "2 GB"));
    }

    @Test
    public void permissionsAskedByTheCoreReachItsHandlers() {
        // The platform's declarations of the permissions that the manifest asks for
        // READ_CALENDAR's level carries a flag, and FOREGROUND_SERVICE is one that this device lacks.
        declare(PermissionInfo.PROTECTION_DANGEROUS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Since the start asks for READ_CALENDAR as well, the bridge must still treat this level
        // as dangerous despite the added flag bit.
        declare(PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT, READ_CALENDAR);
        // Normal permissions are granted at install, so none of these should appear in the start's
        // request.
        declare(PermissionInfo.PROTECTION_NORMAL, INTERNET, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE,
                CHANGE_WIFI_MULTICAST_STATE);
        // Launching triggers the app's first permission request, checked just below.
        MainActivity main = Host.launch();
        MyloLib core = Host.app().getMylioLib();
        // The start asks for the dangerous permissions that the app does not hold yet.
        assertEquals(Set.of(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_CALENDAR),
                Set.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // Each request asks only for its own permissions, and the result arrives through the
        // activity's onRequestPermissionsResult.
        core.requestReadCalendarPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CALENDAR}, request.requestedPermissions);
        // The grant must happen before the result is delivered, since hasCalendarAccess asks the
        // platform rather than the result array.
        Host.grant(READ_CALENDAR);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The core learns the outcome through a handler call traced with true or false.
        CoreTrace.await("handleReadCalendarPermissionRequest true");
        assertTrue(core.hasCalendarAccess());

        core.requestExternalStoragePermission();
        request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // With nothing granted, both denials reach the core as false and the permission check
        // stays false.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        CoreTrace.await("handleExternalStoragePermissionRequest false");
        assertFalse(core.hasExternalStoragePermission());
    }

    /**
     * Registers a PermissionInfo per name with the given level, so the package manager can report
     * how each manifest permission is protected.
     */
    private static void declare(int protectionLevel, String... names) {
        for (String name : names) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = protectionLevel;
            shadowOf(Host.app().getPackageManager()).addPermissionInfo(info);
        }
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void theCoreFindsItsFolders() {
        // Primary storage must be mounted before launch, while the application does not yet exist,
        // so the folder queries below see it.
        File root = Host.mountPrimaryStorage();
        MainActivity main = Host.launch();
        App app = Host.app();
        MyloLib core = app.getMylioLib();

        // unpackFiles runs on a separate thread named core while the main looper keeps idling, so
        // any work it hands to the main thread can finish before it returns.
        Host.onCoreThread(() -> {
            core.unpackFiles("webkit");
            return null;
        });
        // The webkit assets are copied out under the app's internal files folder.
        assertTrue(new File(app.getFilesDir(), "webkit/android-weberror.png").isFile());

        File appFiles = app.getExternalFilesDir(null);
        assertArrayEquals(new String[]{appFiles.getPath()}, core.getExternalFilesDirs(null));
        // The external storage directory is the app's own external files folder, while DCIM and
        // Pictures are taken from the mounted root.
        assertEquals(appFiles.getPath(), core.getExternalStorageDirectory());
        assertEquals(new File(root, "DCIM").getPath(), core.getDCIMDirectory());
        assertEquals(new File(root, "Pictures").getPath(), core.getDevicePicturesDirectory());
        assertTrue(core.isExternalStorageAvailable());
        String shared = core.getSharedMediaDirPath();
        // The shared media folder is the external cache folder, and asking for it creates a
        // .nomedia file there.
        assertEquals(app.getExternalCacheDir().getPath(), shared);
        assertTrue(new File(shared, ".nomedia").exists());

        // Settings opens the platform's details screen for this package, named by a package URI.
        core.launchSettings();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.dallemex.mylio"), settings.getData());

        // Restarting shows a toast at once and only starts the new activity after a delay, so the
        // main looper has to run a second before that start appears.
        MyloLib.restartMylio(main);
        assertEquals("MylioRestartMsg", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task above the new main activity, and the old one is left
        // finishing.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(main.isFinishing());
    }
}
