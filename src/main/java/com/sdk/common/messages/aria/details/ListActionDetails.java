/*
 * Pairs a LIST string and a DATA string with a HashMethod under METHOD and a list of ACTIONS
 * steps. The copy constructor, used by copy(), copies all four by reference, so the copy and its
 * source share the same actions list.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.List;

public class ListActionDetails extends BaseDetails{

    @SerializedName("LIST")
    @Expose
    private String list;

    @SerializedName("DATA")
    @Expose
    private String data;

    @SerializedName("METHOD")
    @Expose
    private HashMethod method;

    @SerializedName("ACTIONS")
    @Expose
    private List<ActionStep> actions;

    public ListActionDetails(ListActionDetails other){
        super(other);

        this.list = other.list;
        this.data = other.data;
        this.method = other.method;
        this.actions = other.actions;
    }

    @Override
    public BaseDetails copy() {
        return new ListActionDetails(this);
    }

    public String getList() {
        return list;
    }

    public String getData() {
        return data;
    }

    public HashMethod getMethod() {
        return method;
    }

    public List<ActionStep> getActions() {
        return actions;
    }

    public void setList(String list) {
        this.list = list;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMethod(HashMethod method) {
        this.method = method;
    }

    public void setActions(List<ActionStep> actions) {
        this.actions = actions;
    }

    public enum HashMethod {
        SHA256("SHA256"), STR_PREFIX("STR_PREFIX");

        private final String value;

        HashMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
