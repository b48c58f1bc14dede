/*
 * Declares the Room database at schema version 3 over three entity classes and exposes one
 * data-access object each for log data, flow details and stop lists. The concrete subclass
 * ObjectDatabase_Impl creates and validates the tables and returns each DAO.
 */
package com.sdk.common.utils.database.room.common;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.sdk.common.messages.aria.entities.LogEntry;
import com.sdk.common.utils.database.room.flow.FlowDetailsDAO;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

/**
 * The version here must match the version handed to the open-helper delegate in
 * ObjectDatabase_Impl, along with the table shapes its validation expects.
 */
@Database(entities = {
        LogEntry.class,
        FlowDetailsObjectToDatabase.class,
        StopListDatabaseObject.class
}, version = 3)
public abstract class ObjectDatabase extends RoomDatabase {
    public abstract LogSaveDataDAO logSaveDataDAO();
    public abstract FlowDetailsDAO flowDetailsDAO();

    public abstract StopListsDAO stopListsDAO();
}
