/*
 * Accepts any BaseDetails and keeps only its three base fields, dropping the subclass fields.
 */
package com.sdk.common.messages.aria.details;

public class WrapperDetails extends BaseDetails{

    public WrapperDetails(BaseDetails other) {
        super(other);
    }

    @Override
    public WrapperDetails copy() {
        return new WrapperDetails(this);
    }
}
