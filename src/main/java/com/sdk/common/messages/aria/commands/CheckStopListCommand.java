/*
 * Answers a stop-list check by looking the details' data up in the stop-list table of the Room
 * database, under the list type named in the details, and replying with a StatusMessage. The reply
 * carries the common OK code unless a matching row is found, in which case FOUND_STOP_LIST's code
 * replaces it. The lookup method in the details chooses how the data is matched against the table.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.ListActionDetails;
import com.sdk.common.messages.terminal.StatusMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.HashMacUtils;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

public class CheckStopListCommand extends AbstractCommand<ListActionDetails> {

    public CheckStopListCommand(AbstractCommand command) {
        super(command);
    }

    @Override
    public TerminalMessage execute(Context context) {
        TerminalMessage message;
        message = new StatusMessage();
        message.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());
        boolean result = false;

        StopListsDAO stopListsDAO = DatabaseService.getInstance().getService()
                .stopListsDAO();
        ListActionDetails details = getDetails();
        ListActionDetails.HashMethod method = details.getMethod();
        String hash = details.getData();
        String list = details.getList();
        // Only SHA256 and STR_PREFIX do a lookup. Any other method, or none, leaves result false,
        // so the reply stays OK.
        if (method != null) switch (method){
            case SHA256:
                // The data is hashed with SHA-256 and hex-encoded before the lookup, so the table
                // is matched on the hex digest, not on the raw string. A non-null row counts as
                // found.
                result = stopListsDAO.getByTypeAndHash(list,
                        ByteUtils.bytesToHexString(HashMacUtils.sha256(hash)))!=null?true:false;
                break;
            case STR_PREFIX:
                // Here the raw data is passed as it is, and the DAO's prefix query decides how it
                // matches a row of the given list type.
                result = stopListsDAO.getByTypeAndPrefix(list, hash) != null ? true : false;
                break;
        }

        if(result) {
            message.setErrorCode(CheckStopListError.FOUND_STOP_LIST.code());
        }

        return message;
    }

    @Override
    public CheckStopListCommand copy() {
        return new CheckStopListCommand(this);
    }

    @Override
    public long getTimeout() {
        return 300000;
    }

    enum CheckStopListError implements ErrorCode {

        FOUND_STOP_LIST(1);

        private final int code;

        CheckStopListError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_CHECK_STOP_LIST;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // The code string is the module value times 1000 plus the enum value, so a module
            // value of 12 would give "12001" for FOUND_STOP_LIST.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

    }

}
