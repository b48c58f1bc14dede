package com.sdk.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One form option: the control it binds to (CONTROL_ID), its type ("BUTTON", "STATIC"), the edit
 * mask and secure flag of an edit field, and the params whose values fill the control. The wire
 * keys are CONTROL_ID, CONTROL_TYPE, EDIT_MASK, SECURE, PARAMS and, per param, PARAM_ID, VALUE.
 * Parcelable because forms keep their options in the fragment arguments.
 */
public class Option implements Parcelable {

    @Expose
    @SerializedName("CONTROL_ID")
    private String controlId;

    @Expose
    @SerializedName("CONTROL_TYPE")
    private String controlType;

    @Expose
    @SerializedName("EDIT_MASK")
    private String editMask;

    @Expose
    @SerializedName("SECURE")
    private String secure;

    @Expose
    @SerializedName("PARAMS")
    private List<Params> params;

    public Option() {
    }

    /**
     * Copies every field; the params are copied one by one into a new list of plain Params, so
     * subclasses the caller built do not travel with the copy. A null list stays null.
     */
    public Option(Option other) {
        this.controlId = other.controlId;
        this.controlType = other.controlType;
        this.editMask = other.editMask;
        this.secure = other.secure;
        if (other.params != null) {
            this.params = new ArrayList<>();
            for (Params param : other.params) {
                this.params.add(new Params(param));
            }
        }
    }

    protected Option(Parcel in) {
        controlId = in.readString();
        controlType = in.readString();
        editMask = in.readString();
        secure = in.readString();
        params = in.createTypedArrayList(Params.CREATOR);
    }

    public Option copy() {
        return new Option(this);
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getEditMask() {
        return editMask;
    }

    public String getSecure() {
        return secure;
    }

    public List<Params> getParams() {
        return params;
    }

    public void setParams(List<Params> params) {
        this.params = params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(controlId);
        dest.writeString(controlType);
        dest.writeString(editMask);
        dest.writeString(secure);
        dest.writeTypedList(params);
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    /**
     * One value of an option: PARAM_ID names the placeholder or row, VALUE is its text.
     */
    public static class Params implements Parcelable {

        @Expose
        @SerializedName("PARAM_ID")
        private String paramId;

        @Expose
        @SerializedName("VALUE")
        private String value;

        public Params() {
        }

        public Params(Params other) {
            this.paramId = other.paramId;
            this.value = other.value;
        }

        protected Params(Parcel in) {
            paramId = in.readString();
            value = in.readString();
        }

        public String getParamId() {
            return paramId;
        }

        public void setParamId(String paramId) {
            this.paramId = paramId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(paramId);
            dest.writeString(value);
        }

        public static final Creator<Params> CREATOR = new Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };
    }
}
