/*
 * Holds the CID2, RC, IAD, AUTH_CODE and SCR strings of a response. The fields are public, so
 * besides the getters any caller can assign them directly, and the copy constructor, used by
 * copy(), copies all five along with the base fields.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseDetails extends BaseDetails {

    @SerializedName("CID2")
    @Expose
    public String cid2;

    @SerializedName("RC")
    @Expose
    public String responseCode;

    @SerializedName("IAD")
    @Expose
    public String issuerAppData;

    @SerializedName("AUTH_CODE")
    @Expose
    public String authCode;

    @SerializedName("SCR")
    @Expose
    public String scriptResult;

    /**
     * other must be non-null; the base constructor tolerates null but the field reads here would
     * throw.
     */
    public ResponseDetails(ResponseDetails other) {
        super(other);
        this.cid2 = other.cid2;
        this.responseCode = other.responseCode;
        this.issuerAppData = other.issuerAppData;
        this.authCode = other.authCode;
        this.scriptResult = other.scriptResult;
    }

    public String getCid2() {
        return cid2;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getIssuerAppData() {
        return issuerAppData;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getScriptResult() {
        return scriptResult;
    }

    @Override
    public BaseDetails copy() {
        return new ResponseDetails(this);
    }
}
