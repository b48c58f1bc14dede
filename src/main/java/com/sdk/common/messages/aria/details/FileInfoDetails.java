/*
 * Describes one file by FILE, HASH, SIZE and VERSION strings, all read-only after construction;
 * copy() builds a new instance through the copy constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileInfoDetails extends BaseDetails{

    @SerializedName("FILE")
    @Expose
    private String file;

    @SerializedName("HASH")
    @Expose
    private String hash;

    @SerializedName("SIZE")
    @Expose
    private String size;

    @SerializedName("VERSION")
    @Expose
    private String version;

    public FileInfoDetails(FileInfoDetails other){
        super(other);

        // Together with the base constructor's own check, a null source yields an instance whose
        // fields are all null instead of an exception.
        if(other == null)
            return;

        this.file = other.file;
        this.hash = other.hash;
        this.size = other.size;
        this.version = other.version;
    }

    public String getFile() {
        return file;
    }

    public String getHash() {
        return hash;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public BaseDetails copy() {
        return new FileInfoDetails(this);
    }
}
