/*
 * Downloads a zipped configuration package into the app's private "conffiles" directory and then
 * checks and unpacks it. It resumes from the bytes already on disk where it can. Callers use the
 * shared instance's requestDownload, which compares the request with the remembered fileName,
 * fileHash and fileSize to choose a fresh start, a resume, a restart or no action. The transfer
 * runs in an AsyncTask that calls AriaFileService. When it ends, checkDownload verifies size and
 * SHA-256, unzips the package and expects a non-empty "aria.apk" inside, setting the status code
 * that getStatus reports. The state field tells later requests whether a task is running.
 */
package com.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.sdk.common.messages.aria.commands.SoftwareUpgradeCommand.SoftwareUpgradeErrorCode;
import com.sdk.common.services.aria.AriaFileService;
import com.sdk.common.utils.ConfFilesDigest;
import com.sdk.common.utils.FilesUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ConfigFileDownloader {

    private final String TAG = ConfigFileDownloader.class.getCanonicalName();

    public static final String APK_FILE_NAME = "aria.apk";

    /**
     * The most recently started task; cancelDownloadTask can only stop this one.
     */
    private DownloadTask downloadTask;

    /**
     * Volatile because it is written on the task's background thread as well as in the main-thread
     * callbacks, and read by request calls.
     */
    private volatile DownloadState state = DownloadState.DO_NOTHING;

    enum SizeComparison {
        EQUALS, LESS, MORE
    }

    public enum DownloadState {
        IN_PROGRESS, DO_NOTHING
    }

    /**
     * These three fields describe the current or last download target and stay null/0 until the
     * first download starts. Requests are compared against them to decide between resuming and
     * restarting.
     */
    private String fileName;
    private String fileHash;
    private long fileSize;

    /**
     * Cancels any running task, records the new target, marks it queued and launches a task
     * starting at offset. An offset of 0 means a fresh download, so any partial local file is
     * deleted first. A nonzero offset keeps the existing bytes so the transfer can pick up from
     * there.
     */
    private void startDownload(Context context, String fileName, String fileHash, long fileSize, long offset) {
        Log.d(TAG, "START DOWNLOAD " + offset);
        cancelDownloadTask();
        this.fileName = fileName;
        this.fileHash = fileHash;
        this.fileSize = fileSize;
        status = SoftwareUpgradeErrorCode.DOWNLOAD_IN_QUEUE;
        if (offset == 0) FilesUtils.deleteFile(context, "conffiles", fileName);
        startDownloadTask(context, offset);
    }

    /**
     * Reached only when a local file already exists. While a task runs, a different target cancels
     * it, deletes the file and restarts at 0 with ERROR_DOWNLOAD_RESTARTED; the same target just
     * reports DOWNLOAD_IN_PROGRESS. Otherwise it resumes, restarts or does nothing, as below.
     */
    private void continueDownload(Context context, File serverFile, String fileHash, long fileSize) {
        Log.d(TAG, "CONTINUE DOWNLOAD");
        if (state == DownloadState.IN_PROGRESS) {
            if (isFileChanged(serverFile, fileHash, fileSize)) {
                Log.d(TAG, "NEW FILE WHILE CURRENT DOWNLOADING");
                cancelDownloadTask();
                FilesUtils.deleteFile(context, "conffiles", serverFile.getName());
                this.fileName = serverFile.getName();
                this.fileHash = fileHash;
                this.fileSize = fileSize;
                status = SoftwareUpgradeErrorCode.ERROR_DOWNLOAD_RESTARTED;
                startDownloadTask(context, 0);
            } else {
                Log.d(TAG, "IN PROGRESS");
                status = SoftwareUpgradeErrorCode.DOWNLOAD_IN_PROGRESS;
            }
            return;
        }
        // A zero size counts as nothing remembered, like the null fields, so the first request
        // after start-up resumes. Example: with 4096 bytes on disk and a 10000-byte target,
        // startDownload gets offset 4096.
        if (this.fileName == null ||this.fileHash == null || this.fileSize == 0) {
            // Resume from whatever part of the file is already on disk
            startDownload(context, serverFile.getName(), fileHash, fileSize, serverFile.length());
        } else {
            // A changed name, hash or size makes the local bytes useless, so startDownload deletes
            // them and begins at 0. With the same target, anything short of SUCCESS resumes from
            // the local length, and SUCCESS does nothing.
            if (isFileChanged(serverFile, fileHash, fileSize)) {
                startDownload(context, serverFile.getName(), fileHash, fileSize, 0);
            } else if (status != SoftwareUpgradeErrorCode.SUCCESS) {
                // Resume an unfinished download from the part already on disk
                startDownload(context, serverFile.getName(), fileHash, fileSize, serverFile.length());
            } else {
                Log.d(TAG, "DO NOTHING");
            }
        }
    }

    /**
     * Needs this.fileName and this.fileHash to be non-null. Callers reach it only once a download
     * has set them. Unlike hashMatches, the hash comparison here is case-sensitive.
     */
    private boolean isFileChanged(File serverFile, String fileHash, long fileSize) {
        return !this.fileName.equals(serverFile.getName()) || !this.fileHash.equals(fileHash) || this.fileSize != fileSize;
    }

    /**
     * Runs only after the service reports a completed transfer. The on-disk length must equal the
     * expected size exactly before any hashing. A shorter or longer file is deleted with
     * ERROR_DOWNLOADED_INCORRECT_FILE, so the next request finds no file and starts from 0.
     */
    private void checkDownload(Context context) {
        Log.d(TAG, "CHECK DOWNLOAD");
        File file = FilesUtils.getFile(context, "conffiles", fileName);
        if (file == null) {
            status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
            FilesUtils.deleteFile(context, "conffiles", fileName);
            return;
        }
        Log.d(TAG, "CHECK SIZE");
        // Example: expecting 2048 bytes, a 2048-byte file goes on to the hash check, while a
        // 2000-byte file gives LESS and is deleted.
        SizeComparison result = compareSize(file, fileSize);
        switch (result) {
            case EQUALS:
                Log.d(TAG, "CHECK HASH");
                validateAndUnzip(context, file);
                break;
            case MORE: {
                Log.d(TAG, "INVALID FILE");
                status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", file.getName());
                Log.d(TAG, "INVALID FILE");
                status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", file.getName());
            }
            break;
            case LESS:
                Log.d(TAG, "INVALID FILE");
                status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", file.getName());
                break;
        }
    }

    /**
     * Status becomes SUCCESS only when the SHA-256 matches, the archive unzips into conffiles, and
     * a non-empty aria.apk exists afterwards. A hash mismatch gives
     * ERROR_DOWNLOADED_INCORRECT_HASH. An unzip failure or a missing or empty APK gives
     * ERROR_DOWNLOADED_INCORRECT_FILE. Each failure deletes the archive.
     */
    private void validateAndUnzip(Context context, File file) {
        if (hashMatches(context, file, fileHash)) {
            if (FilesUtils.unzip(context, file, "conffiles")) {
                File apk = FilesUtils.getFile(context, "conffiles", APK_FILE_NAME);
                if (apk != null && apk.exists() && apk.length() > 0) {
                    Log.d(TAG, "SUCCESS");
                    status = SoftwareUpgradeErrorCode.SUCCESS;
                } else {
                    Log.d(TAG, "INVALID FILE");
                    status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                    FilesUtils.deleteFile(context, "conffiles", file.getName());
                }
            } else {
                Log.d(TAG, "INVALID FILE");
                status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", file.getName());
            }
        } else {
            Log.d(TAG, "INVALID FILE");
            status = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_HASH;
            FilesUtils.deleteFile(context, "conffiles", file.getName());
        }
    }

    private void truncateFile(File file) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, false);
            String string = new String(new byte[5]);
            writer.write(string);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new AsyncTask is built every time because an AsyncTask instance can be executed only once.
     */
    private void startDownloadTask(Context context, long offset) {
        downloadTask = new DownloadTask(context);
        downloadTask.execute(offset);
    }

    /**
     * Only a task in RUNNING status is cancelled; PENDING or FINISHED tasks are left alone.
     * cancel(true) also interrupts the worker thread, and the service sees the cancellation
     * through the isCancelled callback.
     */
    private void cancelDownloadTask() {
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING)
            downloadTask.cancel(true);
    }

    /**
     * Hashes the file by name through ConfFilesDigest, turns the bytes into hex and compares
     * ignoring case, so an upper-case server hash still matches a lower-case local one.
     */
    private boolean hashMatches(Context context, File file, String serverHash) {
        byte[] raw = ConfFilesDigest.digestFile(context, file.getName(), "SHA-256");
        String localHash = ByteUtils.bytesToHexString(raw);
        return localHash.toLowerCase().equals(serverHash.toLowerCase());
    }

    private SizeComparison compareSize(File file , long size) {
        long currentSize = file.length();
        // Only the sign of Long.compare matters; a negative result means the file is still shorter
        // than expected.
        int res = Long.compare(currentSize,size);
        if (res < 0) {
            return SizeComparison.LESS;
        } else if (res == 0) {
            return SizeComparison.EQUALS;
        }
        return SizeComparison.MORE;
    }

    /**
     * Takes the start offset as its single parameter and yields whether the service reported a
     * completed transfer. Verification happens afterwards on the main thread.
     */
    private class DownloadTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * The application context is held weakly so the task does not keep a caller's Context
         * alive.
         */
        WeakReference<Context> contextRef;

        public DownloadTask(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            // The state becomes IN_PROGRESS as soon as the task is executed, so requests arriving
            // before doInBackground starts already see it.
            state = DownloadState.IN_PROGRESS;
        }

        @Override
        protected Boolean doInBackground(Long... longs) {
            state = DownloadState.IN_PROGRESS;
            Log.d(TAG, "BEGIN DOWNLOAD PROCESS");
            String dataDir = contextRef.get().getFilesDir().getAbsolutePath();
            File internalDir = new File(dataDir, "conffiles");
            AriaFileService ariaFileService = AriaFileService.getInstance();
            // fileName serves as both the remote and the local name. The lambda lets the service
            // poll for cancellation between chunks of work.
            return ariaFileService.downloadSoftwareFrom(
                    fileName,
                    internalDir.getAbsolutePath(),
                    fileName,
                    longs[0],
                    () -> isCancelled());
        }

        /**
         * Runs on the main thread. Only an uncancelled, successful transfer is verified, and state
         * returns to DO_NOTHING on every path.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (isCancelled()) {
                Log.d(TAG, "DOWNLOAD CANCELLED");
                state = DownloadState.DO_NOTHING;
                return;
            }
            if (!success) {
                Log.d(TAG, "DOWNLOAD ERROR");
                state = DownloadState.DO_NOTHING;
            } else {
                checkDownload(contextRef.get());
                state = DownloadState.DO_NOTHING;
            }
        }
    }

    /**
     * Guards lazy creation of the shared instance.
     */
    private static final Object LOCK = new Object();

    private static ConfigFileDownloader instance;
    /**
     * Null until the first download is requested, then one of the codes set above.
     */
    private SoftwareUpgradeErrorCode status;

    /**
     * Lazy creation: the lock is taken only while no instance exists, and the field is read again
     * inside it so that two racing callers do not create two instances.
     */
    public static ConfigFileDownloader getInstance() {
        ConfigFileDownloader instance = ConfigFileDownloader.instance;
        if (instance == null) {
            synchronized (LOCK) {
                instance = ConfigFileDownloader.instance;
                if (instance == null) {
                    ConfigFileDownloader.instance = instance = new ConfigFileDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Entry point for callers. A null name or hash, or a negative size, is ignored without
     * touching status. When a local file exists, the decision passes to continueDownload.
     */
    public void requestDownload(Context context, String fileName, String fileHash, long fileSize) {
        Log.d(TAG, "START");
        if (fileName == null || fileHash == null || fileSize < 0) return;
        Log.d(TAG, "START file=" + fileName + " HASH=" + fileHash + " SIZW=" + fileSize);
        File file = FilesUtils.getFile(context, "conffiles", fileName);
        if (file == null) {
            // With no local file there is nothing to resume, so a new download starts from 0
            // unless the same one is already running.
            if (state != DownloadState.IN_PROGRESS || !fileName.equals(this.fileName)
                    || !fileHash.equals(this.fileHash) || fileSize != this.fileSize)
                startDownload(context, fileName, fileHash, fileSize, 0);
            else status = SoftwareUpgradeErrorCode.DOWNLOAD_IN_PROGRESS;
        } else {
            continueDownload(context, file, fileHash, fileSize);
        }
    }

    public SoftwareUpgradeErrorCode getStatus() {
        return status;
    }

}
