/*
 * Room database at schema version 2 that holds the media library directory tables, exposed as a
 * lazily created process-wide singleton. getInstance uses double-checked locking on the volatile
 * sInstance so the builder runs only once. It builds with the application context and registers
 * the 1-to-2 migration so that existing version-1 databases are upgraded.
 */
package com.dallemex.mylio;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

@Database(entities = { MediaLibraryDirectory.class, MediaLibraryDefaultDirectory.class }, version = 2)
public abstract class AppDatabase extends RoomDatabase
{
	public abstract MediaLibraryDao getMediaLibraryDao();

	public static final Migration kMigration_1_2 = new AppDatabaseMigration_1_2();

	public static AppDatabase getInstance(Context context)
	{
		if (sInstance == null)
		{
			synchronized (AppDatabase.class)
			{
				if (sInstance == null)
				{
					sInstance = Room.databaseBuilder(
						context.getApplicationContext(),
						AppDatabase.class,
						kDatabaseName)
						.addMigrations(kMigration_1_2)
						.build();
				}
			}
		}
		return sInstance;
	}

	private static volatile AppDatabase sInstance;
	private static final String kDatabaseName = "android_app_database";
}
