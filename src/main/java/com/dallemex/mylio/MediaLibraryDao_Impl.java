/*
 * Implements the directory DAO on a Room database: two insertion adapters turn entities into
 * INSERT statements, and the query methods map cursor rows back into MediaLibraryDirectory
 * objects. Each write runs inside a database transaction that is marked successful only after its
 * statement completes, and endTransaction in finally rolls the write back otherwise.
 * insertDefaultDirAndDir opens an outer transaction around the base-class logic, so the two single
 * inserts nest inside it. loadAll defers its query to LiveData, which reruns it whenever
 * media_library_dirs changes.
 */
package com.dallemex.mylio;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaLibraryDao_Impl extends MediaLibraryDao {
  // Every statement runs on this database, which also supplies the transactions and the
  // invalidation tracker used by loadAll.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MediaLibraryDirectory> __insertionAdapterOfMediaLibraryDirectory;

  private final EntityInsertionAdapter<MediaLibraryDefaultDirectory> __insertionAdapterOfMediaLibraryDefaultDirectory;

  public MediaLibraryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaLibraryDirectory = new EntityInsertionAdapter<MediaLibraryDirectory>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a uniqueness constraint is replaced by this one
        // instead of raising an error.
        return "INSERT OR REPLACE INTO `media_library_dirs` (`uri`,`date_added`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaLibraryDirectory value) {
        // bindString does not accept null, so a null uri is bound as SQL NULL.
        if (value.getUri() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUri());
        }
        stmt.bindLong(2, value.getDateAdded());
      }
    };
    this.__insertionAdapterOfMediaLibraryDefaultDirectory = new EntityInsertionAdapter<MediaLibraryDefaultDirectory>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflicting insert throw SQLiteConstraintException, which the base
        // class's insertDefaultDirAndDir catches so the directory is not added again.
        return "INSERT OR ABORT INTO `media_library_default_dirs` (`uri`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaLibraryDefaultDirectory value) {
        if (value.getUri() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUri());
        }
      }
    };
  }

  @Override
  public void insertDir(MediaLibraryDirectory dir) {
    // This is a blocking write, and the assertion throws if it is called from inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaLibraryDirectory.insert(dir);
      // Reached only if insert did not throw; without it, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected void insertDefaultDir(MediaLibraryDefaultDirectory defaultDir) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaLibraryDefaultDirectory.insert(defaultDir);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDefaultDirAndDir(MediaLibraryDefaultDirectory defaultDir,
      MediaLibraryDirectory dir) {
    // Outer transaction so both inserts commit together; the begin and end calls in the two insert
    // methods nest inside it.
    __db.beginTransaction();
    try {
      // A constraint failure in insertDefaultDir is caught in the superclass, so insertDir is
      // skipped and control still reaches setTransactionSuccessful.
      super.insertDefaultDirAndDir(defaultDir, dir);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MediaLibraryDirectory> getAll() {
    final String _sql = "select * from media_library_dirs order by date_added desc";
    // The statement takes no bind arguments and is taken from a pool, so it must be released in
    // finally along with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "date_added");
      // The list is presized to the row count, and rows arrive newest first because of the ORDER
      // BY.
      final List<MediaLibraryDirectory> _result = new ArrayList<MediaLibraryDirectory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaLibraryDirectory _item;
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final long _tmpDate_added;
        _tmpDate_added = _cursor.getLong(_cursorIndexOfDateAdded);
        _item = new MediaLibraryDirectory(_tmpUri,_tmpDate_added);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MediaLibraryDirectory>> loadAll() {
    final String _sql = "select * from media_library_dirs order by date_added desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only media_library_dirs is observed: any write to it reruns call() and posts the new list,
    // and false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"media_library_dirs"}, false, new Callable<List<MediaLibraryDirectory>>() {
      @Override
      public List<MediaLibraryDirectory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "date_added");
          final List<MediaLibraryDirectory> _result = new ArrayList<MediaLibraryDirectory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MediaLibraryDirectory _item;
            final String _tmpUri;
            _tmpUri = _cursor.getString(_cursorIndexOfUri);
            final long _tmpDate_added;
            _tmpDate_added = _cursor.getLong(_cursorIndexOfDateAdded);
            _item = new MediaLibraryDirectory(_tmpUri,_tmpDate_added);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every rerun of call() reuses the same statement, so it is released when the callable is
      // finalized rather than after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public MediaLibraryDirectory findDirByUri(String uri) {
    final String _sql = "select * from media_library_dirs where uri = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null uri the query compares uri = NULL, which SQL never treats as true, so no row
    // matches and the method returns null.
    if (uri == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uri);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "date_added");
      final MediaLibraryDirectory _result;
      // Only the first matching row is read; no match yields null.
      if(_cursor.moveToFirst()) {
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final long _tmpDate_added;
        _tmpDate_added = _cursor.getLong(_cursorIndexOfDateAdded);
        _result = new MediaLibraryDirectory(_tmpUri,_tmpDate_added);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteDirsByUri(List<String> uris) {
    __db.assertNotSuspendingTransaction();
    // One placeholder is added per element, so three uris give "where uri in (?,?,?)", and the
    // elements are then bound in list order starting at index 1.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("delete from media_library_dirs where uri in (");
    final int _inputSize = uris.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : uris) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is compiled and bound before the transaction begins; only its execution is
    // wrapped.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
