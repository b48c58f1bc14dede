/*
 * Describes a form by FORM_ID, DK and IGNORE_ERROR strings plus an optional OPTIONS list. The copy
 * constructor, which copy() uses, copies the strings and rebuilds the options list with a new
 * Option per element, so the copy holds its own list.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.List;

public class FormDetails extends BaseDetails {

    @SerializedName("FORM_ID")
    @Expose
    private final String formId;

    @SerializedName("DK")
    @Expose
    private final String dk;

    @SerializedName("IGNORE_ERROR")
    @Expose
    private final String ignoreError;

    @SerializedName("OPTIONS")
    @Expose
    private List<Option> options;

    public FormDetails(FormDetails other){
        super(other);
        this.formId = other.formId;
        this.ignoreError = other.ignoreError;
        this.dk = other.dk;
        // A null options list stays null in the copy instead of becoming empty.
        if(other.options != null) {
            this.options = new ArrayList<>();
            for (Option option : other.options)
                this.options.add(new Option(option));
        }
    }

    public String getIgnoreError() {
        return ignoreError;
    }

    public String getFormId() {
        return formId;
    }

    public String getDk() {
        return dk;
    }

    public List<Option> getOptions() {
        return options;
    }

    @Override
    public BaseDetails copy() {
        return new FormDetails(this);
    }
}
