/*
 * Describes one row of the stop_lists table as a mutable object. The constructor fills every
 * column except rowid, which is set afterwards through setRowId. The getters are read back when
 * the row is bound for insertion.
 */
package com.sdk.common.utils.database.room.stoplist;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Two indexes back the lookups in StopListsDAO: TYPE alone serves deletion by type, and the TYPE,
 * HASH pair serves exact and prefix matches on both columns.
 */
@Entity(tableName = "stop_lists", indices = {
        @Index(value = {"TYPE"}),
        @Index(value = {"TYPE", "HASH"}) })
public class StopListDatabaseObject {

    @ColumnInfo(name = "rowid")
    @PrimaryKey() private int rowId;
    @ColumnInfo(name = "SUPPLIER") private String supplier;
    @ColumnInfo(name = "SERVER_LAST_UPDATE") private long serverLastUpdate;
    @ColumnInfo(name = "LOCAL_LAST_UPDATE") private long localLastUpdate;
    @ColumnInfo(name = "TYPE") private String type;
    @ColumnInfo(name = "HASH") private String hash;

    public StopListDatabaseObject(String supplier, long serverLastUpdate, long localLastUpdate, String type, String hash) {
        this.supplier = supplier;
        this.serverLastUpdate = serverLastUpdate;
        this.localLastUpdate = localLastUpdate;
        this.type = type;
        this.hash = hash;
    }

    public int getRowId() {
        return rowId;
    }

    public String getSupplier() {
        return supplier;
    }

    public long getServerLastUpdate() {
        return serverLastUpdate;
    }

    public long getLocalLastUpdate() {
        return localLastUpdate;
    }

    public String getType() {
        return type;
    }

    public String getHash() {
        return hash;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setServerLastUpdate(long serverLastUpdate) {
        this.serverLastUpdate = serverLastUpdate;
    }

    public void setLocalLastUpdate(long localLastUpdate) {
        this.localLastUpdate = localLastUpdate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
