/*
 * Process-wide holder, built once from the application context, that wires the media library DAO,
 * a single-thread executor and the private preferences file into one MediaLibraryRepository.
 */
package com.dallemex.mylio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppRepository {
    private static volatile AppRepository sInstance;
    private MediaLibraryRepository mMediaLibraryRepository;

    private AppRepository(Context context) {
        final MediaLibraryDao mediaLibraryDao = AppDatabase.getInstance(context).getMediaLibraryDao();
        // A single thread runs the repository's queued work one task at a time, in submission
        // order.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PreferencesHelper.kMylioPrefsFilename,Context.MODE_PRIVATE);
        mMediaLibraryRepository = new MediaLibraryRepository(
                mediaLibraryDao,
                sharedPrefs,
                executor);
    }

    /**
     * The context argument matters only on the first call; the application context is kept, so the
     * singleton holds no Activity.
     */
    public static AppRepository getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppRepository.class) {
                if (sInstance == null) {
                    sInstance = new AppRepository(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public MediaLibraryRepository getMediaLibraryRepository() {
        return mMediaLibraryRepository;
    }
}
