/*
 * Bridges a native engine and the Android platform: the `native` methods carry engine setup,
 * rendering, input and lifecycle events from Java into the library, and the public Java methods
 * supply platform services. These services include an overlay text field, dialogs, dates and
 * numbers, storage, media, sharing, networking, permissions, text recognition and face detection.
 * Work that touches views or the activity is moved to the main thread, through either
 * `runOnUiThread` here (the `mMainHandler`) or `MainActivity.runOnUiThread`. Methods that must
 * hand back a value wait for it, using a `BasicFuture` with a 500 ms limit, a `CountDownLatch`, or
 * a lock and condition signalled from the main thread. `initMainActivity` must run before any
 * method that reads `_mainActivity`, and `updateMemoryInfo` must run before the memory getters
 * report anything other than zero.
 */
package com.dallemex.mylio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.dallemex.mylio.connectors.ConnectorHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyloLib {
  private static final String kTag = "MylioLib";

  /**
   * Ordinal layout of one face's record in the array returned by `runFaceDetection`: eight corner
   * values, then each landmark as an X slot followed by its Y slot. `NUMBER_OF_LOCATIONS`'s
   * ordinal (32) is the stride between faces. Reordering or inserting constants moves every slot,
   * so any reader of that array must change with it.
   */
  enum FaceLocationIndex {
    TOP_LEFT_X,
    TOP_LEFT_Y,
    TOP_RIGHT_X,
    TOP_RIGHT_Y,
    BOTTOM_RIGHT_X,
    BOTTOM_RIGHT_Y,
    BOTTOM_LEFT_X,
    BOTTOM_LEFT_Y,
    LEFT_MOUTH_X,
    LEFT_MOUTH_Y,
    RIGHT_MOUTH_X,
    RIGHT_MOUTH_Y,
    BOTTOM_MOUTH_X,
    BOTTOM_MOUTH_Y,
    LEFT_CHEEK_X,
    LEFT_CHEEK_Y,
    RIGHT_CHEEK_X,
    RIGHT_CHEEK_Y,
    LEFT_EAR_X,
    LEFT_EAR_Y,
    LEFT_EAR_TIP_X,
    LEFT_EAR_TIP_Y,
    RIGHT_EAR_X,
    RIGHT_EAR_Y,
    RIGHT_EAR_TIP_X,
    RIGHT_EAR_TIP_Y,
    LEFT_EYE_X,
    LEFT_EYE_Y,
    RIGHT_EYE_X,
    RIGHT_EYE_Y,
    NOSE_BASE_X,
    NOSE_BASE_Y,
    NUMBER_OF_LOCATIONS    // For convenience
  }

  private static final String MYLIO = "MYLIO";
  private static final String ANDROID_FACE_DETECTOR = "AndroidFaceDetector";
  /**
   * Written into every slot of a non-empty face array before filling, so a landmark the detector
   * did not report reads as -1 in both its X and Y slots.
   */
  private static final float INVALID_LOCATION = -1.0f;

  // Message box
  private static final int MYMessageBox_Type_OK          = 0;
  /**
   * Type codes received in `showMessageBox`'s `type` argument; any other value falls into the
   * default branches and behaves like a Yes/No box without buttons of its own besides OK.
   */
  private static final int MYMessageBox_Type_OKCancel    = 1;
  private static final int MYMessageBox_Type_YesNo       = 2;
  private static final int MYMessageBox_Type_YesNoCancel = 3;
  private static final int MYMessageBox_Type_SkipYesNo   = 4;

  /**
   * Result codes returned by `showMessageBox`; the value that `Dispatcher` sets as its starting
   * result is returned when the wait is interrupted.
   */
  private static final int MYMessageBox_Result_OK     = 0;
  private static final int MYMessageBox_Result_Cancel = 1;
  private static final int MYMessageBox_Result_Yes    = 2;
  private static final int MYMessageBox_Result_No     = 3;
  private static final int MYMessageBox_Result_Custom = 4;
  private static final int MYMessageBox_Result_Skip   = 5;

  /**
   * Upper bound for the getters that read the text field through a `BasicFuture`; when the main
   * thread does not answer in 500 ms, they log and return `""` or 0 instead of blocking longer.
   */
  private static final long kEditTextTimeout = 500;
  private static final TimeUnit kEditTextTimeoutUnit = TimeUnit.MILLISECONDS;

  /**
   * Collaborators injected by the constructor; unlike `_mainActivity`, they are available as soon
   * as the object exists.
   */
  private final MediaStoreHelper _mediaStoreHelper;
  private final StorageHelper _storageHelper;
  private final StorageManager _storageManager;
  private final UriPermissionsHelper _uriPermissionsHelper;
  private final MediaLibraryRepository _mediaLibraryRepository;
  private final PermissionsHelper _permissionsHelper;
  private final String _nativeLibDir;

  /**
   * Parallel lists: index i of `_sharedMediaHashes` belongs with index i of `_sharedFileNames`,
   * because they are only appended to together and cleared together. Duplicates are kept.
   */
  private final List<String> _sharedMediaHashes;
  private final List<String> _sharedFileNames;

  private MainActivity _mainActivity;
  /**
   * The one overlay text field; `createEdit` replaces it and `destroyControl` sets it to null, and
   * it is only touched inside runnables on the main thread. Every other control method
   * dereferences it, so it needs an earlier `createEdit`; because posts to the main Handler run in
   * order, a `createEdit` followed by `setText` from the same thread works.
   */
  private EditText mEditText;
  /**
   * Set by `enableMulticast` and released by `disableMulticast`; it stays null until the first
   * enable.
   */
  private WifiManager.MulticastLock multicastLock_;

  /**
   * Cached figures in MB, written only by `updateMemoryInfo`, so they stay 0 until its first call.
   */
  private int _availPhysicalMemoryMB;
  private int _totalPhysicalMemoryMB;
  private int _mylioInUseVirtualMemoryMB;
  private final Semaphore _mutex;
  /**
   * Bound to the main looper at construction, so anything posted to it runs on the main thread
   * whatever thread the call came from.
   */
  private final Handler mMainHandler;

  /**
   * Needs no Android context; `_mainActivity` arrives later through `initMainActivity`.
   */
  public MyloLib(MediaStoreHelper mediaStoreHelper, StorageHelper storageHelper,
                 StorageManager storageManager, UriPermissionsHelper uriPermissionsHelper,
                 MediaLibraryRepository mediaLibraryRepository, PermissionsHelper permissionsHelper,
                 String nativeLibDir) {
    _mediaStoreHelper = mediaStoreHelper;
    _storageHelper = storageHelper;
    _storageManager = storageManager;
    _uriPermissionsHelper = uriPermissionsHelper;
    _mediaLibraryRepository = mediaLibraryRepository;
    _permissionsHelper = permissionsHelper;
    _nativeLibDir = nativeLibDir;

    _sharedMediaHashes = new ArrayList<>();
    _sharedFileNames = new ArrayList<>();

    _mutex = new Semaphore(1);
    mMainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * The activity is stored before the arguments reach native code, so any method called while they
   * are handled already sees a non-null `_mainActivity`.
   */
  public void initMainActivity(MainActivity activity, String[] args) {
    _mainActivity = activity;

    handleCommandLineArgs(args);
  }

  /**
   * Implemented in the native library and bound by JNI through class, method name and signature,
   * so renaming or changing parameters breaks the binding.
   */
  public native void handleCommandLineArgs(String[] args);

  public native void init(int screenWidth, int screenHeight, int bufferWidth, int bufferHeight,
                          int ppi, int dpi, float ptPerPxl, int platform, float scaleFactor);

  public native void initPlatform(String homeDir, AssetManager assetManager,
      String dataDir, String cacheDir, long totalPhysicalMemoryMB, long availPhysicalMemoryMB,
      String defaultLanguage, String operatingSystem, String deviceModel, String osVersion,
      String[] blacklistedMtpDevices, String[] platformCapabilities);

  public native void uninit();

  public native void render();

  public native boolean tick();

  public native void setMylioFilesDir(String path);

    public native void orientationDidChange();

  public native void keyboardDidShow(int pxlx, int pxly, int pxlw, int pxlh);

  public native void keyboardDidHide();

  public native void platformShareDone();

  public native void touchBegin(int pointerCount, float[] xs, float[] ys);

    public native void touchMove(int pointerCount, float[] xs, float[] ys);

    public native void touchEnd(int pointerCount, float[] xs, float[] ys);

  public native void touchCancel();

  public native void onMouseWheelVertical(float x, float y, float clicks);

  public native void onMouseWheelHorizontal(float x, float y, float clicks);

  public native void onMouseRightClickDown(float x, float y);

  public native void onMouseRightClickUp(float x, float y);

  public native void onKeyDown(int keyCode, int modifiers);

    public native void onKeyUp(int keyCode, int modifiers);

  public native void onChar(int ucs4Val);

  public native boolean nativeBackButtonPressed();

  public native void onEnterForeground();

  public native void onEnterBackground();

  public native void startInCalendarMode();

    public native void startInSupportOptionMode();

  public native void showSettings();

  public native void importMedia(String[] locations);

  public native void completeOauthLogin(boolean success, String errorMsg);

  public native void handleReadCalendarPermissionRequest(boolean granted);

  public native void handleExternalStoragePermissionRequest(boolean granted);

  public native String exportMediaToFile(String mediaUri, String destFolderUri);

  /**
   * Static, so it can be called without a `MyloLib` instance.
   */
  public static native String parseOAuthAccessToken(int provider, String response);

  /**
   * Unlike `Activity.runOnUiThread`, this posts through `mMainHandler`; on the main thread the
   * action has already finished when this returns, so a future it fills is ready before `get()`.
   * False comes back only when `post()` refuses the work.
   */
  private boolean runOnUiThread(Runnable action) {
    // This is marked as returning a boolean. If you call it in a situation where it may not succeed,
    // handle the result. We currently seem to return true, even when we don't actually run the task.

    // Run the Runnable directly if we're already on the main thread. Otherwise post() it to the
    // main thread's Handler.

    if (Looper.getMainLooper() == Looper.myLooper()) {
      action.run();
    } else if (!mMainHandler.post(action)) {
      Log.e(kTag, "Failed to submit work on UI thread");
      return false;
    }
    return true;
  }

  /**
   * The field is built inside a posted runnable, so it may not exist yet when this returns 1. The
   * zero-size layout params keep it invisible at the top left until `moveControl` gives it a real
   * size and place.
   */
  public int createEdit (final float size,
          final int color,
          final int shadowXOffset,
          final int shadowYOffset,
          final boolean shadowVisible,
          final int shadowColor,
          final boolean isSingleLine,
          final boolean capitalizeSentence,
          final boolean password,
          final boolean allowsUndoRedo,
          final boolean multipleLines,
          final boolean isEmailAddress,
          final boolean isNumericOnly,
          final boolean isDecimalOnly                                   ) {

    runOnUiThread(() -> {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
      params.topMargin = 0;
      params.leftMargin = 0;
      mEditText = new EditText(_mainActivity);

      mEditText.setTextColor(color);
      // `TYPE_TEXT_FLAG_NO_SUGGESTIONS` is OR'd onto the field's default input type, keeping the
      // default class bits.
      int currentInputType = mEditText.getInputType();
      int newInputType = currentInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      mEditText.setInputType(newInputType);
      mEditText.setTextSize(size);

      mEditText.setBackground(null);

      // Keeps the IME from taking over the whole screen.
      mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

      mEditText.setPadding(0, 0, 0, 0);

      // `setSingleLine()` also sets `maxLines` to 1, which is what `moveControl`'s Enter handling
      // checks to tell a single-line field from a multi-line one.
      if (!multipleLines) {
        mEditText.setSingleLine();
      } else {
        mEditText.setGravity(Gravity.TOP | Gravity.START);
      }

      if (password) {
        mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |   // Variation password
            InputType.TYPE_CLASS_TEXT);   // Class text
      } else if (capitalizeSentence) {
        mEditText.setInputType(mEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      }

      // Snapshot taken after the password and capitalisation handling, so the email bits are added
      // on top of those. The number branches replace the text class with the number class.
      int editTextInputType = mEditText.getInputType();

      if (isEmailAddress) {
        mEditText.setInputType(editTextInputType |
            InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);    // Variation email address
      } else if (isNumericOnly) {
        // `TYPE_MASK_CLASS` clears only the class bits; variation and flag bits from the snapshot
        // are kept, and the number class is put in place of text.
        mEditText.setInputType((editTextInputType & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_NUMBER);
      } else if (isDecimalOnly) {
        mEditText.setInputType((editTextInputType & ~InputType.TYPE_MASK_CLASS) |
            InputType.TYPE_CLASS_NUMBER |   // Class number
            InputType.TYPE_NUMBER_FLAG_DECIMAL);
      }

      _mainActivity.mOverlayView.addView(mEditText, params);

    });

    return 1;
  }

  /**
   * Reapplies colour, size, the no-suggestions flag and the null background to the current field;
   * because the flag is OR'd in, calling this repeatedly leaves the input type the same after the
   * first time.
   */
  public void updateFont (int handle,
      float size,
      int color,
      int shadowXOffset, int shadowYOffset,
      boolean shadowVisible,
      int shadowColor,
      boolean multiLine,
      boolean capitalizeSentence,
      boolean password,
      boolean allowsUndoRedo,
      boolean isSingleLine,
      boolean isEmailAddress,
      boolean isNumericOnly,
      boolean isDecimalOnly) {
    runOnUiThread(() -> {
      mEditText.setTextColor(color);
      int currentInputType = mEditText.getInputType();
      int newInputType = currentInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      mEditText.setInputType(newInputType);
      mEditText.setTextSize(size);
      mEditText.setBackground(null);
    });
  }

  /**
   * In the `RelativeLayout` overlay, position comes from the left and top margins and size from
   * the params' width and height. Both listeners are set again on each call and replace the ones
   * set before.
   */
  public void moveControl(int handle, int x, int y, int w, int h) {
    runOnUiThread(() -> {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
      params.leftMargin = x;
      params.topMargin = y;

      mEditText.setLayoutParams(params);

      mEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
        // IME actions other than Done fall through to the key-event check; for those actions
        // `keyEvent` is null, so they return false.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Treat the 'Done' action as an Enter key press.
          _mainActivity.dispatchKeyDown(KeyEvent.KEYCODE_ENTER, 0);
          _mainActivity.dispatchChar('\r');

          return true; // Consume the event
        } else if (keyEvent != null) {
          int keyCode = keyEvent.getKeyCode();

          // Only a single-line field (setSingleLine sets maxLines to 1) turns Enter into a submit.
          // A multi-line field returns false, so Enter inserts a newline.
          // Android asks again for the key's up, which is consumed without a second Enter.
          if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
              mEditText.getMaxLines() == 1) {   // A single-line edit text field.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
              _mainActivity.dispatchKeyDown(keyCode, keyEvent.getModifiers());
              _mainActivity.dispatchChar('\r');
            }
            return true;
          }
        }

        return false; // Don't consume the event
      });

      // Keys other than Escape return false, so ordinary typing reaches the field unchanged.
      mEditText.setOnKeyListener((view, keyCode, keyEvent) -> {
        // The Escape key is forwarded to native code as an Enter key press, on the key's down.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
          if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            _mainActivity.dispatchKeyDown(KeyEvent.KEYCODE_ENTER, keyEvent.getModifiers());
            _mainActivity.dispatchChar('\r');
          }

          return true;
        }

        return false;
      });
    });
  }

  /**
   * The keyboard is hidden with the field's window token while the field is still attached, then
   * the field is removed and the reference cleared. After this, any other control call needs a new
   * `createEdit` first.
   */
  public void destroyControl(int handle) {
    runOnUiThread(() -> {
      InputMethodManager imm =
          (InputMethodManager) _mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
      _mainActivity.mOverlayView.removeView(mEditText);

      mEditText = null;
    });
  }

  public void setText(int editTextHandle, String text) {
    runOnUiThread(() -> {
      mEditText.setText(text);
      // Puts the cursor after the last character that the field holds, which a limit may have cut.
      mEditText.setSelection(mEditText.length());
    });
  }

  /**
   * Reads the field's text on the main thread and waits up to 500 ms; a timeout, an interruption,
   * an exception in the read, or a refused post all yield `""`. Called on the main thread, the
   * future is filled inline before `get()`.
   */
  public String getText(int handle) {
    BasicFuture<String> future = new BasicFuture<>();
    if (runOnUiThread(() -> future.put(mEditText.getText().toString()))) {
      try {
        return future.get(kEditTextTimeout, kEditTextTimeoutUnit);
      } catch (Exception e) {
        Log.e(kTag, e.toString());
      }
    }
    return "";
  }

  /**
   * In landscape the keyboard is requested with `SHOW_FORCED`, in other orientations with
   * `SHOW_IMPLICIT`.
   */
  public void setFocus(int handle) {
    runOnUiThread(() -> {
      mEditText.requestFocus();

      InputMethodManager imm =
          (InputMethodManager) _mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

      if (_mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
      } else {
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
      }
    });
  }

  public boolean isControlDirty(int handle) {
    Log.i("MYLO", "isControlDirty");
    return false;
  }

  public void clearControlDirtyState(int handle) {
    Log.i("MYLO", "clearControlDirtyStat");
  }

  /**
   * Focus and keyboard are only requested on a change from hidden to visible, so repeated show
   * calls do not ask for the keyboard again. `setFocus` called from here is already on the main
   * thread and runs inline.
   */
  public void showControl(int handle, boolean show) {
    runOnUiThread(() -> {
      if (show) {
        if (mEditText.getVisibility() != View.VISIBLE) {
          mEditText.setVisibility(View.VISIBLE);
          setFocus(handle);
        }
      } else {
        // `INVISIBLE`, not `GONE`, so the field keeps its layout space and can be shown again
        // without a new `moveControl`.
        mEditText.setVisibility(View.INVISIBLE);
      }
    });
  }

  public void setPlaceHolderText(int editTextHandle, String text) {
    runOnUiThread(() -> mEditText.setHint(text));
  }

  /**
   * A missing hint is reported as `""`, the same value returned on timeout, so the two cases
   * cannot be told apart.
   */
  public String getPlaceHolderText(int handle) {
    BasicFuture<String> future = new BasicFuture<>();
    if (runOnUiThread(() -> {
      CharSequence hint = mEditText.getHint();
      future.put((hint != null) ? hint.toString() : "");
    })) {
      try {
        return future.get(kEditTextTimeout, kEditTextTimeoutUnit);
      } catch (Exception e) {
        Log.e(kTag, e.toString());
      }
    }
    return "";
  }

  public void clearEditText(int editTextHandle) {
    runOnUiThread(() -> mEditText.setText(""));
  }

  /**
   * Replaces any filters already on the field with a single `LengthFilter`; a later `setText` with
   * longer text is cut to `maxNumChars`.
   */
  public void setEditTextLimit(int handle, int maxNumChars) {
    runOnUiThread(() -> {
      InputFilter[] filters = new InputFilter[1];
      filters[0] = new InputFilter.LengthFilter(maxNumChars);
      mEditText.setFilters(filters);
    });
  }

  /*
  * Sets text selection on a text field. First parameter is start of selection range, second is end.
  */
  public void setSelection(int editTextHandle, int start, int end) {
    // Runs on the main thread; indexes outside the current text length make `setSelection` throw
    // there, not in the caller.
    runOnUiThread(() -> mEditText.setSelection(start, end));
  }

  /*
  * Returns the cursor location (and, if there's a selection, one end of the highlighted selection).
   */
  public int getSelectionStart(int handle) {
    // Returns 0 on timeout or failure, the same value as a cursor at the start of the text.
    BasicFuture<Integer> future = new BasicFuture<>();
    if (runOnUiThread(() -> future.put(mEditText.getSelectionStart()))) {
      try {
        return future.get(kEditTextTimeout, kEditTextTimeoutUnit);
      } catch (Exception e) {
        Log.e(kTag, e.toString());
      }
    }
    return 0;
  }

  /*
  * Returns the second end of the range representing the text highlighted for selection as default.
  * Not applicable if there is no highlighted selection.
   */
  public int getSelectionEnd(int handle) {
    // Returns 0 on timeout or failure, like `getSelectionStart`.
    BasicFuture<Integer> future = new BasicFuture<>();
    if (runOnUiThread(() -> future.put(mEditText.getSelectionEnd()))) {
      try {
        return future.get(kEditTextTimeout, kEditTextTimeoutUnit);
      } catch (Exception e) {
        Log.e(kTag, e.toString());
      }
    }
    return 0;
  }

    /**
     * Uses the default locale's grouping; for example, 1234567 becomes "1,234,567" under a US
     * English locale.
     */
    public String stringFromNumber(long value) {
    return NumberFormat.getInstance().format(value);
  }

  /**
   * Built from the system resources' locale, not the app's, with the country first and the
   * language second, joined by a dot; US English gives "US.en".
   */
  public String getDefaultLanguage() {
    Locale loc = Resources.getSystem().getConfiguration().locale;
    String lang = loc.getLanguage();
    String country = Resources.getSystem().getConfiguration().locale.getCountry();
    lang = country + "." + lang;

    return lang;
  }

  /**
   * The input must match "yyyy/MM/dd HH:mm:ss" and is read as UTC. It is output in the user's
   * short or long date format, either in the device zone or in UTC, and the result is null when
   * parsing fails. A time of 23:30 UTC shown with `toLocal` in a zone ahead of UTC can move to the
   * next day.
   */
  public String stringFromDate(String utcDateString, boolean longFormat, boolean toLocal) {
    String ret = null;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date;
    try {
      date = sdf.parse(utcDateString);
      java.text.DateFormat format;
      if (longFormat) {
        format = android.text.format.DateFormat.getLongDateFormat(_mainActivity);
      } else {
        format = android.text.format.DateFormat.getDateFormat(_mainActivity);
      }
      if (toLocal) {
        format.setTimeZone(TimeZone.getDefault());
      } else {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      ret = format.format(date);
    } catch (ParseException e) {
      // do nothing
    }
    return ret;
  }

  /**
   * Same input rules and null on parse failure as `stringFromDate`. The pattern follows the
   * device's 24-hour setting: 13:05:00 UTC with `toLocal` false gives "13:05" in 24-hour mode and
   * "1:05 PM" otherwise. Asking for seconds also appends the zone name.
   */
  public String stringFromTime(String utcDateString, boolean includeSeconds, boolean toLocal) {
    String ret = null;

    // Parse the incoming UTC date string into a Date object
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date;
    try {
      date = sdf.parse(utcDateString);
      SimpleDateFormat targetFormat;
      if (android.text.format.DateFormat.is24HourFormat(_mainActivity)) {
        if (includeSeconds) {
          targetFormat = new SimpleDateFormat("H:mm:ss z");
        } else {
          targetFormat = new SimpleDateFormat("H:mm");
        }
      } else {
        if (includeSeconds) {
          targetFormat = new SimpleDateFormat("h:mm:ss a z");
        } else {
          targetFormat = new SimpleDateFormat("h:mm a");
        }
      }
      if (toLocal) {
        targetFormat.setTimeZone(TimeZone.getDefault());
      } else {
        targetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      }

      ret = targetFormat.format(date);
    } catch (ParseException e) {
      // do nothing
    }
    return ret;
  }

  /**
   * NFKD splits accented letters into a base letter plus a combining mark and maps compatibility
   * characters to plain forms, so "É" becomes "e" followed by a combining acute after lowercasing.
   * Lowercasing uses the default locale.
   */
  public String normalizeAndLowerCase(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFKD).toLowerCase();
  }

  // Updates the cached memory info returned by the get...MemoryMB() methods: the system's available
  // and total physical memory, and the private memory used by this process.
  public void updateMemoryInfo() {
    ActivityManager activityManager = (ActivityManager) _mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    // `availMem` and `totalMem` are in bytes; dividing by 1048576 (bytes per MB) truncates, so 3.9
    // MB of free memory is stored as 3.
    _availPhysicalMemoryMB = (int) (memoryInfo.availMem / 1048576L);
    _totalPhysicalMemoryMB = (int) (memoryInfo.totalMem / 1048576L);

    Debug.MemoryInfo pidMemoryInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(pidMemoryInfo);
    // `Debug.MemoryInfo` totals are in kB; private dirty plus private clean is summed and divided
    // by 1024, so 300000 + 20000 kB gives 312 MB.
    _mylioInUseVirtualMemoryMB = (int) ((pidMemoryInfo.getTotalPrivateDirty() +
        pidMemoryInfo.getTotalPrivateClean()) / 1024L);
  }

  public int getAvailPhysicalMemoryMB() {
    return _availPhysicalMemoryMB;
  }
  public int getTotalPhysicalMemoryMB() {
    return _totalPhysicalMemoryMB;
  }

  public int getMylioInUseVirtualMemoryMB() {
    return _mylioInUseVirtualMemoryMB;
  }

  public void createMailMessage(String subject, String body, String[] toAddresses,
                                String attachment) {
    _mainActivity.createMailMessage(subject, body, toAddresses, attachment);
  }

  /**
   * Appends to both lists in step; the files are only shared when `platformShareMedia` is called.
   */
  public void platformAddMediaForSharing(String hash, String shareName) {
    _sharedMediaHashes.add(hash);
    _sharedFileNames.add(shareName);
  }

  /**
   * Shares everything added since the last `platformClearSharedMedia`.
   */
  public void platformShareMedia() {
    _mainActivity.platformShareMedia(_sharedMediaHashes, _sharedFileNames);
  }

  /**
   * Empties both lists and then deletes each entry directly inside the shared-media directory; a
   * subdirectory that is not empty survives, because `File.delete` does not recurse.
   */
  public void platformClearSharedMedia() {
    _sharedMediaHashes.clear();
    _sharedFileNames.clear();

    File mediaDir = new File(getSharedMediaDirPath());
    File[] files = mediaDir.listFiles();

    for (File file : files) {
      file.delete();
    }
  }

  /**
   * Prefers the primary external app cache and uses the internal one when that is null. The
   * `.nomedia` file tells media scanners to skip the folder; failing to create it is ignored, and
   * the path is returned either way.
   */
  public String getSharedMediaDirPath() {
    File sharedFilesDir = _storageHelper.getPrimaryExternalAppCacheDir();
    if (sharedFilesDir == null) {
      sharedFilesDir = _storageHelper.getInternalAppCacheDir();
    }
    File nomediaFile = new File(sharedFilesDir, ".nomedia");
    if (!nomediaFile.exists()) {
      try {
        nomediaFile.createNewFile();
      } catch (IOException e) {
        // Not a big problem at all.
      }
    }
    return sharedFilesDir.getAbsolutePath();
  }

  public String getNativeLibrariesDirectory() {
    return _nativeLibDir;
  }

  /**
   * Returns `""` at once; the login itself runs later on the main thread.
   */
  public String oauthWebViewLogin(int provider, String url) {
    _mainActivity.runOnUiThread(() -> _mainActivity.oauthWebViewLogin(provider, url));
    return "";
  }

  public void oauthBrowserTabLogin(int provider, String url) {
    _mainActivity.runOnUiThread(() -> _mainActivity.oauthBrowserTabLogin(provider, url));
  }

  public void viewHtmlFile(String path) {
    _mainActivity.runOnUiThread(() -> _mainActivity.viewHtmlFile(path));
  }

  public void openFile(String path, String mimetype) {
    _mainActivity.runOnUiThread(() -> _mainActivity.openFile(path, mimetype));
  }

  public void openWebSite(String url) {
    _mainActivity.runOnUiThread(() -> _mainActivity.openWebSite(url));
  }

  /**
   * The clip has an empty label and holds the text as plain text.
   */
  public void copyTextToClipboard(String text) {
    _mainActivity.runOnUiThread(() -> {
      ClipboardManager cb = (ClipboardManager) _mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(
            "",
            text
        );
      cb.setPrimaryClip(clipData);
    });
  }

  /**
   * Renders a frame before the capture, so the screenshot shows the current state; returns `""`
   * when the helper produces no file.
   */
  public String takeScreenshot() {
    render();
    File file = new ScreenshotHelper(_mainActivity).takeScreenshot();
    return (file == null) ? "" : file.getPath();
  }

  /**
   * Blocks the calling thread until a button is pressed, so it must be called off the main thread.
   * On the main thread, `runOnUiThread` would build the dialog inline and the await would then
   * block the thread that delivers the button clicks.
   */
  public int showMessageBox(String caption, String text, int type, String defaultButtonText) {
    class Dispatcher implements Runnable {
      private final String _caption;
      private final String _text;
      private final int _type;
      private final String _defaultBText;
      private int _result;

      private final Lock _lock;
      private final Condition _condition;

      public Dispatcher(String caption, String text, int type, String defaultButtonText) {
        _caption = caption;
        _text = text;
        _type = type;
        _defaultBText = defaultButtonText;

        // Preset result, returned when the wait is interrupted before a button sets one: OK for an
        // OK box, Cancel for OKCancel and YesNoCancel, No for the rest.
        switch (_type) {
          case MYMessageBox_Type_OK:
            _result = MYMessageBox_Result_OK; break;
          case MYMessageBox_Type_OKCancel:
            _result = MYMessageBox_Result_Cancel; break;
          case MYMessageBox_Type_YesNoCancel:
            _result = MYMessageBox_Result_Cancel; break;
          case MYMessageBox_Type_YesNo:
          case MYMessageBox_Type_SkipYesNo:
          default:
            _result = MYMessageBox_Result_No;
        }

        _lock = new ReentrantLock();
        _condition = _lock.newCondition();
      }

      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_mainActivity,
            AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(_caption);
        builder.setMessage(_text);

        // SkipYesNo gets "OK" here, but its own block below replaces this button with "Yes".
        String positiveText = ((_type == MYMessageBox_Type_YesNo ||
                        _type == MYMessageBox_Type_YesNoCancel) ? "Yes" : "OK");

        // The result is set while holding the lock and then signalled, so `runAndWait` can only
        // read `_result` after the handler has finished writing it.
        builder.setPositiveButton(positiveText, (dialog, which) -> {
          _lock.lock();

          switch (_type) {
            case MYMessageBox_Type_OK:
            case MYMessageBox_Type_OKCancel:
              _result = MYMessageBox_Result_OK; break;
            case MYMessageBox_Type_YesNo:
            case MYMessageBox_Type_YesNoCancel:
              _result = MYMessageBox_Result_Yes; break;
          }

          _condition.signal();
          _lock.unlock();
        });

        // Only the plain OK box has no negative button.
        if (_type == MYMessageBox_Type_OKCancel ||
            _type == MYMessageBox_Type_YesNo ||
            _type == MYMessageBox_Type_YesNoCancel ||
            _type == MYMessageBox_Type_SkipYesNo) {
          String negativeText = ((_type == MYMessageBox_Type_OKCancel) ? "Cancel" : "No");

          builder.setNegativeButton(negativeText, (dialog, which) -> {
            _lock.lock();

            if (_type == MYMessageBox_Type_OKCancel) {
              _result = MYMessageBox_Result_Cancel;
            } else {
              _result = MYMessageBox_Result_No;
            }

            _condition.signal();
            _lock.unlock();
          });
        }

        if (_type == MYMessageBox_Type_YesNoCancel) {
          builder.setNeutralButton("Cancel", (dialog, which) -> {
            _lock.lock();
            _result = MYMessageBox_Result_Cancel;

            _condition.signal();
            _lock.unlock();
          });
        }

        // A later `set...Button` call on the builder replaces the earlier one of the same kind.
        // This gives SkipYesNo Yes, No and "Don't ask again", with the last returning Skip.
        if (_type == MYMessageBox_Type_SkipYesNo) {
          builder.setNeutralButton("Don't ask again", (dialog, which) -> {
            _lock.lock();
            _result = MYMessageBox_Result_Skip;

            _condition.signal();
            _lock.unlock();
          });

          builder.setNegativeButton("No", (dialog, which) -> {
            _lock.lock();
            _result = MYMessageBox_Result_No;

            _condition.signal();
            _lock.unlock();
          });

          builder.setPositiveButton("Yes", (dialog, which) -> {
            _lock.lock();
            _result = MYMessageBox_Result_Yes;

            _condition.signal();
            _lock.unlock();
          });
        }

        // With cancel disabled, Back or a tap outside cannot close the dialog without a button
        // result, so the waiting thread is always released by one of the handlers.
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();
        // The activity receives the same lock and condition the handlers signal on.
        _mainActivity.onShowMessageBox(dialog, _lock, _condition);
      }

      /**
       * Called on the waiting thread; the lock is held from before the post until `await()`
       * releases it, so the signal cannot come before the wait.
       */
      int runAndWait() {
        // Locked before the dialog is posted, so a button pressed before the await below waits
        // for it instead of signalling nobody.
        _lock.lock();
        _mainActivity.runOnUiThread(this);

        // Wait until the dialog is closed to return.
        try {
          _condition.await();
        } catch (InterruptedException e) {
          // do nothing
        } finally {
          _lock.unlock();
        }
        return _result;
      }
    }

    // Orientation is held during the wait and then set to `UNSPECIFIED`, not back to any earlier
    // request.
    Dispatcher dsp = new Dispatcher(caption, text, type, defaultButtonText);
    lockCurrentOrientation();
    int result = dsp.runAndWait();
    unlockInterfaceOrientation();

    return result;
  }

  public void dismissKeyboard() {
    _mainActivity.runOnUiThread(() -> _mainActivity.dismissKeyboard());
  }

    /**
     * Wi-Fi counts while still connecting, but Ethernet only once connected; any other active
     * network type, or none, gives false.
     */
    public boolean isWifiOrLanEnabled() {
		ConnectivityManager cm =
		    (ConnectivityManager) _mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (null != activeNetwork) {
	    	if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        	    return activeNetwork.isConnectedOrConnecting();
		    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
        	    return activeNetwork.isConnected();
		    }
		}

		return false;
	}

	/**
	 * True only when the active network is mobile, so with Wi-Fi active this returns false even if
	 * mobile data is on.
	 */
	public boolean isCellularEnabled() {
		ConnectivityManager cm =
		    (ConnectivityManager) _mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (null != activeNetwork) {
	    	if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        	    return activeNetwork.isConnected();
		    }
		}

		return false;
    }

  public String getDCIMDirectory() {
    return _storageHelper.getPrimaryExternalDCIMDir().getAbsolutePath();
  }

  public String getExternalStorageDirectory() {
    return _storageHelper.getPrimaryExternalAppFilesDir().getAbsolutePath();
  }

  public boolean isExternalStorageAvailable() {
    return _storageHelper.isPrimaryExternalStorageAvailable();
  }

  /**
   * Registering a null receiver returns the sticky battery intent without subscribing. Only AC
   * power counts: USB or wireless charging and a missing extra (-1) all give false.
   */
  public boolean getPowerStatus() {
    Intent batteryStatus =
        _mainActivity.getApplicationContext()
            .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    return plugged == BatteryManager.BATTERY_PLUGGED_AC;
  }

  public boolean isMicrosoftDuo() {
    return DualScreenHelper.isDuo(_mainActivity);
  }

  /**
   * Returns the default pictures directory on primary external storage.
   */
  public String getDevicePicturesDirectory() {
    return _storageHelper.getPrimaryExternalPicturesDir().getAbsolutePath();
  }

  /**
   * `FLAG_KEEP_SCREEN_ON` lasts until `restoreSleep` clears it or the window goes away.
   */
  public void preventSleep() {
        _mainActivity.runOnUiThread(() -> {
            Window window = _mainActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    public void restoreSleep() {
        _mainActivity.runOnUiThread(() -> {
            Window window = _mainActivity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

  /**
   * `SCREEN_ORIENTATION_LOCKED` keeps whatever orientation the screen has when the request is
   * applied on the main thread.
   */
  public void lockCurrentOrientation() {
    _mainActivity.runOnUiThread(() -> {
      _mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    });
  }

  /**
   * Forces portrait, unlike `lockCurrentOrientation`.
   */
  public void lockInterfaceOrientation() {
    _mainActivity.runOnUiThread(() -> {
      _mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    });
  }

  /**
   * Hands the choice back to the system, whichever lock was used before.
   */
  public void unlockInterfaceOrientation() {
    _mainActivity.runOnUiThread(() -> {
      _mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    });
  }

  /**
   * Asks the scanner to index the paths, with no MIME types or completion callback, so the caller
   * is not told when scanning ends.
   */
  public void platformRunMediaScanner(String[] files) {
    MediaScannerConnection.scanFile(_mainActivity, files, null, null);
  }

  /**
   * A cookie header such as "a=1; b=2" is split on ';', and each name is set to an empty value
   * ("a=", "b="). The extra `cookieName` is only cleared when the domain has at least one cookie,
   * because of the early return.
   */
  public void clearCookiesForDomain(String domain, String cookieName) {
    _mainActivity.runOnUiThread(() -> {
      CookieSyncManager.createInstance(_mainActivity);
      CookieManager cookieManager = CookieManager.getInstance();
      String cookies = cookieManager.getCookie(domain);
      if (cookies == null) {
        return;   // There's nothing to delete.
      }

      String[] cookieValues = cookies.split(";");
      for (String cookieValue : cookieValues) {
        String name = cookieValue.split("=")[0].trim();
        Log.e(MYLIO, "Deleting cookie domain:" + domain + ", name:" + name);
        cookieManager.setCookie(domain, name + "=");
      }

      if (cookieName != null) {
        cookieManager.setCookie(domain, cookieName + "=");
      }

      CookieSyncManager.getInstance().sync();
    });
  }

  /**
   * Blocks the caller until `unpackAsset` finishes on the main thread, so it must be called off
   * the main thread. There, `run()` would execute inline and signal before the await, which would
   * then wait with no signal to come.
   */
  public void unpackFiles(String dirName) {
    class Dispatcher implements Runnable {
      private final String _dirName;

      private final Lock _lock;
      private final Condition _condition;

      public Dispatcher(String dirName) {
        _dirName = dirName;
        _lock = new ReentrantLock();
        _condition = _lock.newCondition();
      }

      @Override
      public void run() {
        _mainActivity.unpackAsset(_dirName);
        _lock.lock();
        _condition.signal();
        _lock.unlock();
      }

      void runAndWait() {
        // Locked before the unpacking is posted, so an unpacking that ends before the await below
        // waits for it instead of signalling nobody.
        _lock.lock();
        _mainActivity.runOnUiThread(this);

        // Wait until we can proceed before returning to native.
        try {
          _condition.await();
        } catch (InterruptedException e) {
          // do nothing
        } finally {
          _lock.unlock();
        }
      }
    }

    Dispatcher dsp = new Dispatcher(dirName);
    dsp.runAndWait();
  }

  /**
   * One path per directory, in the same order; a null directory leaves null at its index, and a
   * null list gives null. The `type` argument is not passed on.
   */
  public String[] getExternalFilesDirs(String type) {
    List<File> externalFilesDirs = _storageHelper.getExternalAppFilesDirs();
    if (externalFilesDirs == null) {
      return null;
    }

    // Convert each File object to its absolute path.
    String[] paths = new String[externalFilesDirs.size()];
    for (int i = 0; i < externalFilesDirs.size(); ++i) {
      File file = externalFilesDirs.get(i);
      if (file != null) {
        paths[i] = file.getAbsolutePath();
      }
    }

    return paths;
  }

  /**
   * The cutoff is now minus `maxAgeMs`: 86400000 returns media added more than 24 hours ago. An
   * empty result gives an empty array.
   */
  public String[] findMediaOlderThanMs(long maxAgeMs) {
    Calendar today = Calendar.getInstance();
    Calendar cutoff = Calendar.getInstance();
    cutoff.setTimeInMillis(today.getTimeInMillis() - maxAgeMs);
    MediaStoreQueryBuilder qb = new MediaStoreQueryBuilder();
    qb.addedBefore(cutoff);
    MediaStoreQuery query = qb.build();
    Set<String> results = _mediaStoreHelper.findMedia(query);

    return results.toArray(new String[results.size()]);
  }

    /**
     * Only library entries whose tree URI resolves to a directory are queried. The method returns
     * null when none resolve, and an empty array when some resolve but hold no media.
     */
    public String[] getAllMedia() {
      List<File> dirs = new ArrayList<>();
      for (MediaLibraryDirectory mediaLibDir : _mediaLibraryRepository.getAll()) {
        Uri dirUri = Uri.parse(mediaLibDir.getUri());
        File dir = _uriPermissionsHelper.findDirFromExternalStorageTreeUri(dirUri);
        if (dir != null) {
          dirs.add(dir);
        }
      }

      if (!dirs.isEmpty()) {
        MediaStoreQueryBuilder qb = new MediaStoreQueryBuilder();
        for (File dir : dirs) {
          qb.includeDirectory(dir.getPath());
        }
        MediaStoreQuery query = qb.build();
        Set<String> results = _mediaStoreHelper.findMedia(query);

        return results.toArray(new String[results.size()]);
      }

      return null;
    }

  /**
   * Attempts to delete a media item from internal or primary external storage, and otherwise from
   * secondary external storage where write permission has been granted.
   *
   * @param mediaStoreUri The Uri of the media we want to delete.
   * @return true if the file was successfully deleted.
   */
  public boolean deleteMedia(String mediaStoreUri) {
    // Upon a successful delete, we must delete the file using MediaStoreHelper so that we also
    // clean up the MediaStore entry.
    Uri mediaUri = Uri.parse(mediaStoreUri);
    // The file path comes from the URI's "path" query parameter, not from its path segments.
    String pathParam = mediaUri.getQueryParameter("path");
    File file = new File(pathParam);

    // A direct delete is only tried for internal and primary external locations. If it fails, the
    // method falls through to the granted-permission route below instead of returning.
    StorageHelper.Location location = _storageHelper.getLocation(file);
    if (location == StorageHelper.Location.kInternal || location == StorageHelper.Location.kPrimaryExternal) {
      // Files on primary external storage should be deletable without any user interaction.
      DocumentFile docFile = DocumentFile.fromFile(file);
      if (docFile.delete()) {
        Log.i(kTag, String.format(
            "Success deleting %s from internal or primary external storage.", mediaStoreUri));
        _mediaStoreHelper.deleteMedia(mediaUri);
        return true;
      } else {
        Log.e(kTag, String.format(
            "Found generic document file %s but failed to delete.", docFile.getUri().toString()));
      }
    }

    // Fall back to a document file we have been granted write permission for. This returns null
    // if no such document file is found.
    DocumentFile docFile =
        _uriPermissionsHelper.findDocumentFileWithWritePermission(file);
    if (docFile != null) {
      if (docFile.delete()) {
        Log.i(kTag, String.format(
            "Success deleting %s from secondary external storage.", mediaStoreUri));
        _mediaStoreHelper.deleteMedia(mediaUri);
        return true;
      } else {
        Log.e(kTag, String.format(
            "Found non-generic document file %s but failed to delete. Permissions may have expired " +
                "or been revoked and may need to granted again.",
            docFile.getUri().toString()));
      }
    }

    Log.e(kTag, String.format("Failure deleting %s.", mediaStoreUri));
    return false;
  }

  /**
   * Parses the string and returns whatever bitmap `MediaStoreHelper` produces for it.
   */
  public Bitmap getThumbnail(String mediaStoreUri) {
    Uri uri = Uri.parse(mediaStoreUri);
    return _mediaStoreHelper.getThumbnail(uri);
  }

  /**
   * Reports the current grant without asking; `requestReadCalendarPermission` asks.
   */
  public boolean hasCalendarAccess() {
    int res = ContextCompat.checkSelfPermission(_mainActivity,
        Manifest.permission.READ_CALENDAR);
    return res == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Checks only `READ_EXTERNAL_STORAGE`, not the check done by `hasExternalStoragePermission`.
   */
  public boolean hasPhotoAccess() {
    int res = ContextCompat.checkSelfPermission(_mainActivity,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    return res == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Builds a new `PdfDocument` for the path on each call.
   */
  public PdfDocument loadPdfDocument(String filePath) {
    return new PdfDocument(filePath);
  }

  public void launchSettings() {
    _mainActivity.runOnUiThread(() -> {
      Intent settingsIntent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:com.dallemex.mylio"));
      _mainActivity.startActivity(settingsIntent);
    });
  }

  public void launchUriPermissionsManager() {
    _mainActivity.runOnUiThread(() -> {
      Intent intent = new Intent(_mainActivity, UriPermissionsManagerActivity.class);
      _mainActivity.startActivity(intent);
    });
  }

  public void launchMediaLibraryImportManager() {
    _mainActivity.runOnUiThread(() -> {
      Intent intent = new Intent(_mainActivity, MediaLibraryManagerActivity.class);
      _mainActivity.startActivity(intent);
    });
  }

  /**
   * The repository is read on the main thread while this thread waits on the latch with no time
   * limit. If interrupted, it returns true, the starting value. On the main thread the runnable
   * runs inline, so the latch is already at zero.
   */
  public boolean isMediaLibraryImportEnabled() {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicBoolean enabled = new AtomicBoolean(true);
    _mainActivity.runOnUiThread(() -> {
      enabled.set(_mediaLibraryRepository.isImportEnabled());
      latch.countDown();
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      Log.e(kTag, "InterruptedException thrown while attempting to get isImportEnabled.");
    }

    return enabled.get();
  }

  public void enableMediaLibraryImport() {
    _mainActivity.runOnUiThread(() -> _mediaLibraryRepository.setImportEnabled(true));
  }

  public void disableMediaLibraryImport() {
    _mainActivity.runOnUiThread(() -> _mediaLibraryRepository.setImportEnabled(false));
  }

  public void launchStorageManager() {
    _mainActivity.runOnUiThread(() -> _mainActivity.launchStorageManager());
  }

  /**
   * Enters or leaves immersive full-screen mode.
   *
   * @param enabled True to hide the status and nav bars, false to show them.
   */
  public void setFullScreenMode(boolean enabled) {
    // Plain `IMMERSIVE` (not sticky): a swipe brings the bars back and they stay until this is
    // called again.
    if (enabled) {
      _mainActivity.runOnUiThread(() -> {
        View decorView = _mainActivity.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
      });
    } else {
      _mainActivity.runOnUiThread(() -> {
        View decorView = _mainActivity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      });
    }
  }

  /**
   * Setting `SYSTEM_UI_FLAG_VISIBLE` clears every other visibility flag, including those set by
   * `setFullScreenMode`.
   */
  public void showSystemStatusBar(boolean enabled) {
    if (enabled) {
      // Display both the nav bar and status bar.
      _mainActivity.runOnUiThread(() -> {
        View decorView = _mainActivity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      });
    } else {
      // Hide the status bar, but keep the nav bar if it is visible.
      _mainActivity.runOnUiThread(() -> {
        View decorView = _mainActivity.getWindow().getDecorView();
        // Only `FULLSCREEN` is set, which also clears any hide-navigation flag set earlier.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
      });
    }
  }

  /**
   * The toast shows at once, and after 1000 ms a new `MainActivity` is started with `CLEAR_TOP`
   * and `NEW_TASK` and the given activity is finished. `new Handler()` binds to the calling
   * thread's looper, so the calling thread must have one.
   */
  public static void restartMylio(final Activity activity) {
    Toast.makeText(activity, App.get(activity).getStrings().getString(AppStringId.MylioRestartMsg),
                   Toast.LENGTH_LONG).show();
    new Handler().postDelayed(() -> {
      Intent restartIntent = new Intent(activity, MainActivity.class);
      restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(restartIntent);
      activity.finish();
    }, 1000);
  }

  /**
   * Returns false without asking when write permission is missing. With permission, the image is
   * inserted using the file name as both title and description, and only a missing file gives
   * false.
   */
  public boolean addFileToMediaStore(String filePath) {
    int res = ContextCompat.checkSelfPermission(_mainActivity,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (res == PackageManager.PERMISSION_GRANTED) {
      File file = new File(filePath);
      try {
        MediaStore.Images.Media.insertImage(_mainActivity.getContentResolver(),
                                            file.getAbsolutePath(),
                                            file.getName(), file.getName());
      } catch (FileNotFoundException e) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * The Wi-Fi address as the int from `WifiInfo`; 0 when the Wi-Fi manager is unavailable or no
   * address is assigned.
   */
  public int getIpAddress() {
    WifiManager wm = (WifiManager) _mainActivity.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
    int ipAddress = 0;
    if (wm != null) {
      ipAddress = wm.getConnectionInfo().getIpAddress();
    }
    return ipAddress;
  }

  /**
   * Returns the IPv4 and IPv6 addresses of all network interfaces that are up, not loopback and
   * not virtual.
   */
  public OsNetwork[] getOsNetworks() {
    ArrayList<OsNetwork> osNetworks = new ArrayList<>();
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        if (intf.isUp() &&
            !intf.isLoopback() &&
            !intf.isVirtual()) {
          List<InterfaceAddress> addrs = intf.getInterfaceAddresses();

          for (InterfaceAddress addr : addrs) {
            OsNetwork osNetwork = new OsNetwork();

            InetAddress iaddr = addr.getAddress();
            if (iaddr instanceof Inet4Address ||
                iaddr instanceof Inet6Address) {
              osNetwork.address = iaddr.getAddress();
              osNetwork.ipVersion = osNetwork.address.length == 4 ? 4 : 6;
              osNetwork.interfaceIndex = intf.getIndex();
              osNetwork.prefixLength = addr.getNetworkPrefixLength();
              osNetwork.supportsMulticast = intf.supportsMulticast() ? 1 : 0;

              osNetworks.add(osNetwork);
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e(kTag, "getOsNetworks() - Exception thrown");
    }

    return osNetworks.toArray(new OsNetwork[osNetworks.size()]);
  }

  /**
   * Creates and acquires a new lock on each call and returns 0 in every case; `disableMulticast`
   * releases whichever lock the field holds.
   */
  public int enableMulticast() {
    WifiManager wm = (WifiManager) _mainActivity.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
    if (wm != null) {
      multicastLock_ = wm.createMulticastLock("network");
      multicastLock_.acquire();
    }
    return 0;
  }

  public int disableMulticast() {
    multicastLock_.release();
    return 0;
  }

  /**
   * The storage manager is reset before resources are unpacked again, so the unpacking uses the
   * reset locations.
   */
  public void resetStorageLocations() {
    _storageManager.reset();
    _mainActivity.unpackResources();
  }

  public void causeJavaCrash() {
    // Always posted to the main thread's queue, even when called from the main thread.
    mMainHandler.post(() -> {
      // Thrown on the main thread with nothing to catch it, so the process goes down through the
      // default uncaught-exception handler.
      throw new RuntimeException("Test Crash");
    });
  }

  /**
   * A probe: it builds a detector with the same settings as `runFaceDetection`, reads whether its
   * dependencies are available, and releases it straight away.
   */
  public boolean initializeFaceDetector() {
    Context context = _mainActivity.getApplicationContext();

    FaceDetector detector =
        new FaceDetector
            .Builder(context)
            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
            .setMode(FaceDetector.ACCURATE_MODE)
            .setTrackingEnabled(false)
            .build();

    // NOTE: You must check the status code for the detector before invoking any methods.
    boolean operational = detector.isOperational();

    detector.release();

    return operational;
  }

  /**
   * `textureData` must hold `width * height * 4` bytes in ARGB_8888 order, or
   * `copyPixelsFromBuffer` throws. When the recognizer is not operational, this only logs and
   * detection still runs.
   */
  public char[] runOCR(byte[] textureData, int width, int height, int isUICall) {
    Context context = _mainActivity.getApplicationContext();

    TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();

    // NOTE: You must check the status code for the detector before invoking any methods.
    boolean operational = textRecognizer.isOperational();
    if (!operational) {
      Log.i(kTag, "Detector dependencies are not yet available.");

      // Check for low storage.  If there is low storage, the native library will not
      // be downloaded, so detection will not become operational.
      IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
      // `ACTION_DEVICE_STORAGE_LOW` is sticky, so a non-null result from registering a null
      // receiver means the device is currently low on storage.
      boolean hasLowStorage = _mainActivity.registerReceiver(null, lowStorageFilter) != null;

      if (hasLowStorage) {
        Log.i(kTag, "Device has low storage");
      }
    }

    // Load the image into a Frame
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(textureData));

    Frame frame = new Frame.Builder()
        .setBitmap(bitmap)
        .build();

    // Detect the text.
    SparseArray<TextBlock> textBlocks = textRecognizer.detect(frame);

    String blocks = new String();
    for (int index = 0; index < textBlocks.size(); index++) {
      //Extract the recognized text
      TextBlock tBlock = textBlocks.valueAt(index);
      if (tBlock != null && tBlock.getValue() != null) {
        // Each block is preceded by a space, so blocks "AB" and "CD" give " AB CD", and no text
        // gives an empty array.
        blocks = blocks + " " + tBlock.getValue();
      }
    }
    textRecognizer.release();

    char[] textArr = new char[blocks.length()];
    for (int i = 0; i < blocks.length(); i++) {
      textArr[i] = blocks.charAt(i);
    }

    return textArr;
  }

  /**
   * Returns 32 floats per face, in `FaceLocationIndex` order, and an empty array when the detector
   * is not operational or finds no faces. The `textureData` size rule is the same as in `runOCR`.
   */
  public float[] runFaceDetection(byte[] textureData, int width, int height, int isUICall) {

    FaceDetector detector = new FaceDetector.Builder(_mainActivity.getApplicationContext())
        .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
        .setMode(FaceDetector.ACCURATE_MODE)
        .setTrackingEnabled(false)
        .build();

    float[] faceLocations;

    if (detector.isOperational()) {
      // Load the image into a Frame
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(textureData));
      Frame frame = new Frame.Builder().setBitmap(bitmap).build();

      SparseArray<Face> faces = detector.detect(frame);
      final int numFaces = faces.size();

      // The second face starts at index 32 and the third at 64.
      faceLocations = new float[numFaces * FaceLocationIndex.NUMBER_OF_LOCATIONS.ordinal()];
      // Filling is only needed when the array has room; with no faces, it has length 0.
      if (numFaces > 0) {
        // In case we end up not having a location value for all detector types, we'll use some
        // default value.
        Arrays.fill(faceLocations, INVALID_LOCATION);
      }

      for (int i = 0; i < numFaces; ++i) {
        int index = i * FaceLocationIndex.NUMBER_OF_LOCATIONS.ordinal();

        Face face = faces.valueAt(i);
        PointF topLeftCorner = face.getPosition();
        float left = topLeftCorner.x;
        float top = topLeftCorner.y;
        // Corners come from the top-left position plus width and height: position (10, 20) with
        // width 100 and height 50 gives (10, 20), (110, 20), (110, 70) and (10, 70).
        float right = left + face.getWidth();
        float bottom = top + face.getHeight();
        faceLocations[index + FaceLocationIndex.TOP_LEFT_X.ordinal()] = left;
        faceLocations[index + FaceLocationIndex.TOP_LEFT_Y.ordinal()] = top;
        faceLocations[index + FaceLocationIndex.TOP_RIGHT_X.ordinal()] = right;
        faceLocations[index + FaceLocationIndex.TOP_RIGHT_Y.ordinal()] = top;
        faceLocations[index + FaceLocationIndex.BOTTOM_RIGHT_X.ordinal()] = right;
        faceLocations[index + FaceLocationIndex.BOTTOM_RIGHT_Y.ordinal()] = bottom;
        faceLocations[index + FaceLocationIndex.BOTTOM_LEFT_X.ordinal()] = left;
        faceLocations[index + FaceLocationIndex.BOTTOM_LEFT_Y.ordinal()] = bottom;

        // Each landmark's X index is followed by its Y index in FaceLocationIndex.
        int landmarksIndex;
        int numLandmarks = face.getLandmarks().size();
        for (int lIndex = 0; lIndex < numLandmarks; ++lIndex) {
          Landmark landmark = face.getLandmarks().get(lIndex);
          int landmarkType = landmark.getType();
          if (landmarkType == Landmark.BOTTOM_MOUTH) {
            landmarksIndex = FaceLocationIndex.BOTTOM_MOUTH_X.ordinal();
          } else if (landmarkType == Landmark.LEFT_CHEEK) {
            landmarksIndex = FaceLocationIndex.LEFT_CHEEK_X.ordinal();
          } else if (landmarkType == Landmark.LEFT_EAR) {
            landmarksIndex = FaceLocationIndex.LEFT_EAR_X.ordinal();
          } else if (landmarkType == Landmark.LEFT_EAR_TIP) {
            landmarksIndex = FaceLocationIndex.LEFT_EAR_TIP_X.ordinal();
          } else if (landmarkType == Landmark.LEFT_EYE) {
            landmarksIndex = FaceLocationIndex.LEFT_EYE_X.ordinal();
          } else if (landmarkType == Landmark.LEFT_MOUTH) {
            landmarksIndex = FaceLocationIndex.LEFT_MOUTH_X.ordinal();
          } else if (landmarkType == Landmark.NOSE_BASE) {
            landmarksIndex = FaceLocationIndex.NOSE_BASE_X.ordinal();
          } else if (landmarkType == Landmark.RIGHT_CHEEK) {
            landmarksIndex = FaceLocationIndex.RIGHT_CHEEK_X.ordinal();
          } else if (landmarkType == Landmark.RIGHT_EAR) {
            landmarksIndex = FaceLocationIndex.RIGHT_EAR_X.ordinal();
          } else if (landmarkType == Landmark.RIGHT_EAR_TIP) {
            landmarksIndex = FaceLocationIndex.RIGHT_EAR_TIP_X.ordinal();
          } else if (landmarkType == Landmark.RIGHT_EYE) {
            landmarksIndex = FaceLocationIndex.RIGHT_EYE_X.ordinal();
          } else if (landmarkType == Landmark.RIGHT_MOUTH) {
            landmarksIndex = FaceLocationIndex.RIGHT_MOUTH_X.ordinal();
          } else {
            // All landmark types not specifically handled fall here.
            landmarksIndex = -1;
          }

          // Unmatched landmark types are skipped, so their slots keep -1.
          if (landmarksIndex != -1) {
            PointF position = landmark.getPosition();
            faceLocations[index + landmarksIndex] = position.x;
            faceLocations[index + landmarksIndex + 1] = position.y;
          }
        }
      }

      // The bitmap exists only in the operational branch, so it is recycled there.
      bitmap.recycle();
    } else {
      Log.e(ANDROID_FACE_DETECTOR, "Face Detector is NOT operational!");
      faceLocations = new float[0];
    }

    // The detector is released on both paths before returning.
    detector.release();
    return faceLocations;
  }

  /**
   * `ConnectorHelper.getInstance` is given the activity and the permissions helper on every call.
   */
  public ConnectorHelper getConnectorHelper() {
    return ConnectorHelper.getInstance(_mainActivity, _permissionsHelper);
  }

  public void requestReadCalendarPermission() {
    _mainActivity.runOnUiThread(() -> _mainActivity.requestReadCalendarPermission());
  }

  public void requestExternalStoragePermission() {
    _mainActivity.runOnUiThread(() -> _mainActivity.requestExternalStoragePermission());
  }

  public boolean hasExternalStoragePermission() {
    return _permissionsHelper.hasExternalStoragePermission();
  }

  public String getMachineUniqueIdentifier() {
    // The value comes from `Settings.Secure.ANDROID_ID` through the activity's content resolver.
    return Settings.Secure.getString(_mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public void onFatalOpenGLError() {
    _mainActivity.runOnUiThread(() -> _mainActivity.onFatalOpenGLError());
  }

}
