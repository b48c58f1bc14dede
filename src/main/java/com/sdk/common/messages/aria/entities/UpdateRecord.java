/*
 * An update record with a TYPE and a LAST_UPDATE number, kept as a decimal string so it appears in
 * JSON as a string. The constructor, getter and setter convert between Long and that string, and
 * null stays null in both directions.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateRecord {

    @SerializedName("LAST_UPDATE")
    @Expose
    private String lastUpdate;
    @SerializedName("TYPE")
    @Expose
    private String type;

    public UpdateRecord(Long lastUpdate, String type) {
        this.lastUpdate = null != lastUpdate ? String.valueOf(lastUpdate) : null;
        this.type = type;
    }

    /**
     * For example, a stored "42" returns 42L. Text from JSON that is not a valid long makes
     * parseLong throw a NumberFormatException.
     */
    public Long getLastUpdate() {
        return null != lastUpdate
                ? Long.parseLong(lastUpdate)
                : null;
    }

    public String getType() {
        return type;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = null != lastUpdate ? String.valueOf(lastUpdate) : null;
    }

    public void setType(String type) {
        this.type = type;
    }
}
