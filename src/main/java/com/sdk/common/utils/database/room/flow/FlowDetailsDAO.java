/*
 * Room data access interface for the flow table, which holds each flow's id, hash, main flag and
 * JSON, with insert-or-replace writes, a full clear and two reads.
 */
package com.sdk.common.utils.database.room.flow;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.util.List;

@Dao
public interface FlowDetailsDAO {

    /**
     * REPLACE overwrites a row with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(FlowDetailsObjectToDatabase flowDetails);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<FlowDetailsObjectToDatabase> listFlowDetails);

    @Query("DELETE FROM flow")
    void clearAll();

    @Query("SELECT * FROM flow")
    List<FlowDetailsObjectToDatabase> getAll();

    /**
     * Returns at most one row, or null when no row is flagged main.
     */
    @Query("SELECT * FROM flow WHERE isMain = 1")
    FlowDetailsObjectToDatabase getMainFlow();

}
