/*
 * Turns a JSON object into the concrete AbstractCommand subclass named by its "CMD" string. Gson
 * calls deserialize wherever this adapter is registered for AbstractCommand. The method reads CMD,
 * looks the name up in a static table built once at class load, and hands the whole element to a
 * fresh Gson bound to the chosen class. That inner Gson registers a new instance of this
 * deserializer, so fields typed AbstractCommand inside the command are dispatched the same way. An
 * unknown name or a failed parse yields null rather than an exception.
 */
package com.sdk.common.utils.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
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

public class CustomCommandDeserializer implements JsonDeserializer<AbstractCommand> {

    /**
     * Maps each command name to its concrete command class; it is filled only in the static block
     * and only read afterwards, so all instances share it. Lookups are exact and case-sensitive:
     * "READ_CARD" finds ReadCardCommand, "read_card" finds nothing.
     */
    private static Map<String, Class> map;

    static {
        // Each put pairs a wire name with the class used to parse it, and a repeated key would
        // keep only the last class. The entries match those in CustomCommandSerializer one for
        // one, and a command written there parses back here only while both tables agree.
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
    public AbstractCommand deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be an object with a CMD entry; a non-object element or a missing CMD
        // throws here, because this lookup sits outside the try block below.
        String cmd = json.getAsJsonObject().get("CMD").getAsString();

        Class cls = map.get(cmd);
        // An unrecognised name is reported as null, so callers must check the result; for example
        // {"CMD":"FOO"} returns null without reading any other field.
        if (cls == null) {
            return null;
        }
        AbstractCommand commandResult;
        try {
            // The adapter is registered for exactly AbstractCommand, not its subclasses, so
            // parsing into cls itself uses Gson's reflective adapter and does not loop back here;
            // only nested AbstractCommand fields reach a new deserializer.
            commandResult = (AbstractCommand) new GsonBuilder()
                    .registerTypeAdapter(AbstractCommand.class, new CustomCommandDeserializer()).create()
                    .fromJson(json, cls);
        } catch (Exception e) {
            // Any parse failure, such as a field with the wrong JSON type, is swallowed and turned
            // into null, the same result as an unknown name.
            return null;
        }

        return commandResult;
    }
}
