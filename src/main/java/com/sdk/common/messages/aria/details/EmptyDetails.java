/*
 * Adds no fields, so copying carries only the three base strings.
 */
package com.sdk.common.messages.aria.details;

public class EmptyDetails extends BaseDetails {

    public EmptyDetails(EmptyDetails other) {
        super(other);
    }

    @Override
    public BaseDetails copy() {
        return new EmptyDetails(this);
    }
}
