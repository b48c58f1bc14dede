/*
 * Adds a name and a detail string, both settable, to the base fields; these two fields carry no
 * @Expose or @SerializedName, so a Gson built with excludeFieldsWithoutExposeAnnotation, as in
 * FlowDetails.fromDatabase, skips them.
 */
package com.sdk.common.messages.aria.details;

public class ExtraDetails extends BaseDetails{

    private String name;

    private String detail;

    public ExtraDetails(){ }

    public ExtraDetails(ExtraDetails other) {
        super(other);

        this.commandId = other.commandId;
        this.name = other.name;
        this.detail = other.detail;
    }

    @Override
    public BaseDetails copy() {
        return new ExtraDetails(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
