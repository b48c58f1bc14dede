/*
 * Implements the flow DAO on a RoomDatabase: writes go through one insertion adapter inside a
 * transaction, and reads map cursor columns onto FlowDetailsObjectToDatabase objects. isMain is
 * stored as 1 or 0 and read back as true for any nonzero value.
 */
package com.sdk.common.utils.database.room.flow;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FlowDetailsDAO_Impl implements FlowDetailsDAO {
  private final RoomDatabase __db;

  /**
   * Prepared INSERT OR REPLACE shared by add and addAll.
   */
  private final EntityInsertionAdapter<FlowDetailsObjectToDatabase> __insertionAdapterOfFlowDetailsObjectToDatabase;

  /**
   * Reusable DELETE statement for clearAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public FlowDetailsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFlowDetailsObjectToDatabase = new EntityInsertionAdapter<FlowDetailsObjectToDatabase>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 4 follow the column order id, hash, isMain, flowJson, and the bind
        // indexes below must match it.
        return "INSERT OR REPLACE INTO `flow`(`id`,`hash`,`isMain`,`flowJson`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FlowDetailsObjectToDatabase value) {
        // Each string column is bound with bindNull when its value is null, so the column
        // positions stay fixed.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHash());
        }
        final int _tmp;
        _tmp = value.isMain() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getFlowJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFlowJson());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM flow";
        return _query;
      }
    };
  }

  @Override
  public void add(FlowDetailsObjectToDatabase flowDetails) {
    // endTransaction in finally rolls the insert back if setTransactionSuccessful was not reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFlowDetailsObjectToDatabase.insert(flowDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(List<FlowDetailsObjectToDatabase> listFlowDetails) {
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure on any row rolls back every row.
      __insertionAdapterOfFlowDetailsObjectToDatabase.insert(listFlowDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The shared statement is acquired here and released in finally so it can be reused.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<FlowDetailsObjectToDatabase> getAll() {
    final String _sql = "SELECT * FROM flow";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name; a missing column throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfIsMain = _cursor.getColumnIndexOrThrow("isMain");
      final int _cursorIndexOfFlowJson = _cursor.getColumnIndexOrThrow("flowJson");
      final List<FlowDetailsObjectToDatabase> _result = new ArrayList<FlowDetailsObjectToDatabase>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FlowDetailsObjectToDatabase _item;
        _item = new FlowDetailsObjectToDatabase();
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setHash(_cursor.getString(_cursorIndexOfHash));
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        // Any nonzero stored value reads as true.
        _tmpIsMain = _tmp != 0;
        _item.setMain(_tmpIsMain);
        _item.setFlowJson(_cursor.getString(_cursorIndexOfFlowJson));
        _result.add(_item);
      }
      // An empty table gives an empty list, not null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FlowDetailsObjectToDatabase getMainFlow() {
    final String _sql = "SELECT * FROM flow WHERE isMain = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfIsMain = _cursor.getColumnIndexOrThrow("isMain");
      final int _cursorIndexOfFlowJson = _cursor.getColumnIndexOrThrow("flowJson");
      final FlowDetailsObjectToDatabase _result;
      // Only the first row is read; null when the query returns no row.
      if(_cursor.moveToFirst()) {
        _result = new FlowDetailsObjectToDatabase();
        _result.setId(_cursor.getString(_cursorIndexOfId));
        _result.setHash(_cursor.getString(_cursorIndexOfHash));
        final boolean _tmpIsMain;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMain);
        _tmpIsMain = _tmp != 0;
        _result.setMain(_tmpIsMain);
        _result.setFlowJson(_cursor.getString(_cursorIndexOfFlowJson));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
