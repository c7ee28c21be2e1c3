/*
 * Implements the Room database holding two URI tables: media_library_dirs, keyed by uri with a
 * date_added integer, and media_library_default_dirs, keyed by uri alone. createOpenHelper wraps a
 * schema-version-2 delegate whose hooks create, drop and validate the tables and forward create,
 * open and destructive-migration events to any registered callbacks. On open, the delegate records
 * the database and starts the invalidation tracker, which watches both tables. clearAllTables
 * empties both tables in one transaction, and getMediaLibraryDao lazily builds one shared DAO.
 */
package com.dallemex.mylio;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked null check in getMediaLibraryDao sees a fully built instance; it is
  // only assigned under the lock.
  private volatile MediaLibraryDao _mediaLibraryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two strings after the delegate are the identity and legacy hashes that RoomOpenHelper
    // compares with the value stored in room_master_table to tell whether the on-disk schema
    // matches this version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `media_library_dirs` (`uri` TEXT NOT NULL, `date_added` INTEGER NOT NULL, PRIMARY KEY(`uri`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `media_library_default_dirs` (`uri` TEXT NOT NULL, PRIMARY KEY(`uri`))");
        // room_master_table keeps a single row with id 42; INSERT OR REPLACE overwrites that row
        // on each create rather than adding another.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '93d8d119c77895a87d0b37f0164af646')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `media_library_dirs`");
        _db.execSQL("DROP TABLE IF EXISTS `media_library_default_dirs`");
        // Runs on destructive migration, so callbacks are told only after both tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is recorded before the tracker is initialized on it and before callbacks
        // see the open event.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Full-text-search sync triggers are removed before any migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the expected shape: uri is TEXT NOT NULL at primary-key position 1, and
        // date_added is INTEGER NOT NULL at position 0, meaning not part of the key; there are no
        // foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsMediaLibraryDirs = new HashMap<String, TableInfo.Column>(2);
        _columnsMediaLibraryDirs.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaLibraryDirs.put("date_added", new TableInfo.Column("date_added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaLibraryDirs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaLibraryDirs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaLibraryDirs = new TableInfo("media_library_dirs", _columnsMediaLibraryDirs, _foreignKeysMediaLibraryDirs, _indicesMediaLibraryDirs);
        final TableInfo _existingMediaLibraryDirs = TableInfo.read(_db, "media_library_dirs");
        // A mismatch with the table as read from disk fails validation at once, with both
        // descriptions in the message, so the second table is not checked.
        if (! _infoMediaLibraryDirs.equals(_existingMediaLibraryDirs)) {
          return new RoomOpenHelper.ValidationResult(false, "media_library_dirs(com.dallemex.mylio.MediaLibraryDirectory).\n"
                  + " Expected:\n" + _infoMediaLibraryDirs + "\n"
                  + " Found:\n" + _existingMediaLibraryDirs);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaLibraryDefaultDirs = new HashMap<String, TableInfo.Column>(1);
        _columnsMediaLibraryDefaultDirs.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaLibraryDefaultDirs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaLibraryDefaultDirs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaLibraryDefaultDirs = new TableInfo("media_library_default_dirs", _columnsMediaLibraryDefaultDirs, _foreignKeysMediaLibraryDefaultDirs, _indicesMediaLibraryDefaultDirs);
        final TableInfo _existingMediaLibraryDefaultDirs = TableInfo.read(_db, "media_library_default_dirs");
        if (! _infoMediaLibraryDefaultDirs.equals(_existingMediaLibraryDefaultDirs)) {
          return new RoomOpenHelper.ValidationResult(false, "media_library_default_dirs(com.dallemex.mylio.MediaLibraryDefaultDirectory).\n"
                  + " Expected:\n" + _infoMediaLibraryDefaultDirs + "\n"
                  + " Found:\n" + _existingMediaLibraryDefaultDirs);
        }
        // Reached only when both tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "93d8d119c77895a87d0b37f0164af646", "9801afa98740a58f7e031a81f979ea7f");
    // The database file takes configuration.name, and the helper comes from the factory the
    // configuration supplies.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables and no views, both maps stay empty and only the two real tables are
    // observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "media_library_dirs","media_library_default_dirs");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables end up empty or neither changes.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `media_library_dirs`");
      _db.execSQL("DELETE FROM `media_library_default_dirs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This sits in finally, so the full WAL checkpoint runs even when a delete throws; VACUUM
      // runs only outside an enclosing transaction, because SQLite rejects VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MediaLibraryDao getMediaLibraryDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock stops two threads from each building one.
    if (_mediaLibraryDao != null) {
      return _mediaLibraryDao;
    } else {
      synchronized(this) {
        if(_mediaLibraryDao == null) {
          _mediaLibraryDao = new MediaLibraryDao_Impl(this);
        }
        return _mediaLibraryDao;
      }
    }
  }
}
