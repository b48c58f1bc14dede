/*
 * Declares the operations on stop_lists. Both insert methods replace a row whose key already
 * exists. The lookups return either a list or a single row, and the deletes filter by type or by
 * hash, or clear the table.
 */
package com.sdk.common.utils.database.room.stoplist;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StopListsDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(StopListDatabaseObject stopList);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<StopListDatabaseObject> stopLists);

    @Query("SELECT * FROM stop_lists")
    List<StopListDatabaseObject> getAll();

    @Query("SELECT * FROM stop_lists WHERE SUPPLIER = :supplier")
    List<StopListDatabaseObject> getBySuppler(String supplier);

    @Query("SELECT * FROM stop_lists WHERE TYPE = :type AND HASH = :encryptedData")
    StopListDatabaseObject getByTypeAndHash(String type, String encryptedData);

    /**
     * Matches rows whose HASH starts with data. Under SQLite's default LIKE, ASCII letters compare
     * case-insensitively, and any % or _ inside data also acts as a wildcard.
     */
    @Query("SELECT * FROM stop_lists WHERE TYPE = :type AND HASH LIKE :data || '%'")
    StopListDatabaseObject getByTypeAndPrefix(String type, String data);

    /**
     * Yields null when the table is empty, since max over no rows is NULL.
     */
    @Query("SELECT max(LOCAL_LAST_UPDATE) FROM stop_lists")
    String getMaxLocalUpdate();

    @Query("DELETE FROM stop_lists WHERE TYPE = :type")
    void removeByType(String type);

    @Query("DELETE FROM stop_lists WHERE HASH = :hash")
    void removeByHash(String hash);

    @Query("DELETE FROM stop_lists")
    void removeAll();
}
