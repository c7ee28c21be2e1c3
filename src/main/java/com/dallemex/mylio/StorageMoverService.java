/*
 * Moves a set of files from a source directory to a target directory as a started service. The
 * static request methods send intents, onStartCommand routes them, and handleMove puts the service
 * in the foreground before move() submits one task to a single-thread executor. That task clears
 * the target paths, sums sizes, checks free space, copies, repoints the catalog path and files
 * directory, and then deletes the source entries. The phase, source and target are shared in
 * mStorageMoverServiceInfo under one lock and saved to SharedPreferences on every status change
 * and in onDestroy. Each change is sent as a local broadcast to StatusReceiver and, once in the
 * foreground, to the notification.
 */
package com.dallemex.mylio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A started, never bound service that runs at most one move per instance, since mMoveResult is set
 * once and never cleared.
 */
public class StorageMoverService extends Service {
  private static final String kTag = "StorageMoverService";
  private static final String kPrefsFilename = "storage_mover_service";
  private static final String kPrefsKeySource = "source";
  private static final String kPrefsKeySourceBlockSize = "source_block_size";
  private static final String kPrefsKeySourceSize = "source_size";
  private static final String kPrefsKeySourceSizeOnDisk = "source_size_on_disk";
  private static final String kPrefsKeyTarget = "target";
  private static final String kPrefsKeyTargetBlockSize = "target_block_size";
  private static final String kPrefsKeyTargetSize = "target_size";
  private static final String kPrefsKeyTargetSizeOnDisk = "target_size_on_disk";
  private static final String kPrefsKeyStatus = "status";
  private static final String kActionMove = "com.dallemex.mylio.action.move";
  private static final String kActionStatus = "com.dallemex.mylio.action.status";
  private static final String kActionCancel = "com.dallemex.mylio.action.cancel";
  private static final String kExtraSource = "com.dallemex.mylio.extra.source";
  private static final String kExtraTarget = "com.dallemex.mylio.extra.target";
  private static final String kExtraStorageMoverServiceInfo = "com.dallemex.mylio.extra.storage_mover_service_info";
  private static final String kDefaultCatalogName = "Mylo.mylodb";
  private static final String kLastCatalogPathKey = "lastCatalogPath";
  /**
   * Stored as the size when nothing was persisted, so a size of -1 means unknown rather than
   * empty.
   */
  private static final int kInvalidSize = -1;
  private static final int kNotificationId = 1;

  /**
   * Both Files travel as Serializable extras, and a request that arrives while this instance
   * already has a move submitted is dropped in handleMove.
   */
  public static void requestMove(Context context, File source, File target) {
    Intent intent = new Intent(context, StorageMoverService.class);
    intent.setAction(kActionMove);
    intent.putExtra(kExtraSource, source);
    intent.putExtra(kExtraTarget, target);
    context.startService(intent);
  }

  /**
   * If this instance has no move submitted, the service broadcasts the last persisted info and
   * stops itself.
   */
  public static void requestStatus(Context context) {
    Intent intent = new Intent(context, StorageMoverService.class);
    intent.setAction(kActionStatus);
    context.startService(intent);
  }

  /**
   * Cancelling only sets a flag and stops the service; onDestroy's shutdownNow interrupts the
   * worker, which then reports kCanceled on its next failing step.
   */
  public static void requestCancel(Context context) {
    Intent intent = new Intent(context, StorageMoverService.class);
    intent.setAction(kActionCancel);
    context.startService(intent);
  }

  /**
   * The caller must keep the returned receiver and pass it to unregisterReceiver, as it is the
   * only handle to the registration.
   */
  public static StatusReceiver registerReceiver(Context context, StatusReceiver.Callback callback) {
    StatusReceiver statusReceiver = new StatusReceiver(callback);
    IntentFilter intentFilter = new IntentFilter(kActionStatus);
    LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
    return statusReceiver;
  }

  public static void unregisterReceiver(Context context, StatusReceiver statusReceiver) {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
  }

  /**
   * Returning null refuses binding, so clients reach the service only through the request methods
   * and status broadcasts.
   */
  @Nullable @Override public IBinder onBind(Intent intent) {
    return null;
  }

  private ExecutorService mExecutor;
  /**
   * Non-null once a move has been submitted; handleMove and handleStatus use it to tell whether
   * this instance owns a running or finished move.
   */
  private Future<Boolean> mMoveResult;
  private NotificationManager mNotificationManager;
  private NotificationChannel mNotificationChannel;
  private String mNotificationChannelId;
  private String mNotificationChannelName;
  private String mNotificationChannelDescription;
  private Notification.Builder mNotificationBuilder;
  /**
   * Read by the worker after a failing step to choose kCanceled over the specific failure status.
   */
  private AtomicBoolean mCanceled;
  /**
   * Guards every notification update in broadcastStatus, because the notification builder and
   * manager are only created in handleMove.
   */
  private AtomicBoolean mInForeground;
  /**
   * Must be reentrant: updateAndBroadcastStatus holds it while calling persistStorageMoverInfo and
   * broadcastStatus, which both lock it again.
   */
  private Lock mStorageMoverServiceInfoLock;
  private StorageMoverServiceInfo mStorageMoverServiceInfo;
  private SharedPreferences mPrefs;

  @Override public void onCreate() {
    Log.i(kTag, "Service started.");

    mExecutor = Executors.newSingleThreadExecutor();
    mMoveResult = null;
    mCanceled = new AtomicBoolean(false);
    mInForeground = new AtomicBoolean(false);

    mPrefs = getSharedPreferences(kPrefsFilename, Context.MODE_PRIVATE);

    mNotificationChannelId = getString(R.string.storage_mover_notification_channel_id);
    mNotificationChannelName = getString(R.string.storage_mover_notification_channel_name);
    mNotificationChannelDescription = getString(R.string.storage_mover_notification_channel_description);

    // Status is stored by ordinal, so a stored value is only meaningful while the enum keeps its
    // order, and an out-of-range value would throw here.
    switch (Status.values()[mPrefs.getInt(kPrefsKeyStatus, Status.kStopped.ordinal())]) {
      case kPreparing:
      case kCalculating:
      case kCopying:
      // The user killed the app or the device powered down during a time when the service could be
      // running.
      // However, in this case the service is clearly not running ;-).
      // Alternatively, we could start the app in a reasonable state (e.g., use the source if the
      // move was in the prepare, calculate, or copy phases, and use the target if the move was in
      // the cleanup phase) or at least give the user some indication that the previous move was in
      // an unknown state.  This implementation selects the latter option for now.
      {
        // apply() updates the in-memory preferences at once, so initStorageMoverInfo below already
        // reads the rewritten status.
        mPrefs.edit()
          .putInt(kPrefsKeyStatus, Status.kFailure.ordinal())
          .apply();
        break;
      }

      // Cleanup starts only after the copy and the catalog path update, so an interrupted cleanup
      // is counted as a completed move.
      case kCleaning: {
        // The user killed the app or the device powered down during the cleanup phase.
        // If we were in the cleanup phase, we must have recovered the catalog to a suitable filesystem location OR
        // we didn't have a catalog to recover.
        // In either case, we describe the move process as having completed successfully.
        mPrefs.edit()
          .putInt(kPrefsKeyStatus, Status.kSuccess.ordinal())
          .apply();
        break;
      }

      // else reasonable app start state.
    }

    // Runs after the status rewrite above, so the restored info reflects kFailure or kSuccess
    // rather than a stale in-progress phase.
    initStorageMoverInfo();
  }

  private void initStorageMoverInfo() {
    mStorageMoverServiceInfoLock = new ReentrantLock();

    Status status = Status.values()[mPrefs.getInt(kPrefsKeyStatus, Status.kStopped.ordinal())];
    // A missing path key yields a null File and missing sizes yield kInvalidSize, which is what
    // persistStorageMoverInfo leaves behind for a null file.
    StorageLocation sourceLocation = new StorageLocation(
      null == mPrefs.getString(kPrefsKeySource, null) ? null : new File(mPrefs.getString(kPrefsKeySource, null)),
      mPrefs.getLong(kPrefsKeySourceBlockSize, kInvalidSize),
      mPrefs.getLong(kPrefsKeySourceSize, kInvalidSize),
      mPrefs.getLong(kPrefsKeySourceSizeOnDisk, kInvalidSize));
    StorageLocation targetLocation = new StorageLocation(
      null == mPrefs.getString(kPrefsKeyTarget, null) ? null : new File(mPrefs.getString(kPrefsKeyTarget, null)),
      mPrefs.getLong(kPrefsKeyTargetBlockSize, kInvalidSize),
      mPrefs.getLong(kPrefsKeyTargetSize, kInvalidSize),
      mPrefs.getLong(kPrefsKeyTargetSizeOnDisk, kInvalidSize));

    mStorageMoverServiceInfo = new StorageMoverServiceInfo(status, sourceLocation, targetLocation);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(kTag, String.format("Received command: %s", intent));

    // A null intent or action is ignored, and returning START_NOT_STICKY tells the system not to
    // recreate the service after its process is killed.
    if (intent == null) {
      return START_NOT_STICKY;
    }

    final String action = intent.getAction();
    if (action == null) {
      return START_NOT_STICKY;
    }

    // An unknown action falls out of the switch without stopping the service.
    switch (action) {
      case kActionMove:
        handleMove(intent.getExtras());
        break;

      case kActionStatus:
        handleStatus();
        break;

      case kActionCancel:
        handleCancel();
        break;
    }

    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    Log.i(kTag, "Service stopping...");

    // shutdownNow interrupts the move task, and the wait of up to 30 seconds gives it time to
    // record its final status before the persist below.
    mExecutor.shutdownNow();
    try {
      if (mExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
        Log.i(kTag, "Executor shutdown success.");
      } else {
        Log.i(kTag, "Executor shutdown timeout.");
      }
    } catch (InterruptedException ie) {
      // Ignore
    }

    // Saves the final info even if the executor timed out, so the stored state may be one the
    // worker later overwrites.
    persistStorageMoverInfo();

    Log.i(kTag, "Service stopped.");
  }

  /**
   * Writes every field in one editor under the lock; a null path is written with putString(null),
   * which the preferences API treats as removing the key.
   */
  private void persistStorageMoverInfo() {
    try {
      mStorageMoverServiceInfoLock.lock();

      StorageLocation sourceLocation = mStorageMoverServiceInfo.getSourceLocation();
      StorageLocation targetLocation = mStorageMoverServiceInfo.getTargetLocation();

      mPrefs.edit()
        .putInt(kPrefsKeyStatus, mStorageMoverServiceInfo.getStatus().ordinal())
        .putString(kPrefsKeySource, null == sourceLocation.getFile() ? null : sourceLocation.getFile().getPath())
        .putLong(kPrefsKeySourceBlockSize, sourceLocation.getBlockSize())
        .putLong(kPrefsKeySourceSize, sourceLocation.getSize())
        .putLong(kPrefsKeySourceSizeOnDisk, sourceLocation.getSizeOnDisk())
        .putString(kPrefsKeyTarget, null == targetLocation.getFile() ? null : targetLocation.getFile().getPath())
        .putLong(kPrefsKeyTargetBlockSize, targetLocation.getBlockSize())
        .putLong(kPrefsKeyTargetSize, targetLocation.getSize())
        .putLong(kPrefsKeyTargetSizeOnDisk, targetLocation.getSizeOnDisk())
        .apply();
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }
  }

  /**
   * Guards, in order: a move already submitted returns silently, and missing extras or a missing
   * source or target fail the move and stop the service.
   */
  private void handleMove(Bundle extras) {
    if (null != mMoveResult) {
      return;
    }

    if (null == extras) {
      updateAndBroadcastStatus(Status.kFailure);
      stopSelf();
      return;
    }

    final File source = (File) extras.getSerializable(kExtraSource);
    final File target = (File) extras.getSerializable(kExtraTarget);
    if (null == source || null == target) {
      updateAndBroadcastStatus(Status.kFailure);
      stopSelf();
      return;
    }

    // Create notification and startForeground()
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O, and there the builder must name a channel
    // that has already been created.
    if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
      setupNotificationChannel();
    }
    Intent statusActivityIntent = new Intent(this, StorageMoverStatusActivity.class);
    statusActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent statusActivityPendingIntent = PendingIntent.getActivity(this, 0, statusActivityIntent, 0);
    if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
      mNotificationBuilder = new Notification.Builder(this, mNotificationChannelId);
    } else {
      mNotificationBuilder = new Notification.Builder(this);
    }
    final App app = App.get(this);
    // The foreground notification is posted before mInForeground is set, so broadcastStatus never
    // updates a notification that has not been shown.
    startForeground(
      kNotificationId,
      mNotificationBuilder
        .setContentTitle(app.getStrings().getString(AppStringId.StorageMover))
        .setContentIntent(statusActivityPendingIntent)
        .setSmallIcon(R.mipmap.ic_launcher)
        .build());
    mInForeground.set(true);

    // Only reached with both paths present; from here all status changes come from move() and its
    // worker task.
    move(source, target);
  }

  /**
   * Creates the low-importance channel that the foreground notification is posted to, using the
   * id, name and description loaded in onCreate.
   */
  @RequiresApi(Build.VERSION_CODES.O) private void setupNotificationChannel() {
    mNotificationChannel = new NotificationChannel(mNotificationChannelId, mNotificationChannelName, NotificationManager.IMPORTANCE_LOW);
    mNotificationChannel.setDescription(mNotificationChannelDescription);
    mNotificationManager.createNotificationChannel(mNotificationChannel);
  }

  /**
   * Both branches broadcast the current info, but only an instance with no move stops itself, so a
   * status query never ends a running move.
   */
  private void handleStatus() {
    if (mMoveResult != null) {
      broadcastStatus();
    } else {
      broadcastStatus();
      stopSelf();
    }
  }

  /**
   * Also works when no move is running: the flag is set, the service stops, and no worker exists
   * to read it.
   */
  private void handleCancel() {
    mCanceled.set(true);
    stopSelf();
  }

  /**
   * Records the paths, then submits the whole move as one task; each exit path in that task sets a
   * final status and calls stopSelf.
   */
  private void move(final File source, final File target) {
    final App app = App.get(this);
    final StorageHelper storageHelper = app.getStorageHelper();
    final StorageManager storageManager = app.getStorageManager();

    // Update source and target locations before any status goes out, so that every broadcast of
    // this move, the first one included, names both.
    try {
      mStorageMoverServiceInfoLock.lock();
      mStorageMoverServiceInfo.setSourceLocation(new StorageLocation(source));
      mStorageMoverServiceInfo.setTargetLocation(new StorageLocation(target));
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }

    try {
      mMoveResult = mExecutor.submit(() -> {
        // Broadcast status
        updateAndBroadcastStatus(Status.kPreparing);

        // This is the app's main preferences file, distinct from mPrefs, and it holds the catalog
        // path that the move may rewrite.
        SharedPreferences prefs = getSharedPreferences(PreferencesHelper.kMylioPrefsFilename, MODE_PRIVATE);

        // Get the catalog name
        String catalogName = getCatalogName(prefs);

        // Prepare source and determine source file list
        FileFilter fileFilter = getMoveFileFilter(catalogName, storageHelper.getLocation(source));
        // A null filter means the source lies in none of the three known storage locations.
        if (null == fileFilter) {
          Log.e(kTag, String.format("Error determining source location %s", source));
          updateAndBroadcastStatus(Status.kFailurePreparing);
          stopSelf();
          return false;
        }
        // listFiles returns null when the source is not a readable directory, and it lists only
        // top-level entries.
        File[] sourceFiles = source.listFiles(fileFilter);
        if (null == sourceFiles) {
          Log.e(kTag, String.format("Error listing source location %s", source));
          updateAndBroadcastStatus(Status.kFailurePreparing);
          stopSelf();
          return false;
        }
        // targetFiles[i] is the path in the target directory with the same name as sourceFiles[i];
        // the copy and cleanup loops rely on this index pairing.
        File[] targetFiles = new File[sourceFiles.length];
        boolean movingCatalog = false;
        for (int i = 0; i < sourceFiles.length; i++) {
          final String filename = sourceFiles[i].getName();
          // Set when any listed entry has the catalog's file name, which later triggers the
          // catalog check and the preference update.
          movingCatalog |= filename.equals(catalogName);
          targetFiles[i] = new File(target, filename);
        }

        // Deletes whatever already exists at each target path so the copy starts from an empty
        // slot; the first failure aborts the move.
        for (int i = 0; i < targetFiles.length; i++) {
          final File targetFile = targetFiles[i];
          if (!prepareTargetLocation(targetFile)) {
            Log.e(kTag, String.format("Error preparing %s", targetFile));
            if (mCanceled.get()) {
              updateAndBroadcastStatus(Status.kCanceled);
            } else {
              updateAndBroadcastStatus(Status.kFailurePreparing);
            }
            stopSelf();
            return false;
          }
        }

        // Calculate source files sizes on disk and source to target file sizes on disk
        updateAndBroadcastStatus(Status.kCalculating);
        // Block sizes of both filesystems let the size task estimate disk usage on each side,
        // since a file takes whole blocks.
        StatFs sourceStatFs = new StatFs(source.getPath());
        StatFs targetStatFs = new StatFs(target.getPath());
        final long sourceBlockSize = sourceStatFs.getBlockSizeLong();
        final long targetBlockSize = targetStatFs.getBlockSizeLong();
        setBlockSizes(sourceBlockSize, targetBlockSize);
        // Accumulates the size, source on-disk size and target on-disk size over all listed
        // entries, starting from zero.
        FileSizeInfo fileSizeInfo = new FileSizeInfo(0, 0, 0);
        for (File file : sourceFiles) {
          FileSizeInfo perFileSizeInfo = calculateFileSizeInfo(file, sourceBlockSize, targetBlockSize);
          if (null == perFileSizeInfo) {
            Log.e(kTag, String.format("Error calculating sizes of %s", file));
            if (mCanceled.get()) {
              updateAndBroadcastStatus(Status.kCanceled);
            } else {
              updateAndBroadcastStatus(Status.kFailureErrorCalculating);
            }
            stopSelf();
            return false;
          }
          fileSizeInfo.add(perFileSizeInfo);
        }
        // Publishes the totals and resets the target size to zero, so copy progress counts up from
        // nothing.
        setSizeInfo(fileSizeInfo);
        broadcastStatus();

        // Check storage availability
        if (target.getFreeSpace() * 0.8 < fileSizeInfo.getTargetSizeOnDisk()) {
          Log.e(kTag, String.format("Error insufficient storage at %s", target));
          if (mCanceled.get()) {
            updateAndBroadcastStatus(Status.kCanceled);
          } else {
            updateAndBroadcastStatus(Status.kFailureInsufficientStorage);
          }
          stopSelf();
          return false;
        }

        // Copy files
        updateAndBroadcastStatus(Status.kCopying);
        // Copies in list order and stops at the first failed entry.
        for (int i = 0; i < sourceFiles.length; i++) {
          File sourceFile = sourceFiles[i];
          File targetFile = targetFiles[i];
          if (!copySourceToTarget(sourceFile, targetFile)) {
            Log.e(kTag, String.format("Error copying %s to %s", sourceFiles[i], targetFiles[i]));
            // Clears the thread's interrupt status, which a cancel's shutdownNow may have set,
            // before the cleanup deletions below run.
            Thread.interrupted();
            // Deletes every target path, including those not yet reached; those were already
            // emptied in the prepare step.
            for (int j = 0; j < targetFiles.length; j++) {
              cleanup(targetFiles[j]);
            }
            if (mCanceled.get()) {
              updateAndBroadcastStatus(Status.kCanceled);
            } else {
              updateAndBroadcastStatus(Status.kFailureErrorCopying);
            }
            stopSelf();
            return false;
          }
        }

        // Update library location and verify catalog location changed as planned.
        if (movingCatalog) {
          final File targetCatalog = new File(target, catalogName);
          if (!targetCatalog.isFile() || !targetCatalog.exists()) {
            Log.e(kTag, String.format("Failed to find catalog at target location %s", targetCatalog));
            updateAndBroadcastStatus(Status.kFailure);
            stopSelf();
            return false;
          }
          // Commit synchronously so the new catalog path is persisted before the source is cleaned up.
          if (!prefs.edit().putString(kLastCatalogPathKey, targetCatalog.getPath()).commit()) {
            Log.e(kTag, String.format("Unable to update lastCatalogPath to target location %s", targetCatalog));
            updateAndBroadcastStatus(Status.kFailure);
            stopSelf();
            return false;
          }
        }

        // Called only after the copy and any catalog update succeed, and before any source file is
        // deleted.
        storageManager.setFilesDir(target);

        // Cleanup
        updateAndBroadcastStatus(Status.kCleaning);
        // Deletion results are ignored, so a source entry that fails to delete still ends in
        // kSuccess.
        for (File file : sourceFiles) {
          cleanup(file);
        }

        updateAndBroadcastStatus(Status.kSuccess);
        stopSelf();

        return true;
      });
    } catch (RejectedExecutionException exception) {
      updateAndBroadcastStatus(Status.kFailure);
      stopSelf();
    }
  }

  /**
   * Chooses the entries to move by source location; ".Fabric" and the app's internal asset names
   * are always skipped, while the catalog is kept only on external storage.
   */
  private FileFilter getMoveFileFilter(final String catalogName, StorageHelper.Location location) {
    FileFilter fileFilter;
    switch (location) {
      case kInternal:
        fileFilter = file -> {
          final String name = file.getName();
          if (name.equals(".Fabric")) {
            return false;
          }
          if (isInternalAssetPath(name)) {
            return false;
          }
          return !name.equals(catalogName);
        };
        break;

      case kPrimaryExternal: // fall-through to kSecondaryExternal
      case kSecondaryExternal:
        fileFilter = file -> {
          final String name = file.getName();
          if (name.equals(".Fabric")) {
            return false;
          }
          return !isInternalAssetPath(name);
        };
        break;

      default:
        fileFilter = null;
    }
    return fileFilter;
  }

  private boolean isInternalAssetPath(String name) {
    return App.kInternalAssetPaths.contains(name);
  }

  /**
   * Uses the file name of the last catalog path, so "/data/x/Lib.mylodb" gives "Lib.mylodb", and
   * falls back to kDefaultCatalogName when the path or its name is empty.
   */
  private String getCatalogName(SharedPreferences prefs) {
    String catalogName = kDefaultCatalogName;
    String lastCatalogPath = prefs.getString(kLastCatalogPathKey, "");
    if (!lastCatalogPath.isEmpty()) {
      String lastCatalogName = new File(lastCatalogPath).getName();
      if (!lastCatalogName.isEmpty()) {
        catalogName = lastCatalogName;
      }
    }
    return catalogName;
  }

  /**
   * Runs the delete task on the calling worker thread; an exception is logged and reported as
   * false, like a failed delete.
   */
  private boolean prepareTargetLocation(File file) {
    FileDeleteTask task = new FileDeleteTask(file);
    boolean result = false;
    try {
      result = task.call();
    } catch (Exception exception) {
      Log.e(kTag, String.format("Exception occurred during prepareTargetLocation(%s)", file));
    }
    return result;
  }

  /**
   * Returns null on any exception, which the caller treats as a failed calculation.
   */
  private FileSizeInfo calculateFileSizeInfo(File file, long sourceBlockSize, long targetBlockSize) {
    FileSizeInfoTask task = new FileSizeInfoTask(file, sourceBlockSize, targetBlockSize);
    FileSizeInfo result = null;
    try {
      result = task.call();
    } catch (Exception exception) {
      Log.e(kTag, String.format("Exception occurred during calculateFileSizeOnDisk(%s, %d, %d)", file, sourceBlockSize, targetBlockSize));
    }
    return result;
  }

  /**
   * Runs the copy synchronously on the worker thread, with a listener that adds each chunk to the
   * target size and throttles status broadcasts.
   */
  private boolean copySourceToTarget(File source, File target) {
    FileCopyTask task = new FileCopyTask(source, target, new FileCopyTask.Listener() {
      private long lastBroadcastTimeMs;
      {
        lastBroadcastTimeMs = System.currentTimeMillis();
      }
      private static final long kBroadcastPeriodMs = 1000;

      @Override public void onBytesCopied(long bytes) {
        incrementTargetSize(bytes);
        final long currTime = System.currentTimeMillis();
        // Broadcasts only when more than 1000 ms have passed: chunks at 400, 900 and 1100 ms after
        // the last broadcast trigger only the third.
        if (kBroadcastPeriodMs < currTime - lastBroadcastTimeMs) {
          lastBroadcastTimeMs = currTime;
          broadcastStatus();
        }
      }
    });
    boolean result = false;
    try {
      result = task.call();
    } catch (Exception exception) {
      Log.e(kTag, String.format("Exception occurred during copySourceToTarget(%s, %s)", source, target));
    }
    return result;
  }

  private boolean cleanup(File file) {
    FileDeleteTask task = new FileDeleteTask(file);
    boolean result = false;
    try {
      result = task.call();
    } catch (Exception exception) {
      Log.e(kTag, String.format("Exception occurred during cleanup(%s)", file));
    }
    return result;
  }

  /**
   * Called once during the calculating phase, before the sizes are known.
   */
  private void setBlockSizes(long sourceBlockSize, long targetBlockSize) {
    try {
      mStorageMoverServiceInfoLock.lock();
      mStorageMoverServiceInfo.getSourceLocation().setBlockSize(sourceBlockSize);
      mStorageMoverServiceInfo.getTargetLocation().setBlockSize(targetBlockSize);
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }
  }

  /**
   * The source gets both totals, but the target gets only its estimated on-disk size; its size is
   * reset for incrementTargetSize to fill.
   */
  private void setSizeInfo(FileSizeInfo fileSizeInfo) {
    try {
      mStorageMoverServiceInfoLock.lock();
      StorageLocation sourceLocation = mStorageMoverServiceInfo.getSourceLocation();
      sourceLocation.setSize(fileSizeInfo.getSize());
      sourceLocation.setSizeOnDisk(fileSizeInfo.getSourceSizeOnDisk());
      StorageLocation targetLocation = mStorageMoverServiceInfo.getTargetLocation();
      targetLocation.setSize(0);
      targetLocation.setSizeOnDisk(fileSizeInfo.getTargetSizeOnDisk());
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }
  }

  /**
   * Called for every copied chunk; the sum of these deltas over the whole move is the progress
   * value broadcastStatus reads.
   */
  private void incrementTargetSize(long deltaBytes) {
    try {
      mStorageMoverServiceInfoLock.lock();
      StorageLocation targetLocation = mStorageMoverServiceInfo.getTargetLocation();
      targetLocation.setSize(targetLocation.getSize() + deltaBytes);
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }
  }

  /**
   * Each status is also persisted, so that a service created after the process died mid-move finds
   * that move's phase, source and target.
   */
  private void updateAndBroadcastStatus(Status status) {
    // Holding the lock across all three steps means the stored info and the broadcast info both
    // match this status.
    try {
      mStorageMoverServiceInfoLock.lock();
      mStorageMoverServiceInfo.setStatus(status);
      persistStorageMoverInfo();
      broadcastStatus();
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }
  }

  /**
   * Sends the whole info object to local receivers, then, once foreground, mirrors its status and
   * progress in the notification.
   */
  private void broadcastStatus() {
    try {
      mStorageMoverServiceInfoLock.lock();
      // Local broadcast for the UI
      Intent intent = new Intent(kActionStatus);
      intent.putExtra(kExtraStorageMoverServiceInfo, mStorageMoverServiceInfo);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

      if (mInForeground.get()) {
        Status status = mStorageMoverServiceInfo.getStatus();

        // Notification text
        mNotificationBuilder.setContentText(getStatusText(status));

        // Notification progress
        switch (status) {
          case kCopying: {
            long copiedSize = mStorageMoverServiceInfo.getTargetLocation().getSize();
            long totalSize = mStorageMoverServiceInfo.getSourceLocation().getSize();
            // Float arithmetic keeps the ratio from truncating to zero: 250 of 1000 bytes copied
            // gives a progress value of 25.
            mNotificationBuilder.setProgress(100, (int) (100.0f * copiedSize / totalSize), false);
            break;
          }

          case kPreparing:
            // Fall-through
          case kCalculating:
            // Fall-through
          case kCleaning: {
            // These phases have no measurable progress, so an indeterminate bar is shown.
            mNotificationBuilder.setProgress(0, 0, true);
            break;
          }

          default: {
            // Any other status removes the bar.
            mNotificationBuilder.setProgress(0, 0, false);
          }
        }

        // Reposting under the same id replaces the foreground notification rather than adding a
        // new one.
        mNotificationManager.notify(kNotificationId, mNotificationBuilder.build());
      }
    } finally {
      mStorageMoverServiceInfoLock.unlock();
    }
  }

  /**
   * kStopped keeps the "Unknown" text, and every failure variant maps to the same Failure string.
   */
  private String getStatusText(Status status) {
    String statusText = "Unknown";
    final App app = App.get(this);
    final AppStrings strings = app.getStrings();
    switch (status) {
      case kStopped: {
        break;
      }

      case kCanceled: {
        statusText = strings.getString(AppStringId.Canceled);
        break;
      }

      case kPreparing: {
        statusText = strings.getString(AppStringId.Preparing);
        break;
      }

      case kCalculating: {
        statusText = strings.getString(AppStringId.Calculating);
        break;
      }

      case kCopying: {
        statusText = strings.getString(AppStringId.Copying);
        break;
      }

      case kFailure: {
        statusText = strings.getString(AppStringId.Failure);
        break;
      }

      case kFailurePreparing: {
        statusText = strings.getString(AppStringId.Failure);
        break;
      }

      case kFailureErrorCalculating: {
        statusText = strings.getString(AppStringId.Failure);
        break;
      }

      case kFailureInsufficientStorage: {
        statusText = strings.getString(AppStringId.Failure);
        break;
      }

      case kFailureErrorCopying: {
        statusText = strings.getString(AppStringId.Failure);
        break;
      }

      case kCleaning: {
        statusText = strings.getString(AppStringId.Cleaning);
        break;
      }

      case kSuccess: {
        statusText = strings.getString(AppStringId.Success);
        break;
      }
    }
    return statusText;
  }

  /**
   * Persisted by ordinal in onCreate and persistStorageMoverInfo, so new constants must be
   * appended at the end to keep stored values valid.
   */
  public enum Status {
    kStopped,
    kCanceled,
    kPreparing,
    kCalculating,
    kCopying,
    kFailure,
    kFailurePreparing,
    kFailureErrorCalculating,
    kFailureInsufficientStorage,
    kFailureErrorCopying,
    kCleaning,
    kSuccess
  }

  /**
   * Unwraps status broadcasts and passes each info object to the callback, dropping intents
   * without an action, extras or info.
   */
  public static class StatusReceiver extends BroadcastReceiver {
    public StatusReceiver(Callback callback) {
      mCallback = callback;
    }

    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      final String action = intent.getAction();
      if (action == null) {
        return;
      }

      // Registered only for the status action, and any other action is ignored.
      switch (action) {
        case kActionStatus:
          handleStatus(intent.getExtras());
          break;
      }
    }

    private void handleStatus(@Nullable Bundle extras) {
      if (null == extras) {
        return;
      }

      StorageMoverServiceInfo storageMoverServiceInfo =
        (StorageMoverServiceInfo) extras.getSerializable(kExtraStorageMoverServiceInfo);
      if (null == storageMoverServiceInfo) {
        return;
      }

      mCallback.onReceivedStorageMoverServiceInfo(storageMoverServiceInfo);
    }

    public interface Callback {
      void onReceivedStorageMoverServiceInfo(StorageMoverServiceInfo storageMoverServiceInfo);
    }

    /**
     * Set once in the constructor; each received info object is passed to it.
     */
    private final Callback mCallback;
  }
}
