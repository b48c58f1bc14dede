/*
 * Base for commands received from the server, with wire fields bound through Gson annotations.
 * Subclasses supply execute, copy and getTimeout. The copy constructor deep-copies lists and
 * details, so a copy can change without touching its source. getSignature serializes a copy with a
 * fixed MAC placeholder and only exposed fields, sorts its top-level keys and passes the text to
 * the MAC routine; resolveTimeout lets the details override the command's own timeout.
 */
package com.sdk.common.messages.aria.common;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.details.BaseDetails;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.entities.ActionStep.Variable;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.HashMacUtils;
import com.sdk.common.utils.json.CustomSortSerializer;
import com.sdk.common.utils.json.RequestDataTypeAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Абстрактный класс сообщения-команды, которое приходит от API. Каждое такое сообщение имеет
 * поле command - идентификатор команды, и поле details - детали этого сообщения, от класса
 * которых зависит и класс содержащего эти детали сообщения.
 */
public abstract class AbstractCommand<T extends BaseDetails> {

    @Expose @SerializedName("CMD")
    protected String command;

    @Expose @SerializedName("MAC") protected String mac;

    @Expose @SerializedName("DETAILS")
    protected T details;

    @Expose @SerializedName("FORM_ID")
    protected String formId;

    @Expose @SerializedName("STEP_ID")
    protected String stepId;

    @Expose @SerializedName("OP_TIMEOUT")
    protected String opTimeout;

    @Expose @SerializedName("OPTIONS")
    protected List<Option> options;

    @Expose @SerializedName("ACTIONS")
    protected List<ActionStep> actions;

    protected final String className = this.getClass().getCanonicalName();

    protected boolean stopped = false;

    protected List<Variable> extraParams = new ArrayList<>();

    /**
     * Интерфейс метода, который исполняет саму команду и возвращает результат в виде
     * ответного сообщения.
     */
    public abstract TerminalMessage execute(Context context);

    public abstract AbstractCommand copy();

    /**
     * В каждой команде должно быть определено время ожидания выполнения.
     * @return значение таймаута в милисекундах
     */
    public abstract long getTimeout();

    public AbstractCommand() {
    }

    /**
     * Copies every field except stopped and className; a null source leaves the defaults (null
     * fields, empty extraParams). Null lists stay null, and otherwise each element is copied
     * through its own copy().
     */
    public AbstractCommand(AbstractCommand source) {

        if (source==null) {
            return;
        }

        mac = source.mac;
        command = source.command;
        formId = source.formId;
        stepId = source.stepId;
        opTimeout = source.opTimeout;
        options = copyOptions(source.options);
        actions = copyActions(source.actions);
        extraParams = copyParams(source.extraParams);

        if (source.details != null){
            // The cast is unchecked, so details.copy() must return an instance of T.
            details = (T) source.details.copy();
        }
    }

    private List<Variable> copyParams(List<Variable> source) {

        if (source == null) {
            return null;
        }

        List<Variable> result = new ArrayList<>();
        for (Variable param : source) {
            result.add(param.copy());
        }
        return result;
    }

    private List<ActionStep> copyActions(List<ActionStep> source) {
        if (source == null) {
            return null;
        }

        List<ActionStep> result = new ArrayList<>();

        for (ActionStep action : source) {
            result.add(action.copy());
        }
        return result;
    }

    private List<Option> copyOptions(List<Option> source) {
        if (source == null) {
            return null;
        }

        List<Option> result = new ArrayList<>();

        for (Option option : source) {
            result.add(option.copy());
        }
        return result;
    }

    /**
     * Overwrites one file in the app's private temporary folder on every call; write errors are ignored.
     */
    private void dumpToFile(String context) {
        try {
            File path = new File(System.getProperty("java.io.tmpdir"));
            File file = new File(path, "last_server_response1.txt");

            FileWriter writer = new FileWriter(file);
            try {
                writer.write(context);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // ду ноттинг
        }
    }

    public String getCommand() {
        return command;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public T getDetails() {
        return details;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Same field as getMac/setMac.
     */
    public String getMacAddress() {
        return mac;
    }

    public void setMacAddress(String macAddress) {
        this.mac = macAddress;
    }

    public void setDetails(T details) {
        this.details = details;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public String getOpTimeout() {
        return opTimeout;
    }

    public void setOpTimeout(String opTimeout) {
        this.opTimeout = opTimeout;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public List<ActionStep> getActions() {
        return actions;
    }

    public void setActions(List<ActionStep> actions) {
        this.actions = actions;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public List<Variable> getExtraParams() {
        return extraParams;
    }

    /**
     * Returns null when extraParams is null; for repeated names the last value wins.
     */
    public Map<String, String> asMap() {
        if (extraParams != null) {
            Map<String, String> params = new HashMap<>();
            for (Variable param : extraParams) {
                params.put(param.getName(), param.getValue());
            }

            return params;
        }

        return null;
    }


    public void setExtraParams(List<Variable> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * Signing a copy leaves this command's own MAC unchanged, and the sixteen-zero placeholder
     * makes the result independent of any MAC already set.
     */
    public String getSignature() throws CryptoDeviceException {

        AbstractCommand forSign = this.copy();
        forSign.setMac("0000000000000000");

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .registerTypeAdapterFactory(RequestDataTypeAdapter.FACTORY)
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();

        // Serializing by the runtime class includes the subclass's exposed fields and the concrete
        // details type; Gson leaves out null fields by default.
        String newBody = gson.toJson(forSign, this.getClass());
        // Reparsing into a TreeMap orders the top-level keys alphabetically, e.g. ACTIONS, CMD,
        // DETAILS, FORM_ID, MAC, OPTIONS, OP_TIMEOUT, STEP_ID, so field declaration order doesn't
        // affect the MAC.
        TreeMap<String, Object> map = gson.fromJson(newBody,
                new TypeToken<TreeMap<String, Object>>() {
                }.getType());
        // Raw carriage returns and line feeds in the output become the two-character escapes \r
        // and \n.
        String jsonStringForSign = gson.toJson(map).replace("\r", "\\r").replace("\n", "\\n");

        // The exact text that is MACed is written out on every call.
        dumpToFile(jsonStringForSign);

        return HashMacUtils.calcMac(jsonStringForSign);
    }

    /**
     * details must be set; its opTimeout is read in seconds, e.g. "45" gives 45000 ms, and null,
     * empty or non-numeric values fall back to getTimeout(). The command's own opTimeout field is
     * not used here.
     */
    protected long resolveTimeout() {
        long timeout = getTimeout();
        if (details.getOpTimeout() != null && !details.getOpTimeout().isEmpty()) {
            try {
                timeout = Long.parseLong(details.getOpTimeout());
                timeout *= 1000;
            } catch (Exception ignored) {
                timeout = getTimeout();
            }
        }
        return timeout;
    }
}
