/*
 * Implements ObjectDatabase on top of a SupportSQLiteOpenHelper. createOpenHelper wires a
 * RoomOpenHelper whose delegate creates, drops and validates the tables log_save_data, flow and
 * stop_lists; the configured factory then opens the file by name. The same table names feed the
 * InvalidationTracker so changes to them can be reported. Each DAO getter creates its
 * implementation on first use and caches it in a volatile field. clearAllTables empties all three
 * tables in one transaction.
 */
package com.sdk.common.utils.database.room.common;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sdk.common.utils.database.room.flow.FlowDetailsDAO;
import com.sdk.common.utils.database.room.flow.FlowDetailsDAO_Impl;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO_Impl;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ObjectDatabase_Impl extends ObjectDatabase {


  // Cached DAO instances stay null until first requested; volatile lets the unlocked fast path in
  // each getter see a fully constructed object.
  private volatile LogSaveDataDAO _logSaveDataDAO;

  private volatile FlowDetailsDAO _flowDetailsDAO;

  private volatile StopListsDAO _stopListsDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 3 must equal the @Database version. The two hash strings passed after the
    // delegate are what RoomOpenHelper checks against the value kept in room_master_table when it
    // opens an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes the table statements harmless on a file that already holds them.
        // rowId autoincrements, flow rows are keyed by the pair id and hash, and stop_lists is
        // keyed by rowid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `log_save_data` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trxId` TEXT, `fieldName` TEXT, `fieldValue` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `flow` (`id` TEXT NOT NULL, `hash` TEXT NOT NULL, `isMain` INTEGER NOT NULL, `flowJson` TEXT, PRIMARY KEY(`id`, `hash`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stop_lists` (`rowid` INTEGER NOT NULL, `SUPPLIER` TEXT, `SERVER_LAST_UPDATE` INTEGER NOT NULL, `LOCAL_LAST_UPDATE` INTEGER NOT NULL, `TYPE` TEXT, `HASH` TEXT, PRIMARY KEY(`rowid`))");
        // Unlike the table statements, these index statements have no IF NOT EXISTS, so they rely
        // on createAllTables running on a fresh database or after dropAllTables.
        _db.execSQL("CREATE  INDEX `index_stop_lists_TYPE` ON `stop_lists` (`TYPE`)");
        _db.execSQL("CREATE  INDEX `index_stop_lists_TYPE_HASH` ON `stop_lists` (`TYPE`, `HASH`)");
        // room_master_table keeps the schema identity in fixed row 42, and INSERT OR REPLACE
        // overwrites that row so the file records the current schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"14ad8dfd1174da5f33888843e24efc60\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three data tables; room_master_table stays in place and its row is
        // overwritten by the next createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `log_save_data`");
        _db.execSQL("DROP TABLE IF EXISTS `flow`");
        _db.execSQL("DROP TABLE IF EXISTS `stop_lists`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks registered on the database builder and is null when none were
        // added; each callback is told about the new database in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker initialized before the builder
        // callbacks run, so those callbacks see a fully set-up database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // After a migration, rebuilds the expected shape of each table and compares it with
      // TableInfo.read from the file. Any difference in columns, types, nullability, primary-key
      // position, foreign keys or indices throws IllegalStateException naming the table and
      // printing both shapes.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLogSaveData = new HashMap<String, TableInfo.Column>(4);
        // The last Column argument is the 1-based position in the primary key, with 0 meaning not
        // part of it; flow, for example, has id at 1 and hash at 2 for its composite key.
        _columnsLogSaveData.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1));
        _columnsLogSaveData.put("trxId", new TableInfo.Column("trxId", "TEXT", false, 0));
        _columnsLogSaveData.put("fieldName", new TableInfo.Column("fieldName", "TEXT", false, 0));
        _columnsLogSaveData.put("fieldValue", new TableInfo.Column("fieldValue", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogSaveData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogSaveData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogSaveData = new TableInfo("log_save_data", _columnsLogSaveData, _foreignKeysLogSaveData, _indicesLogSaveData);
        final TableInfo _existingLogSaveData = TableInfo.read(_db, "log_save_data");
        if (! _infoLogSaveData.equals(_existingLogSaveData)) {
          throw new IllegalStateException("Migration didn't properly handle log_save_data(com.sdk.common.messages.aria.entities.LogSaveData).\n"
                  + " Expected:\n" + _infoLogSaveData + "\n"
                  + " Found:\n" + _existingLogSaveData);
        }
        final HashMap<String, TableInfo.Column> _columnsFlow = new HashMap<String, TableInfo.Column>(4);
        _columnsFlow.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsFlow.put("hash", new TableInfo.Column("hash", "TEXT", true, 2));
        _columnsFlow.put("isMain", new TableInfo.Column("isMain", "INTEGER", true, 0));
        _columnsFlow.put("flowJson", new TableInfo.Column("flowJson", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFlow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFlow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFlow = new TableInfo("flow", _columnsFlow, _foreignKeysFlow, _indicesFlow);
        final TableInfo _existingFlow = TableInfo.read(_db, "flow");
        if (! _infoFlow.equals(_existingFlow)) {
          throw new IllegalStateException("Migration didn't properly handle flow(com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase).\n"
                  + " Expected:\n" + _infoFlow + "\n"
                  + " Found:\n" + _existingFlow);
        }
        final HashMap<String, TableInfo.Column> _columnsStopLists = new HashMap<String, TableInfo.Column>(6);
        _columnsStopLists.put("rowid", new TableInfo.Column("rowid", "INTEGER", true, 1));
        _columnsStopLists.put("SUPPLIER", new TableInfo.Column("SUPPLIER", "TEXT", false, 0));
        _columnsStopLists.put("SERVER_LAST_UPDATE", new TableInfo.Column("SERVER_LAST_UPDATE", "INTEGER", true, 0));
        _columnsStopLists.put("LOCAL_LAST_UPDATE", new TableInfo.Column("LOCAL_LAST_UPDATE", "INTEGER", true, 0));
        _columnsStopLists.put("TYPE", new TableInfo.Column("TYPE", "TEXT", false, 0));
        _columnsStopLists.put("HASH", new TableInfo.Column("HASH", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStopLists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStopLists = new HashSet<TableInfo.Index>(2);
        // These entries must match the CREATE INDEX statements above by name, uniqueness flag and
        // column order, or validation fails after a migration.
        _indicesStopLists.add(new TableInfo.Index("index_stop_lists_TYPE", false, Arrays.asList("TYPE")));
        _indicesStopLists.add(new TableInfo.Index("index_stop_lists_TYPE_HASH", false, Arrays.asList("TYPE", "HASH")));
        final TableInfo _infoStopLists = new TableInfo("stop_lists", _columnsStopLists, _foreignKeysStopLists, _indicesStopLists);
        final TableInfo _existingStopLists = TableInfo.read(_db, "stop_lists");
        if (! _infoStopLists.equals(_existingStopLists)) {
          throw new IllegalStateException("Migration didn't properly handle stop_lists(com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject).\n"
                  + " Expected:\n" + _infoStopLists + "\n"
                  + " Found:\n" + _existingStopLists);
        }
      }
    }, "14ad8dfd1174da5f33888843e24efc60", "4da26bffe2f6ddbb4d4d553722732d70");
    // The file name comes from configuration, and the helper built by the configured factory calls
    // back into _openCallback when it creates or opens the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables the tracker watches; a table missing here produces no change notifications
    // for observers.
    return new InvalidationTracker(this, "log_save_data","flow","stop_lists");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM below do
    // blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all: if one throws, endTransaction rolls back
      // because setTransactionSuccessful was never reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `log_save_data`");
      _db.execSQL("DELETE FROM `flow`");
      _db.execSQL("DELETE FROM `stop_lists`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally even after a failed delete. A full WAL checkpoint writes logged pages back
      // to the main file, and VACUUM runs only when no outer transaction is open, because SQLite
      // rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LogSaveDataDAO logSaveDataDAO() {
    // The unlocked read returns the cached DAO; the re-check under the database monitor ensures
    // concurrent first callers all receive a single LogSaveDataDAO_Impl.
    if (_logSaveDataDAO != null) {
      return _logSaveDataDAO;
    } else {
      synchronized(this) {
        if(_logSaveDataDAO == null) {
          _logSaveDataDAO = new LogSaveDataDAO_Impl(this);
        }
        return _logSaveDataDAO;
      }
    }
  }

  @Override
  public FlowDetailsDAO flowDetailsDAO() {
    // Same lazy caching synchronized on this as logSaveDataDAO, so every caller shares one
    // FlowDetailsDAO_Impl.
    if (_flowDetailsDAO != null) {
      return _flowDetailsDAO;
    } else {
      synchronized(this) {
        if(_flowDetailsDAO == null) {
          _flowDetailsDAO = new FlowDetailsDAO_Impl(this);
        }
        return _flowDetailsDAO;
      }
    }
  }

  @Override
  public StopListsDAO stopListsDAO() {
    // Same pattern for stop lists; because all getters lock the same monitor, first calls to
    // different DAO getters also wait on each other.
    if (_stopListsDAO != null) {
      return _stopListsDAO;
    } else {
      synchronized(this) {
        if(_stopListsDAO == null) {
          _stopListsDAO = new StopListsDAO_Impl(this);
        }
        return _stopListsDAO;
      }
    }
  }
}
