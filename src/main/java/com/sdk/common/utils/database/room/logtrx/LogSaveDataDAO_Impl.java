/*
 * Implements LogSaveDataDAO over a RoomDatabase by binding SQL parameters itself and mapping
 * cursor columns onto LogEntry setters. Writes run through an insertion adapter or shared
 * statements inside a transaction, so a statement that throws ends the transaction without it
 * being marked successful and nothing is committed. Reads take a pooled query, copy rows into new
 * LogEntry objects, and close the cursor and release the query in finally. A null argument binds
 * SQL NULL, which never equals anything under "=", so a null name or id matches no rows.
 */
package com.sdk.common.utils.database.room.logtrx;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sdk.common.messages.aria.entities.LogEntry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogSaveDataDAO_Impl implements LogSaveDataDAO {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by add and addAll; it writes rowId, trxId, fieldName
  // and fieldValue to placeholders 1 to 4 in that order.
  private final EntityInsertionAdapter __insertionAdapterOfLogSaveData;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfRemove;

  public LogSaveDataDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogSaveData = new EntityInsertionAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif binds a rowId of 0 as NULL instead of the number 0. For example, rowId 7 stays 7
        // and can REPLACE row 7, while rowId 0 is never written as the key value 0.
        return "INSERT OR REPLACE INTO `log_save_data`(`rowId`,`trxId`,`fieldName`,`fieldValue`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        // rowId is bound straight as a long; the three text columns check for null first because
        // SQLite statement bindString does not accept a null string.
        stmt.bindLong(1, value.getRowId());
        if (value.getTrxId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTrxId());
        }
        if (value.getFieldName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFieldName());
        }
        if (value.getFieldValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFieldValue());
        }
      }
    };
    // Shared statements are compiled once; acquire hands out the cached statement and release
    // returns it for the next call.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log_save_data";
        return _query;
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM log_save_data WHERE fieldName = ? AND trxId = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(LogEntry LogEntry) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, so no
    // partial row is left.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogSaveData.insert(LogEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(List<LogEntry> logEntries) {
    __db.beginTransaction();
    try {
      // All entries share one transaction: if the third of five inserts fails, none of the five
      // remain.
      __insertionAdapterOfLogSaveData.insert(logEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction begins and released only after
    // endTransaction, so it is not handed to another caller while still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the statement goes back to the shared slot even when the delete
      // throws.
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void remove(String name, String trxId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null name binds NULL, and "fieldName = NULL" is never true, so remove(null, id) deletes
      // nothing.
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      _argIndex = 2;
      if (trxId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, trxId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public List<LogEntry> getAll() {
    final String _sql = "SELECT * FROM log_save_data";
    // The second argument is the number of bind placeholders, 0 here; the pooled query must be
    // released in finally or it stays out of the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name before the loop; getColumnIndexOrThrow throws if
      // the result lacks a column.
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowId");
      final int _cursorIndexOfTrxId = _cursor.getColumnIndexOrThrow("trxId");
      final int _cursorIndexOfFieldName = _cursor.getColumnIndexOrThrow("fieldName");
      final int _cursorIndexOfFieldValue = _cursor.getColumnIndexOrThrow("fieldValue");
      // The list is presized from the row count; an empty table gives an empty list, not null.
      final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogEntry _item;
        _item = new LogEntry();
        _item.setRowId(_cursor.getLong(_cursorIndexOfRowId));
        _item.setTrxId(_cursor.getString(_cursorIndexOfTrxId));
        _item.setFieldName(_cursor.getString(_cursorIndexOfFieldName));
        _item.setFieldValue(_cursor.getString(_cursorIndexOfFieldValue));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogEntry getDataByName(String name) {
    final String _sql = "SELECT * FROM log_save_data WHERE fieldName = ?";
    // One placeholder is declared, matching the single "?" filled by the name below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowId");
      final int _cursorIndexOfTrxId = _cursor.getColumnIndexOrThrow("trxId");
      final int _cursorIndexOfFieldName = _cursor.getColumnIndexOrThrow("fieldName");
      final int _cursorIndexOfFieldValue = _cursor.getColumnIndexOrThrow("fieldValue");
      final LogEntry _result;
      // Only the first row is read. With two rows of the same name the other is ignored, and which
      // one comes first is not fixed because the query has no ORDER BY.
      if(_cursor.moveToFirst()) {
        _result = new LogEntry();
        _result.setRowId(_cursor.getLong(_cursorIndexOfRowId));
        _result.setTrxId(_cursor.getString(_cursorIndexOfTrxId));
        _result.setFieldName(_cursor.getString(_cursorIndexOfFieldName));
        _result.setFieldValue(_cursor.getString(_cursorIndexOfFieldValue));
      } else {
        // No matching row gives null, so callers must check before using the entry.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LogEntry> getDataListByName(String name) {
    final String _sql = "SELECT * FROM log_save_data WHERE fieldName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowId");
      final int _cursorIndexOfTrxId = _cursor.getColumnIndexOrThrow("trxId");
      final int _cursorIndexOfFieldName = _cursor.getColumnIndexOrThrow("fieldName");
      final int _cursorIndexOfFieldValue = _cursor.getColumnIndexOrThrow("fieldValue");
      // The filter is only the name, so the list can mix entries from different transactions.
      final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogEntry _item;
        _item = new LogEntry();
        _item.setRowId(_cursor.getLong(_cursorIndexOfRowId));
        _item.setTrxId(_cursor.getString(_cursorIndexOfTrxId));
        _item.setFieldName(_cursor.getString(_cursorIndexOfFieldName));
        _item.setFieldValue(_cursor.getString(_cursorIndexOfFieldValue));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LogEntry getDataByNameAndTrxId(String name, String trxId) {
    final String _sql = "SELECT * FROM log_save_data WHERE fieldName = ? AND trxId = ?";
    // Two placeholders, bound in the order name then trxId to match the order of "?" in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (trxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trxId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowId");
      final int _cursorIndexOfTrxId = _cursor.getColumnIndexOrThrow("trxId");
      final int _cursorIndexOfFieldName = _cursor.getColumnIndexOrThrow("fieldName");
      final int _cursorIndexOfFieldValue = _cursor.getColumnIndexOrThrow("fieldValue");
      final LogEntry _result;
      // Returns the first row with both values; a name that appears twice under one transaction
      // still yields one entry.
      if(_cursor.moveToFirst()) {
        _result = new LogEntry();
        _result.setRowId(_cursor.getLong(_cursorIndexOfRowId));
        _result.setTrxId(_cursor.getString(_cursorIndexOfTrxId));
        _result.setFieldName(_cursor.getString(_cursorIndexOfFieldName));
        _result.setFieldValue(_cursor.getString(_cursorIndexOfFieldValue));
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
  public LogEntry getDataByNameAndValue(String name, String value) {
    // Both columns must match. For example, name "amount" with value "100" finds only a row
    // holding both, not an "amount" row holding "50".
    final String _sql = "SELECT * FROM log_save_data WHERE fieldName = ? AND fieldValue = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (value == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, value);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowId");
      final int _cursorIndexOfTrxId = _cursor.getColumnIndexOrThrow("trxId");
      final int _cursorIndexOfFieldName = _cursor.getColumnIndexOrThrow("fieldName");
      final int _cursorIndexOfFieldValue = _cursor.getColumnIndexOrThrow("fieldValue");
      final LogEntry _result;
      if(_cursor.moveToFirst()) {
        _result = new LogEntry();
        _result.setRowId(_cursor.getLong(_cursorIndexOfRowId));
        _result.setTrxId(_cursor.getString(_cursorIndexOfTrxId));
        _result.setFieldName(_cursor.getString(_cursorIndexOfFieldName));
        _result.setFieldValue(_cursor.getString(_cursorIndexOfFieldValue));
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
  public List<LogEntry> getDataByTrxId(String trxId) {
    // Returns every field logged for one transaction id, or an empty list when none exist.
    final String _sql = "SELECT * FROM log_save_data WHERE trxId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (trxId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, trxId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("rowId");
      final int _cursorIndexOfTrxId = _cursor.getColumnIndexOrThrow("trxId");
      final int _cursorIndexOfFieldName = _cursor.getColumnIndexOrThrow("fieldName");
      final int _cursorIndexOfFieldValue = _cursor.getColumnIndexOrThrow("fieldValue");
      final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogEntry _item;
        _item = new LogEntry();
        _item.setRowId(_cursor.getLong(_cursorIndexOfRowId));
        _item.setTrxId(_cursor.getString(_cursorIndexOfTrxId));
        _item.setFieldName(_cursor.getString(_cursorIndexOfFieldName));
        _item.setFieldValue(_cursor.getString(_cursorIndexOfFieldValue));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
