/*
 * Answers a software-upgrade command by asking the shared config-file downloader for the file
 * named in the details. The answer's error code comes from the downloader's status, or from the
 * terminal's install state once that status is SUCCESS. The nested enum supplies these codes, and
 * the answer also carries the command id and the terminal serial number.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.ConfigFileDownloader;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.FileInfoDetails;
import com.sdk.common.messages.terminal.AlwaysSuccessMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

public class SoftwareUpgradeCommand extends AbstractCommand<FileInfoDetails> {

    /**
     * Copying constructor used by copy(); the base class copies the fields and details.
     */
    public SoftwareUpgradeCommand(SoftwareUpgradeCommand other) {
        super(other);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage answer = new AlwaysSuccessMessage();
        answer.setCommandId(details.getCommandId());
        answer.setTerminalSN( AbstractTerminal.getInstance().getSN() );

        ConfigFileDownloader downloader = ConfigFileDownloader.getInstance();
        ErrorCode error = (SoftwareUpgradeErrorCode) downloader.getStatus();

        // Статус берётся до запроса загрузки; если его ещё нет, он читается заново после запроса.
        downloader.requestDownload(context, details.getFile(), details.getHash(), readTimeout());
        if (error==null) {
            error = ConfigFileDownloader.getInstance().getStatus();
        }
        // A request the downloader ignores (no file or hash, negative size) leaves no status.
        if (error==null) {
            error = SoftwareUpgradeErrorCode.ERROR_DOWNLOADED_INCORRECT_FILE;
        }

        // Only the SUCCESS constant hands over to the install state; DOWNLOAD_IN_QUEUE and
        // ERROR_DOWNLOAD_RESTARTED share its value 0, but they are distinct constants and fail
        // this identity check.
        if (error==SoftwareUpgradeErrorCode.SUCCESS) {
            error = AbstractTerminal.getInstance().getInstallState();
        }

        answer.setErrorCode(error);

        return answer;
    }

    /**
     * Parses the size string from the details and passes it as the request's last argument; a null
     * or non-numeric size gives 0, e.g. "2048" gives 2048 and "2 KB" gives 0.
     */
    private long readTimeout() {
        long timeout = 0;
        try {
            timeout = Long.parseLong(details.getSize());
        } catch (Exception e) {}

        return timeout;
    }

    @Override
    public AbstractCommand copy() {
        return new SoftwareUpgradeCommand(this);
    }

    public enum SoftwareUpgradeErrorCode implements ErrorCode  {
        SUCCESS(0),
        DOWNLOAD_IN_QUEUE(0),
        DOWNLOAD_IN_QUEUE_BUT_NOT_START(1),
        DOWNLOAD_IN_PROGRESS(2),
        ERROR_DOWNLOADED_INCORRECT_HASH(100),
        ERROR_DOWNLOADED_INCORRECT_FILE(101),
        ERROR_DOWNLOAD_RESTARTED(0);
        private final int code;

        private SoftwareUpgradeErrorCode(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_UPGRADE_SW;
        }

        @Override
        public int getValue() {
            return code;
        }

        /**
         * Returns the first constant in declaration order with that value, so 0 always resolves to
         * SUCCESS; an unknown value gives null.
         */
        static SoftwareUpgradeErrorCode lookup( int code ) {
            for (SoftwareUpgradeErrorCode errorCode : SoftwareUpgradeErrorCode.values()) {
                if (errorCode.getValue() == code) {
                    return errorCode;
                }
            }
            return null;
        }

        /**
         * Packs module and value as 1000 × module + value, e.g. a module value of 7 with
         * ERROR_DOWNLOADED_INCORRECT_HASH gives "7100"; every value here is below 1000, so the
         * parts don't overlap.
         */
        @Override
        public String code() {
            int moduleCode = getModuleCode().getValue();
            return String.valueOf(1000 * moduleCode + getValue());
        }
    }
}
