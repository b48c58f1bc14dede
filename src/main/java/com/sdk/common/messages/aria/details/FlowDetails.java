/*
 * Describes a flow by FLOW_ID, an OFFLINE flag, FLOW_HASH, ordered AbstractCommand STEPS and
 * TEMPLATES. Instances come either from another FlowDetails through the copy constructor, which
 * gives the copy new lists, or from a stored record through fromDatabase, which parses its flow
 * JSON with Gson. The offline flag is kept as the string "1" or "0" and exposed as a nullable
 * Boolean.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.util.ArrayList;
import java.util.List;

public class FlowDetails extends BaseDetails{

    @SerializedName("FLOW_ID")
    @Expose
    private String flowId;

    @SerializedName("OFFLINE")
    @Expose
    private String offline;

    @SerializedName("FLOW_HASH")
    @Expose
    private String flowHash;

    @SerializedName("STEPS")
    @Expose
    private List<AbstractCommand> steps;

    @SerializedName("TEMPLATES")
    @Expose
    private List<TemplateEntry> templates;

    public FlowDetails(FlowDetails other){
        super(other);
        this.commandId = other.commandId;
        this.flowId = other.flowId;
        this.offline = other.offline;
        this.flowHash = other.flowHash;
        this.steps = copySteps(other.steps);
        this.templates = copyTemplates(other.templates);

    }

    /**
     * Returns null for a null list, otherwise a new ArrayList holding copy() of each entry in the
     * same order; a null element would throw.
     */
    private List<TemplateEntry> copyTemplates(List<TemplateEntry> templateEntries) {
        if(templateEntries==null)
            return null;

            List<TemplateEntry> templateEntryList = new ArrayList<>();
            for(TemplateEntry templateEntry : templateEntries)
                templateEntryList.add(templateEntry.copy());

            return templateEntryList;
    }

    /**
     * Same scheme as copyTemplates: the new list holds whatever AbstractCommand.copy() returns for
     * each step, in the original order.
     */
    private List<AbstractCommand> copySteps(List<AbstractCommand> steps) {
        if(steps==null)
            return null;

        List<AbstractCommand> abstractCommandList = new ArrayList<>();
        for(AbstractCommand abstractCommand : steps)
            abstractCommandList.add(abstractCommand.copy());

        return abstractCommandList;
    }

    public static FlowDetails fromDatabase(FlowDetailsObjectToDatabase flowDetailsObjectToDatabase){
        if(flowDetailsObjectToDatabase==null)
            return null;

        return new GsonBuilder()
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandSerializer())
                .registerTypeAdapter(AbstractCommand.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create().fromJson(flowDetailsObjectToDatabase.getFlowJson(), FlowDetails.class);
    }

    @Override
    public FlowDetails copy() {
        return new FlowDetails(this);
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    /**
     * Tri-state: null when no flag was set, true only for the exact string "1", and false for any
     * other value, e.g. "0" or "true".
     */
    public Boolean getOffline() {
        if(offline != null)
            return offline.equals("1");
        return null;
    }

    /**
     * Stores true as "1" and false as "0", the two forms getOffline reads; the Boolean is unboxed,
     * so passing null throws.
     */
    public void setOffline(Boolean offline) {
        if(offline)
            this.offline = "1";
        else
            this.offline = "0";
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowHash(String flowHash) {
        this.flowHash = flowHash;
    }

    public List<AbstractCommand> getSteps() {
        return steps;
    }

    /**
     * Stores the given list itself, unlike the copy constructor, so later changes to that list
     * show here.
     */
    public void setSteps(List<AbstractCommand> steps) {
        this.steps = steps;
    }

    public List<TemplateEntry> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateEntry> templates) {
        this.templates = templates;
    }

    /**
     * Static nested class, so entries can be created without an enclosing FlowDetails; copy() puts
     * both strings into a new entry.
     */
    public static class TemplateEntry{
        @SerializedName("TEMPLATE_ID")
        @Expose
        private String templateId;

        @SerializedName("TEMPLATE_BODY")
        @Expose
        private String templateBody;

        public TemplateEntry() {
        }

        public TemplateEntry(TemplateEntry other) {
            this.templateId = other.templateId;
            this.templateBody = other.templateBody;
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getTemplateBody() {
            return templateBody;
        }

        public void setTemplateBody(String templateBody) {
            this.templateBody = templateBody;
        }

        public TemplateEntry copy(){
            return new TemplateEntry(this);
        }

    }
}
