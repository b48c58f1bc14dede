/*
 * Implements StopListsDAO on top of a RoomDatabase. Writes go through a reusable insertion adapter
 * or one of three shared delete statements. Each write runs in a transaction that commits only if
 * setTransactionSuccessful is reached before endTransaction. Reads bind their arguments into a
 * pooled query, walk the cursor and rebuild StopListDatabaseObject instances, setting rowId
 * separately because the constructor does not take it. Every cursor, query and shared statement is
 * closed or released in a finally block, so an exception does not leave them held.
 */
package com.sdk.common.utils.database.room.stoplist;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StopListsDAO_Impl implements StopListsDAO {
  /**
   * Database that opens transactions, runs the read queries and compiles the statements used by
   * the adapter and the shared statements.
   */
  private final RoomDatabase __db;

  /**
   * Binds one entity per execution of the INSERT OR REPLACE statement; add and addAll both reuse
   * it.
   */
  private final EntityInsertionAdapter<StopListDatabaseObject> __insertionAdapterOfStopListDatabaseObject;

  /**
   * A shared statement compiles its SQL once and hands out that compiled statement through
   * acquire. Each caller must release it afterwards so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveByType;

  private final SharedSQLiteStatement __preparedStmtOfRemoveByHash;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public StopListsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStopListDatabaseObject = new EntityInsertionAdapter<StopListDatabaseObject>(__db) {
      @Override
      public String createQuery() {
        // Placeholders follow this column order, and bind must fill positions 1 to 6 in the same
        // order.
        return "INSERT OR REPLACE INTO `stop_lists`(`rowid`,`SUPPLIER`,`SERVER_LAST_UPDATE`,`LOCAL_LAST_UPDATE`,`TYPE`,`HASH`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StopListDatabaseObject value) {
        // rowId is bound as it stands. An object never given a row id is written with key 0 and
        // replaces whatever row already uses 0.
        stmt.bindLong(1, value.getRowId());
        // Null strings go through bindNull because bindString rejects null. The long columns need
        // no such branch since primitives cannot be null.
        if (value.getSupplier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSupplier());
        }
        stmt.bindLong(3, value.getServerLastUpdate());
        stmt.bindLong(4, value.getLocalLastUpdate());
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getHash() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHash());
        }
      }
    };
    this.__preparedStmtOfRemoveByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists WHERE TYPE = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveByHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists WHERE HASH = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stop_lists";
        return _query;
      }
    };
  }

  @Override
  public void add(final StopListDatabaseObject stopList) {
    // Wraps the insert in a transaction; if insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStopListDatabaseObject.insert(stopList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(final List<StopListDatabaseObject> stopLists) {
    __db.beginTransaction();
    try {
      // All rows go in within one transaction, so a failure rolls back the whole list. For
      // example, if the second of three objects fails, none of the three is kept.
      __insertionAdapterOfStopListDatabaseObject.insert(stopLists);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeByType(final String type) {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByType.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null type binds NULL, and TYPE = NULL is never true in SQL. So removeByType(null)
      // deletes nothing, not even rows whose TYPE is null.
      if (type == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, type);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveByType.release(_stmt);
    }
  }

  @Override
  public void removeByHash(final String hash) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveByHash.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // As with type, a null hash matches no row and deletes nothing.
      if (hash == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, hash);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveByHash.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // No arguments are bound; every row is deleted inside the transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<StopListDatabaseObject> getAll() {
    final String _sql = "SELECT * FROM stop_lists";
    // The second argument is the number of bind parameters, here zero. acquire may return a pooled
    // query object, which is why release must follow in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the result lacks any of these columns.
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowid");
      final int _cursorIndexOfSupplier = _cursor.getColumnIndexOrThrow("SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = _cursor.getColumnIndexOrThrow("SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = _cursor.getColumnIndexOrThrow("LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("TYPE");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("HASH");
      // Sized from the row count so the list does not grow while filling. An empty table gives an
      // empty list, not null.
      final List<StopListDatabaseObject> _result = new ArrayList<StopListDatabaseObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StopListDatabaseObject _item;
        final String _tmpSupplier;
        _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        // The constructor has no rowId parameter, so the key is copied in after construction.
        _item.setRowId(_cursor.getInt(_cursorIndexOfRowId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query object is released back to its pool.
      _statement.release();
    }
  }

  @Override
  public List<StopListDatabaseObject> getBySuppler(final String supplier) {
    final String _sql = "SELECT * FROM stop_lists WHERE SUPPLIER = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL here means SUPPLIER = NULL, which matches no row, so a null supplier yields an
    // empty list.
    if (supplier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, supplier);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowid");
      final int _cursorIndexOfSupplier = _cursor.getColumnIndexOrThrow("SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = _cursor.getColumnIndexOrThrow("SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = _cursor.getColumnIndexOrThrow("LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("TYPE");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("HASH");
      final List<StopListDatabaseObject> _result = new ArrayList<StopListDatabaseObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StopListDatabaseObject _item;
        final String _tmpSupplier;
        _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        _item.setRowId(_cursor.getInt(_cursorIndexOfRowId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StopListDatabaseObject getByTypeAndHash(final String type, final String encryptedData) {
    final String _sql = "SELECT * FROM stop_lists WHERE TYPE = ? AND HASH = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 2;
    if (encryptedData == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, encryptedData);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowid");
      final int _cursorIndexOfSupplier = _cursor.getColumnIndexOrThrow("SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = _cursor.getColumnIndexOrThrow("SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = _cursor.getColumnIndexOrThrow("LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("TYPE");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("HASH");
      final StopListDatabaseObject _result;
      // Only the first row is read. If several rows share the type and hash, which one comes first
      // is not fixed, since the query has no ORDER BY. With no match the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpSupplier;
        _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        _result.setRowId(_cursor.getInt(_cursorIndexOfRowId));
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
  public StopListDatabaseObject getByTypeAndPrefix(final String type, final String data) {
    // With data "ab" the pattern becomes "ab%", which matches hashes such as "ab" and "abc". A
    // null data makes the whole pattern NULL, so nothing matches and the method returns null.
    final String _sql = "SELECT * FROM stop_lists WHERE TYPE = ? AND HASH LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 2;
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowid");
      final int _cursorIndexOfSupplier = _cursor.getColumnIndexOrThrow("SUPPLIER");
      final int _cursorIndexOfServerLastUpdate = _cursor.getColumnIndexOrThrow("SERVER_LAST_UPDATE");
      final int _cursorIndexOfLocalLastUpdate = _cursor.getColumnIndexOrThrow("LOCAL_LAST_UPDATE");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("TYPE");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("HASH");
      final StopListDatabaseObject _result;
      if(_cursor.moveToFirst()) {
        final String _tmpSupplier;
        _tmpSupplier = _cursor.getString(_cursorIndexOfSupplier);
        final long _tmpServerLastUpdate;
        _tmpServerLastUpdate = _cursor.getLong(_cursorIndexOfServerLastUpdate);
        final long _tmpLocalLastUpdate;
        _tmpLocalLastUpdate = _cursor.getLong(_cursorIndexOfLocalLastUpdate);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result = new StopListDatabaseObject(_tmpSupplier,_tmpServerLastUpdate,_tmpLocalLastUpdate,_tmpType,_tmpHash);
        _result.setRowId(_cursor.getInt(_cursorIndexOfRowId));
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
  public String getMaxLocalUpdate() {
    final String _sql = "SELECT max(LOCAL_LAST_UPDATE) FROM stop_lists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // An aggregate without GROUP BY returns exactly one row, so this branch runs even on an
      // empty table; the value is then NULL and getString returns null. For example,
      // LOCAL_LAST_UPDATE values 100 and 250 give "250".
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
