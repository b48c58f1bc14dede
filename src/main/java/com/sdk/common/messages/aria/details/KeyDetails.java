/*
 * Carries one key string, serialized as LK, with a setter; copy() returns a new instance through
 * the copy constructor, which takes the key by reference.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyDetails extends BaseDetails{

    @SerializedName("LK")
    @Expose
    private String key;

    public KeyDetails(KeyDetails other){
        super(other);
        this.key = other.key;
    }

    @Override
    public BaseDetails copy() {
        return new KeyDetails(this);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
