/*
 * Loads the native library when the class is loaded. In onCreate it builds the shared helpers,
 * unpacks bundled asset folders into internal storage, and passes paths, device details and stored
 * preferences to the native layer through MyloLib.initPlatform. The helpers are built in
 * dependency order: StorageManager and UriPermissionsHelper take the StorageHelper, and
 * MediaStoreHelper takes the PermissionsHelper. Other code reaches them through get(context) and
 * the getters, which return null until onCreate has run. On API 25 and later it also publishes two
 * launcher shortcuts whose labels come from AppStrings.
 */
package com.dallemex.mylio;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.dallemex.mylio.analytics.AnalyticsHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class App extends Application
{
	private static final String kTag = "App";
	private static final String kShortcutIdOpenCalendar = "open_calendar";
	private static final String kShortcutIdSupportOptions = "support_options";
	/**
	 * Shortcut intents name the main activity explicitly through this component rather than
	 * relying on intent resolution.
	 */
	private static final ComponentName kComponentMainActivity =
		ComponentName.createRelative("com.dallemex.mylio", "com.dallemex.mylio.MainActivity");

	/**
	 * These are the asset folders onCreate unpacks from the APK into the internal files directory,
	 * with one unpackAsset call for each entry.
	 */
	public static final List<String> kInternalAssetPaths = Arrays.asList(
		"certdata",
		"fonts",
		"fallbackFonts",
		"messages");

	private AssetManagerHelper mAssetManagerHelper;
	private StorageHelper mStorageHelper;
	private StorageManager mStorageManager;
	private MediaStoreHelper mMediaStoreHelper;
	private MediaLibraryRepository mMediaLibraryRepository;
	private PermissionsHelper mPermissionsHelper;
	private ScreenHelper mScreenHelper;
	private UriPermissionsHelper mUriPermissionsHelper;
	private MyloLib mMylioLib;
	private AppStrings mStrings;

	/**
	 * Runs once when the class is first loaded, before onCreate, so native methods can be bound by
	 * the time MyloLib is used.
	 */
	static
	{
		System.loadLibrary("mylio");
	}

	public static App get(Context context)
	{
		// Casts the process's application object to this class. The cast throws ClassCastException
		// if that object is of another type.
		return (App)context.getApplicationContext();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AnalyticsHelper.init(this);

		// Preferences are wired up before anything reads them. Their keys and values are later
		// copied into initPlatform's arguments.
		PreferencesHelper.setSharedPreferences(getSharedPreferences(PreferencesHelper.kMylioPrefsFilename, MODE_PRIVATE));

		// Remote WebView debugging is turned on only when the build is marked debuggable.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		mAssetManagerHelper = new AssetManagerHelper(this);

		mStorageHelper = new StorageHelper(this);

		mStorageManager = new StorageManager(this, mStorageHelper);

		mPermissionsHelper = new PermissionsHelper(this);

		mUriPermissionsHelper = new UriPermissionsHelper(this, mStorageHelper);

		mMediaLibraryRepository = AppRepository
			.getInstance(this)
			.getMediaLibraryRepository();

		mMediaStoreHelper = new MediaStoreHelper(this, mPermissionsHelper);

		mScreenHelper = new ScreenHelper(this);

		// Make sure all the resources in the apk are available on the filesystem
		File internalAppFilesDir = mStorageHelper.getInternalAppFilesDir();

		// Unpacking runs before MyloLib and initPlatform are set up, so the files already exist on
		// disk when the native layer starts.
		for (String assetPath : kInternalAssetPaths)
		{
			mAssetManagerHelper.unpackAsset(assetPath, internalAppFilesDir);
		}

		mMylioLib = new MyloLib(
			mMediaStoreHelper,
			mStorageHelper,
			mStorageManager,
			mUriPermissionsHelper,
			mMediaLibraryRepository,
			mPermissionsHelper,
			getApplicationInfo().nativeLibraryDir);

		File filesDir = mStorageManager.getFilesDir();

		List<String> preferenceKeys = PreferencesHelper.getKeys();
		// Preferences reach initPlatform as two separate String arrays, one built from
		// PreferencesHelper's keys and one from its values.
		String[] keysArray = new String[preferenceKeys.size()];
		preferenceKeys.toArray(keysArray);

		List<String> preferenceValues = PreferencesHelper.getValues();
		String[] valuesArray = new String[preferenceValues.size()];
		preferenceValues.toArray(valuesArray);

		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		String deviceName = null;
		// The user-set device name is read only on API 25 and later. When it is missing or empty,
		// onCreate falls back to Build.MODEL, so an older device always reports its model string.
		if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT)
		{
			deviceName = getDeviceName();
		}

		if (deviceName == null || deviceName.isEmpty()) {
			deviceName = Build.MODEL;
		}

		// totalRAM is the device's total memory in bytes, and rootSize is the total size in bytes
		// of the partition that holds filesDir.
		long totalRAM = memoryInfo.totalMem;
		long rootSize = filesDir.getTotalSpace();

		mMylioLib.initPlatform(
			filesDir.getPath(),
			getAssets(),
			mStorageHelper.getInternalAppFilesDir().getAbsolutePath(),
			mStorageHelper.getPrimaryExternalDir().getAbsolutePath(),
			totalRAM,
			rootSize,
			Build.VERSION.RELEASE,
			Build.MANUFACTURER,
			Build.MODEL,
			deviceName,
			keysArray,
			valuesArray);

		// AppStrings must exist before setupShortcuts runs, because both shortcut builders read
		// their labels from it.
		mStrings = new AppStrings();

		if (Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT)
		{
			setupShortcuts();
		}
	}

	public AssetManagerHelper getAssetManagerHelper() { return mAssetManagerHelper; }

	public StorageHelper getStorageHelper()
	{
		return mStorageHelper;
	}

	public StorageManager getStorageManager()
	{
		return mStorageManager;
	}

	public MediaStoreHelper getMediaStoreHelper()
	{
		return mMediaStoreHelper;
	}

	public MediaLibraryRepository getMediaLibraryRepository()
	{
		return mMediaLibraryRepository;
	}

	public PermissionsHelper getPermissionsHelper()
	{
		return mPermissionsHelper;
	}

	public UriPermissionsHelper getUriPermissionsHelper()
	{
		return mUriPermissionsHelper;
	}

	public MyloLib getMylioLib() { return mMylioLib; }

	public AppStrings getStrings() { return mStrings; }

	public ScreenHelper getScreenHelper() { return mScreenHelper; }

	@RequiresApi(api = Build.VERSION_CODES.N_MR1)
	private void setupShortcuts()
	{
		// getSystemService may return null. In that case no shortcuts are published and only an
		// error is logged.
		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		if (shortcutManager != null)
		{
			// setDynamicShortcuts replaces any dynamic shortcuts published earlier, so each start
			// leaves exactly these two.
			List<ShortcutInfo> shortcutInfos = Arrays.asList(
				buildOpenCalendarShortcut(),
				buildSupportOptionsShortcut());
			shortcutManager.setDynamicShortcuts(shortcutInfos);
		}
		else
		{
			Log.e(kTag, "Unable to setup app shortcuts");
		}
	}

	/**
	 * NewApi is suppressed because this method is only called from setupShortcuts, which requires
	 * API 25. The short and long labels are the same localized string.
	 */
	@SuppressLint("NewApi")
	private ShortcutInfo buildOpenCalendarShortcut()
	{
		String shortLabel = mStrings.getString(AppStringId.OpenCalendar);
		String longLabel = shortLabel;

		Intent intent = new Intent("com.dallemex.mylio.action.open_calendar");
		intent.setComponent(kComponentMainActivity);

		Icon icon = Icon.createWithResource(this, R.drawable.ic_open_calendar);

		return new ShortcutInfo.Builder(this, kShortcutIdOpenCalendar)
			.setShortLabel(shortLabel)
			.setLongLabel(longLabel)
			.setIcon(icon)
			.setIntent(intent)
			.build();
	}

	/**
	 * Same pattern as the calendar shortcut: an explicit MainActivity intent with its own action
	 * string, plus one localized label used for both lengths.
	 */
	@SuppressLint("NewApi")
	private ShortcutInfo buildSupportOptionsShortcut()
	{
		String shortLabel = mStrings.getString(AppStringId.SupportOptions);
		String longLabel = shortLabel;

		Intent intent = new Intent("com.dallemex.mylio.action.support_options");
		intent.setComponent(kComponentMainActivity);

		Icon icon = Icon.createWithResource(this, R.drawable.ic_support_options);

		return new ShortcutInfo.Builder(this, kShortcutIdSupportOptions)
			.setShortLabel(shortLabel)
			.setLongLabel(longLabel)
			.setIcon(icon)
			.setIntent(intent)
			.build();
	}

	@RequiresApi(Build.VERSION_CODES.N_MR1)
	private String getDeviceName() {
		// Returns null when the setting has never been set. onCreate then uses Build.MODEL
		// instead.
		return Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
	}
}
