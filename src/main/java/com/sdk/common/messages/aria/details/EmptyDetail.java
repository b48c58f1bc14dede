/*
 * A detail type with no fields of its own; copy() builds a new instance through the base copy
 * constructor.
 */
package com.sdk.common.messages.aria.details;

public class EmptyDetail extends BaseDetails {

    public EmptyDetail(BaseDetails other) {
        super(other);
    }

    @Override
    public BaseDetails copy() {
        return new EmptyDetail(this);
    }
}
