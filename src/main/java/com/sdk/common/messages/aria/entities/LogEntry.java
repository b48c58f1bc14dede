package com.sdk.common.messages.aria.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Entity(tableName = "log_save_data")
public class LogEntry {

    @PrimaryKey(autoGenerate = true)
    @SerializedName("row_id")
    @Expose
    private long rowId;
    @SerializedName("trx_id")
    @Expose
    private String trxId;
    @SerializedName("field_name")
    @Expose
    private String fieldName;
    @SerializedName("field_value")
    @Expose
    private String fieldValue;

    public LogEntry() {
    }

    public LogEntry(String trxId, String fieldName, String fieldValue) {
        this.trxId = trxId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * rowId is not copied, so the copy has rowId 0 and is inserted as a new row rather than
     * replacing other's row.
     */
    public LogEntry(LogEntry other) {
        trxId = other.trxId;
        fieldName = other.fieldName;
        fieldValue = other.fieldValue;
    }

    // One entry per field tagged with the map's TR_ID; values holding a %NAME% wrapper are skipped.
    public static List<LogEntry> fromFieldMap(Map<String, String> fieldMap) {
        // An empty map gives an empty list, while a null map throws at the get below.
        List<LogEntry> logs = new ArrayList<>();
        // TR_ID is read once. If it is absent, every entry gets a null trxId. The TR_ID field is
        // also logged as a row of its own. For example, {TR_ID=7, AMT=5} yields (7, TR_ID, 7) and
        // (7, AMT, 5), in the map's iteration order.
        String trxId = fieldMap.get("TR_ID");
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            if (!ShieldHelper.havePercents(entry.getValue())) {
                logs.add(new LogEntry(trxId, entry.getKey(), entry.getValue()));
            }
        }
        return logs;
    }

    public String getTrxId() {
        return trxId;
    }

    public void setTrxId(String trx_id) {
        this.trxId = trx_id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
