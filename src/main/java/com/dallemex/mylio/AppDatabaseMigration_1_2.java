/*
 * Upgrades the app database from schema version 1 to 2 by creating the media_library_default_dirs
 * table. Its primary key is a non-null uri text column.
 */
package com.dallemex.mylio;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AppDatabaseMigration_1_2 extends Migration
{
	private static final int kStartVersion = 1;
	private static final int kEndVersion = 2;

	public AppDatabaseMigration_1_2()
	{
		super(kStartVersion, kEndVersion);
	}

	@Override
	public void migrate(SupportSQLiteDatabase database)
	{
		database.execSQL("CREATE TABLE media_library_default_dirs (uri TEXT NOT NULL, PRIMARY KEY(uri))");
	}
}
