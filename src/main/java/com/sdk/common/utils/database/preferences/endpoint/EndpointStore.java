package com.sdk.common.utils.database.preferences.endpoint;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.utils.database.preferences.PreferenceStore;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Manages ENDPOINT Database for reading and writing</p>
 */
public class EndpointStore {

    /**
     * All entries live in the "ENDPOINT" preferences file, so clear wipes the endpoint flag, flow,
     * step and variables together.
     */
    private final String storeName = "ENDPOINT";
    private final String endpointKey = "ENDPOINT_KEY";
    private final String flowIdKey = "FLOW_ID_KEY";
    private final String stepIdKey = "STEP_ID_KEY";
    private final String variablesKey = "VARIABLES_KEY";

    private static volatile EndpointStore instance;
    private static final Object LOCK = new Object();
    public static EndpointStore getInstance() {
        EndpointStore local = instance;
        if (local == null) {
            synchronized (LOCK) {
                local = instance;
                if (local == null) {
                    instance = local = new EndpointStore();
                }
            }
        }
        return local;
    }

    /**
     * Each entry is parsed with Gson, and order follows the stored list.
     */
    private List<ActionStep.Variable> deserializeVariables(List<String> stringList) {
        List<ActionStep.Variable> variables = new ArrayList<>();
        Gson gson = new GsonBuilder().create();
        for (String jsonStr : stringList) {
            ActionStep.Variable variable = gson.fromJson(jsonStr, ActionStep.Variable.class);
            variables.add(variable);
        }
        return variables;
    }

    private List<String> serializeVariables(List<ActionStep.Variable> variables) {
        List<String> stringList = new ArrayList<>();
        for (ActionStep.Variable variable : variables) {
            // Only variables whose name starts with FIN_ are kept. RC_PAN, RC_EXP_DATE and any
            // value for which ShieldHelper.haveSharp or havePercents is true are skipped. A null
            // name throws NullPointerException.
            String value = variable.getValue();
            String name = variable.getName();

            // add only finances
            if (ShieldHelper.haveSharp(value) || ShieldHelper.havePercents(value) || name.equals("RC_PAN")
                    || name.equals("RC_EXP_DATE") || !name.startsWith("FIN_")) {
                continue;
            }

            // A fresh Variable carrying only name and value is what gets serialized.
            String serialized = new ActionStep.Variable(name, value).toJson2();
            stringList.add(serialized);
        }
        return stringList;
    }

    /**
     * Adds the endpoint state to storage.
     */
    public void setEndpoint(Context context, boolean isEndpoint) {
            PreferenceStore.getInstance().putBoolean(
                    endpointKey, isEndpoint, context, storeName);
    }

    /**
     * Checks if the terminal is endpoint.
     *
     * @return returns the state
     */
    public boolean isEndpoint(Context context) {
            // A terminal that never stored the flag reads as not an endpoint.
            return PreferenceStore.getInstance().getBoolean(
                    endpointKey, context, storeName);
    }

    /**
     * Adds the flowId to storage.
     *
     * @param flowId flow ID
     */
    public void setFlowId(Context context, String flowId) {
        PreferenceStore.getInstance().putString(
                flowIdKey, flowId, context, storeName);
    }

    /**
     * Gets the flowId from storage.
     *
     * @return returns the flowId if exists, otherwise null.
     */
    public String getFlowId(Context context) {
        // Null when no flow ID is stored.
        return PreferenceStore.getInstance().getString(
                flowIdKey, context, storeName);
    }

    /**
     * Adds the stepId to storage.
     *
     * @param stepId step ID
     */
    public void setStepId(Context context, String stepId) {
        PreferenceStore.getInstance().putString(
                stepIdKey, stepId, context, storeName);
    }

    /**
     * Gets the stepId from storage.
     *
     * @return returns the stepId if exists, otherwise null.
     */
    public String getStepId(Context context) {
        return PreferenceStore.getInstance().getString(
                stepIdKey, context, storeName);
    }

    /**
     * Adds the variables to storage.
     *
     * @param variables step variables
     */
    public void addVariables(Context context, List<ActionStep.Variable> variables) {
        List<String> serialized;
        PreferenceStore store = PreferenceStore.getInstance();
        // Appends to what is stored rather than replacing it. A name saved twice appears twice,
        // and getVariables returns both.
        serialized = store.getStringList(
                variablesKey, context, storeName);
        // An empty filtered list still rewrites the entry, creating it as "[]" if it is absent.
        serialized.addAll(serializeVariables(variables));
        store.putStringList(
                variablesKey, serialized, context, storeName);
    }

    /**
     * Gets the variables from storage.
     *
     * @return returns the variables if exists, otherwise an empty list.
     */
    public List<ActionStep.Variable> getVariables(Context context) {
        List<String> serialized = PreferenceStore.getInstance().getStringList(
                variablesKey, context, storeName);
        return deserializeVariables(serialized);
    }

    /**
     * Clears all entry from storage.
     */
    public void clear(Context context) {
        PreferenceStore.getInstance().clear(
                context, storeName);
    }

}
