/*
 * An Option with control id "2"; the message is set before ErrorParams reads it for its one
 * parameter.
 */
package com.sdk.common;

import com.sdk.common.entities.Option;

class ErrorOption extends Option {

    final String message;

    ErrorOption(MessageExecutor outer, String message) {
        this.message = message;
        this.setControlId("2");
        this.setParams(new ErrorParams(this));
    }

}
