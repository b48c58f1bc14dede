/*
 * Writes an AbstractCommand to a JSON tree using the concrete class its command name maps to.
 * serialize calls src.getCommand(), finds the class in a static table built once at class load,
 * and lets a plain Gson serialize src as that class, so the subclass's own fields are written. The
 * table holds the same pairs as CustomCommandDeserializer, which lets the output be parsed back
 * there. A null command object gives null and an unmapped name throws.
 */
package com.sdk.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sdk.common.messages.aria.commands.BeginEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.BeginOfflineTrxCommand;
import com.sdk.common.messages.aria.commands.CheckFilesCommand;
import com.sdk.common.messages.aria.commands.CompleteEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.EnterPinCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.commands.PrintStopListsCommand;
import com.sdk.common.messages.aria.commands.CheckStopListCommand;
import com.sdk.common.messages.aria.commands.TerminalInfoCommand;
import com.sdk.common.messages.aria.commands.StatusCommand;
import com.sdk.common.messages.aria.commands.DecryptCommand;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EncryptCommand;
import com.sdk.common.messages.aria.commands.EcrReceiptCommand;
import com.sdk.common.messages.aria.commands.SaveExecFlowCommand;
import com.sdk.common.messages.aria.commands.ShowFormCommand;
import com.sdk.common.messages.aria.commands.EndpointConfigCommand;
import com.sdk.common.messages.aria.commands.WaitEcrCommand;
import com.sdk.common.messages.aria.commands.LoadKlkCommand;
import com.sdk.common.messages.aria.commands.SaveMacPinCommand;
import com.sdk.common.messages.aria.commands.SaveLogDataCommand;
import com.sdk.common.messages.aria.commands.LogSearchCommand;
import com.sdk.common.messages.aria.commands.TerminalStatusCommand;
import com.sdk.common.messages.aria.commands.PrintTemplateCommand;
import com.sdk.common.messages.aria.commands.PrintLogCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.SaveLogCommand;
import com.sdk.common.messages.aria.commands.SendCertCommand;
import com.sdk.common.messages.aria.commands.SetDateTimeCommand;
import com.sdk.common.messages.aria.commands.SavePreferenceCommand;
import com.sdk.common.messages.aria.commands.SoftwareUpgradeCommand;
import com.sdk.common.messages.aria.commands.UpdateStopListsCommand;
import com.sdk.common.messages.aria.commands.CheckBinRangeCommand;
import com.sdk.common.messages.aria.common.AbstractCommand;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CustomCommandSerializer implements JsonSerializer<AbstractCommand> {

    /**
     * Name-to-class table shared by all instances and written only in the static block. Lookups
     * are exact and case-sensitive, and a repeated key in the block would keep only the last
     * class.
     */
    private static Map<String, Class> map;

    static {
        map = new TreeMap<>();
        map.put("LOAD_KEYS", SaveMacPinCommand.class);
        map.put("EXEC_FORM", ShowFormCommand.class);
        map.put("READ_CARD", ReadCardCommand.class);
        map.put("CHECK_FILES", CheckFilesCommand.class);
        map.put("REINIT", NoOpCommand.class);
        map.put("BEGIN_EMV_TRX", BeginEmvTransactionCommand.class);
        map.put("END_TRX", EcrReceiptCommand.class);
        map.put("PRINT", PrintTemplateCommand.class);
        map.put("CONFIGURE", StatusCommand.class);
        map.put("COMPLETE_EMV_TRX", CompleteEmvTransactionCommand.class);
        map.put("LOAD_KLK", LoadKlkCommand.class);
        map.put("SEND_CERT", SendCertCommand.class);
        map.put("SET_CLOCK", SetDateTimeCommand.class);
        map.put("ENTER_PIN", EnterPinCommand.class);
        map.put("UPGRADE_SW", SoftwareUpgradeCommand.class);
        map.put("IDLE", WaitEcrCommand.class);
        map.put("EXEC_FLOW", SaveExecFlowCommand.class);
        map.put("CHECK_BIN_RANGE", CheckBinRangeCommand.class);
        map.put("BEGIN_OFFLINE_TRX", BeginOfflineTrxCommand.class);
        map.put("LOG_SAVE_TRX", SaveLogDataCommand.class);
        map.put("LOG_SEARCH", LogSearchCommand.class);
        map.put("FINISH", EndpointConfigCommand.class);
        map.put("UPLOAD_OFFLINE_LOG", PrintStopListsCommand.class);
        map.put("UPLOAD_OFFLINE_TRX", TerminalInfoCommand.class);
        map.put("RESET_OFFLINE_LOG", SaveLogCommand.class);
        map.put("PRINT_OFFLINE_LOG", PrintLogCommand.class);
        map.put("SET_RCPT_COUNTER", SavePreferenceCommand.class);
        map.put("ECR_RESULT", EcrResultCommand.class);
        map.put("NO_OP", TerminalStatusCommand.class);
        map.put("ENCRYPT", EncryptCommand.class);
        map.put("DECRYPT", DecryptCommand.class);
        map.put("UPDATE_STOPLISTS", UpdateStopListsCommand.class);
        map.put("CHECK_STOPLIST", CheckStopListCommand.class);
    }

    @Override
    public JsonElement serialize(AbstractCommand src, Type typeOfSrc, JsonSerializationContext context) {
        // Null input returns before getCommand() is called on it.
        if (src == null) {
            return null;
        }
        // For example, getCommand() returning "ENCRYPT" selects EncryptCommand and "CONFIGURE"
        // selects StatusCommand; the class comes from the table, not from src.getClass().
        Class cls = map.get(src.getCommand());
        if (cls != null) {
            // A fresh Gson with no registered adapters is used, so this serializer is not entered
            // again for src. Passing cls as the type makes Gson reflect over that class's fields
            // rather than only those declared on AbstractCommand.
            Gson gson = new Gson();
            JsonElement jsonElement = gson.toJsonTree(src, cls);
            return jsonElement;
        }

        // Reached only when the name has no table entry; for example, getCommand() returning "FOO"
        // throws a RuntimeException with the message "Unknown class: FOO".
        throw new RuntimeException("Unknown class: " + src.getCommand());
    }
}
