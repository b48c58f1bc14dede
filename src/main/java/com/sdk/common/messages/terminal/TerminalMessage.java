/*
 * Abstract base for JSON messages exchanged with a terminal, holding command id, error code, MAC
 * and serial number, with copy left to each subclass. calculateMAC relies on copy returning a
 * separate instance of the runtime class, so it can blank the MAC there and serialize every
 * exposed subclass field.
 */
package com.sdk.common.messages.terminal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.utils.HashMacUtils;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.util.TreeMap;

public abstract class TerminalMessage {
    @Expose
    @SerializedName("CMD_ID")
    protected String commandId;
    @Expose
    @SerializedName("ERR_CODE")
    protected String errorCode;
    @Expose
    @SerializedName("MAC")
    protected String MAC;
    @Expose
    @SerializedName("SN")
    protected String terminalSN;

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String aMAC) {
        MAC = aMAC;
    }

    public String getTerminalSN() {
        return terminalSN;
    }

    public void setTerminalSN(String aTerminalSN) {
        terminalSN = aTerminalSN;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String aErrorCode) {
        errorCode = aErrorCode;
    }

    public void setErrorCode(ErrorCode aErrorCode) {
        this.errorCode = aErrorCode.code();
    }

    public abstract TerminalMessage copy();

    public boolean hasError() {
        // Null or any text other than exactly "0" counts as an error: "0" gives false, while "00"
        // or null give true.
        return (errorCode == null || !errorCode.equals("0"));
    }

    public String calculateMAC() throws CryptoDeviceException {
        TerminalMessage tmpMessage = copy();
        // A fixed placeholder keeps the stored MAC from feeding into its own computation; the
        // original message keeps its MAC.
        tmpMessage.setMAC("0000000000000000");
        GsonBuilder gsonBuilder = new GsonBuilder();
        CustomSortSerializer customSortSerializer = new CustomSortSerializer();
        Gson gson = gsonBuilder.registerTypeAdapter(LinkedTreeMap.class, customSortSerializer)
                .excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        // Passing the runtime class makes Gson write subclass fields too; null fields are omitted
        // by default.
        String jsonOrder = gson.toJson(tmpMessage, this.getClass());
        // Parsing into a TreeMap sorts top-level keys, e.g. CMD_ID, ERR_CODE, MAC, SN; '_' sorts
        // after capital letters, so TID and TIME precede T_INFO. Nested objects come back as
        // LinkedTreeMap and pass through the registered CustomSortSerializer when written again.
        TreeMap<String, Object> jsonObject = gson.fromJson(jsonOrder, new TypeToken<TreeMap<String, Object>>() {
        }.getType());
        String jsonString = gson.toJson(jsonObject);
        return HashMacUtils.calcMac(jsonString);
    }


}
