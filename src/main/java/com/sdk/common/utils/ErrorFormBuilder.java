/*
 * Builds the three control options of an error form, one each for the code, the message and a
 * static control, and hands them to AbstractLogic to display. Each option carries one parameter
 * with id "1", whose value is the code, the message or an empty string.
 */
package com.sdk.common.utils;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.AbstractLogic;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;

import java.util.ArrayList;

public class ErrorFormBuilder {

    private int formId;
    /**
     * Field initializers run before the constructor body, so these ids are already set when
     * buildOption reads them.
     */
    private int codeFieldId = 1;
    private int messageFieldId = 2;
    private int staticControlId = 3;

    private String code;
    private String message;
    private ArrayList<Option> options = new ArrayList<>();

    public ErrorFormBuilder(String code, String message, int formId) {
        this.code = code;
        // A null message becomes an empty string, so the option value is never null.
        this.message = message == null ? "" : message;
        this.formId = formId;
        // Replaces the list made by the field initializer; the order is code, message, static
        // control.
        options = new ArrayList<Option>() {{
           add(buildOption(codeFieldId));
           add(buildOption(messageFieldId));
           add(buildOption(staticControlId));
        }};
    }

    public ErrorFormBuilder(ErrorCode code, String message, int formId) {
        this(code.code(), message, formId);
    }

    public ErrorFormBuilder(ErrorCodeException e, int formId) {
        // The exception message is passed through the Translator before use.
        this(e.getErrorCode(), Translator.getInstance().get(e.getMessage()), formId);
    }

    private Option buildOption(int controlId) {
        Option option = new Option() {{
            setControlId(String.valueOf(controlId));
            // Only the code and message options get the control type STATIC; the static control
            // option leaves it unset.
            if (controlId != staticControlId) {
                setControlType("STATIC");
            }
        }};

        ArrayList<Option.Params> paramsList = new ArrayList<>();
        paramsList.add(new Option.Params() {{
            setParamId("1");
            String value = "";
            if (controlId == codeFieldId) {
                value = ErrorFormBuilder.this.code;
            } else if (controlId == messageFieldId) {
                value = ErrorFormBuilder.this.message;
            }
            setValue(value);
        }});
        option.setParams(paramsList);
        return option;
    }

    public void show() {
        // Sends the options built at construction together with the formId given then.
        AbstractLogic.getInstance().showForm(106, options, formId);
    }
}
