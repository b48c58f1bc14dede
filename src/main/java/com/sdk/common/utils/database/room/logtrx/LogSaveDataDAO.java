/*
 * Declares Room access to the table log_save_data, whose LogEntry rows hold a transaction id, a
 * field name and a field value. Inserts replace conflicting rows, queries look rows up by name,
 * transaction id or value, and deletes clear the table or drop one name within one transaction.
 */
package com.sdk.common.utils.database.room.logtrx;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sdk.common.messages.aria.entities.LogEntry;

import java.util.List;

@Dao
public interface LogSaveDataDAO {

    String AMOUNT_SERIALIZED_NAME = "amount";
    String CURRENCY_SERIALIZED_NAME = "currency";
    String BATCH_ID_SERIALIZED_NAME = "BATCH_ID";
    String KCV_SERIALIZED_NAME = "LK_KCV";
    String TR_ID_SERIALIZED_NAME = "TR_ID";

    /**
     * With REPLACE, inserting an entry whose key matches a stored row overwrites that row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(LogEntry LogEntry);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<LogEntry> logEntries);

    @Query("SELECT * FROM log_save_data")
    List<LogEntry> getAll();

    /**
     * Returns a single entry: if several rows share the name only one comes back, and no match
     * gives null. getDataListByName returns all matching rows.
     */
    @Query("SELECT * FROM log_save_data WHERE fieldName = :name")
    LogEntry getDataByName(String name);

    @Query("SELECT * FROM log_save_data WHERE fieldName = :name")
    List<LogEntry> getDataListByName(String name);

    @Query("SELECT * FROM log_save_data WHERE fieldName = :name AND trxId = :trxId")
    LogEntry getDataByNameAndTrxId(String name, String trxId);

    @Query("SELECT * FROM log_save_data WHERE fieldName = :name AND fieldValue = :value")
    LogEntry getDataByNameAndValue(String name, String value);

    @Query("SELECT * FROM log_save_data WHERE trxId = :trxId")
    List<LogEntry> getDataByTrxId(String trxId);

    @Query("DELETE FROM log_save_data")
    void clearAll();

    /**
     * Deletes only rows matching both the name and the transaction id, leaving the same name under
     * other transactions intact.
     */
    @Query("DELETE FROM log_save_data WHERE fieldName = :name AND trxId = :trxId")
    void remove(String name, String trxId);
}
