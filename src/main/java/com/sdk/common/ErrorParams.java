/*
 * A one-entry parameter list for an ErrorOption, holding a Params with id "1" whose value is the
 * option's message, which must already be set.
 */
package com.sdk.common;

import com.sdk.common.entities.Option;

import java.util.ArrayList;

class ErrorParams extends ArrayList<Option.Params> {

    final ErrorOption errorOption;

    ErrorParams(ErrorOption errorOption) {
        this.errorOption = errorOption;

        add(new Option.Params() {{
            this.setParamId("1");
            this.setValue(errorOption.message);
        }});
    }

}
