/*
 * Starts the core's main screen and forwards what Android reports to the core. onCreate first
 * checks the files folder, then builds the GL view with a Renderer, lays an overlay above it, and
 * hands the launch intent to handleIntent. Lifecycle changes, keys, keyboard show and hide,
 * permission grants and results of started activities all reach mMyloLib as events queued on the
 * GL thread. The package-private methods open dialogs, files, mail, sharing and sign-in screens;
 * their outcomes come back through onActivityResult or onRequestPermissionsResult, keyed by
 * RequestCode ordinals. The Renderer and prepareScreenshot share the surface size through two
 * volatile fields.
 */
package com.dallemex.mylio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The main screen: the core draws it in MYGLSurfaceView, and the core's text-edit controls live in
 * mOverlayView above it. Calls into the core run on the GL thread through queueEvent.
 */
public class MainActivity extends Activity {
    private static final String kTag = "MainActivity";
    /**
     * Intent actions that handleIntent turns into a start mode for the core; any other action goes
     * to the media import helper.
     */
    private static final String kActionOpenCalendar = "com.dallemex.mylio.action.open_calendar";
    private static final String kActionSupportOptions = "com.dallemex.mylio.action.support_options";
    private static final String kExtraProvider = "provider";
    private static final String kExtraUrl = "url";
    /**
     * Result extras read by handleOAuthWebViewLoginResult: kExtraAccessToken first, and
     * kExtraAmazonAccessToken only when the first is absent.
     */
    private static final String kExtraAccessToken = "accessTokenToReturn";
    private static final String kExtraAmazonAccessToken = "access_token";
    /**
     * Passed unchanged to mMyloLib.init as its platform argument.
     */
    private static final int kPlatformAndroid = 2;
    /**
     * The keyboard counts as shown when it hides more than this share of the window.
     */
    private static final float kKeyboardMinShare = 0.15f;

    /**
     * Request codes are the ordinals.
     */
    private enum RequestCode {
        /**
         * Order matters: onActivityResult maps a request code back through values(), so
         * NeededPermissions is 0 and ShareMedia is 5, and reordering the constants changes every
         * code.
         */
        NeededPermissions,
        ExternalStoragePermission,
        ReadCalendarPermission,
        OAuthWebViewLogin,
        OAuthBrowserTabLogin,
        ShareMedia,
    }

    /**
     * Package-private so that the overlay's children can be read from outside the class;
     * checkKeyboard also measures the window through this view.
     */
    RelativeLayout mOverlayView;

    private App mApp;
    private MyloLib mMyloLib;
    private PermissionsHelper mPermissionsHelper;
    private MYGLSurfaceView mGLView;
    private MediaImportHelper mMediaImportHelper;
    private MediaLibraryHelper mMediaLibraryHelper;

    /**
     * Written by the Renderer on the GL thread and read by prepareScreenshot on another thread,
     * hence volatile; both stay 0 until the first onSurfaceChanged.
     */
    private volatile int mSurfaceWidth;
    private volatile int mSurfaceHeight;
    /**
     * The last keyboard state passed to the core, so checkKeyboard queues an event only when the
     * state flips.
     */
    private boolean mKeyboardShown;

    /**
     * Set by onShowMessageBox and cleared by the dialog's dismiss listener; onDestroy uses them to
     * wake a thread still waiting on the dialog.
     */
    private AlertDialog mMessageBox;
    private Lock mMessageBoxLock;
    private Condition mMessageBoxCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = App.get(this);
        mMyloLib = mApp.getMylioLib();
        mPermissionsHelper = mApp.getPermissionsHelper();

        // A move not yet acknowledged, or a files folder that is gone, is dealt with first.
        StorageManager storageManager = mApp.getStorageManager();
        File filesDir = storageManager.getFilesDir();
        // Each branch returns straight after finish(), so none of the fields below are set for an
        // activity that is going away.
        if (StorageManager.Status.kMoving == storageManager.getFilesDirStatus()) {
            startActivity(new Intent(this, StorageMoverStatusActivity.class));
            finish();
            return;
        } else if (!filesDir.exists()) {
            startActivity(new Intent(this, StorageMissingActivity.class));
            finish();
            return;
        }
        // initPlatform ran once, in App; after a restart the folder may have moved since.
        mMyloLib.setMylioFilesDir(filesDir.getPath());

        mGLView = new MYGLSurfaceView(this, mMyloLib);
        // setRenderer starts the GL thread, so it must come before anything below queues an event
        // on mGLView.
        mGLView.setRenderer(new Renderer());
        setContentView(mGLView);

        mOverlayView = new RelativeLayout(this);
        // Added after setContentView, the overlay sits above the GL view at full size, so a
        // control's margins are GL view coordinates.
        addContentView(mOverlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs on every layout pass; the keyboard appearing or leaving shrinks or restores the
        // visible frame that checkKeyboard measures.
        mOverlayView.getViewTreeObserver().addOnGlobalLayoutListener(this::checkKeyboard);

        mMyloLib.initMainActivity(this, new String[0]);

        // The path list is turned into an array before queueing, so the GL thread gets a fixed
        // copy of it.
        mMediaImportHelper = new MediaImportHelper(this, mApp.getStorageHelper(), mediaPaths -> {
            String[] paths = mediaPaths.toArray(new String[0]);
            mGLView.queueEvent(() -> mMyloLib.importMedia(paths));
        });
        // A recreated activity has already handled its intent.
        if (savedInstanceState == null) {
            // Must come after mMediaImportHelper is built, because intents with other actions go
            // to it.
            handleIntent(getIntent());
        }

        mMediaLibraryHelper = new MediaLibraryHelper(this, mApp.getStorageHelper(),
                mApp.getMediaLibraryRepository(), mApp.getUriPermissionsHelper());
        // Without the permission the scan waits until onRequestPermissionsResult reports a grant.
        if (mPermissionsHelper.hasExternalStoragePermission()) {
            mMediaLibraryHelper.scanAndAddNewDefaultDirs();
        }

        mPermissionsHelper.requestNeededPermissions(this, RequestCode.NeededPermissions.ordinal());
        new GooglePlayServicesHelper(this).check();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (kActionOpenCalendar.equals(action)) {
            mGLView.queueEvent(mMyloLib::startInCalendarMode);
        } else if (kActionSupportOptions.equals(action)) {
            mGLView.queueEvent(mMyloLib::startInSupportOptionMode);
        } else {
            mMediaImportHelper.handleIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The media library listener runs only between onStart and onStop.
        mMediaLibraryHelper.startListener();
    }

    @Override
    protected void onStop() {
        mMediaLibraryHelper.stopListener();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The core hears of the foreground after the GL view resumes, and onPause queues the
        // background event before the GL view pauses.
        mGLView.onResume();
        mGLView.queueEvent(mMyloLib::onEnterForeground);
    }

    @Override
    protected void onPause() {
        mGLView.queueEvent(mMyloLib::onEnterBackground);
        mGLView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A caller still waiting in showMessageBox is released with its default result.
        if (mMessageBox != null) {
            // Signalling while holding the lock wakes the thread waiting on the condition; dismiss
            // then runs the listener that clears mMessageBox.
            mMessageBoxLock.lock();
            mMessageBoxCondition.signal();
            mMessageBoxLock.unlock();
            mMessageBox.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mGLView.queueEvent(mMyloLib::orientationDidChange);
    }

    // ========================================================================
    // GL surface
    // ========================================================================

    private class Renderer implements GLSurfaceView.Renderer {
        /**
         * False after each new GL context, so init runs again on the next onSurfaceChanged, while
         * later size changes only update the stored size.
         */
        private boolean mInitialized;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context: the core's resources went with the old one (uninit).
            mInitialized = false;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Stored on every change, even when init does not run, so prepareScreenshot always
            // sees the current surface.
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (!mInitialized) {
                ScreenHelper screen = mApp.getScreenHelper();
                int screenWidth = screen.getScreenWidthInPixels();
                int screenHeight = screen.getScreenHeightInPixels();
                // Pixels per inch along the diagonal: a 1080x1920 screen has a diagonal of about
                // 2202.9 pixels, and on 5.0 inches that gives 440.58, rounded to 441.
                int ppi = Math.round((float) Math.hypot(screenWidth, screenHeight) /
                        screen.getScreenSizeInInches());
                // The screen size and the surface size are passed separately, along with ppi,
                // density dpi, the inverse of the density and the density itself.
                mMyloLib.init(screenWidth, screenHeight, width, height, ppi,
                        screen.getScreenDensityDpi(), 1.0f / screen.getScreenDensity(),
                        kPlatformAndroid, screen.getScreenDensity());
                mInitialized = true;
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // A frame is drawn only when tick returns true.
            if (mMyloLib.tick()) {
                mMyloLib.render();
            }
        }
    }

    /**
     * Tells the core when the soft keyboard covers part of the window, and where.
     */
    private void checkKeyboard() {
        Rect visible = new Rect();
        mOverlayView.getWindowVisibleDisplayFrame(visible);
        int windowHeight = mOverlayView.getRootView().getHeight();
        // The visible frame ends where the keyboard begins, so the keyboard height is the window
        // height less its bottom edge: in a 2000-pixel window with bottom 1200 it is 800, above
        // the 300-pixel limit (2000 times 0.15), so it counts as shown; a 100-pixel bar does not.
        int keyboardHeight = windowHeight - visible.bottom;
        boolean shown = keyboardHeight > windowHeight * kKeyboardMinShare;
        if (shown != mKeyboardShown) {
            mKeyboardShown = shown;
            if (shown) {
                // The keyboard's rectangle starts at x 0 and at the visible frame's bottom edge,
                // and is as wide as the visible frame.
                int top = visible.bottom;
                int width = visible.width();
                mGLView.queueEvent(() -> mMyloLib.keyboardDidShow(0, top, width, keyboardHeight));
            } else {
                mGLView.queueEvent(mMyloLib::keyboardDidHide);
            }
        }
    }

    // ========================================================================
    // Keys
    // ========================================================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the default handling, which calls onBackPressed; every other key is
        // consumed here by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        dispatchKeyDown(keyCode, event.getModifiers());
        // getUnicodeChar gives 0 for keys that type no character, so only printing keys also reach
        // the core as a character.
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar != 0) {
            dispatchChar(unicodeChar);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        // The modifiers are read now, on the UI thread, and only the plain values go into the
        // lambda.
        int modifiers = event.getModifiers();
        mGLView.queueEvent(() -> mMyloLib.onKeyUp(keyCode, modifiers));
        return true;
    }

    @Override
    public void onBackPressed() {
        // The core decides first; when it declines, back does what it does by default.
        mGLView.queueEvent(() -> {
            if (!mMyloLib.nativeBackButtonPressed()) {
                // The default back handling has to run on the UI thread, so it is posted back from
                // the GL thread; onBackPressed itself returns before the core has answered.
                runOnUiThread(super::onBackPressed);
            }
        });
    }

    void dispatchKeyDown(int keyCode, int modifiers) {
        mGLView.queueEvent(() -> mMyloLib.onKeyDown(keyCode, modifiers));
    }

    /**
     * ucs4Val is a code point, as getUnicodeChar gives it.
     */
    void dispatchChar(int ucs4Val) {
        mGLView.queueEvent(() -> mMyloLib.onChar(ucs4Val));
    }

    void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole window, so the keyboard hides whichever view has
        // focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    // ========================================================================
    // Message box
    // ========================================================================

    /**
     * Keeps the dialog that a core thread waits on, so that the wait ends if this activity goes.
     */
    void onShowMessageBox(AlertDialog dialog, Lock lock, Condition condition) {
        mMessageBox = dialog;
        mMessageBoxLock = lock;
        mMessageBoxCondition = condition;
        dialog.setOnDismissListener(d -> {
            // The listener clears the field only if it still holds this dialog, so dismissing an
            // older dialog leaves a newer one tracked.
            if (mMessageBox == d) {
                mMessageBox = null;
            }
        });
    }

    // ========================================================================
    // Screenshot
    // ========================================================================

    /**
     * Always answers: with the file to write and the GL surface's size, or null when there is no
     * surface or no file.
     */
    void prepareScreenshot(ScreenshotFuture future) {
        // Each size is read once, so the check and the Screenshot use the same values; both are 0
        // before the first surface.
        int width = mSurfaceWidth;
        int height = mSurfaceHeight;
        Screenshot screenshot = null;
        if (width > 0 && height > 0) {
            try {
                // createTempFile makes a new, uniquely named file in the cache folder on every
                // call.
                File file = File.createTempFile("screenshot", ".jpg", getCacheDir());
                screenshot = new Screenshot(file, width, height);
            } catch (IOException e) {
                Log.e(kTag, "Unable to create the screenshot file");
            }
        }
        // The future gets a value on every path, null when there is no surface or the file could
        // not be made.
        future.put(screenshot);
    }

    void onFatalOpenGLError() {
        Log.e(kTag, "Fatal OpenGL error");
        // finish() ends the activity; nothing tries to recover the GL state.
        finish();
    }

    // ========================================================================
    // Files, web sites and mail
    // ========================================================================

    void unpackAsset(String assetPath) {
        // Each asset is unpacked into the app's internal files folder.
        mApp.getAssetManagerHelper().unpackAsset(assetPath,
                mApp.getStorageHelper().getInternalAppFilesDir());
    }

    void unpackResources() {
        for (String assetPath : App.kInternalAssetPaths) {
            unpackAsset(assetPath);
        }
    }

    void viewHtmlFile(String path) {
        Intent intent = new Intent(this, ViewHtmlFileActivity.class);
        // The in-app viewer gets a file: URI as a string in the kExtraUrl extra.
        intent.putExtra(kExtraUrl, Uri.fromFile(new File(path)).toString());
        startActivity(intent);
    }

    void openFile(String path, String mimetype) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file provider's content URI, with the read grant on the next line, lets the chosen
        // app open a file in the app's private storage.
        intent.setDataAndType(MylioFileProvider.getUriForFile(this, new File(path)), mimetype);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The chooser leaves this app out: its import filter would take the file back.
            startActivity(AppChooserIntentBuilder.from(this).addIntent(intent).build());
        } catch (ActivityNotFoundException e) {
            // Shown when no app can open the file.
            Toast.makeText(this, mApp.getStrings().getString(AppStringId.UnableToFindExtMediaPlayer),
                    Toast.LENGTH_LONG).show();
        }
    }

    void openWebSite(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(kTag, String.format("No app to open %s", url));
        }
    }

    void createMailMessage(String subject, String body, String[] toAddresses, String attachment) {
        // The intent is built and started on the UI thread, so any thread may call this.
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type offers the message to mail apps.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
            // The attachment is optional: null or an empty path sends the mail without one.
            if (attachment != null && !attachment.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM,
                        MylioFileProvider.getUriForFile(this, new File(attachment)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(kTag, "No app to send mail");
            }
        });
    }

    void platformShareMedia(List<String> mediaHashes, List<String> fileNames) {
        // The core may add to and clear its lists while the task runs, so the task gets copies.
        ShareMediaTask.Params params = new ShareMediaTask.Params(
                new ArrayList<>(mediaHashes), new ArrayList<>(fileNames));
        // The task is built and run on the UI thread; its result returns under the ShareMedia
        // code, which onActivityResult turns into platformShareDone.
        runOnUiThread(() -> new ShareMediaTask(this, RequestCode.ShareMedia.ordinal(), mMyloLib)
                .execute(params));
    }

    void launchStorageManager() {
        startActivity(new Intent(this, StorageManagerActivity.class));
    }

    // ========================================================================
    // Sign-in
    // ========================================================================

    void oauthWebViewLogin(int provider, String url) {
        // Amazon's login ends on Amazon's own pages, which AmazonLoginActivity reads.
        String host = Uri.parse(url).getHost();
        boolean amazon = host != null && host.contains("amazon.");
        Intent intent = new Intent(this,
                amazon ? AmazonLoginActivity.class : OAuthWebViewLoginActivity.class);
        intent.putExtra(kExtraProvider, provider);
        intent.putExtra(kExtraUrl, url);
        // Both screens use one request code, which is why the result handler looks for either
        // token extra.
        startActivityForResult(intent, RequestCode.OAuthWebViewLogin.ordinal());
    }

    void oauthBrowserTabLogin(int provider, String url) {
        Intent intent = new Intent(this, OAuthBrowserTabLoginActivity.class);
        intent.putExtra(OAuthBrowserTabLoginActivity.EXTRA_PROVIDER, provider);
        intent.putExtra(OAuthBrowserTabLoginActivity.EXTRA_URL, url);
        startActivityForResult(intent, RequestCode.OAuthBrowserTabLogin.ordinal());
    }

    private void handleOAuthWebViewLoginResult(int resultCode, Intent data) {
        String token = null;
        // A cancelled login or a result without data leaves the token null, which
        // completeOauthLogin reports as a failure.
        if (resultCode == RESULT_OK && data != null) {
            token = data.getStringExtra(kExtraAccessToken);
            if (token == null) {
                token = data.getStringExtra(kExtraAmazonAccessToken);
            }
        }
        completeOauthLogin(token);
    }

    private void handleOAuthBrowserTabLoginResult(int resultCode, Intent data) {
        String token = null;
        // The redirect URI arrives as the result's data; the provider comes from its extra, or -1
        // when that is missing, and the static parser pulls the token from the URI.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            token = MyloLib.parseOAuthAccessToken(data.getIntExtra(kExtraProvider, -1),
                    data.getData().toString());
        }
        completeOauthLogin(token);
    }

    /**
     * A token completes the login; no token, or an empty one, ends it unsuccessfully.
     */
    private void completeOauthLogin(String token) {
        boolean success = token != null && !token.isEmpty();
        // On failure the core gets an empty message rather than null.
        String message = success ? token : "";
        mGLView.queueEvent(() -> mMyloLib.completeOauthLogin(success, message));
    }

    // ========================================================================
    // Permissions and activity results
    // ========================================================================

    void requestReadCalendarPermission() {
        mPermissionsHelper.requestReadCalendarPermission(this,
                RequestCode.ReadCalendarPermission.ordinal());
    }

    void requestExternalStoragePermission() {
        mPermissionsHelper.requestExternalStoragePermission(this,
                RequestCode.ExternalStoragePermission.ordinal());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The case is chosen by which permissions were asked rather than by the request code, so
        // one NeededPermissions request holding both reports both; whether each is granted is read
        // from the helper, not from grantResults.
        List<String> asked = Arrays.asList(permissions);
        boolean storage = asked.contains(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean calendar = asked.contains(android.Manifest.permission.READ_CALENDAR);
        if (storage) {
            boolean granted = mPermissionsHelper.hasExternalStoragePermission();
            if (granted) {
                // The scan skipped in onCreate runs once storage access is granted.
                mMediaLibraryHelper.scanAndAddNewDefaultDirs();
            }
            mGLView.queueEvent(() -> mMyloLib.handleExternalStoragePermissionRequest(granted));
        }
        if (calendar) {
            boolean granted = mPermissionsHelper.hasReadCalendarPermission();
            mGLView.queueEvent(() -> mMyloLib.handleReadCalendarPermissionRequest(granted));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are RequestCode ordinals; the permission codes fall through to default
        // here because their results arrive in onRequestPermissionsResult.
        switch (RequestCode.values()[requestCode]) {
            case OAuthWebViewLogin:
                handleOAuthWebViewLoginResult(resultCode, data);
                break;
            case OAuthBrowserTabLogin:
                handleOAuthBrowserTabLoginResult(resultCode, data);
                break;
            case ShareMedia:
                mGLView.queueEvent(mMyloLib::platformShareDone);
                break;
            default:
                break;
        }
    }
}
