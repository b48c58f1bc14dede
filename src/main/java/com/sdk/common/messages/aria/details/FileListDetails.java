/*
 * Holds the FILES list of FileEntry records, each with name, size and hash strings. The copy
 * constructor, also used by copy(), builds a new list with a new FileEntry per element, so the
 * copy shares no list or entry objects with its source, only their strings.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FileListDetails extends BaseDetails{

    @SerializedName("FILES")
    @Expose
    private List<FileEntry> files;

    public FileListDetails(FileListDetails other){
        super(other);
        // A null list stays null in the copy rather than becoming empty.
        if(other.files != null) {
            this.files = new ArrayList<>();
            for (FileEntry fileEntry : other.files)
                this.files.add(new FileEntry(fileEntry));
        }
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    @Override
    public BaseDetails copy() {
        return new FileListDetails(this);
    }

    /**
     * Non-static inner class, so each copied entry is created against the new FileListDetails
     * under construction.
     */
    public class FileEntry{
        @SerializedName("FILE_NAME")
        @Expose
        private final String fileName;

        @SerializedName("FILE_SIZE")
        @Expose
        private final String fileSize;

        @SerializedName("FILE_HASH")
        @Expose
        private final String fileHash;

        public FileEntry(FileEntry other){
            this.fileHash = other.fileHash;
            this.fileName = other.fileName;
            this.fileSize = other.fileSize;
        }

        public String getFileHash() {
            return fileHash;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileSize() {
            return fileSize;
        }
    }
}
