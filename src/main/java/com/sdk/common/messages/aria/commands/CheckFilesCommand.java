/*
 * Checks each configuration file listed in the command details against its expected SHA-1 hash,
 * inside the app's "conffiles" folder, and replaces any mismatching file with a fresh download. A
 * per-run ConfFilesDigest collects the names checked, and its list is verified once all entries
 * are done. The reply's error code is "0" only when every entry passed or was replaced with a
 * matching copy and the list check passed. Only in that case are the native resources,
 * translations and UI caches reloaded; otherwise it is "1".
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.sdk.common.Translator;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.FileListDetails;
import com.sdk.common.messages.terminal.CancelMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.aria.AriaFileService;
import com.sdk.common.ui.ResourceCache;
import com.sdk.common.ui.resources.ResourcesManager;
import com.sdk.common.utils.ConfFilesDigest;
import com.sdk.common.utils.FilesUtils;

import java.io.File;
import java.io.IOException;

public class CheckFilesCommand extends AbstractCommand<FileListDetails> {

    /**
     * Created anew at the start of each execute(), so verifyFile() may only run after execute()
     * has set it.
     */
    private ConfFilesDigest fileChecker;

    static {
        System.loadLibrary("ReadCard");
    }

    /**
     * Constructor for the CheckFilesCommand class.
     *
     * @param checkFilesCommand The {@link CheckFilesCommand} instance to be copied.
     */
    public CheckFilesCommand(CheckFilesCommand checkFilesCommand) {
        super(checkFilesCommand);
    }

    /**
     * Verify a file by checking its name and hash against the details.
     *
     * @param context   The context of the application.
     * @param fileEntry The file entry to verify.
     * @return True if the file is successfully verified, false otherwise.
     */
    private boolean verifyFile(Context context, FileListDetails.FileEntry fileEntry) {
        String fileName = fileEntry.getFileName();
        // The name is recorded before hashing, so the final list check covers every in-folder
        // entry, whether its hash matched or not.
        fileChecker.getFileList().add(fileName);

        return hashMatches(context, fileName, fileEntry.getFileHash());
    }

    private boolean hashMatches(Context context, String fileName, String expectedHash) {
        byte[] digest = ConfFilesDigest.digestFile(context, fileName, "SHA-1");
        // If no digest is produced, hash stays an empty string instead of null, so equals() can
        // still be called. The comparison is exact and case-sensitive.
        String hash = "";
        if (digest != null)
            hash = ByteUtils.bytesToHexString(digest);
        return hash.equals(expectedHash);
    }

    /**
     * Checks that a file name resolves to a location inside the given folder.
     *
     * @param folder   The base folder.
     * @param fileName The file name relative to the folder.
     * @return True if the resolved file lies inside the folder, false otherwise.
     */
    private static boolean isInsideFolder(File folder, String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            // The separator is appended so that a sibling folder whose name starts with the same
            // prefix is not counted as inside.
            String basePath = folder.getCanonicalPath() + File.separator;
            // Canonical paths resolve "..", so with folder /files/conffiles the name "../x"
            // becomes /files/x and is rejected.
            return new File(folder, fileName).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private native void ReloadResources(Context context);

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalMessage execute(Context context) {

        fileChecker = new ConfFilesDigest();
        boolean success = false;
        CancelMessage terminalMessage = new CancelMessage();
        terminalMessage.setCommandId(details.getCommandId());
        terminalMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // A missing file list fails at once with "1", before any hashing or download.
        if (details.getFiles() == null) {
            terminalMessage.setErrorCode("1");
            return terminalMessage;
        }

        File confFilesFolder = new File(context.getFilesDir().getAbsolutePath(), "conffiles");
        for (FileListDetails.FileEntry fileEntry : details.getFiles()) {
            String fileName = fileEntry.getFileName();
            if (!isInsideFolder(confFilesFolder, fileName)) {
                // Here success = true records a failed entry; a name outside the folder is
                // skipped, not hashed or downloaded.
                success = true;
                continue;
            }
            if (!verifyFile(context, fileEntry)) {
                // For example, "menu.xml" is downloaded as "menu.xml.new". Any leftover copy with
                // that name is deleted first.
                String downloadedFile = fileName + ".new";
                String destinationDirectory = context.getFilesDir().getAbsolutePath();
                File destinationFolder = new File(destinationDirectory, "conffiles");
                FilesUtils.deleteFile(context, "conffiles", downloadedFile);
                if (AriaFileService.getInstance().downloadFile(fileName, AbstractTerminal.getInstance().getSN(), destinationFolder.getAbsolutePath(), downloadedFile)) {
                    // The original is deleted and replaced only after the downloaded copy's hash
                    // matches. A bad or failed download leaves the original file in place.
                    if (hashMatches(context, downloadedFile, fileEntry.getFileHash())) {
                        FilesUtils.deleteFile(context, "conffiles", fileName);
                        FilesUtils.renameFile(context, "conffiles", downloadedFile, fileName);
                    } else {
                        Log.d(className, "INCORRECT HASH");
                        success = true;
                    }
                } else {
                    success = true;
                }
            }
        }

        if (!fileChecker.getFileList().verify(context)) {
            success = true;
        }

        terminalMessage.setErrorCode(success ? "1" : "0");

        if (!success) {
            // Reached only when no entry failed.
            ReloadResources(context);
            Translator.getInstance().load(context);
            ResourceCache.getInstance().clear();

            // Call ResourcesManager to clear cache
            ResourcesManager resourcesManager = ResourcesManager.getInstance(context);
            resourcesManager.clearCache();
        }

        return terminalMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractCommand copy() {
        return new CheckFilesCommand(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeout() {
        // 90 seconds.
        return 90000;
    }
}
