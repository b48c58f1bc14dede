/*
 * Keeps the main flow and runs it one step at a time. A flow is a list of commands, and each
 * command has actions made of a condition, a goto target and variables. getResponseMessage takes
 * the command just run and the terminal's reply. It picks the first action whose condition holds,
 * resolves that action's variables and returns the next step, or a closing command, inside a
 * ServerResponse. %NAME% placeholders are filled from the reply's fields, from earlier variables
 * or from system values such as date, serial number or receipt number. The main flow is read from
 * the flow table once and cached in the singleton until saveExecFlow replaces it, and a preference
 * flag records whether a flow is in progress.
 */
package com.sdk.common.utils.database.room.flow;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.messages.aria.commands.EcrReceiptCommand;
import com.sdk.common.messages.aria.commands.EndpointConfigCommand;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.common.ServerResponse;
import com.sdk.common.messages.aria.details.BaseDetails;
import com.sdk.common.messages.aria.details.CardDetails;
import com.sdk.common.messages.aria.details.ExtraDetails;
import com.sdk.common.messages.aria.details.FlowDetails;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.entities.FlowRef;
import com.sdk.common.messages.terminal.PrinterStatus;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPreferences;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberPreferences;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ExecFlowDatabase {

    /**
     * Monitor used only while creating the singleton.
     */
    private static final Object lock = new Object();
    /**
     * Cached main flow; null means getMainFlow reads it from the flow table on the next call, and
     * saveExecFlow resets and refills it.
     */
    private FlowDetails mainFlow = null;
    /**
     * volatile so the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile ExecFlowDatabase ourInstance;


    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read under
     * the lock stops two threads from each creating an instance.
     */
    public static ExecFlowDatabase getInstance() {
        ExecFlowDatabase result = ourInstance;
        if (result == null) {
            synchronized (lock) {
                result = ourInstance;
                if (result == null) {
                    ourInstance = result = new ExecFlowDatabase();
                }
            }
        }
        return result;

    }


    /**
     * Hands out copies rather than the cached object itself, because callers set stop flags, extra
     * params and details on the steps they get. On a cache miss it loads the row marked isMain,
     * and it returns null when no such row exists.
     */
    private FlowDetails getMainFlow() {

        if (mainFlow != null) {
            return mainFlow.copy();
        }

        FlowDetails mainFlow = FlowDetails.fromDatabase(DatabaseService.getInstance().getService().flowDetailsDAO().getMainFlow());

        if (mainFlow != null) {

            this.mainFlow = mainFlow;
            return this.mainFlow.copy();
        }

        return null;
    }


    /**
     * Reserved goto targets; any other goto is taken as the step id of the next command.
     */
    private boolean checkGoTo(String goTo) {

        return goTo.equals("RESTART") ||
                goTo.equals("FINISH") ||
                goTo.equals("REINIT") ||
                goTo.equals("END_TRX");
    }


    /**
     * Only REINIT marks the response as processed.
     */
    private boolean needReinit(String goTo) {

        return goTo.equals("REINIT");
    }


    /**
     * Resolved set variables come first and inherited input variables after. Because
     * getSetVarValue takes the first name match, a newly set value shadows an inherited one of the
     * same name, e.g. set AMT=7 before input AMT=5 resolves %AMT% to 7. A null list adds nothing.
     */
    private List<ActionStep.Variable> getResultSetVars(List<ActionStep.Variable> setVars, List<ActionStep.Variable> inputVars, TerminalMessage terminalMessage, Context context) {

        List<ActionStep.Variable> resultVars = new ArrayList<>();

        List<ActionStep.Variable> outVars = fillSetVars(setVars, terminalMessage, context);

        if (outVars != null)
            resultVars.addAll(outVars);

        if (inputVars != null)
            resultVars.addAll(inputVars);

        return resultVars;

    }


    private AbstractCommand getReserveCommand(final String goTo,
                                              final FlowDetails mainFlow,
                                              final List<ActionStep.Variable> linkedVars,
                                              Context context,
                                              final String stepId) {

        // RESTART returns step 0 as it is, without attaching the linked variables or filling its
        // details.
        if (goTo.equals("RESTART")) {

            return mainFlow.getSteps().get(0);
        }


        if (goTo.equals("FINISH")) {

            ExecFlowPreferences.getInstance().setIsFlow(context, false);

            return getFinishCommand(stepId, mainFlow.getFlowId(), linkedVars);
        }


        // REINIT only clears the in-flow flag and yields no command, so the response carries no
        // body.
        if (goTo.equals("REINIT")) {

            ExecFlowPreferences.getInstance().setIsFlow(context, false);

            return null;
        }

        if (goTo.equals("END_TRX")) {

            ExecFlowPreferences.getInstance().setIsFlow(context, false);

            return getEndTrxCommand(linkedVars);
        }


        return null;
    }


    /**
     * Builds an EXEC_FLOW command whose details carry the step being left as detail and the flow
     * id as name, e.g. step "S3" of flow "F1" gives detail "S3" and name "F1", with the linked
     * variables as extra params.
     */
    private EndpointConfigCommand getFinishCommand(String stepId, String flowId, List<ActionStep.Variable> extraParams) {

        EndpointConfigCommand endpointConfigCommand = new EndpointConfigCommand();
        endpointConfigCommand.setCommand("EXEC_FLOW");
        ExtraDetails extraDetails = new ExtraDetails();
        extraDetails.setDetail(stepId);
        extraDetails.setName(flowId);
        endpointConfigCommand.setDetails(extraDetails);
        endpointConfigCommand.setExtraParams(extraParams);

        return endpointConfigCommand;
    }

    /**
     * Copies the ERROR_CODE and ERROR_MESSAGE variables into the card details of an END_TRX
     * command; a name that is absent leaves its field unset.
     */
    private EcrReceiptCommand getEndTrxCommand(List<ActionStep.Variable> extraParams) {

        EcrReceiptCommand ecrReceiptCommand = new EcrReceiptCommand();
        CardDetails cardDetails = new CardDetails();
        ecrReceiptCommand.setCommand("END_TRX");
        String errCode = null;
        String errMsg = null;

        // The loop does not stop at a match, so with duplicates the last one wins: ERROR_CODE=1
        // followed by ERROR_CODE=2 gives "2".
        for (ActionStep.Variable step : extraParams) {
            if (step.getName().equals("ERROR_CODE")) {
                errCode = step.getValue();
            }

            if (step.getName().equals("ERROR_MESSAGE")) {
                errMsg = step.getValue();
            }
        }

        if (errCode != null)
            cardDetails.setErrCode(errCode);

        if (errMsg != null)
            cardDetails.setErrMessage(errMsg);

        ecrReceiptCommand.setDetails(cardDetails);
        return ecrReceiptCommand;
    }


    /**
     * Takes the first step whose id equals the goto, gives it the linked variables as extra params
     * and fills the placeholders in its details. Returns null when no step has that id.
     */
    private AbstractCommand getNextCommand(String stepId, final FlowDetails mainFlow, List<ActionStep.Variable> linkedVars, Context context) {

        for (int i = 0; i < mainFlow.getSteps().size(); i++) {
            if (mainFlow.getSteps().get(i).getStepId().equals(stepId)) {
                AbstractCommand nextCommand = mainFlow.getSteps().get(i);
                nextCommand.setExtraParams(linkedVars);
                nextCommand.setDetails(fillDetails(nextCommand.getDetails(), linkedVars, context));
                return nextCommand;
            }
        }

        return null;
    }

    /**
     * Resolves each set variable against the terminal reply and returns null for a null or empty
     * list. Variables are changed in place through setValue, so the same objects are returned in
     * the result.
     */
    @SuppressWarnings("unchecked")
    private List<ActionStep.Variable> fillSetVars(List<ActionStep.Variable> setVars, TerminalMessage terminalMessage, Context context) {


        if (setVars != null && !setVars.isEmpty()) {

            List<ActionStep.Variable> outVars = new ArrayList<>();

            // Only @Expose fields are serialized, so % lookups see only those fields of the reply.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();

            String json = gson.toJson(terminalMessage, terminalMessage.getClass());

            // Round-trips the reply into a generic tree map so fields can be searched by JSON
            // name, with nested objects becoming maps and arrays becoming lists.
            LinkedTreeMap<String, Object> hashMap = gson.fromJson(json, (Type) new TypeToken<LinkedTreeMap<String, Object>>() {
            }.getType());

            for (ActionStep.Variable currentSetVar : setVars) {

                String value = currentSetVar.getValue();

                //проверяем есть символ # - значит значение надо брать из PRINTER_STATUS
                if (ShieldHelper.havePercents(value) || ShieldHelper.haveSharp(value)) {

                    String outValue = null;

                    if (ShieldHelper.havePercents(value))
                        outValue = getNewSetVarValuePercents(context, ShieldHelper.clearWrapper(value), hashMap);

                    // When both marker pairs are present, the # lookup runs last and overrides the
                    // % result; clearWrapper also strips # first.
                    if (ShieldHelper.haveSharp(value))
                        outValue = getNewSetVarValueSharp(ShieldHelper.clearWrapper(value), terminalMessage);


                    // A failed lookup keeps the original text with its markers, e.g. "%UNKNOWN%"
                    // stays as it is.
                    if (outValue != null) {
                        currentSetVar.setValue(outValue);
                    }

                }

                outVars.add(currentSetVar);

            }

            return outVars;
        }

        return null;
    }


    /**
     * Only PrinterStatus replies yield # values: returns the value of the first result item whose
     * id equals the name, and null for any other message type.
     */
    private String getNewSetVarValueSharp(String value, TerminalMessage message) {

        if (message instanceof PrinterStatus) {

            List<PrinterStatus.ResultItem> resultItems = ((PrinterStatus) message).getResults();

            if (resultItems != null) {

                for (PrinterStatus.ResultItem item : resultItems) {

                    if (value.equals(item.getResultId())) {
                        return item.getResultValue();
                    }

                }
            }
        }

        return null;
    }


    /**
     * Depth-first search of the serialized reply for the first string field whose key equals the
     * name, walking maps and maps inside lists in entry order. Gson parses numbers and booleans as
     * non-strings, so only string fields can match. If nothing matches, the name is tried as a
     * system value.
     */
    @SuppressWarnings("unchecked")
    private String getNewSetVarValuePercents(Context context, String value, LinkedTreeMap<String, Object> hashMap) {

        Set<Map.Entry<String, Object>> entries = hashMap.entrySet();

        for (Map.Entry<String, Object> entry : entries) {

            if (entry.getValue() instanceof String) {
                if (entry.getKey().equals(value)) {
                    return entry.getValue().toString();
                }
            }


            if (entry.getValue() instanceof ArrayList) {

                ArrayList arrayList = (ArrayList) entry.getValue();

                for (int i = 0; i < arrayList.size(); i++) {

                    if (arrayList.get(i) instanceof LinkedTreeMap) {

                        String backString = getNewSetVarValuePercents(context, value, (LinkedTreeMap) arrayList.get(i));

                        if (backString != null)
                            return backString;
                    }
                }
            }

            if (entry.getValue() instanceof LinkedTreeMap) {
                String backString = getNewSetVarValuePercents(context, value, (LinkedTreeMap) entry.getValue());

                if (backString != null)
                    return backString;
            }

        }


        // Nested calls also fall back here, so a system name is already answered in the first
        // nested map visited. That non-null result ends the search, so the receipt counter moves
        // only once.
        return checkSys(context, value);
    }


    /**
     * Resolves reserved system names and returns null for anything else. DATE, TIME, DATETIME, SN
     * and UUID need an exact match; the later names only need to be contained in the value.
     */
    private String checkSys(Context context, String value) {

        if (value.equals("SYS_DATE")) {
            return getDate("yyyy-MM-dd");
        }

        if (value.equals("SYS_TIME")) {
            return getDate("HH:mm:ss");
        }

        if (value.equals("SYS_DATETIME")) {
            return getDate("yyyy-MM-dd HH:mm:ss");
        }

        if (value.equals("SYS_SN")) {
            return AbstractTerminal.getInstance().getSN();
        }


        if (value.equals("SYS_UUID")) {
            UUID uuid = UUID.randomUUID();
            return uuid.toString();
        }


        // The number is read before any change, so "++SYS_RCPT_NO" returns the current number and
        // then advances the stored counter, like a post-increment. A plain "SYS_RCPT_NO" leaves
        // the counter unchanged.
        if (value.contains("SYS_RCPT_NO")) {

            String receiptNumber = ReceiptNumberPreferences.getInstance().getReceiptNumber(context);

            if (value.startsWith("++")) {
                ReceiptNumberPreferences.getInstance().incrementReceiptNumber(context);
            } else if (value.startsWith("--")) {
                ReceiptNumberPreferences.getInstance().decrementReceiptNumber(context);
            }

            return receiptNumber;
        }


        if (value.contains("SYS_TIMESTAMP")) {

            // The value returned is milliseconds since the epoch, as a decimal string.
            long unixTimeMilis = System.currentTimeMillis();
            String unixTimeSeconds = String.valueOf(unixTimeMilis);

            return unixTimeSeconds;
        }

        if (value.contains("SYS_STOPLISTS_TS")) {
            String date = DatabaseService.getInstance().getService().stopListsDAO().getMaxLocalUpdate();

            // Returns "0" when no stop list timestamp is stored.
            if(date == null)
                return "0";

            return date;
        }

        return null;
    }


    @SuppressWarnings("unchecked")
    private BaseDetails fillDetails(BaseDetails details, List<ActionStep.Variable> extraParams, Context context) {

        if(details == null)
            return null;

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        String json = gson.toJson(details, details.getClass());

        LinkedTreeMap<String, Object> resultMap = gson.fromJson(json, (Type) new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType());

        fillMap(resultMap, extraParams, context);
        json = gson.toJson(resultMap);

        return gson.fromJson(json, details.getClass());
    }

    /**
     * Rewrites placeholders in place with entry.setValue, recursing into nested maps and into maps
     * held in lists; plain strings held directly in lists are left unchanged.
     */
    @SuppressWarnings("unchecked")
    private void fillMap(LinkedTreeMap<String, Object> resultMap, List<ActionStep.Variable> extraParams, Context context) {

        Set<Map.Entry<String, Object>> entries = resultMap.entrySet();

        for (Map.Entry<String, Object> entry : entries) {


            if (entry.getValue() instanceof String) {

                String resultString = findSetVarsValue(entry.getValue().toString(), extraParams, context);
                entry.setValue(resultString);
            }


            if (entry.getValue() instanceof ArrayList) {

                ArrayList arrayList = (ArrayList) entry.getValue();

                for (int i = 0; i < arrayList.size(); i++) {

                    if (arrayList.get(i) instanceof LinkedTreeMap) {

                        fillMap((LinkedTreeMap) arrayList.get(i), extraParams, context);

                    }
                }
            }


            if (entry.getValue() instanceof LinkedTreeMap) {

                fillMap((LinkedTreeMap) entry.getValue(), extraParams, context);

            }

        }

    }

    /**
     * Keeps replacing the first %NAME% until none is left or a name fails to resolve. Example:
     * "Sum %AMT% %CUR%" with AMT=10 and CUR=EUR becomes "Sum 10 %CUR%", then "Sum 10 EUR". An
     * unknown first placeholder ends the loop, so any later placeholders also stay unresolved.
     */
    private String findSetVarsValue(String value, List<ActionStep.Variable> extraParams, Context context) {

        boolean iterationEnd = false;

        while (!iterationEnd) {

            if (ShieldHelper.havePercents(value)) {

                String shield = getShield(value);
                String varValue = getSetVarValue(ShieldHelper.clearWrapper(shield), extraParams, context);

                if (varValue != null) {
                    // String.replace swaps every occurrence of the same placeholder in one pass.
                    value = value.replace(shield, varValue);
                } else {
                    iterationEnd = true;
                }

            } else {
                iterationEnd = true;
            }
        }
        return value;
    }


    /**
     * The first variable with a matching name wins; only then are system names tried, so a
     * variable named SYS_DATE takes precedence over the clock.
     */
    private String getSetVarValue(String value, List<ActionStep.Variable> extraParams, Context context) {

        for (ActionStep.Variable currentVar : extraParams) {
            if (currentVar.getName().equals(value)) {
                return currentVar.getValue();
            }
        }

        return checkSys(context, value);
    }


    /**
     * Returns the text from the first % through the next % inclusive, e.g. "a%X%b" gives "%X%";
     * callers check havePercents first, so the closing % exists.
     */
    private String getShield(String value) {

        String shield = value.substring(value.indexOf("%"));
        shield = shield.substring(0, shield.indexOf("%", 1) + 1);

        return shield;
    }


    /**
     * Formats the current time with the device's default locale.
     */
    private String getDate(String dateFormat) {
        long timestamp = System.currentTimeMillis();
        Date date = new Date(timestamp);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return dateFormatter.format(date);

    }


    /**
     * Marks the stored row with the same id and hash as main, clears the flag on every other row
     * and writes all rows back. Without a match, the new flow is appended as main. The cache is
     * reset first and then set to the chosen flow.
     */
    public void saveExecFlow(FlowDetails flowDetails) {

        FlowDetailsDAO flowDetailsDAO = DatabaseService.getInstance().getService().flowDetailsDAO();

        List<FlowDetailsObjectToDatabase> allFlowDetailsDB = flowDetailsDAO.getAll();


        mainFlow = null;


        if (allFlowDetailsDB != null) {

            for (int i = 0; i < allFlowDetailsDB.size(); i++) {
                if (allFlowDetailsDB.get(i).getId().equals(flowDetails.getFlowId()) &&
                        allFlowDetailsDB.get(i).getHash().equals(flowDetails.getFlowHash())) {

                    if (!allFlowDetailsDB.get(i).isMain()) {
                        allFlowDetailsDB.get(i).setMain(true);
                    }

                    // On a match the cache is rebuilt from the stored row, not from the argument.
                    mainFlow = FlowDetails.fromDatabase(allFlowDetailsDB.get(i));
                } else {
                    allFlowDetailsDB.get(i).setMain(false);
                }
            }

            if (mainFlow != null) {
                // The REPLACE conflict strategy writes the changed flags over the existing rows.
                flowDetailsDAO.addAll(allFlowDetailsDB);
            } else {
                allFlowDetailsDB.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(flowDetails, true));
                flowDetailsDAO.addAll(allFlowDetailsDB);
                mainFlow = flowDetails;
            }


        } else {
            // With no list, the new flow is inserted on its own as main.
            flowDetailsDAO.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(flowDetails, true));
            mainFlow = flowDetails;
        }
    }


    /**
     * Lists the id and hash of every stored flow; returns null rather than an empty list when the
     * table is empty.
     */
    public List<FlowRef> getInitExecFlows() {

        List<FlowDetailsObjectToDatabase> allFlowDetailsDB = DatabaseService.getInstance().getService().flowDetailsDAO().getAll();
        List<FlowRef> exeFlows = new ArrayList<>();

        for (int i = 0; i < allFlowDetailsDB.size(); i++) {
            exeFlows.add(new FlowRef(allFlowDetailsDB.get(i).getId(), allFlowDetailsDB.get(i).getHash()));
        }

        if (exeFlows.isEmpty()) {
            return null;
        }

        return exeFlows;
    }


    public boolean haveOfflineFlow() {

        FlowDetails mainFlow = getMainFlow();

        if (mainFlow != null) {
            // A null offline flag counts as false.
            return Boolean.TRUE.equals(mainFlow.getOffline());
        }

        return false;


    }


    /**
     * Returns null when there is no main flow with steps. With no command, step 0 is returned
     * stopped. Otherwise the actions are tried in order, and the first whose condition holds
     * decides the response.
     */
    public ServerResponse getResponseMessage(Context context, TerminalMessage terminalMessage, AbstractCommand<?> command) {

        ServerResponse serverResponse = new ServerResponse();
        FlowDetails mainFlow = getMainFlow();

        //нет EXEC_FLOW в бд или EXEC_FLOW пустой
        if (mainFlow == null || mainFlow.getSteps() == null || mainFlow.getSteps().isEmpty()) {

            return null;
        }


        // Set before either branch; only FINISH, REINIT and END_TRX clear it again.
        ExecFlowPreferences.getInstance().setIsFlow(context, true);

        // если команды нет, то будем искать первый встречный шаг
        if (command == null) {

            AbstractCommand reserveCommand = mainFlow.getSteps().get(0);
            reserveCommand.setStopped(true);

            serverResponse.setSuccess(true);
            serverResponse.setBody(Collections.singletonList(reserveCommand));

            return serverResponse;

        } else {

            if (terminalMessage != null) {

                for (int i = 0; i < command.getActions().size(); i++) {

                    ActionStep actionStep = command.getActions().get(i);

                    if (CalculateConditionLogic.calculateCondition(actionStep.getCondition(), terminalMessage, command.getExtraParams())) {

                        List<ActionStep.Variable> linkedVariables = getResultSetVars(actionStep.getVariables(), command.getExtraParams(), terminalMessage, context);
                        AbstractCommand nextCommand;

                        if (checkGoTo(actionStep.getGoTo())) {

                            nextCommand = getReserveCommand(actionStep.getGoTo(), mainFlow, linkedVariables, context, command.getStepId());
                            serverResponse.setProcessed(needReinit(actionStep.getGoTo()));
                        } else {
                            nextCommand = getNextCommand(actionStep.getGoTo(), mainFlow, linkedVariables, context);
                        }

                        serverResponse.setSuccess(true);


                        // REINIT, or a goto naming no existing step, gives a success response with
                        // no body.
                        if (nextCommand == null) {
                            return serverResponse;
                        }

                        nextCommand.setStopped(true);
                        serverResponse.setBody(Collections.singletonList(nextCommand));

                        return serverResponse;
                    }


                }
            }


            // Reached when terminalMessage is null or no action's condition holds.
            return null;
        }


    }


    /**
     * Returns the first template of the main flow with the given id; null when there is no main
     * flow, no template list or no match. currentTemplateId must not be null.
     */
    public FlowDetails.TemplateEntry getTemplate(String currentTemplateId) {

        FlowDetails flowDetails = getMainFlow();

        if (flowDetails != null) {

            List<FlowDetails.TemplateEntry> templateList = flowDetails.getTemplates();

            if (templateList != null) {

                for (FlowDetails.TemplateEntry templateEntry : templateList) {

                    if (currentTemplateId.equals(templateEntry.getTemplateId())) {

                        return templateEntry;
                    }

                }

            }

        }

        return null;
    }

}
